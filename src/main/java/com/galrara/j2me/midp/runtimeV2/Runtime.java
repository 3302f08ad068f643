package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.service.midp.app.MIDPApplication;
import com.galrara.midp.io.CharConverter;
import com.galrara.midp.io.CharacterSet;
import com.galrara.midp.io.GenericInputStreamReader;
import com.galrara.midp.io.GenericOutputStreamWriter;
import com.galrara.midp.io.UTF8Converter;
import com.galrara.midp.runtime.FileURLHandler;
import com.galrara.midp.runtime.PropertyHandler;
import com.galrara.midp.runtime.PropertySet;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implementation of the {@link com.galrara.j2me.Runtime Runtime}
 * interface which wraps the native runtime.
 */
public final class Runtime implements com.galrara.j2me.Runtime {
    
    // The prefix for the property handler class names
    private static final String PROPERTY_HANDLER_CLASS_PREFIX =
        "com.galrara.midp.runtime.properties.Property_";

    // The prefix for the properties set class names
    private static final String PROPERTY_SET_CLASS_PREFIX =
        "com.galrara.midp.runtime.properties.PropertySet_";

    // The prefix for fileconn property names
    private static final String FILECONN_DIR_PREFIX = "fileconn.dir.";

    // The file scheme prefix
    private static final String FILE_URL_SCHEME_PREFIX = "file:///";

    // A backslash
    private static final String BACKSLASH = "\\";

    // The native handle of this object.
    private int iHandle;
    
    // Hashtable of all System.getProperty(..) properties, except
    // for the directory locator names (eg fileconn...) which
    // are stored separately in iDirLocatorProperties.
    private Hashtable iProperties;
    
    // Hashtable of all JSR 075 directory locator property names
    // returned from native code using _getDirLocatorProperties().
    // The names here are the full property names. eg fileconn.dir.private
    private Hashtable iDirLocatorProperties;
    
    // Whether the runtime can supply dynamic properties.
    private boolean iDynamicProperties;
    
    // The stream returned by Runtime.getSystemOutput().
    private OutputStream iSystemOutput;
    
    // The user agent of this runtime.
    private UserAgent iUserAgent;
    
    /** The single runtime instance */
    public static Runtime RUNTIME = new Runtime();
    
    /**
     * Constructs the {@link com.galrara.j2me.Runtime Runtime} object.
     *
     * @exception  RuntimeException  if the runtime can not be initialized
     */
    private Runtime() {
        // A zero handle means the native runtime did not start. Every later native call takes this
        // handle, so construction stops here.
        iHandle = _initialize();
        if (iHandle == 0) {
            throw new RuntimeException("Runtime initialization failed");
        }        
        
        // The table starts with the phone's own properties, its encoding and its locale, and
        // addCommandLineProperties and setSystemProperty add to it later.
        iProperties = initializeProperties();
        // Directory locators are fetched from native code only on the first fileconn.dir. lookup.
        iDirLocatorProperties = null; // Lazily initialized.
        // The last step of getSystemProperty asks native code only when it has dynamic properties.
        iDynamicProperties = _haveDynamicProperties(iHandle);
        // This may be null when native code offers no output handle, so getSystemOutput can return
        // null.
        iSystemOutput = initializeSystemOutput();
        iUserAgent = new UserAgent();
    }
    
    // Docs in the interface
    public char[] byteToCharArray(
                byte[] aBytes,
                int aOffset,
                int aLength,
                String aEncoding) {
        
        // A null converter means the encoding is unsupported, and the caller gets null instead of
        // an exception.
        CharConverter converter = getCharConverter(aEncoding);
        if (converter == null) {
            return null;
        }
        
        try {
            return converter.convertToUnicode(aBytes, aOffset, aLength, false);
        }
        catch (IOException ex) {
            // The IOException is rethrown unchecked because the interface method declares no
            // checked exceptions.
            throw new RuntimeException("Encoding exception");
        }
    }
    
