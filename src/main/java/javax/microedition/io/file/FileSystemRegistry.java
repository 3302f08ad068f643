package javax.microedition.io.file;

import com.galrara.midp.runtime.Security;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The file system roots of the phone's drives that the running MIDlet suite may reach, as its
 * security policy answers them. The phone's drives do not change while the runtime runs, so the
 * listeners are kept and never called.
 */
public class FileSystemRegistry {
    /**
     * The drives are numbered A = 0 to Z = 25.
     */
    private static final int DRIVES = 26;

    /**
     * Listeners are held until removed and are never notified.
     */
    private static final Vector sListeners = new Vector();

    private FileSystemRegistry() {
    }

    public static boolean addFileSystemListener(FileSystemListener aListener) {
        if (aListener == null) {
            throw new NullPointerException();
        }
        // There is no duplicate check: a listener added twice is still registered after one
        // removal.
        sListeners.addElement(aListener);
        return true;
    }

    public static boolean removeFileSystemListener(FileSystemListener aListener) {
        if (aListener == null) {
            throw new NullPointerException();
        }
        // False when the listener was not registered.
        return sListeners.removeElement(aListener);
    }

    /**
     * @return the roots, as "C:/"
     */
    public static Enumeration listRoots() {
        Vector roots = new Vector();
        // Roots come in drive order, one for each drive the security policy allows.
        for (int drive = 0; drive < DRIVES; drive++) {
            if (Security.driveAccessible(drive)) {
                roots.addElement(Security.rootForDrive(drive));
            }
        }
        // A fresh Vector on each call, so an enumeration does not see later changes.
        return roots.elements();
    }
}
