/*
 * Runs each nested Job as the MIDlet of its own Suite, built by suite(), and checks the lines that
 * the job prints about what its FileConnection calls returned. Each test reads the output through
 * waitFor("done") and looks for exact lines, and some also check the host files under the suite
 * directory's device/ or home/ folders. Some tests configure the suite with setting() before
 * start(), for example a read policy, a prompt answer or the list of drives. No state is shared
 * between tests, because each one builds a fresh suite.
 */
package com.galrara.gcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.midp.runtimeV2.Suite;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.ConnectionClosedException;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.io.file.IllegalModeException;

import org.junit.Test;

/**
 * File connections that MIDlets launched by Main open through Connector, on the drives of the
 * device stand-in.
 */
public class FileConnectionTest {
    /**
     * Writes, appends, reads and truncates C:/Data/a.txt, then reports the sizes of the file, its
     * directory and its drive.
     */
    public static class Files extends ConnectorTest.Job {
        void run() throws Exception {
            FileConnection c = (FileConnection) Connector.open("file:///C:/Data/a.txt");
            c.create();
            DataOutputStream out = c.openDataOutputStream();
            out.writeUTF("hello");
            out.close();
            c.close();
            c = (FileConnection) Connector.open("file:///C:/Data/a.txt");
            // writeUTF stored a two-byte length followed by the five letters, so offset 7 is the
            // end of the file and "!!" is appended, which brings the size to 9.
            OutputStream at = c.openOutputStream(7);
            at.write("!!".getBytes());
            at.close();
            DataInputStream in = c.openDataInputStream();
            // readUTF consumes the first 7 bytes and each single read returns one '!'. The third
            // read returns -1 at end of file, which gives "read hello!!-1 size 9".
            System.out.println("read " + in.readUTF() + (char) in.read() + (char) in.read() + in.read()
                + " size " + c.fileSize());
            // Keeps only the first five bytes, the length prefix plus three letters, so the host
            // file shrinks to 5 bytes as well.
            c.truncate(5);
            FileConnection d = (FileConnection) Connector.open("file:///C:/Data/");
            // The test expects directorySize(true) of C:/Data/ to be 5, the truncated file alone.
            // The drive check needs positive used and available sizes and a total no smaller than
            // their sum, and lastModified must fall within a minute of now.
            System.out.println("truncated " + c.fileSize() + " directory " + d.directorySize(true) + " drive "
                + (d.usedSize() > 0 && d.availableSize() > 0 && d.totalSize() >= d.usedSize() + d.availableSize())
                + " modified " + (Math.abs(System.currentTimeMillis() - c.lastModified()) < 60000));
        }
    }

    @Test
    public void filesAreWrittenReadAppendedAndTruncated() throws Exception {
        Suite suite = suite(Files.class);
        String output = suite.start(Files.class).waitFor("done");
        assertTrue(output, output.contains("read hello!!-1 size 9\n"));
        assertTrue(output, output.contains("truncated 5 directory 5 drive true modified true\n"));
        assertEquals(5, new File(suite.getDir(), "device/C/Data/a.txt").length());
    }

    /**
     * Writes one byte to a file whose host path is a link to /dev/full, expects close() to throw,
     * and then deletes the file.
     */
    public static class Full extends ConnectorTest.Job {
        void run() throws Exception {
            FileConnection c = (FileConnection) Connector.open("file:///C:/Data/full");
            OutputStream out = c.openOutputStream();
            out.write(1);
            try {
                out.close();
            } catch (IOException e) {
                System.out.println("close failed");
            }
            c.delete();
            // The test expects "close failed" directly followed by "deleted false", so delete()
            // must succeed after the failed close.
            System.out.println("deleted " + c.exists());
        }
    }

    @Test
    public void aCloseThatFailsOnAFullDiskStillClosesTheStream() throws Exception {
        Suite suite = suite(Full.class);
        File data = new File(suite.getDir(), "device/C/Data");
        data.mkdirs();
        // On Linux, /dev/full refuses every write with a no-space error, so the byte cannot reach
        // the disk when the stream is closed.
        java.nio.file.Files.createSymbolicLink(new File(data, "full").toPath(), new File("/dev/full").toPath());
        String output = suite.start(Full.class).waitFor("done");
        assertTrue(output, output.contains("close failed\ndeleted false\n"));
    }