    // Docs in the interface
    public byte[] charToByteArray(
                char[] aChars,
                int aOffset,
                int aLength,
                String aEncoding) {
        
        CharConverter converter = getCharConverter(aEncoding);
        if (converter == null) {
            return null;
        }
        
        try {
            return converter.convertFromUnicode(aChars, aOffset, aLength);
        }
        catch (IOException ex) {
            throw new RuntimeException("Encoding exception");
        }
    }
    
    // Docs in the interface
    public OutputStream getSystemOutput() {
        return iSystemOutput;
    }
    
    // Docs in the interface
    public String getSystemProperty(String aKey) {

        // Look in our table of runtime initialized properties
        String property = (String) iProperties.get(aKey);
        if (property != null) {
            return property;
        }
        
        // Look in our table of JSR 075 system directory locator properties.
        if (aKey.startsWith(FILECONN_DIR_PREFIX)) {
            // If no locator matches, the lookup falls through to the property-set and handler
            // classes below.
            property = getDirLocator(aKey);
            if (property != null) {
                return property;
            }
        }
        
        // Look for a property set first
        try {
            // Strip out the property set that the aKey is a member of
            String family = aKey.substring(0, aKey.indexOf('.'));
            // The family is the text before the first dot; for example, "microedition.locale"
            // loads PropertySet_microedition. A key with no dot makes substring throw, and the
            // catch below skips this step.
            String propertySetClassName = PROPERTY_SET_CLASS_PREFIX.concat(family);
            Class propertySetClass = Class.forName(propertySetClassName);
            PropertySet propertySet = (PropertySet)propertySetClass.newInstance();
            try {
                property = propertySet.getProperty(aKey);
                if (property != null) {
                    return property;
                }
            } catch (Throwable th) {
                // Once a property set class loads, any error inside it ends the lookup with null,
                // and the handler and native fallbacks are skipped.
                return null;
            }
        }
        catch (Exception e) {
            // Ignore
        }

        // Look for a property handler next
        try {
            // Replace any dots with an underscore.
            String formattedKey = aKey.replace('.', '_');

            // For example, "microedition.locale" maps to the class Property_microedition_locale.
            String propertyHandlerClassName =
                    PROPERTY_HANDLER_CLASS_PREFIX.concat(formattedKey);
            Class propertyHandlerClass = Class.forName(propertyHandlerClassName);
            PropertyHandler handler = (PropertyHandler)propertyHandlerClass.newInstance();
            try {
                return handler.getProperty();
            } catch (Throwable th) {
                // When the handler itself fails, the result is null and native dynamic properties
                // are not consulted.
                return null;
            }
        }
        catch (Exception e) {
            // No handler available, fall back to the native dynamic properties
            if (iDynamicProperties) {
                // Native dynamic properties are used only when no handler class could be loaded or
                // created.
                return _getDynamicProperty(iHandle, aKey);
            }
            return null;
        }
    }
    
    // Docs in the interface
    public Hashtable getSystemPropertiesTable() {
        // The live table is returned, so changes made by callers affect later getSystemProperty
        // calls.
        return iProperties;
    }
    
    // Docs in the interface
    public Reader getReader(String aEncoding, InputStream aInputStream) {

        CharConverter charConverter = getCharConverter(aEncoding);
        if (charConverter != null) {
            return new GenericInputStreamReader(charConverter, aInputStream);
        }
        else {
            return null;
        }
    }
    
    // Docs in the interface
    public Writer getWriter(String aEncoding, OutputStream aOutputStream) {

        CharConverter charConverter = getCharConverter(aEncoding);
        if (charConverter != null) {
            return new GenericOutputStreamWriter(charConverter, aOutputStream);
        }
        else {
            return null;
        }
    }
    
    // Docs in the interface
    public void uncaughtException(Thread aThread, Throwable aThrowable) {
        (new UncaughtExceptionHandler(aThread, aThrowable)).start();
    }
    
    /**
     * Gets the user agent of this runtime.
     * 
     * @return the user agent
     */
    public UserAgent getUserAgent() {
        return iUserAgent;
    }
    
