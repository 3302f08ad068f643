package com.galrara.gcf;

import com.galrara.midp.io.ConnectionCapabilitiesChecker;
import com.galrara.midp.runtime.Security;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Base of the protocol handlers found by GCFConnectionProtocolFinder: checks the MIDlet's
 * permission for a URI, then hands the parsed URI to the protocol's openConnection.
 */
public abstract class ProtocolBase implements ConnectionFactory, ConnectionCapabilitiesChecker {

    private static final String PERMISSION_PREFIX = "javax.microedition.io.Connector.";

    /**
     * Permission names of the client and the server form, as in
     * "javax.microedition.io.Connector.&lt;name&gt;"; null when the protocol has no such form.
     */
    private final String iClientPermission;
    private final String iServerPermission;

    /**
     * True for the IP protocols, whose URIs also pass the security policy's connection filters
     * (the ports that no connection may use).
     */
    private final boolean iFiltered;

    protected ProtocolBase(String aClientPermission, String aServerPermission) {
        this(aClientPermission, aServerPermission, false);
    }

    protected ProtocolBase(String aClientPermission, String aServerPermission, boolean aFiltered) {
        iClientPermission = aClientPermission;
        iServerPermission = aServerPermission;
        iFiltered = aFiltered;
    }

    public final Connection openConnection(String aUri, int aMode, boolean aTimeouts)
            throws IOException {
        URI uri = new URI(aUri);
        ensurePermission(uri);
        return openConnection(uri, aMode, aTimeouts);
    }

    public abstract Connection openConnection(URI aUri, int aMode, boolean aTimeouts)
            throws IOException;

    /**
     * @return true if the URI names the server form of the protocol
     */
    protected boolean isServerConnection(URI aUri) {
        return false;
    }

    public boolean isStreamConnection(URI aUri) {
        return false;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isPushSupported() {
        return true;
    }

    public void ensurePermission(String aUri) throws IOException {
        ensurePermission(new URI(aUri));
    }

    /**
     * @throws SecurityException if a connection filter blocks the URI or the MIDlet may not
     *         open it
     */
    private void ensurePermission(URI aUri) {
        String uri = aUri.toString();
        if (iFiltered) {
            Security.ensureConnectionAccess(uri);
        }
        String permission = PERMISSION_PREFIX
            + (isServerConnection(aUri) ? iServerPermission : iClientPermission);
        Security.ensureConnectionPermission(uri, permission, permission, new String[] {uri});
    }
}
