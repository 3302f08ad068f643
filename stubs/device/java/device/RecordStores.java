/*
 * Stand-in phone: the record stores of the phone's system AMS. The stores of a suite live in the
 * folder rms/<vendor>/<suite> of the device root; the running suite may make its own. The
 * runtime's notices of a store opened, closed or deleted are shown on standard output. A record
 * notice goes to the runtimes that listen to the store: this phone runs one runtime, so it goes
 * back to it, whose post office drops it when it has no box for the store.
 */
package device;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

public final class RecordStores implements SystemAMS.Answerer {
    private static final String STORE = "RMS.store.";
    private static final String RECORD = "RMS.store.record.";

    private static String sVendor;
    private static String sSuite;

    /**
     * The phone runs the suite.
     */
    public static synchronized void launched(String aVendor, String aSuite) {
        sVendor = aVendor;
        sSuite = aSuite;
    }

    public boolean mail(Mail aMail) throws IOException {
        String subject = aMail.iSubject;
        if (subject.startsWith(RECORD)) {
            int at = aMail.iTo.lastIndexOf('@');
            SystemAMS.send(new Mail(0, at == -1 ? aMail.iTo : aMail.iTo.substring(0, at),
                aMail.iFrom, subject, aMail.iBody));
            return true;
        }
        if (!subject.startsWith(STORE) && !"RMS.GetPath".equals(subject)
                && !"RMS.GetSuiteHash".equals(subject)) {
            return false;
        }
        DataInputStream body = aMail.body();
        String vendor = Mail.readServiceString(body);
        String suite = Mail.readServiceString(body);
        if (subject.startsWith(STORE)) {
            System.out.println("RecordStores: store " + subject.substring(STORE.length()) + " "
                + vendor + "/" + suite + "/" + Mail.readServiceString(body));
        } else {
            String answer = "RMS.GetPath".equals(subject) ? path(vendor, suite)
                : Integer.toHexString((vendor + '/' + suite).hashCode());
            SystemAMS.send(aMail.reply(answer.getBytes("UTF-8"), false));
        }
        return true;
    }

    /**
     * @return the folder of the suite's stores, "" for another suite that has none
     */
    private static String path(String aVendor, String aSuite) {
        File folder = new File(new File(new File(Settings.root(), "rms"), aVendor), aSuite);
        boolean running;
        synchronized (RecordStores.class) {
            running = aVendor.equals(sVendor) && aSuite.equals(sSuite);
        }
        if (running) {
            folder.mkdirs();
            return folder.getAbsolutePath();
        }
        String[] stores = folder.list();
        return stores == null || stores.length == 0 ? "" : folder.getAbsolutePath();
    }
}