    /**
     * Gets a trusted {@link SecurityPolicy}.
     * 
     * @param aMIDletSuite
     * @param aKeystore
     * @param aPolicyName
     * @param aProtectionDomain
     * @param aJarPath
     * 
     * @return a trusted {@link SecurityPolicy}.
     */
    SecurityPolicy getTrustedSecurityPolicy(
            MIDletSuite aMIDletSuite,
            String aKeystore,
            String aPolicyName,
            String aProtectionDomain,
            String aJarPath) {
        return makeSecurityPolicy(
                _getTrustedSecurityPolicy(
                        iHandle,
                        aMIDletSuite.getId(),
                        aMIDletSuite.getVendor(),
                        aMIDletSuite.getName(),
                        aKeystore,
                        aPolicyName,
                        aProtectionDomain,
                        aMIDletSuite.getHome(),
                        aJarPath),
                aMIDletSuite.getId(),
                aMIDletSuite.getIncarnation());
    }
    
    /**
     * Gets an untrusted {@link SecurityPolicy}.
     * 
     * @param aMIDletSuite
     * @param aPolicyName
     * @param aJarPath
     * 
     * @return an untrusted {@link SecurityPolicy}.
     */
    SecurityPolicy getUntrustedSecurityPolicy(
            MIDletSuite aMIDletSuite,
            String aPolicyName,
            String aJarPath) {
        return makeSecurityPolicy(
                _getUntrustedSecurityPolicy(
                        iHandle,
                        aMIDletSuite.getId(),
                        aMIDletSuite.getVendor(),
                        aMIDletSuite.getName(),
                        aPolicyName,
                        aMIDletSuite.getHome(),
                        aJarPath),
                aMIDletSuite.getId(),
                aMIDletSuite.getIncarnation());
    }
    
