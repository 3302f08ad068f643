package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.Service;
import com.galrara.j2me.framework.service.app.Container;
import com.galrara.j2me.security.pki.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The MIDlet suite that this runtime runs: its attributes (the JAD, or the phone's registry,
 * merged with the JAR manifest), its MIDlets, push connections and content handlers, the
 * resources of its JAR, its mail and its security.
 */
final class MIDletSuite implements Container {
    private static final String MIDLET_PREFIX = "MIDlet-";
    private static final String PUSH_PREFIX = "MIDlet-Push-";
    static final String HANDLER_PREFIX = "MicroEdition-Handler-";

    private Framework iFramework;
    private PostOffice iPostOffice;
    private int iId;
    private int iIncarnation;
    private String iHome;
    private String iProtectionDomain;
    private int iCertificateChainId;
    private String iJarPath;
    private String iAddress;
    private Jar iJar;
    private Hashtable iProperties;
    private MIDletMetadata[] iMIDlets;
    private PushConnectionTable iPushConnections;
    private ContentHandlerTable iContentHandlers;
    private Security iSecurity;

    MIDletSuite(Framework aFramework, PostOffice aPostOffice, AMS aAMS, int aId, int aIncarnation,
            String aHome, String aProtectionDomain, int aCertificateChainId, String aJarPath) {
        iFramework = aFramework;
        iPostOffice = aPostOffice;
        iId = aId;
        iIncarnation = aIncarnation;
        iHome = aHome;
        iProtectionDomain = aProtectionDomain;
        iCertificateChainId = aCertificateChainId;
        iJarPath = aJarPath;
        // For example, id 5 and incarnation 2 give "MIDletSuite.5.2"; makeAddress prefixes a class
        // name and '@'.
        iAddress = "MIDletSuite." + aId + '.' + aIncarnation;
    }

    /**
     * Loads a signed suite: the manifest's attributes win over the JAD's.
     */
    void loadTrusted(String aJad, String aEncoding, String aJar) {
        load(aJad, aEncoding, aJar, false);
    }

    /**
     * Loads an unsigned suite: the JAD's attributes win over the manifest's.
     */
    void loadUntrusted(String aJad, String aEncoding, String aJar) {
        load(aJad, aEncoding, aJar, true);
    }

    private void load(String aJad, String aEncoding, String aJar, boolean aJadFirst) {
        try {
            iJar = new Jar();
            iJar.open(aJar);
            InputStream manifest = iJar.getManifest();
            if (manifest == null) {
                throw new IOException("No manifest");
            }
            // The manifest is always read as UTF-8; aEncoding applies only to the JAD.
            Hashtable manifestProperties = new JADFile(aJar, "UTF-8").load(new Hashtable(),
                new InputStreamReader(manifest, "UTF-8"), true);
            Hashtable descriptorProperties = aJad != null
                ? new JADFile(aJad, aEncoding).getProperties()
                : new RegistryAttributes().getAttributes(iId);
            // The losing table becomes iProperties and the winner's entries are copied over it. If
            // the manifest says Name=A and the JAD says Name=B, JAD-first gives B.
            iProperties = aJadFirst ? manifestProperties : descriptorProperties;
            Hashtable first = aJadFirst ? descriptorProperties : manifestProperties;
            for (Enumeration e = first.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                iProperties.put(key, first.get(key));
            }
        } catch (IOException ioex) {
            // A JAR that cannot be read, or has no manifest, stops loading here; no MIDlets, push
            // entries or handlers are loaded.
            throw new RuntimeException("Cannot load MIDlet suite " + aJar + ": " + ioex.getMessage());
        }
        // These run after the attributes are merged, because they read them, vendor and name
        // included.
        loadMIDlets();
        loadPushConnections();
        loadContentHandlers();
    }

