/*
 * Runs User once, before all tests, in a suite with MIDlet-Data-Size 2048. A store file for
 * another suite, Other by vendor Tests, is prepared on the device first. Each test then checks
 * only the captured output and the files. User drives the RMS service as a RecordStore would: its
 * own store, another suite's store, listener notices around opened and closed, and the reserve
 * file names of two suites.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.midp.rm.RMS;
import com.galrara.j2me.framework.service.midp.rm.Store;
import com.galrara.j2me.framework.service.midp.rm.StoreListener;
import com.galrara.j2me.framework.service.midp.rm.StoreNotFoundException;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class RMSTest {
    /**
     * Uses the registered record store service as a RecordStore would.
     */
    public static class User extends MIDlet implements StoreListener {
        /**
         * Index of the last notice heard. Read and written only under this object's monitor,
         * through await and heard.
         */
        private int iLast;

        protected void startApp() {
            RMS rms = (RMS) Framework.getFramework().getService(RMS.class.getName());
            try {
                Store own = rms.getStore("scores");
                // Expected: the folder device/rms/Tests/RMS, the data size 2048 from the JAD, and
                // the quota 8388608.
                System.out.println("own " + own.getPath() + " " + own.getDataSize() + " " + own.getQuota());
                // opened, closed and deleted each give a "RecordStores: store ..." line in the
                // output, which the first test matches.
                own.opened(null, true);
                own.closed();
                own.deleted();
                // Found by store name, vendor and suite; run() created Other/levels.db before
                // launch. The same name under Nowhere is expected to throw StoreNotFoundException.
                Store other = rms.getStore("levels", "Tests", "Other");
                System.out.println("other " + other.getName() + " " + other.getVendor() + " "
                    + other.getSuite() + " " + other.getPath());
                try {
                    rms.getStore("levels", "Tests", "Nowhere");
                } catch (StoreNotFoundException e) {
                    System.out.println("none in Nowhere");
                }
                // With this as listener, notices may arrive on another thread, so await blocks
                // until notice 3 before the store is closed.
                own.opened(this, false);
                own.recordAdded(1);
                own.recordChanged(2);
                own.recordDeleted(3);
                await(3);
                // After closed, the notice of record 4 must not reach the listener; the test
                // checks that "added 4" is absent.
                own.closed();
                own.recordAdded(4);
                // Its reply comes after the notice of record 4.
                System.out.println("reserve " + rms.getReserveFileName("Tests", "RMS"));
                System.out.println("reserve " + rms.getReserveFileName("Tests", "Other"));
                // Reopened so record 5 is heard. await(5) keeps the MIDlet from ending before that
                // line is printed.
                own.opened(this, false);
                own.recordAdded(5);
                await(5);
            } catch (Exception e) {
                e.printStackTrace();
            }
            notifyDestroyed();
        }

        /**
         * Loops on wait because a notify can come for an earlier index. If the index never comes,
         * only Suite's timeout ends the run.
         */
        private synchronized void await(int aIndex) throws InterruptedException {
            while (iLast != aIndex) {
                wait();
            }
        }

        /**
         * Prints the notice, stores its index and wakes await.
         */
        private synchronized void heard(String aWhat, int aIndex) {
            System.out.println(aWhat + " " + aIndex);
            iLast = aIndex;
            notifyAll();
        }

        public void recordAdded(int aIndex) {
            heard("added", aIndex);
        }

        public void recordChanged(int aIndex) {
            heard("changed", aIndex);
        }

        public void recordDeleted(int aIndex) {
            heard("deleted", aIndex);
        }

        /**
         * Local notices print nothing, so only the three non-local ones show in the output.
         */
        public void localRecordAdded(int aIndex) {
        }

        public void localRecordChanged(int aIndex) {
        }

        public void localRecordDeleted(int aIndex) {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    /**
     * Set once by run() and shared by every test, along with sOutput.
     */
    private static File sStores;
    private static String sOutput;

    @BeforeClass
    public static void run() throws Exception {
        Suite suite = new Suite("RMS").midlet(User.class).jad("MIDlet-Name", "RMS").jad("MIDlet-Data-Size", "2048");
        // Stores sit under device/rms/<vendor>/<suite>; here the vendor is Tests, the default in
        // Suite.
        sStores = new File(suite.getDir(), "device/rms/Tests");
        new File(sStores, "Other").mkdirs();
        new File(sStores, "Other/levels.db").createNewFile();
        Suite.Run run = suite.start(User.class);
        assertEquals(0, run.exitCode());
        sOutput = run.output();
    }

    @Test
    public void ownStoreHasItsFolderAndLimitsAndThePhoneHearsOfIt() {
        String own = new File(sStores, "RMS").getAbsolutePath();
        assertTrue(sOutput, sOutput.contains("own " + own + " 2048 8388608"));
        assertTrue(new File(own).isDirectory());
        assertTrue(sOutput, sOutput.contains("RecordStores: store opened Tests/RMS/scores"));
        assertTrue(sOutput, sOutput.contains("RecordStores: store closed Tests/RMS/scores"));
        assertTrue(sOutput, sOutput.contains("RecordStores: store deleted Tests/RMS/scores"));
    }

    @Test
    public void anotherSuitesStoreIsFoundByVendorAndSuite() {
        assertTrue(sOutput, sOutput.contains("other levels Tests Other " + new File(sStores, "Other").getAbsolutePath()));
        assertTrue(sOutput, sOutput.contains("none in Nowhere"));
    }

    @Test
    public void recordNoticesReachTheListenerUntilItIsRemoved() {
        assertTrue(sOutput, sOutput.contains("added 1\nchanged 2\ndeleted 3\n"));
        assertFalse(sOutput, sOutput.contains("added 4"));
        assertTrue(sOutput, sOutput.contains("added 5"));
    }

    @Test
    public void eachSuiteHasItsReserveFileName() {
        // The two reserve lines are printed one after the other. Their names must differ between
        // suite RMS and suite Other.
        Matcher reserve = Pattern.compile("reserve (\\S+)\nreserve (\\S+)\n").matcher(sOutput);
        assertTrue(sOutput, reserve.find());
        assertNotEquals(reserve.group(1), reserve.group(2));
    }
}
