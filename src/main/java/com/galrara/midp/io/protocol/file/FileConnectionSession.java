package com.galrara.midp.io.protocol.file;

import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.ConnectionSessionBase;

import java.io.IOException;

/**
 * This class provides access to the session data initialization methods and
 * properties.
 *
 */
public final class FileConnectionSession extends ConnectionSessionBase
{
    /**
     * FileConnectionSession instance.
     */
    static private FileConnectionSession sSession;

    /**
     * Native library loading.
     */
    static
    {
        // Load library
        VmPort.getInstance().System_loadLibrary("j9_23_file2");
    }

    /**
     * This is for initializing the session data only once.
     */
    private boolean iSessionDataInitialized = false;

    /**
     * This indicate whether access caused by MIDlet suit has to be
     * checked or explicitly be granted
     */
    private boolean iCheckAccess = true;

    /**
     * Property identifiers of the shared directories.
     */

    /**
     * Shared photos gallery location identifier.
     */
    public static final int PHOTOS_PROPERTY = 0;
    /**
     * Shared videos gallery location identifier.
     */
    public static final int VIDEOS_PROPERTY = 1;
    /**
     * Shared graphics gallery location identifier.
     */
    public static final int GRAPHICS_PROPERTY = 2;
    /**
     * Shared tones gallery location identifier.
     */
    public static final int TONES_PROPERTY = 3;
    /**
     * Shared music & sounds gallery location identifier.
     */
    public static final int MUSIC_PROPERTY = 4;
    /**
     * Shared recordings gallery location identifier.
     */
    public static final int RECORDINGS_PROPERTY = 5;

    /**
     * Representing virtual directory where the middlet suit in question
     * has file system access which is not  depending on external status
     * In other words it is middlet suit private storage
     */
    public static final int PRIVATE_PROPERTY = 30;
    /**
     * It represents directory of the main memory card
     */
    public static final int MEMORY_CARD_PROPERTY = 31;

    /**
     * Not called directly but through the getSession() method.
     */
    private FileConnectionSession()
    {
    }

    /**
     * Return the Singleton object of this class.
     *
     * @return
     *     an object
     */
    static public synchronized FileConnectionSession getSession()
    {
        // Synchronized so concurrent first calls create only one instance.
        if (sSession == null)
        {
            sSession = new FileConnectionSession();
        }
        return sSession;
    }

    /**
     * Get the file URL of the shared folder.
     *
     * @param aProperty
     *     the directory type
     *
     * @return
     *     file URL of the shared folder, or null if not available
     */
    public static String getProperty( int aProperty)
    {
        String property = _getProperty( aProperty);
        if ( null == property )
        {
            return null;
        }

        // Native separators are normalised to forward slashes before the file URL prefix is added.
        property = property.replace( '\\', '/');
        // "file:///i:/folder/", "file:///e:/otherfolder/" etc.
        return new String("file:///" + property);
    }

    /**
     * Get the localized name of a gallery.
     *
     * @param aProperty
     *     the directory type
     *
     * @return
     *     localized name of the gallery
     */
    public static String getLocalizedProperty( int aProperty)
    {
        return _getLocalizedProperty( aProperty);
    }

    /**
     * Checks whether session is initialized.
     *
     * @return TRUE if session is initialized otherwise return FALSE
     */
    public synchronized boolean isSessionDataInitialized()
    {
        return iSessionDataInitialized;
    }

    /**
     * Change the status of session initialization.
     *
     * @param aFlag
     *     new status
     */
    public synchronized void sessionDataInitialized( boolean aFlag)
    {
        iSessionDataInitialized = aFlag;
    }

    /**
     * Returns status which tells whether middlet suite access is checked
     *
     * @return TRUE if middletsuite access is checked otherwise FALSE
     */
    public synchronized boolean getCheckAccessStatus()
    {
        return iCheckAccess;
    }

    /**
     * Reads the access checking status of the given MIDlet suite.
     *
     * @return TRUE if access has to be checked otherwise FALSE
     *
     * @throws IOException if getting the status failed
     */
    public static boolean getCheckAccessStatusFromFile(String aMidletSuiteName, String aVendor, String aVersion)
            throws IOException
    {
        int err = _getCheckAccessStatus(aMidletSuiteName, aVendor, aVersion);
        // Native returns a negative error code, 0 when no checking is needed, and any positive
        // value when it is.
        if (err < 0)
        {
            throw new IOException( "Getting access checking info failed: " + err);
        }
        else if ( 0 == err)
        {
            return false;
        }
        return true;
    }

    /**
     * Saves aDir as a shared folder for the external memory and updates
     * the access checking status.
     *
     * @param aDir
     *            a shared folder to be saved
     * @throws IOException
     *             if the initialization of the data failed
     */
    public synchronized void addScratchDir( String aDir, String aMidletSuiteName, String aVendor, String aVersion)
        throws IOException
    {
        // The returned status also sets iCheckAccess: 0 turns checking off, and a positive value
        // turns it on.
        int err = _addScratchDir( iNativeSessionHandle, aDir, aMidletSuiteName,
                aVendor, aVersion);
        // On error iCheckAccess keeps its previous value.
        if (err < 0)
        {
            throw new IOException( "Initialization of data failed: " + err);
        }
        else if ( 0 == err)
        {
            iCheckAccess = false;
        }
        else
        {
            iCheckAccess = true;
        }
    }

    /**
     * Native interface method for creating native object peer.
     */
    protected native int _createPeer( int aCommsServerHandle,
        int aMIDletSuiteID, int aSuiteIncarnation);

    /**
     * Native method to add scratch directory.
     */
    protected native int _addScratchDir( int aSessionClassHandle,
        String aDir, String aMidletSuiteName, String aVendor, String aVersion);

    /**
     * Native method to get native file path.
     */
    private static native String _getProperty(int aProperty);

    private static native String _getLocalizedProperty(int aProperty);

    /**
     * Native method to get the access checking status.
     */
    private static native int _getCheckAccessStatus(String aMidletSuiteName, String aVendor, String aVersion);
}
