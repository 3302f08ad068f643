/*
 * Routes every static open call to the ConnectionService that the framework holds under a fixed
 * name, looking it up again on each call rather than caching it. The overloads fill in defaults
 * before delegating: READ_WRITE mode and no timeouts. The plain stream openers return the
 * service's Data streams widened to InputStream and OutputStream.
 */
package javax.microedition.io;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.io.connection.ConnectionService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The factory of the MIDlets' connections. Every call goes to the ConnectionService that the
 * runtime registers for the running MIDlet suite.
 */
public class Connector {
    public static final int READ = 1;
    public static final int WRITE = 2;
    /**
     * 3, with both bits set; any checking of mode values is left to the service.
     */
    public static final int READ_WRITE = READ | WRITE;

    private static final String SERVICE =
        "com.galrara.j2me.framework.service.io.connection.ConnectionService";

    private Connector() {
    }

    public static Connection open(String aName) throws IOException {
        return open(aName, READ_WRITE);
    }

    public static Connection open(String aName, int aMode) throws IOException {
        return open(aName, aMode, false);
    }

    public static Connection open(String aName, int aMode, boolean aTimeouts) throws IOException {
        return service().open(aName, aMode, aTimeouts);
    }

    public static DataInputStream openDataInputStream(String aName) throws IOException {
        return service().openDataInputStream(aName);
    }

    public static DataOutputStream openDataOutputStream(String aName) throws IOException {
        return service().openDataOutputStream(aName);
    }

    public static InputStream openInputStream(String aName) throws IOException {
        // The stream returned is a DataInputStream, typed here as its supertype.
        return openDataInputStream(aName);
    }

    public static OutputStream openOutputStream(String aName) throws IOException {
        return openDataOutputStream(aName);
    }

    private static ConnectionService service() {
        // The cast throws ClassCastException if the object registered under SERVICE is not a
        // ConnectionService.
        return (ConnectionService) Framework.getFramework().getService(SERVICE);
    }
}
