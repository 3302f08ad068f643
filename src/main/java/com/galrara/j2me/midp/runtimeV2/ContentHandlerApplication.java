/*
 * Represents a content handler class of a MIDlet suite as an Application. Name, version and icon
 * come from the suite. The app ID comes from the AMS for this class name and also serves as the
 * address. Incarnation and UID are fixed at 0. platformRequest acts on no URI and always returns
 * false.
 */
package com.galrara.j2me.midp.runtimeV2;

import javax.microedition.io.ConnectionNotFoundException;

final class ContentHandlerApplication
        extends Application
{
    //
    // Constructors
    //
    ContentHandlerApplication(AMS aAMS, MIDletSuite aMIDletSuite,
            String aClassName, String aID,
            ApplicationThreadGroup aThreadGroup)
    {
        super(aAMS, aMIDletSuite, aID, aThreadGroup);
        iClassName = aClassName;
        iID = aID;
        // The mailbox is obtained from the suite during construction, with this application passed
        // in.
        iMailbox = aMIDletSuite.getMailBox(this);
    }

    //
    // Application methods
    //
    public String getAppID()
    {
        return iAMS.getAppID(this, iClassName);
    }

    public String getAppName()
    {
        return iMIDletSuite.getName();
    }

    public String getAppVersion()
    {
        return iMIDletSuite.getVersion();
    }

    public int getIncarnation()
    {
        //
        // No incarnations for Content Handlers.
        //
        return 0;
    }

    public String getClassName()
    {
        return iClassName;
    }

    public int getUID()
    {
        //
        // No UIDs for Content Handlers.
        //
        return 0;
    }

    String getAddress()
    {
        return getAppID();
    }

    public boolean platformRequest(String aURI)
            throws ConnectionNotFoundException
    {
        return false;
    }

    public String getAppIcon()
    {
        return iMIDletSuite.getProperty("MIDlet-Icon");
    }

    private String iClassName;
    private String iID;
}
