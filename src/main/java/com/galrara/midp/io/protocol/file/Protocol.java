package com.galrara.midp.io.protocol.file;

import com.galrara.gcf.ProtocolBase;
import com.galrara.gcf.URI;
import com.galrara.j2me.midp.runtimeV2.Application;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * Protocol handler for file connections (JSR-75). The permissions depend on the mode, so this
 * protocol checks them itself.
 */
public final class Protocol extends ProtocolBase
{
    private static final String READ_PERMISSION = "javax.microedition.io.Connector.file.read";
    private static final String WRITE_PERMISSION = "javax.microedition.io.Connector.file.write";

    public Protocol()
    {
        super(null, null);
    }

    /**
     * Makes the suite's scratch directory once per session, asks for the permissions of the
     * mode, then opens the connection.
     */
    public Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
        throws IOException
    {
        FileConnectionSession session = FileConnectionSession.getSession();
        // Locked so that concurrent opens add the scratch directory only once.
        synchronized (session)
        {
            if (!session.isSessionDataInitialized())
            {
                Application app = MIDletSuiteAMS.getCurrentApplication();
                session.addScratchDir(
                    FileConnectionSession.getProperty(FileConnectionSession.PRIVATE_PROPERTY),
                    MIDletSuiteAMS.getMIDletSuiteName(), app.getAppProperty("MIDlet-Vendor"),
                    app.getAppProperty("MIDlet-Version"));
                // Set last, so a failure above leaves it unset and the next open tries again.
                session.sessionDataInitialized(true);
            }
        }
        // Checked before the connection is built, so a SecurityException here leaves no connection
        // behind.
        showSecurityPrompt(aUri.toString(), aMode);
        FileConnectionImpl connection = new FileConnectionImpl(session, aUri, aMode);
        // The session's access status is read on each open.
        connection.open(aUri, session.getCheckAccessStatus());
        return connection;
    }

    public boolean isStreamConnection(URI aUri)
    {
        return true;
    }

    /**
     * Asks for the permissions that the mode needs to the file or directory of the URL aName.
     *
     * @throws SecurityException if one is not granted
     */
    static void showSecurityPrompt(String aName, int aMode)
    {
        // READ_WRITE sets both bits, so it asks for both permissions, read first.
        if ((aMode & Connector.READ) != 0)
        {
            Security.ensureConnectionPermission(aName, READ_PERMISSION, READ_PERMISSION,
                new String[] {aName});
        }
        if ((aMode & Connector.WRITE) != 0)
        {
            Security.ensureConnectionPermission(aName, WRITE_PERMISSION, WRITE_PERMISSION,
                new String[] {aName});
        }
    }
}