    /**
     * Builds a directory holding two plain files, a hidden-style dotted file and a subdirectory,
     * then lists, deletes, renames and moves between entries.
     */
    public static class Directories extends ConnectorTest.Job {
        void run() throws Exception {
            FileConnection d = (FileConnection) Connector.open("file:///C:/Data/d/");
            d.mkdir();
            String[] names = {"a.txt", "b.png", ".h.txt", "s/"};
            for (int i = 0; i < names.length; i++) {
                FileConnection f = (FileConnection) Connector.open("file:///C:/Data/d/" + names[i]);
                // A trailing slash marks a directory, so "s/" is made with mkdir and the other
                // names with create.
                if (names[i].endsWith("/")) {
                    f.mkdir();
                } else {
                    f.create();
                }
            }
            // The filter "*.TXT" matches a.txt but not .h.txt when hidden entries are excluded.
            // The test expects "*" with hidden entries to give ".h.txt a.txt b.png s/" in that
            // order, with directories keeping their slash.
            System.out.println("list " + list(d.list("*.TXT", false)) + "all " + list(d.list("*", true))
                + d.isDirectory() + " " + d.exists());
            try {
                // Deleting a directory that still has entries must throw IOException with the
                // message "Directory is not empty".
                d.delete();
            } catch (IOException e) {
                System.out.println("delete " + e.getMessage());
            }
            FileConnection f = (FileConnection) Connector.open("file:///C:/Data/d/a.txt");
            try {
                // rename accepts only a bare name, and a name containing a path must throw
                // IllegalArgumentException, leaving a.txt in place for the next rename.
                f.rename("s/c.txt");
            } catch (IllegalArgumentException e) {
                System.out.println("rename with a path refused");
            }
            // After the rename, f itself points at the new name, so getURL ends in c.txt and
            // exists is true.
            f.rename("c.txt");
            System.out.println("renamed " + f.getURL() + " " + f.exists());
            // Moves d to its child: getName returns "s/" while getPath returns the parent path
            // "/C:/Data/d/".
            d.setFileConnection("s/");
            System.out.println("child " + d.getURL() + " " + d.getName() + " " + d.getPath());
            // ".." brings d back to C:/Data/d/. With c.txt deleted through f, list() without
            // hidden entries shows only "b.png s/".
            d.setFileConnection("..");
            f.delete();
            System.out.println("parent " + d.getURL() + " " + list(d.list()) + f.exists());
        }

        /**
         * Joins the names, each one followed by a space, so an empty enumeration yields "".
         */
        static String list(Enumeration aNames) {
            String names = "";
            while (aNames.hasMoreElements()) {
                names += aNames.nextElement() + " ";
            }
            return names;
        }
    }

    @Test
    public void directoriesAreMadeListedRenamedAndFollowed() throws Exception {
        String output = suite(Directories.class).start(Directories.class).waitFor("done");
        assertTrue(output, output.contains("list a.txt all .h.txt a.txt b.png s/ true true\n"));
        assertTrue(output, output.contains("delete Directory is not empty\n"));
        assertTrue(output, output.contains("rename with a path refused\n"));
        assertTrue(output, output.contains("renamed file:///C:/Data/d/c.txt true\n"));
        assertTrue(output, output.contains("child file:///C:/Data/d/s/ s/ /C:/Data/d/\n"));
        assertTrue(output, output.contains("parent file:///C:/Data/d/ b.png s/ false\n"));
    }

    /**
     * Uses escaped characters in URLs to check that names and paths come back unescaped, and only
     * URLs escaped.
     */
    public static class Escapes extends ConnectorTest.Job {
        void run() throws Exception {
            ((FileConnection) Connector.open("file:///C:/Data/My%20Docs/")).mkdir();
            FileConnection f = (FileConnection) Connector.open("file:///C:/Data/My%20Docs/a%25b.txt");
            f.create();
            FileConnection d = (FileConnection) Connector.open("file:///C:/Data/");
            // list returns the unescaped name "My Docs/", and setFileConnection accepts that form
            // while getURL escapes it again as My%20Docs.
            String name = (String) d.list("My*", false).nextElement();
            d.setFileConnection(name);
            System.out.println("escapes " + f.getName() + " " + f.getPath() + " " + f.getURL() + " " + name + " "
                + d.getURL());
        }
    }

    @Test
    public void urlsAreEscapedAndNamesNot() throws Exception {
        Suite suite = suite(Escapes.class);
        String output = suite.start(Escapes.class).waitFor("done");
        assertTrue(output, output.contains("escapes a%b.txt /C:/Data/My Docs/ file:///C:/Data/My%20Docs/a%25b.txt "
            + "My Docs/ file:///C:/Data/My%20Docs/\n"));
        // The host file carries the unescaped names "My Docs" and "a%b.txt".
        assertTrue(new File(suite.getDir(), "device/C/Data/My Docs/a%b.txt").exists());
    }