    /**
     * MIDlet-n goes to index n; index 0 is unused.
     */
    private void loadMIDlets() {
        Vector midlets = new Vector();
        // A placeholder, so the array index equals n.
        midlets.addElement(null);
        String value;
        // Numbering stops at the first gap: with MIDlet-1 and MIDlet-3, only MIDlet-1 is read.
        // Push and handler numbering stop the same way.
        for (int n = 1; (value = getProperty(MIDLET_PREFIX + n)) != null; n++) {
            String[] fields = split(value, 3);
            MIDletMetadata midlet = new MIDletMetadata();
            midlet.iOrdinal = n;
            midlet.iName = fields[0];
            midlet.iIcon = fields[1];
            midlet.iClassName = fields[2];
            midlet.iMIDletID = getDefaultAppID(fields[2]);
            midlets.addElement(midlet);
        }
        iMIDlets = new MIDletMetadata[midlets.size()];
        midlets.copyInto(iMIDlets);
    }

    /**
     * MIDlet-Push-n: URI, class, filter; the phone keeps these static entries as its installer
     * registered them, and the suite's dynamic entries of earlier runs.
     */
    private void loadPushConnections() {
        iPushConnections = new PushConnectionTable(this);
        StringBuffer installed = new StringBuffer();
        String value;
        for (int n = 1; (value = getProperty(PUSH_PREFIX + n)) != null; n++) {
            String[] fields = split(value, 3);
            // PushConnection takes the class before the URI, while the attribute lists the URI
            // first.
            iPushConnections.addConnection(new PushConnection(fields[1], fields[0], fields[2], false));
            // Each line has the same form as the native entries: "static,class,URI,filter\r\n".
            installed.append("static," + fields[1] + ',' + fields[0] + ',' + fields[2] + "\r\n");
        }
        try {
            iPushConnections.load(_loadPushConnections(iId, installed.toString()));
        } catch (IOException ioex) {
            // A parse failure of the native entries stops the suite from loading.
            throw new RuntimeException("Cannot load push connections: " + ioex.getMessage());
        }
    }

    /**
     * MicroEdition-Handler-n: class, types, suffixes, actions, locales; its ID is
     * MicroEdition-Handler-n-ID or the default one. The phone's registry keeps the handlers
     * that the suite registered in earlier runs.
     */
    private void loadContentHandlers() {
        iContentHandlers = new ContentHandlerTable();
        String value;
        for (int n = 1; (value = getProperty(HANDLER_PREFIX + n)) != null; n++) {
            // Only the class, the first field, is used; the second field holds the rest.
            String className = split(value, 2)[0];
            String id = getProperty(HANDLER_PREFIX + n + "-ID");
            iContentHandlers.addHandler(id != null ? id : getDefaultAppID(className), className);
        }
        iContentHandlers.load(_loadContentHandlers(iId));
    }

    /**
     * Splits a comma separated attribute value into aCount trimmed fields, the last one taking
     * the rest; a missing field is "".
     */
    static String[] split(String aValue, int aCount) {
        String[] fields = new String[aCount];
        int start = 0;
        for (int i = 0; i < aCount; i++) {
            // The last field does not look for a comma and takes the rest. split("a, b, c, d", 3)
            // gives "a", "b", "c, d".
            int end = i < aCount - 1 ? aValue.indexOf(',', start) : -1;
            if (end == -1) {
                end = aValue.length();
            }
            // start passes end once the string is used up. split("a", 3) gives "a", "", "".
            fields[i] = start <= end ? aValue.substring(start, end).trim() : "";
            start = end + 1;
        }
        return fields;
    }

    public String getName() {
        return getProperty("MIDlet-Name");
    }

    public String getVendor() {
        return getProperty("MIDlet-Vendor");
    }

    String getVersion() {
        return getProperty("MIDlet-Version");
    }

    public String getProperty(String aKey) {
        // null when neither the descriptor nor the manifest has the key.
        return (String) iProperties.get(aKey);
    }

    String getAppProperty(String aKey) {
        return getProperty(aKey);
    }

    Hashtable getAppProperties() {
        return iProperties;
    }

    public Service getService(String aName) {
        return (Service) iFramework.getService(aName);
    }

    int getId() {
        return iId;
    }

    int getIncarnation() {
        return iIncarnation;
    }

    String getHome() {
        return iHome;
    }

    String getJarPath() {
        return iJarPath;
    }

    boolean isTrusted() {
        // A suite is trusted exactly when it has a protection domain.
        return iProtectionDomain != null;
    }

