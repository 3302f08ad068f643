package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.midp.runtime.MIDletAttribute;
import com.galrara.midp.runtime.MIDletExecutor;
import com.galrara.midp.runtime.MIDletSuiteAMS;
import com.galrara.midp.runtime.Security;
import com.galrara.midp.runtime.SystemEvent;
import com.galrara.midp.runtime.SystemEventDistributor;
import com.galrara.midp.runtime.SystemEventListener;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;

/**
 * The life of a MIDlet as the runtime drives it from Main, and what the runtime offers it.
 */
public class LifecycleTest {
    /**
     * A MIDlet that prints its life; the runtime property test.mode picks what it does.
     */
    public static class First extends MIDlet {
        /**
         * Counts startApp calls; the second one comes only from resumeRequest.
         */
        private int iStarts;
        private Thread iApplicationThread;

        public First() {
            // In slow mode construction takes 2 s, so a shutdown mail can arrive while the MIDlet
            // is still being constructed.
            if ("slow".equals(com.galrara.j2me.System.getProperty("test.mode"))) {
                System.out.println("constructing");
                sleep(2000);
            }
        }

        protected void startApp() throws MIDletStateChangeException {
            String mode = com.galrara.j2me.System.getProperty("test.mode");
            System.out.println(name() + " startApp " + ++iStarts);
            // Kept so the task given to midletTask can tell whether it runs on the thread that
            // called startApp.
            iApplicationThread = Thread.currentThread();
            // The worker thread starts only on the first start, so a resume does not start a
            // second one.
            if (iStarts == 1) {
                new Thread() {
                    public void run() {
                        work();
                    }
                }.start();
            }
            // String.valueOf turns an unset mode into "null", so startsWith cannot throw; "refuse"
            // and "refused" both take this branch.
            if (String.valueOf(mode).startsWith("refuse")) {
                throw new MIDletStateChangeException();
            } else if (String.valueOf(mode).startsWith("throw")) {
                throw new RuntimeException("startApp fault");
            }
        }

        private String name() {
            // The text after the last '$' of the nested class name, "First" or "Second", tells in
            // the output which MIDlet printed.
            return getClass().getName().substring(getClass().getName().lastIndexOf('$') + 1);
        }

        void work() {
            String mode = com.galrara.j2me.System.getProperty("test.mode");
            if (String.valueOf(mode).startsWith("refuse")) {
                // startApp refused, so the MIDlet stays CONSTRUCTED; only the exact mode "refuse"
                // then throws from this thread.
                await(ApplicationState.CONSTRUCTED);
                System.out.println("refused");
                if ("refuse".equals(mode)) {
                    throw new RuntimeException("thread fault");
                }
                return;
            }
            await(ApplicationState.RUNNING);
            System.out.println(name() + " running");
            if (!"pause".equals(mode)) {
                return;
            }
            // notifyPaused moves to PAUSED without calling pauseApp; the test checks that
            // "pauseApp" never appears.
            notifyPaused();
            await(ApplicationState.PAUSED);
            System.out.println("paused");
            // resumeRequest makes the runtime call startApp again, which prints "startApp 2"
            // before RUNNING is seen here.
            resumeRequest();
            await(ApplicationState.RUNNING);
            // The task must run on the application thread; the test expects "true".
            MIDletSuiteAMS.getCurrentApplication().midletTask(new Runnable() {
                public void run() {
                    System.out.println("task on the application thread " + (Thread.currentThread() == iApplicationThread));
                    notifyDestroyed();
                }
            });
        }

        protected void pauseApp() {
            System.out.println("pauseApp");
        }

        protected void destroyApp(boolean aUnconditional) throws MIDletStateChangeException {
            System.out.println(name() + " destroyApp " + aUnconditional);
            String mode = com.galrara.j2me.System.getProperty("test.mode");
            // This destroyApp never returns, so only the runtime's timer can end the MIDlet; the
            // test checks the runtime's message.
            if ("hang".equals(mode)) {
                for (;;) {
                    sleep(1000);
                }
            } else if (!aUnconditional && "throw refuse".equals(mode)) {
                throw new MIDletStateChangeException();
            } else if (!aUnconditional && "throw fault".equals(mode)) {
                throw new RuntimeException("destroyApp fault");
            }
        }