    /**
     * Shows how the writable and hidden attributes, the READ mode and closing the connection each
     * limit what a connection may do.
     */
    public static class Attributes extends ConnectorTest.Job {
        void run() throws Exception {
            FileConnection f = (FileConnection) Connector.open("file:///C:/Data/t.txt");
            f.create();
            System.out.println("new " + f.canRead() + " " + f.canWrite() + " " + f.isHidden());
            // With the file read-only, openOutputStream must throw IOException, and canWrite
            // reports false.
            f.setWritable(false);
            try {
                f.openOutputStream();
            } catch (IOException e) {
                System.out.println("read-only " + f.canWrite() + " " + e.getMessage());
            }
            f.setWritable(true);
            f.setHidden(true);
            // Opening in READ mode shows the hidden flag set through f and canWrite true again,
            // yet writing through r must throw IllegalModeException.
            FileConnection r = (FileConnection) Connector.open("file:///C:/Data/t.txt", Connector.READ);
            System.out.println("hidden " + r.isHidden() + " " + r.canWrite());
            try {
                r.openOutputStream();
            } catch (IllegalModeException e) {
                System.out.println("READ refuses writing");
            }
            r.close();
            // Any call on a closed connection, here exists, must throw ConnectionClosedException.
            try {
                r.exists();
            } catch (ConnectionClosedException e) {
                System.out.println("closed refuses use");
            }
        }
    }

    @Test
    public void attributesAndModesRuleTheFile() throws Exception {
        String output = suite(Attributes.class).start(Attributes.class).waitFor("done");
        assertTrue(output, output.contains("new true true false\n"));
        assertTrue(output, output.contains("read-only false Write connection established to the read only file\n"));
        assertTrue(output, output.contains("hidden true true\n"));
        assertTrue(output, output.contains("READ refuses writing\n"));
        assertTrue(output, output.contains("closed refuses use\n"));
    }

    /**
     * Opens three locations in READ mode, then the first one in read-write mode, and prints either
     * "opened" or the SecurityException message.
     */
    public static class Access extends ConnectorTest.Job {
        void run() throws Exception {
            String[] urls = {"file:///C:/Data/", "file:///C:/Other/", "file:///C:/private/9/"};
            for (int i = 0; i < urls.length; i++) {
                try {
                    Connector.open(urls[i], Connector.READ);
                    System.out.println(urls[i] + " opened");
                } catch (SecurityException e) {
                    System.out.println(urls[i] + " " + e.getMessage());
                }
            }
            try {
                Connector.open(urls[0]);
            } catch (SecurityException e) {
                System.out.println("READ_WRITE " + e.getMessage());
            }
        }
    }

    @Test
    public void pathsAndPermissionsGoThroughThePolicy() throws Exception {
        // The untrusted read policy covers only C:/Data, so C:/Other and C:/private/9 are denied,
        // while the denied write prompt makes the read-write open fail with the permission named
        // in the message.
        String output = suite(Access.class).setting("policy.untrusted.read", "C:/Data")
            .setting("prompt.javax.microedition.io.Connector.file.write", "denied").start(Access.class).waitFor("done");
        assertTrue(output, output.contains("file:///C:/Data/ opened\n"));
        assertTrue(output, output.contains("file:///C:/Other/ Access denied\n"));
        assertTrue(output, output.contains("file:///C:/private/9/ Access denied\n"));
        assertTrue(output, output.contains("READ_WRITE Permission = javax.microedition.io.Connector.file.write\n"));
    }

    /**
     * Prints where three fileconn.dir properties point, then creates p.txt in the private
     * directory.
     */
    public static class Places extends ConnectorTest.Job {
        void run() throws Exception {
            String[] names = {"photos", "private", "memorycard"};
            for (int i = 0; i < names.length; i++) {
                System.out.println(names[i] + " " + com.galrara.j2me.System.getProperty("fileconn.dir." + names[i]));
            }
            ((FileConnection) Connector.open(com.galrara.j2me.System.getProperty("fileconn.dir.private") + "p.txt"))
                .create();
        }
    }

    @Test
    public void placesAreMappedForTheSuite() throws Exception {
        Suite suite = suite(Places.class);
        String output = suite.start(Places.class).waitFor("done");
        assertTrue(output, output.contains("photos file:///C:/Data/Images/\n"));
        assertTrue(output, output.contains("private file:///C:/private/1/scratch/\n"));
        assertTrue(output, output.contains("memorycard file:///E:/\n"));
        assertTrue(output, new File(suite.getDir(), "home/scratch/p.txt").exists());
    }

    /**
     * Prints each root from FileSystemRegistry and whether opening it gives a directory.
     */
    public static class Roots extends ConnectorTest.Job {
        void run() throws Exception {
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                String root = (String) e.nextElement();
                System.out.println(root + " " + ((FileConnection) Connector.open("file:///" + root)).isDirectory());
            }
        }
    }

    @Test
    public void rootsAreTheDrivesOfTheDevice() throws Exception {
        String output = suite(Roots.class).setting("drives", "C,D").start(Roots.class).waitFor("done");
        // Requiring "C:/ true" and "D:/ true" directly before "done" means the drives setting
        // "C,D" yields exactly these two roots.
        assertTrue(output, output.contains("C:/ true\nD:/ true\ndone"));
    }

    /**
     * Names the suite after the job's simple name and adds ConnectorTest.Job, the MIDlet's base
     * class, to its classes.
     */
    private static Suite suite(Class<? extends ConnectorTest.Job> aJob) throws IOException {
        return new Suite(aJob.getSimpleName()).midlet(aJob).classes(ConnectorTest.Job.class);
    }
}