    String getProtectionDomain() {
        return iProtectionDomain;
    }

    Security getSecurity() {
        return iSecurity;
    }

    void setSecurity(Security aSecurity) {
        iSecurity = aSecurity;
    }

    void ensurePermission(String aPermission, String aOperation, String[] aArgs) {
        iSecurity.ensurePermission(aPermission, aOperation, aArgs);
    }

    /**
     * @return the certificate that signed a trusted suite, null if there is none
     */
    X509Certificate getSigningCertificate() {
        // The first certificate of the signing chain; chain 1 reads MIDlet-Certificate-1-1.
        String encoded = isTrusted() ? getProperty("MIDlet-Certificate-" + iCertificateChainId + "-1") : null;
        if (encoded == null) {
            return null;
        }
        try {
            // The MIME decoder skips characters outside Base64, such as line breaks. Any decoding
            // or parsing failure gives null, the same as no certificate.
            return new X509Certificate(java.util.Base64.getMimeDecoder().decode(encoded));
        } catch (Exception e) {
            return null;
        }
    }

    MIDletMetadata[] getMIDlets() {
        return iMIDlets;
    }

    PushConnectionTable getPushConnections() {
        return iPushConnections;
    }

    ContentHandlerTable getContentHandlers() {
        return iContentHandlers;
    }

    /**
     * @return the URIs of the push connections that have input waiting
     */
    String[] listAvailableConnections() {
        return _listAvailableConnections(iId);
    }

    private static native String[] _listAvailableConnections(int aMIDletSuiteId);

    /**
     * @param aInstalled the suite's static entries, as the phone's installer registers them
     * @return the suite's dynamic entries that the phone keeps, in the same form:
     *         "kind,class,URI,filter\r\n" each
     */
    private static native String _loadPushConnections(int aMIDletSuiteId, String aInstalled);

    /**
     * @return the suite's handlers that the phone's registry keeps: "id className;" each
     */
    private static native String _loadContentHandlers(int aMIDletSuiteId);

    /**
     * The JSR-211 default ID of a handler class: vendor-name-class.
     */
    String getDefaultAppID(String aClassName) {
        // Vendor "V", name "N" and class "a.B" give "V-N-a.B".
        return getVendor() + '-' + getName() + '-' + aClassName;
    }

    /**
     * @return the address of the suite's peer in the system AMS
     */
    String getAddress() {
        return iAddress;
    }

    String makeAddress(MIDletMetadata aMIDlet) {
        return aMIDlet.iClassName + '@' + iAddress;
    }

    MailBox createMailBox(Application aApplication) {
        return iPostOffice.createMailBox(aApplication.getAddress(), aApplication);
    }

    MailBox getMailBox(Application aApplication) {
        MailBox mailBox = iPostOffice.getMailBox(aApplication.getAddress());
        // Rebinds the existing mailbox's listener to this application.
        mailBox.setListener(aApplication);
        return mailBox;
    }

    /**
     * Posts to the suite's peer.
     */
    void post(String aFrom, String aSubject, byte[] aBody) {
        post(iAddress, aFrom, aSubject, aBody);
    }

    void post(String aTo, String aFrom, String aSubject, byte[] aBody) {
        iPostOffice.getPostBox().post(aTo, aFrom, aSubject, aBody);
    }

    /**
     * Resolves a resource name as Class.getResourceAsStream does and reads it from the JAR.
     *
     * @return the resource, null if the JAR has none of that name
     */
    InputStream getResourceAsStream(Class aClass, String aName) throws IOException {
        String name = aName;
        // A leading '/' means the JAR root. Otherwise the name is relative to the class's package:
        // class a.b.C and "x.png" give "a/b/x.png".
        if (name.startsWith("/")) {
            name = name.substring(1);
        } else {
            String className = aClass.getName();
            int dot = className.lastIndexOf('.');
            if (dot != -1) {
                name = className.substring(0, dot).replace('.', '/') + '/' + name;
            }
        }
        // Threads read JAR members one at a time.
        synchronized (iJar) {
            return iJar.getMember(name);
        }
    }

    void cleanup() {
        iJar.close();
    }
}