    /**
     * Add the command line <code>-D</code> properties to this runtime's
     * list of properties.
     * 
     * @param aProperties the set of property names and values.
     */
    void addCommandLineProperties(Hashtable aProperties) {
        
        if (aProperties != null) {
            Enumeration e = aProperties.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Command-line values replace any existing entries with the same key.
                iProperties.put(key, aProperties.get(key));
            }
        }
    }
    
    boolean issueApplicationStartingCallback(MIDPApplication aApplication) {
        MIDletSuite suite = (MIDletSuite)aApplication.getContainer();
        int suiteid = suite.getId();
        String suitehome = suite.getHome();
        // Applications that are not MIDletApplication instances are reported to native code with
        // ordinal -1.
        int midletid = getLegacyMIDletId(aApplication);
        String jarPath = suite.getJarPath();
        
        return startMIDlet(suite, suiteid, midletid, suitehome, jarPath);
    }

    void issueApplicationStoppedCallback(MIDPApplication aApplication) {
        MIDletSuite suite = (MIDletSuite)aApplication.getContainer();
        int suiteid = suite.getId();
        String suitehome = suite.getHome();
        int midletid = getLegacyMIDletId(aApplication);
        String jarPath = suite.getJarPath();
        midletDestroyed(suite, suiteid, midletid, suitehome, jarPath);
    }

    private int getLegacyMIDletId(MIDPApplication aApplication) {
        int midletid = -1;
        if (aApplication instanceof MIDletApplication) {
            midletid = ((MIDletApplication)aApplication).getMIDletOrdinal();
        }
        return midletid;
    }
    
    /**
     * This method calls native side to check whether starting MIDlet is allowed in.
     * @param aMIDletSuite the current midlet suite object.
     * @param aMSId The MIDletsuite ID
     * @param aMIDletId The MIDlet ID
     * @param aHomeDir The MIDletsuite home directory
     * @param aJarPath The MIDletsuite jar path
     * @return true if MIDlet is allowed to run without calling through MIDP System App
     */
    boolean startMIDlet (
            MIDletSuite aMIDletSuite,
            int aMSId, 
            int aMIDletId,
            String aHomeDir,
            String aJarPath) {
        return _startMIDlet(
                aMSId, 
                aMIDletId, 
                aMIDletSuite.getVendor(),
                aMIDletSuite.getName(), 
                aHomeDir, 
                aJarPath);
    }
    
    /**
     * This method is called when MIDlet instance gets destroyed.
     * @param aMIDletSuite the current MIDletsuite object.
     * @param aMSId
     * @param aMIDletId
     * @param aHomeDir
     * @param aJarPath
     */
    void midletDestroyed (
            MIDletSuite aMIDletSuite,
            int aMSId, 
            int aMIDletId,
            String aHomeDir,
            String aJarPath) {
        _midletDestroyed(
                aMSId, 
                aMIDletId, 
                aMIDletSuite.getVendor(),
                aMIDletSuite.getName(), 
                aHomeDir, 
                aJarPath);
    }

    /**
     * Set's a system property.
     * 
     * @param aKey
     * @param aValue
     */
    void setSystemProperty(String aKey, String aValue) {
        iProperties.put(aKey, aValue);
    }
    
    private CharConverter getCharConverter(String aEncoding) {
    // UTF-8 is handled in Java without a native call. A null encoding makes isUTF8 throw
    // NullPointerException.
    if (isUTF8(aEncoding)) {
            return new UTF8Converter();
    }
    int handle = _getCharConverter(iHandle,
                                       CharacterSet.getCanonicalName(aEncoding));
    // -1 is treated as "encoding not supported". Any other failure code is turned into an error by
    // NativeError.check.
    if (handle == -1) {
            return null;
    }
    return new NativeCharConverter(NativeError.check(handle));
    }
    
    private Hashtable initializeProperties() {
        Hashtable properties = new Hashtable();
        String[] plist = _getProperties(iHandle);
        if (plist != null) {
            // Native code returns entries in pairs of property name and value.
            for(int i = 0; i < plist.length; i+=2) {
                properties.put(plist[i], plist[i+1]);
            }
        }
        properties.put("microedition.encoding", _getEncoding(iHandle));
        properties.put("microedition.locale", _getLocale(iHandle));
        return properties;
    }
    
    private Hashtable initializeDirLocatorProperties() {
        Hashtable properties = new Hashtable();
        String[] plist = _getDirLocatorProperties(iHandle);
        if (plist != null) {
            int length = plist.length;
            // Native code returns entries in triples of property name, native path and mapped URL.
            // A length that is not a multiple of three would index past the end of the array.
            for(int i = 0; i < length; i+=3) {
                properties.put(
                    plist[i],
                    new DirLocatorArrayEntry(plist[i+1], plist[i+2]));
            }
        }
        else {
            // Native code failed.
            // return without setting up the table.
            return properties;
        }
        return properties;
    }
    
    private OutputStream initializeSystemOutput() {
        int handle = _getSystemOutput(iHandle);
        return handle != 0 ? new SystemOutput(handle) : null;
    }
    
    /**
     * Returns whether the encoding is the UTF-8 encoding.
     * @param aEncoding The encoding
     * @return true if the encoding is the UTF-8 encoding, otherwise false
     */
    private boolean isUTF8(String aEncoding) {
    return ("UTF-8".equals(aEncoding) ||
        "UTF-8".equals(aEncoding.toUpperCase().replace('_', '-')));
    }

    /**
     * Constructs a {@link SecurityPolicy}.
     * @param aHandle the native security policy handle
     * @param aId the MIDlet suite id
     * @param aIncarnation the MIDlet suite incarnation
     * 
     * @return a {@code SecurityPolicy}
     * @exception RuntimeException if the native handle is 0
     */
    private SecurityPolicy makeSecurityPolicy(int aHandle, int aId, int aIncarnation) {
        // A zero handle means native policy creation failed, and every SecurityPolicy method
        // depends on the handle.
        if (aHandle == 0) {
            throw new RuntimeException("Unable to create SecurityPolicy");
        }
        return new SecurityPolicy(aHandle, aId, aIncarnation);
    }
    
    /**
     * Gets the mapped URL for the given property name.
     * 
     * @param aPropertyName e.g. fileconn.dir.private
     * @return the mapped URL String for the JSR 075 property specified.
     */
    private String getDirLocator(String aPropertyName) {

        if (iDirLocatorProperties == null) {
            iDirLocatorProperties = initializeDirLocatorProperties();
        }
        
        DirLocatorArrayEntry dirLocatorArrayEntry =
            (DirLocatorArrayEntry) iDirLocatorProperties.get(aPropertyName);
        if (dirLocatorArrayEntry == null) {
            // The requested aPropertyName is not handled by this
            // implementation.
            return null;
        }
        else {
            // Check whether the native path has already been mapped.
            // If it has, the native path is left blank in the entry.
            if (dirLocatorArrayEntry.iNativePath == null ||
                dirLocatorArrayEntry.iNativePath.length() == 0) {
                
                // Use the URL that has already been mapped.
                return dirLocatorArrayEntry.iMappedUrl;
            }
            else {
                // The directory name has not been mapped (yet).
                // Map the nativePath String using a FileURLHandler.
                String nativeUrl = FILE_URL_SCHEME_PREFIX +
                    dirLocatorArrayEntry.iNativePath.replace('\\', '/');
                // FileURLHandler resolves the URL back to a native path, and that result is
                // compared with the original to see whether the directory is redirected.
                FileURLHandler fileURLHandler = new FileURLHandler(nativeUrl);

                // We need to check whether the native path is mapped to somewhere else
                // or is not mapped. So we check if the mapping brings us into that
                // native path or somewhere else.

                // Make sure that the native path ends with backslash
                String nativePathBeforeMapping = dirLocatorArrayEntry.iNativePath;
                // Both sides need a trailing backslash so that "C:\\data" and "C:\\data\\" compare
                // as equal.
                if (!nativePathBeforeMapping.endsWith(BACKSLASH)) {
                    nativePathBeforeMapping += BACKSLASH;
                }
                // make sure that the mapped native path ends with backslash
                // (the nativePathAfterMapping below might be empty).
                String nativePathAfterMapping = fileURLHandler.iNativePath;
                if (nativePathAfterMapping.length() != 0 && !nativePathAfterMapping.endsWith(BACKSLASH)) {
                    nativePathAfterMapping += BACKSLASH;
                }

                // The comparison ignores case, matching the case-insensitive handling of native
                // paths here.
                if (nativePathAfterMapping.equalsIgnoreCase(nativePathBeforeMapping)) {
                    // Directory name was not mapped
                    return nativeUrl;
                }
                else {
                    // Directory name was mapped, so use the mapped URL.
                    return dirLocatorArrayEntry.iMappedUrl;
                }
            }
        }
    }

    // System
    private static native int _initialize();
    private static native int _getCharConverter(int aHandle, String aEncoding);
    private static native String _getDynamicProperty(int aHandle, String aKey);
    private static native String _getEncoding(int aHandle);
    private static native String _getLocale(int aHandle);
    private static native String _getTimeZone(int aHandle);
    private static native String[] _getProperties(int aHandle);
    private static native String[] _getDirLocatorProperties(int aHandle);
    private static native int _getSystemOutput(int aHandle);
    private static native boolean _haveDynamicProperties(int aHandle);

    // Security
    private static native int _getTrustedSecurityPolicy(
            int aRuntimeHandle,
            int aMIDletSuiteId,
            String aMIDletSuiteVendor,
            String aMIDletSuiteName,
            String aKeystore,
            String aPolicyName,
            String aProtectionDomain,
            String aMIDletSuiteHome,
            String aJarPath);
    private static native int _getUntrustedSecurityPolicy(
            int aRuntimeHandle,
            int aMIDletSuiteId,
            String aMIDletSuiteVendor,
            String aMIDletSuiteName,
            String aPolicyName,
            String aMIDletSuiteHome,
            String aJarPath);

    // AMS
    private static native boolean _startMIDlet(
            int aMIDletSuiteId,
            int aMIDletOrdinal,
            String aMIDletVendor,
            String aMIDletName,
            String aMIDletSuiteHome,
            String aMIDletSuiteJarPath);
    private static native void _midletDestroyed(
            int aMIDletSuiteId,
            int aMIDletOrdinal,
            String aMIDletVendor,
            String aMIDletName,
            String aMIDletSuiteHome,
            String aMIDletSuiteJarPath);
}