        /**
         * Polls every 10 ms with no time limit; a state never reached leaves the calling thread
         * waiting forever.
         */
        static void await(int aState) {
            while (MIDletSuiteAMS.getCurrentApplication().getState() != aState) {
                sleep(10);
            }
        }

        static void sleep(long aMillis) {
            try {
                // An interrupt is ignored; the sleep just ends early.
                Thread.sleep(aMillis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * The same behaviour under another class name, so two MIDlets of the suite can run at once.
     */
    public static class Second extends First {
    }

    /**
     * Asks for permissions, the MIDlet's own way and the runtime's.
     */
    public static class Asker extends MIDlet {
        private static final String CONNECTOR = "javax.microedition.io.Connector.";
        private Thread iChecker;

        protected void startApp() {
            String[] names = {"http", "socket", "sms", "https", "datagram"};
            for (int i = 0; i < names.length; i++) {
                // Prints checkPermission's number beside the outcome of ensurePermission, so the
                // test sees both answers for each protocol.
                System.out.println(names[i] + " " + checkPermission(CONNECTOR + names[i]) + " " + ensure(null, names[i]));
            }
            // The comm check runs on its own thread; when its prompt is dismissed the runtime
            // shuts the MIDlet down, not the MIDlet itself.
            iChecker = new Thread() {
                public void run() {
                    String comm = ensure("comm:0", "comm");
                    System.out.println("comm " + comm + ", then http " + ensure("http://localhost/", "http"));
                    // Only an allowed comm connection ends the MIDlet here; a refused one leaves
                    // that to the runtime.
                    if (comm.equals("allowed")) {
                        notifyDestroyed();
                    }
                }
            };
            iChecker.start();
        }

        private static String ensure(String aURI, String aName) {
            try {
                if (aURI == null) {
                    Security.ensurePermission(CONNECTOR + aName, CONNECTOR + aName, null);
                } else {
                    Security.ensureConnectionPermission(aURI, CONNECTOR + aName, CONNECTOR + aName, new String[] {aURI});
                }
                return "allowed";
            } catch (SecurityException e) {
                return "refused";
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
            try {
                // Waits up to 4 s so the checker's line is printed before "destroyApp", the order
                // the test expects.
                iChecker.join(4000);
            } catch (InterruptedException e) {
            }
            System.out.println("destroyApp " + aUnconditional);
        }
    }

    /**
     * Prints what the runtime's helpers tell it, then sends an event to a plug-in of the phone.
     */
    public static class Helper extends MIDlet {
        protected void startApp() {
            System.out.println("app: " + queries());
            // The queries are repeated on another thread and must answer the same as on the
            // MIDlet's own.
            Thread thread = new Thread() {
                public void run() {
                    System.out.println("thread: " + queries());
                }
            };
            thread.start();
            try {
                thread.join();
                // MIDP's platformRequest returns true only when the MIDlet must exit before the
                // request is handled; the test expects false here.
                System.out.println("platform " + platformRequest("http://localhost/page"));
                // An unknown scheme throws ConnectionNotFoundException, which prints "platform
                // refused".
                platformRequest("nosuch:page");
            } catch (ConnectionNotFoundException e) {
                System.out.println("platform refused");
            } catch (InterruptedException e) {
            }
            try {
                SystemEventDistributor distributor = MIDletSuiteAMS.getSystemEventDistributor();
                // The event sent below carries the same type name and the same 3 as its MIDletID
                // that this listener is added with.
                distributor.addEventListener("Test.Plugin", 3, new SystemEventListener() {
                    public int handleEvent(SystemEvent aEvent) {
                        System.out.println("event " + aEvent.getString("Text") + " for "
                            + MIDletSuiteAMS.getCurrentApplication().getClassName());
                        notifyDestroyed();
                        return 0;
                    }
                });
                SystemEvent event = distributor.createEvent("Test.Plugin");
                event.setString("EventType", "Test.Plugin");
                event.setInt("MIDletID", 3);
                event.setString("Text", "hello");
                distributor.sendEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String queries() {
            String resource;
            try (InputStream in = com.galrara.j2me.Profile.PROFILE.getResourceAsStream(getClass(), "/data.txt")) {
                // Only the first two bytes of the deflated data.txt are read, "ok" in the test.
                resource = new String(new byte[] {(byte) in.read(), (byte) in.read()}, "UTF-8");
            } catch (Exception e) {
                resource = e.toString();
            }
            // Expected as "1.1 Lifecycle null false true true true phone ok": suite id and
            // incarnation, name, domain, trust, uid 7, the MIDlet, its home, the attribute, the
            // resource.
            return MIDletSuiteAMS.getMIDletSuiteId() + "." + MIDletSuiteAMS.getMIDletSuiteIncarnation()
                + " " + MIDletSuiteAMS.getMIDletSuiteName() + " " + MIDletSuiteAMS.getProtectionDomain()
                + " " + MIDletSuiteAMS.isTrustedMIDletSuite()
                + " " + (MIDletSuiteAMS.getApplicationByUid(7) == MIDletSuiteAMS.getCurrentApplication())
                + " " + (MIDletExecutor.getCurrentMIDlet().getMIDlet() == this)
                + " " + MIDletExecutor.getCurrentMIDlet().getMIDletHome().endsWith("home")
                + " " + MIDletAttribute.getMIDletAttribute("Test-Attribute") + " " + resource;
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    private static Suite suite() throws Exception {
        return new Suite("Lifecycle").midlet(First.class).midlet(Second.class).midlet(Helper.class)
            .midlet(Asker.class);
    }

    /**
     * notifyPaused pauses, resumeRequest starts the MIDlet again, a task runs on
     * the application thread.
     */
    @Test
    public void pausedMIDletResumesAndRunsATask() throws Exception {
        Suite.Run run = suite().start(First.class, "-Dtest.mode=pause");
        assertEquals(0, run.exitCode());
        String output = run.output();
        // The second startApp must come after the paused line and before the task, with no
        // pauseApp call in between.
        assertTrue(output, output.contains("First running\npaused\nFirst startApp 2\ntask on the application thread true"));
        assertTrue(output, !output.contains("pauseApp"));
    }

    /**
     * A second MIDlet started by mail; each is shut down by mail, and the runtime
     * ends with the last; a destroyApp that never returns is ended by the timer.
     */
    @Test
    public void mailsStartAndShutDownMIDlets() throws Exception {
        Suite suite = suite();
        Suite.Run run = suite.start(First.class);
        run.waitFor("First running");
        // A start mail for another MIDlet of the suite; the runtime exits only after the last
        // running MIDlet has been shut down.
        run.send("AMS.StartApp -app " + Second.class.getName());
        run.waitFor("Second running");
        run.send("AMS.ShutdownApp " + Second.class.getName());
        run.waitFor("Second destroyApp true");
        run.send("AMS.ShutdownApp " + First.class.getName());
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("First destroyApp true"));

        Suite.Run hung = suite.start(First.class, "-Dtest.mode=hang");
        hung.waitFor("First running");
        hung.send("AMS.ShutdownApp " + First.class.getName());
        assertEquals(0, hung.exitCode());
        assertTrue(hung.output(), hung.output().contains("did not return from call back when shutting down"));
    }

    /**
     * A shutdown mail ends the runtime while the MIDlet is constructed, after startApp
     * refused to start, and after a start mail for the running MIDlet.
     */
    @Test
    public void shutdownMailsEndTheRuntime() throws Exception {
        Suite suite = suite();
        String shutdown = "AMS.ShutdownApp " + First.class.getName();
        // Each case pairs a test.mode with the output line to wait for before the shutdown mail is
        // sent.
        String[][] cases = {{"slow", "constructing"}, {"refused", "refused"}, {"run", "First running"}};
        for (String[] c : cases) {
            Suite.Run run = suite.start(First.class, "-Dtest.mode=" + c[0]);
            run.waitFor(c[1]);
            if (c[0].equals("run")) {
                // A start mail for the MIDlet that already runs must not keep the later shutdown
                // from ending the runtime.
                run.send("AMS.StartApp -app " + First.class.getName());
            }
            run.send(shutdown);
            assertEquals(0, run.exitCode());
            assertTrue(run.output(), run.output().contains("First destroyApp true"));
        }
    }

    /**
     * A refused start leaves the MIDlet unstarted; an exception from a MIDlet thread or
     * from startApp stops it, also when its destroyApp throws; one that refuses the destroy is
     * kept until it is shut down.
     */
    @Test
    public void faultsStopTheMIDlet() throws Exception {
        Suite suite = suite();
        Suite.Run refused = suite.start(First.class, "-Dtest.mode=refuse");
        assertEquals(0, refused.exitCode());
        assertTrue(refused.output(), refused.output().contains("Uncaught exception: java.lang.RuntimeException: thread fault\nFirst destroyApp false"));
        Suite.Run thrown = suite.start(First.class, "-Dtest.mode=throw");
        assertEquals(0, thrown.exitCode());
        assertTrue(thrown.output(), thrown.output().contains("Uncaught exception: java.lang.RuntimeException: startApp fault\nFirst destroyApp false"));
        // A destroyApp that throws after a fault must not keep the runtime from ending.
        assertEquals(0, suite.start(First.class, "-Dtest.mode=throw fault").exitCode());
        Suite.Run kept = suite.start(First.class, "-Dtest.mode=throw refuse");
        // destroyApp refused the conditional destroy, so the MIDlet is kept until the shutdown
        // mail makes it unconditional.
        kept.waitFor("First destroyApp false");
        kept.send("AMS.ShutdownApp " + First.class.getName());
        assertEquals(0, kept.exitCode());
        assertTrue(kept.output(), kept.output().contains("First destroyApp false\nFirst destroyApp true"));
    }

    /**
     * The device's policy for an untrusted and a trusted suite; a dismissed prompt shuts
     * the MIDlet down and refuses later connections.
     */
    @Test
    public void permissionsFollowTheDevicePolicy() throws Exception {
        // The sms prompt grants once and comm's prompt is dismissed, which refuses the later http
        // check on the same thread.
        Suite untrusted = suite().setting("policy.untrusted.granted", "javax.microedition.io.Connector.http")
            .setting("policy.untrusted.denied", "javax.microedition.io.Connector.socket")
            .setting("prompt.javax.microedition.io.Connector.sms", "granted-once")
            .setting("prompt.javax.microedition.io.Connector.datagram", "denied")
            .setting("prompt.javax.microedition.io.Connector.comm", "dismissed");
        Suite.Run run = untrusted.start(Asker.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("http 1 allowed\nsocket 0 refused\nsms -1 allowed\nhttps 1 allowed\n"
            + "datagram 0 refused\ncomm refused, then http refused\ndestroyApp true"));

        // In the trusted domain everything but socket is allowed without a prompt setting.
        Suite trusted = suite().setting("domain", "operator")
            .setting("policy.operator.denied", "javax.microedition.io.Connector.socket");
        run = trusted.start(Asker.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("http 1 allowed\nsocket 0 refused\nsms 1 allowed\nhttps 1 allowed\n"
            + "datagram 1 allowed\ncomm allowed, then http allowed"));
    }

    /**
     * Platform requests, the runtime's queries from the MIDlet's thread and
     * from its own, and a plug-in event for the MIDlet.
     */
    @Test
    public void helpersServeTheCurrentMIDlet() throws Exception {
        Suite.Run run = suite().resource("data.txt", "ok".getBytes("UTF-8"), true)
            .setting("attribute.Test-Attribute", "phone").start(Helper.class, "-uid", "7");
        assertEquals(0, run.exitCode());
        String output = run.output();
        String queries = "1.1 Lifecycle null false true true true phone ok";
        assertTrue(output, output.contains("app: " + queries + "\nthread: " + queries));
        assertTrue(output, output.contains("platform false") && output.contains("platform refused"));
        assertTrue(output, output.contains("event hello for " + Helper.class.getName()));
    }
}
