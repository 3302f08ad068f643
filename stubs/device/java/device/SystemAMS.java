/*
 * Stand-in phone: the phone's system AMS. It receives every mail the runtime posts, answers
 * those that ask something, and sends the phone's own mails to the runtime. Those are read from
 * the runtime's standard input, one per line, "<subject> <body>", for example
 * "AMS.ShutdownApp example.Hello", so that a person or a test can send them.
 *
 * The answers of the phone's other parts come from the classes named in ANSWERERS, when they
 * are present.
 */
package device;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class SystemAMS {
    /**
     * Answers some of the mails that reach the system AMS.
     */
    public interface Answerer {
        /**
         * @return true if the mail was this answerer's
         */
        boolean mail(Mail aMail) throws IOException;
    }

    private static final String[] ANSWERERS = {
        "device.PushRegistry", "device.ContentHandlers", "device.RecordStores"};

    private static final List<Answerer> sAnswerers = new ArrayList<Answerer>();
    private static Object sExecutor;
    private static EventServer sServer;

    private SystemAMS() {
    }

    /**
     * Connects the runtime whose AMSExecutor is given; its mail is delivered on its event server.
     */
    public static synchronized void start(Object aExecutor, int aEventServer) {
        sExecutor = aExecutor;
        sServer = EventServer.get(aEventServer);
        for (String name : ANSWERERS) {
            try {
                sAnswerers.add((Answerer) Class.forName(name).newInstance());
            } catch (ClassNotFoundException e) {
                // That part of the phone is not there.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The runtime runs: the phone's own mails may come now.
     */
    public static void running() {
        Thread input = new Thread("SystemAMS input") {
            public void run() {
                readInput();
            }
        };
        input.setDaemon(true);
        input.start();
    }

    public static String getProtectionDomain() {
        return Settings.get("domain", null);
    }

    /**
     * A mail from the runtime.
     */
    public static void mail(byte[] aMail) {
        try {
            Mail mail = Mail.parse(aMail);
            if (!answer(mail)) {
                System.err.println("SystemAMS: nothing answers " + mail.iSubject + " to " + mail.iTo);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean answer(Mail aMail) throws IOException {
        String subject = aMail.iSubject;
        if ("A.GetArgs".equals(subject)) {
            send(aMail.reply(null, false));
        } else if ("M.PlatformRequest".equals(subject)) {
            String url = Mail.readServiceString(aMail.body());
            boolean accepted = accepts(url);
            System.out.println("SystemAMS: platform request " + url + (accepted ? " accepted" : " refused"));
            send(aMail.reply(null, !accepted));
        } else if ("GetAttribute".equals(subject)) {
            DataInputStream body = aMail.body();
            Mail.readServiceString(body);
            String value = Settings.get("attribute." + Mail.readServiceString(body), null);
            send(aMail.reply(value != null ? value.getBytes("UTF-8") : null, value == null));
        } else if ("Event".equals(subject)) {
            // The phone's plug-ins: a plug-in hands each event that a MIDlet sends it back to
            // the runtime's plug-in adapter, as its own event.
            send(new Mail(0, "LegacyPluginEvents", aMail.iFrom, subject, aMail.iBody));
        } else {
            for (Answerer answerer : sAnswerers) {
                if (answerer.mail(aMail)) {
                    return true;
                }
            }
            // The answerers may take note of these; they need no answer.
            return "A.Started".equals(subject) || "A.Stopped".equals(subject)
                || "MS.AMSShutdown".equals(subject);
        }
        return true;
    }

    /**
     * The phone opens the URLs whose schemes are in the setting platformRequest.schemes.
     */
    private static boolean accepts(String aURL) {
        int colon = aURL.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        String scheme = aURL.substring(0, colon);
        for (String accepted : Settings.get("platformRequest.schemes", "http,https,tel").split(",")) {
            if (accepted.trim().equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a mail to the runtime, from the runtime's event server thread.
     */
    public static void send(final Mail aMail) {
        final Object executor;
        synchronized (SystemAMS.class) {
            executor = sExecutor;
        }
        sServer.post(new Runnable() {
            public void run() {
                try {
                    Method internalMail = executor.getClass().getDeclaredMethod("internalMail", byte[].class);
                    internalMail.setAccessible(true);
                    internalMail.invoke(executor, (Object) aMail.toBytes());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Sends one of the phone's own mails to the runtime's AMS.
     */
    public static void sendToAMS(String aSubject, String aBody) {
        try {
            send(new Mail(0, "AMS", "SystemAMS", aSubject, aBody.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void readInput() {
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = input.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0) {
                    int space = line.indexOf(' ');
                    sendToAMS(space == -1 ? line : line.substring(0, space),
                        space == -1 ? "" : line.substring(space + 1));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
