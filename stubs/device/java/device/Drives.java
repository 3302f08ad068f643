/*
 * Stand-in phone: its drives and the places on them. The drives are the letters of the setting
 * "drives" (default C,E), numbered as on the phone (A = 0), each the folder of its letter in the
 * device root. A path of the phone is written here "C:/dir/file", "C:" for a drive's root. The
 * "private" folder of a drive is caged: a suite reaches only its own, "private/<suite id>", and on
 * drive C that folder is the suite's home. The rest of the drives is open to a suite as its
 * domain's policy says (device.Policy.pathAccess).
 */
package device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Drives {
    public static final int READ = 1;
    public static final int WRITE = 2;

    private static final String PRIVATE = "private";

    /**
     * The phone's places, fileconn.dir.<name>, in the order of their ids (0-5, then 30, 31).
     */
    private static final String[][] LOCATORS = {{"photos", "C:/Data/Images"}, {"videos", "C:/Data/Videos"},
        {"graphics", "C:/Data/Graphics"}, {"tones", "C:/Data/Tones"}, {"music", "C:/Data/Music"},
        {"recordings", "C:/Data/Recordings"}, {"private", "C:/private"}, {"memorycard", "E:"}};

    private static String sSuite = "";
    private static File sHome;
    private static Policy sPolicy;

    private Drives() {
    }

    /**
     * The phone runs the suite with its home and policy; its places are made.
     *
     * @return aPolicy
     */
    public static int launched(int aSuite, String aHome, int aPolicy) {
        sSuite = Integer.toString(aSuite);
        sHome = new File(aHome);
        sPolicy = Policy.get(aPolicy);
        for (String[] locator : LOCATORS) {
            File folder = host(locator[1]);
            if (folder != null) {
                folder.mkdirs();
            }
        }
        return aPolicy;
    }

    /**
     * @return the number of the drive whose root is aRoot ("C:"), or -1 when it is none
     */
    public static int drive(String aRoot) {
        String letter = aRoot.length() == 2 && aRoot.charAt(1) == ':' ? aRoot.substring(0, 1).toUpperCase() : "";
        return Arrays.asList(Settings.get("drives", "C,E").toUpperCase().split("\\s*,\\s*")).contains(letter)
            ? letter.charAt(0) - 'A' : -1;
    }

    public static String root(int aDrive) {
        return (char) ('A' + aDrive) + ":";
    }

    /**
     * @param aPath the path under the root, '\\' between its names
     */
    public static String path(int aDrive, String aPath) {
        String path = aPath.replace('\\', '/');
        path = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return root(aDrive) + (path.length() > 0 ? "/" + path : "");
    }

    /**
     * @return the file of this machine that is the path, null when the path is on no drive
     */
    public static File host(String aPath) {
        String[] names = aPath.split("/");
        if (drive(names[0]) < 0) {
            return null;
        }
        File file = new File(Settings.root(), names[0].substring(0, 1).toUpperCase());
        file.mkdir();
        int i = 1;
        if (names.length > 2 && names[0].equalsIgnoreCase("C:") && names[1].equalsIgnoreCase(PRIVATE)
                && names[2].equals(sSuite)) {
            file = sHome;
            i = 3;
        }
        for (; i < names.length; i++) {
            file = new File(file, names[i]);
        }
        return file;
    }

    /**
     * @return READ | WRITE: what the running suite may do with the path
     */
    public static int access(String aPath) {
        String[] names = aPath.split("/");
        if (names.length > 1 && names[1].equalsIgnoreCase(PRIVATE)) {
            return names.length > 2 && names[2].equals(sSuite) ? READ | WRITE : 0;
        }
        return sPolicy.pathAccess(aPath);
    }

    /**
     * @return the path that the phone shows the running suite for aPath: its own private folder
     *         for the caged folder of a drive
     */
    public static String map(String aPath) {
        String[] names = aPath.split("/");
        return names.length == 2 && names[1].equalsIgnoreCase(PRIVATE) ? aPath + "/" + sSuite + "/scratch" : aPath;
    }

    /**
     * @return the phone's path ('\\' between names, ending in '\\') of place aId, as the running
     *         suite sees it, or null
     */
    public static String locator(int aId) {
        int i = aId < 6 ? aId : aId >= 30 ? aId - 24 : -1;
        return i >= 0 && i < LOCATORS.length && host(LOCATORS[i][1]) != null
            ? map(LOCATORS[i][1]).replace('/', '\\') + "\\" : null;
    }

    /**
     * @return the places as triples: property name, the phone's path, and the URL that the
     *         running suite sees
     */
    public static String[] locators() {
        List<String> triples = new ArrayList<String>();
        for (String[] locator : LOCATORS) {
            if (host(locator[1]) != null) {
                triples.add("fileconn.dir." + locator[0]);
                triples.add(locator[1].replace('/', '\\') + "\\");
                triples.add("file:///" + map(locator[1]) + "/");
            }
        }
        return triples.toArray(new String[0]);
    }
}
