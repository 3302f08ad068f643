package com.galrara.midp.runtime;

public class FileURLHandler {
    public static final String SCHEME_PREFIX = "file://";
    
    /**
     * Bit flags that can be OR'ed together into iAccessMode.
     */
    public static final int READ_ACCESS = 0x1;
    public static final int WRITE_ACCESS = 0x2;
    public static final int DRIVE_ACCESS = 0x4;
    
    private static final String ILLEGAL_URI_ERROR = "Illegal URI: ";
    // Drive root is in this form: "C:\"
    private static final int DRIVE_ROOT_LENGTH = 3; 
    
    
    public String iURL;
    
    public int iDriveID;
    public String iNativePath;
    public int iAccessMode;
    public boolean iDirectoryRequested;
    public int iRootStart;
    public int iRootSeparator;
    
    public FileURLHandler(String aUrl) {
        iURL = aUrl;
        if (!iURL.startsWith(SCHEME_PREFIX)) {
            throw new IllegalArgumentException(ILLEGAL_URI_ERROR +
                    "Wrong scheme.");
        }
        
        iRootStart = iURL.indexOf('/', SCHEME_PREFIX.length());
        
        if (iRootStart < 0) {
            throw new IllegalArgumentException(ILLEGAL_URI_ERROR +
                    "Path must be absolute.");
        }
        
        String fullPath = iURL.substring(iRootStart + 1);
        
        // After having extracted the sub-path we check if the structure is OK.
        // No backslashes allowed and no empty dirs or dirs with only dots
        checkFullPathIsValid(fullPath);
        
        
        // Then we prepare the required sub-path string, to be compatible with
        // native convention, i.e with backslashes. To start with, remove the
        // trailing separator to make value comparisons possible:
        
        // Remove the trailing '/', if it is there in a non-root URL:
        int last = iURL.length() - 1;        
        iDirectoryRequested = iRootStart != last && iURL.charAt(last) == '/';
        
        if (iDirectoryRequested) {
            iURL = iURL.substring(0, last);
            fullPath = fullPath.substring(0, fullPath.length() - 1);
        }
        
        // Now determine the drive from the given URL.
        iRootSeparator = fullPath.indexOf('/');
        // With no '/', the whole path is the root; for example, "C:" gives iRootSeparator 2.
        if (iRootSeparator == -1) {
            iRootSeparator = fullPath.length();
        }
        String root = fullPath.substring(0, iRootSeparator);
        iDriveID = Security.driveForRoot(root);
        
        // A negative drive ID means the root names no drive. That case gets all three access bits
        // and an empty native path.
        if (iDriveID >= 0) {
            int pathStart = iRootSeparator;
            // The separator is skipped only if it exists; for "C:" the path under the root is
            // empty.
            if (pathStart < fullPath.length()) {
                pathStart += 1;
            }
            // Native paths use backslashes, so "a/b" becomes "a\b".
            String pathUnderRoot = 
                fullPath.substring(pathStart).replace('/', '\\');
            
            iNativePath = mapToNativePath(iDriveID, pathUnderRoot);
            // An unmapped path leaves iAccessMode at 0.
            if (iNativePath == null) {
                iNativePath = "";
            } else {
                // Access bits are set only for an accessible drive; otherwise iAccessMode stays 0.
                if (Security.driveAccessible(iDriveID)) {
                    iAccessMode = DRIVE_ACCESS | 
                        Security.pathAccess(iDriveID, pathUnderRoot);
                }
            }
        } else {
            iAccessMode = READ_ACCESS | WRITE_ACCESS | DRIVE_ACCESS;
            iNativePath = "";
        }
    }
    
    private static void checkFullPathIsValid(String aPath) {
        // The path is later converted to backslashes, so it may use only '/' as a separator.
        if (aPath.indexOf('\\') != -1) {
            throw new IllegalArgumentException("Backslashes not allowed");
        }
     
        int pathLength = aPath.length();
        int element = 0;
        do {
            int slash = aPath.indexOf('/', element);
            if (slash == -1) {
                // the last element runs to the end of the path
                slash = pathLength;
            } else {
                if (element != 0 && element == slash) {
                    throw new IllegalArgumentException(
                            "Empty directory not allowed");
                }
            }
            // An element made only of dots, such as "." or "..", throws; "a.." passes because the
            // scan stops at the first non-dot.
            if (element != slash) {
                for (; element < slash && aPath.charAt(element) == '.'; 
                        element++) {}
                if (element == slash) {
                    throw new IllegalArgumentException(
                            "Directory cannot be just dots");
                }
            }
            // The loop ends once element reaches the length, so a trailing '/' adds no empty last
            // element.
            element = slash + 1;
        } while (element < pathLength);
    }
    
    /**
     * aPath must use backslashes. A null result is turned into "" by the constructor.
     */
    public static String mapToNativePath(int aDriveID, String aPath) {
        // 'aPath' must always be separated with backslashes.
        return Security.mapPath(aDriveID, aPath);
    }
}
