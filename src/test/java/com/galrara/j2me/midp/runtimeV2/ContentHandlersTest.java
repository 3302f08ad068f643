/*
 * Tests the content handler service by running MIDlets inside a suite and checking what they print
 * to the console. Registrar, Finder and Keeper exercise registration, queries and persistence
 * against a suite whose attributes declare one static handler and carry a hand-built certificate;
 * Invoker, First and Second pass requests and responses between their queues. Base supplies the
 * shared service handle, the current application, helpers that build and parse invocation bytes,
 * and take, which listens on a queue and runs handle on a new thread for each invocation. Each
 * test checks only console text and the exit code of the run.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.app.Application;
import com.galrara.j2me.framework.service.ch.CH;
import com.galrara.j2me.framework.service.ch.CHS;
import com.galrara.j2me.framework.service.ch.CHSException;
import com.galrara.j2me.framework.service.ch.HandlerAlreadyExists;
import com.galrara.j2me.framework.service.ch.HandlerQuery;
import com.galrara.j2me.framework.service.ch.InvocationQueue;
import com.galrara.j2me.framework.service.ch.InvocationQueueListener;
import com.galrara.j2me.framework.service.ch.LocalActionNameTable;
import com.galrara.j2me.framework.service.ch.Property;
import com.galrara.j2me.framework.service.ch.PropertyQuery;
import com.galrara.j2me.framework.service.ch.Reader;
import com.galrara.j2me.framework.service.ch.Writer;
import com.galrara.j2me.framework.service.midp.app.MIDPAMS;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ContentHandlersTest {
    /**
     * What the test MIDlets share: the content handler service, their application, invocations.
     */
    public abstract static class Base extends MIDlet {
        /**
         * Looked up once, when Base is initialized, and shared by all subclasses.
         */
        static final CHS CHS = (CHS) Framework.getFramework().getService("com.galrara.j2me.framework.service.ch.CHS");
        Application iApp;

        protected void startApp() {
            // iApp is set here, before run, because take and the request calls made in run pass it
            // to the service.
            iApp = ((MIDPAMS) Framework.getFramework().getService(
                "com.galrara.j2me.framework.service.midp.app.MIDPAMS")).getCurrentApplication();
            try {
                run();
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        void run() throws Exception {
        }

        /**
         * Looks an application up by its class name; after a handler is unregistered the test
         * expects null from this.
         */
        static Application app(Class<?> aClass) {
            return ((MIDPAMS) Framework.getFramework().getService(
                "com.galrara.j2me.framework.service.midp.app.MIDPAMS")).getApplication("CLASSNAME", aClass.getName());
        }

        /**
         * Each ID is preceded by a space, so an empty array gives an empty string, which the
         * "none" check of the query test relies on.
         */
        static String ids(CH[] aHandlers) {
            StringBuilder ids = new StringBuilder();
            for (CH ch : aHandlers) {
                ids.append(' ').append(ch.getAppID());
            }
            return ids.toString();
        }

        /**
         * A request (aHandler given) or a response, from or to aInvoker.
         */
        static byte[] invocation(String aHandler, String aInvoker, String aURL) throws Exception {
            Writer writer = new Writer();
            // A request carries the handler ID after its header and a response does not; read
            // expects the same property order.
            if (aHandler != null) {
                writer.writeRequestHeader(0);
                writer.write(Property.CH_ID, aHandler);
            } else {
                writer.writeResponseHeader(0);
            }
            writer.write(Property.APP_ID, aInvoker);
            writer.write(Property.URL, aURL);
            return writer.bytes();
        }

        /**
         * @return the invoker and URL of a request or response
         */
        static String[] read(byte[] aInvocation) throws Exception {
            Reader reader = new Reader(aInvocation);
            // Byte 4 decides which header to read: 6 is taken as a request header, anything else
            // as a response header.
            if (aInvocation[4] == 6) {
                reader.readRequestHeader();
                reader.readStringProperty(Property.CH_ID);
            } else {
                reader.readResponseHeader();
            }
            return new String[] {reader.readStringProperty(Property.APP_ID), reader.readStringProperty(Property.URL)};
        }

        /**
         * Takes each invocation of the queue as it arrives, handing it to a thread of its own.
         */
        InvocationQueue take(boolean aRequests) {
            // A one-element array lets the anonymous listener reach the queue, which is only
            // assigned after the listener has been created.
            final InvocationQueue[] queue = new InvocationQueue[1];
            InvocationQueueListener listener = new InvocationQueueListener() {
                public void notifyInvocation(boolean aInvocation) {
                    if (aInvocation) {
                        // Only a notification with aInvocation true is handled; the bytes come
                        // from the first dequeue, and a second dequeue follows whose result is
                        // dropped.
                        final byte[] bytes = queue[0].dequeue();
                        queue[0].dequeue();
                        // Handling on a new thread lets notifyInvocation return before handle
                        // sends its own requests or responses, and lets several invocations be
                        // handled at once.
                        new Thread() {
                            public void run() {
                                try {
                                    handle(read(bytes));
                                } catch (Exception e) {
                                    e.printStackTrace(System.out);
                                }
                            }
                        }.start();
                    }
                }
            };
            queue[0] = aRequests ? CHS.getRequestQueue(iApp, listener) : CHS.getResponseQueue(iApp, listener);
            queue[0].dequeue();
            return queue[0];
        }

        /**
         * Does nothing by default; subclasses that call take override it, receiving the invoker at
         * index 0 and the URL at index 1.
         */
        void handle(String[] aInvocation) throws Exception {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    public static class Registrar extends Base {
        void run() throws Exception {
            String me = Registrar.class.getName();
            try {
                // An ID containing a space is expected to be refused with
                // IllegalArgumentException; if it is accepted, nothing is printed and the
                // assertion on "bad id refused" fails.
                CHS.register(me, "bad id", null, null, null, null, null);
            } catch (IllegalArgumentException e) {
                System.out.println("bad id refused");
            }
            LocalActionNameTable names = new LocalActionNameTable();
            names.addLocalNames("en", new String[] {"Open", "Edit"});
            names.addLocalNames("fi", new String[] {"Avaa", "Muokkaa"});
            String[] actions = {"open", "edit"};
            // With no ID given, the test expects the ID "Tests-CH-" followed by the class name,
            // and CN=Tests, the certificate's subject, as authority.
            CH ch = CHS.register(me, null, new String[] {"Tests-"}, actions, new String[] {".txt"},
                new String[] {"text/plain"}, names);
            CH local = CHS.getLocalHandler(app(Registrar.class), me);
            System.out.println("registered " + ch.getAppID() + " " + local.getAuthority() + " "
                + local.getAccessAllowed()[0] + " " + local.getLocalNames().getLocalNames("fi")[1]);
            // Registering the same class again with an ID replaces the earlier registration; the
            // test expects both the handler and the running application to report the new ID.
            CHS.register(me, "registrar", null, actions, null, null, null);
            System.out.println("again " + CHS.getLocalHandler(app(Registrar.class), me).getAppID() + " " + iApp.getAppID());
            String viewer = Viewer.class.getName();
            CHS.register(viewer, "viewer", null, null, null, new String[] {"image/png"}, null);
            System.out.println("viewer " + app(Viewer.class).getAppID());
            // Static is also declared in the suite's attributes with ID "static", yet registering
            // it here at run time is expected to give it the default ID.
            System.out.println("static " + CHS.register(Static.class.getName(), null, null, null, null, null, null).getAppID());
            try {
                // Static asks for the ID that Viewer holds, which is expected to throw
                // HandlerAlreadyExists.
                CHS.register(Static.class.getName(), "viewer", null, null, null, null, null);
            } catch (HandlerAlreadyExists e) {
                System.out.println("viewer taken");
            }
            Application viewerApp = app(Viewer.class);
            // The application is fetched before unregistering because afterwards app(Viewer.class)
            // is expected to give null.
            CHS.unregister(viewer, viewerApp);
            System.out.println("unregistered " + app(Viewer.class) + " " + CHS.getLocalHandler(viewerApp, viewer));
            try {
                // A second unregister of the same class is expected to throw CHSException.
                CHS.unregister(viewer, viewerApp);
            } catch (CHSException e) {
                System.out.println("no handler");
            }
            notifyDestroyed();
        }
    }

    public static class Finder extends Base {
        void run() throws Exception {
            CHS.register(Finder.class.getName(), "finder", null, new String[] {"open"}, new String[] {".txt"},
                new String[] {"text/plain"}, null);
            CHS.register(Viewer.class.getName(), "viewer", null, new String[] {"open", "view"},
                new String[] {".png"}, new String[] {"image/png"}, null);
            // The expected result shows type matching ignoring case, "open" matching both
            // registered handlers and an unmatched type giving an empty list.
            System.out.println("type" + ids(CHS.query(new HandlerQuery(iApp, Property.TYPE, "IMAGE/PNG")))
                + ", suffix" + ids(CHS.query(new HandlerQuery(iApp, Property.SUFFIX, ".txt")))
                + ", action" + ids(CHS.query(new HandlerQuery(iApp, Property.ACTION, "open")))
                + ", id" + ids(CHS.query(new HandlerQuery(iApp, Property.CH_ID, "viewer")))
                + ", none" + ids(CHS.query(new HandlerQuery(iApp, Property.TYPE, "audio/x-wav"))));
            // Property queries are expected to list each value once across all handlers, the
            // static handler's values first, in the order the test checks.
            System.out.println("types " + Arrays.toString(CHS.query(new PropertyQuery(iApp, Property.TYPE)))
                + " actions " + Arrays.toString(CHS.query(new PropertyQuery(iApp, Property.ACTION))));
            // Registrar registers nothing in this run, so its local handler is expected to be
            // null.
            System.out.println("local " + CHS.getLocalHandler(iApp, Finder.class.getName()).getAppID() + " "
                + CHS.getLocalHandler(iApp, Registrar.class.getName()));
            notifyDestroyed();
        }
    }

    /**
     * Finds the suite's static handler, and the handlers that it registers in an earlier run,
     * which a later run unregisters.
     */
    public static class Keeper extends Base {
        void run() throws Exception {
            // Takes the first handler found for the static handler's type; the suite attributes
            // give it ID "static", suffix .st, action show and the Finnish name Nayta.
            CH ch = CHS.query(new HandlerQuery(iApp, Property.TYPE, "text/x-static"))[0];
            System.out.println("static" + ids(CHS.query(new HandlerQuery(iApp, Property.CH_ID, "static"))) + " "
                + ch.getAppID() + " " + ch.getSuffixes()[0] + " " + ch.getActions()[0] + " "
                + ch.getLocalNames().getLocalNames("fi")[0] + " " + ch.getAccessAllowed()[0] + " "
                + CHS.getLocalHandler(app(Static.class), Static.class.getName()).getTypes()[0]);
            String keeper = Keeper.class.getName();
            String viewer = Viewer.class.getName();
            // Registrations survive between runs of the same Suite: the first run finds nothing
            // and registers, the second finds both and unregisters, the third finds nothing again.
            CH[] kept = CHS.query(new HandlerQuery(iApp, Property.CH_ID, "kept"));
            System.out.println("kept" + ids(kept) + ids(CHS.query(new HandlerQuery(iApp, Property.CH_ID, "viewer"))) + ";");
            if (kept.length == 0) {
                CHS.register(keeper, "kept", null, null, null, null, null);
                CHS.register(viewer, "viewer", null, null, null, null, null);
            } else {
                // Only reached on the second run; Keeper's application is expected to report
                // "kept", the ID of its handler.
                System.out.println("local " + CHS.getLocalHandler(iApp, keeper).getAppID() + " " + iApp.getAppID()
                    + " " + CHS.getLocalHandler(app(Viewer.class), viewer).getAppID());
                CHS.unregister(keeper, iApp);
                CHS.unregister(viewer, app(Viewer.class));
            }
            notifyDestroyed();
        }
    }

    /**
     * Asks "first" for three things; "first" answers one, delegates one to "second" and chains
     * one through "second".
     */
    public static class Invoker extends Base {
        /**
         * Counts responses; the third, in whatever order they arrive, ends the MIDlet.
         */
        private int iResponses;

        void run() throws Exception {
            // The response queue is taken before any request is sent, so each answer reaches
            // handle.
            take(false);
            for (String url : new String[] {"plain", "delegate", "chain"}) {
                // Each request names "first" as handler and this application as invoker, with the
                // URL choosing how First treats it.
                CHS.request(iApp, invocation("first", iApp.getAppID(), url));
            }
        }

        void handle(String[] aResponse) {
            System.out.println("response " + aResponse[1]);
            if (++iResponses == 3) {
                notifyDestroyed();
            }
        }
    }

    public static class First extends Base {
        /**
         * Holds the invoker of the chain request until Second's answer comes back on First's
         * response queue.
         */
        private String iChainedFor;

        void run() throws Exception {
            CHS.register(First.class.getName(), "first", null, null, null, null, null);
            // First takes both queues: its own requests arrive on one, and Second's answer to the
            // chained request on the other.
            take(true);
            take(false);
            System.out.println("first ready");
        }

        void handle(String[] aInvocation) throws Exception {
            if ("plain".equals(aInvocation[1])) {
                CHS.response(iApp, invocation(null, aInvocation[0], "plain by first"));
            } else if ("delegate".equals(aInvocation[1])) {
                // The delegated request keeps the original invoker, so Second answers Invoker
                // directly with "delegate by second".
                CHS.delegatedRequest(iApp, invocation("second", aInvocation[0], "delegate"));
            } else if ("chain".equals(aInvocation[1])) {
                iChainedFor = aInvocation[0];
                // Here First names itself as invoker, so Second's answer returns to First and
                // reaches the final branch.
                CHS.chainedRequest(iApp, "first", 3, invocation("second", "first", "chain"));
            } else {
                // Any other URL is Second's answer to the chain; First forwards it to the saved
                // invoker and ends, as this is its last step.
                CHS.response(iApp, invocation(null, iChainedFor, aInvocation[1] + " then by first"));
                notifyDestroyed();
            }
        }
    }

    public static class Second extends Base {
        private int iRequests;

        void run() throws Exception {
            CHS.register(Second.class.getName(), "second", null, null, null, null, null);
            take(true);
            System.out.println("second ready");
        }

        void handle(String[] aRequest) throws Exception {
            CHS.response(iApp, invocation(null, aRequest[0], aRequest[1] + " by second"));
            // Second receives two requests, the delegated and the chained one, and ends after
            // answering both.
            if (++iRequests == 2) {
                notifyDestroyed();
            }
        }
    }

    /**
     * A handler class that is no MIDlet of the suite.
     */
    public static class Viewer extends Base {
    }

    /**
     * A handler class of the suite's attributes that is no MIDlet of the suite.
     */
    public static class Static extends Base {
    }

    /**
     * Builds the suite used by the three registry tests: one static handler declared through
     * attributes, with its ID, Finnish name and access prefix, and the certificate whose subject
     * becomes the handlers' authority.
     */
    private static Suite registrySuite() throws Exception {
        return new Suite("CH").midlet(Registrar.class).midlet(Finder.class).midlet(Keeper.class)
            .classes(Base.class, Viewer.class, Static.class)
            .jad("MicroEdition-Handler-1", Static.class.getName() + ", text/x-static, .st, show, fi")
            .jad("MicroEdition-Handler-1-ID", "static").jad("MicroEdition-Handler-1-fi", "Nayta")
            .jad("MicroEdition-Handler-1-Access", "Tests-")
            .jad("MIDlet-Certificate-1-1", Base64.getEncoder().encodeToString(certificate()))
            .setting("domain", "operator");
    }

    /**
     * An X.509 certificate as far as the runtime reads it, for the subject "CN=Tests".
     */
    private static byte[] certificate() {
        byte[] name = der(0x30, der(0x31, der(0x30, der(6, new byte[] {0x55, 4, 3}), der(0x0c, "Tests".getBytes()))));
        byte[] algorithm = der(0x30, der(6, new byte[] {0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 5}));
        // The inner sequence follows the TBSCertificate order: serial, signature algorithm,
        // issuer, an empty validity, subject, with the same name as issuer and subject; no key or
        // signature follows.
        return der(0x30, der(0x30, der(2, new byte[] {1}), algorithm, name, der(0x30), name));
    }

    /**
     * Wraps the concatenated parts as tag, one length byte and content; with no parts it gives
     * just the tag and a zero length. A single length byte holds contents up to 127 bytes, which
     * every part built here stays within.
     */
    private static byte[] der(int aTag, byte[]... aParts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : aParts) {
            out.write(part, 0, part.length);
        }
        byte[] content = out.toByteArray();
        out.reset();
        out.write(aTag);
        out.write(content.length);
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    @Test
    public void registersReregistersAndUnregistersHandlers() throws Exception {
        Suite.Run run = registrySuite().start(Registrar.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        String me = Registrar.class.getName();
        assertTrue(output, output.contains("bad id refused"));
        assertTrue(output, output.contains("registered Tests-CH-" + me + " CN=Tests Tests- Muokkaa"));
        assertTrue(output, output.contains("again registrar registrar"));
        assertTrue(output, output.contains("viewer viewer"));
        assertTrue(output, output.contains("static Tests-CH-" + Static.class.getName()));
        assertTrue(output, output.contains("viewer taken"));
        assertTrue(output, output.contains("unregistered null null"));
        assertTrue(output, output.contains("no handler"));
    }

    @Test
    public void findsHandlersByQuery() throws Exception {
        Suite.Run run = registrySuite().start(Finder.class);
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("type viewer, suffix finder, action finder viewer, id viewer, none"));
        assertTrue(output, output.contains("types [text/x-static, text/plain, image/png] actions [show, open, view]"));
        assertTrue(output, output.contains("local finder null"));
    }

    @Test
    public void keepsStaticHandlersAndHandlersOfEarlierRuns() throws Exception {
        Suite suite = registrySuite();
        Suite.Run run = suite.start(Keeper.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("static static static .st show Nayta Tests- text/x-static"));
        // The second start of the same Suite sees what the first run registered.
        run = suite.start(Keeper.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("kept kept viewer;"));
        assertTrue(run.output(), run.output().contains("local kept kept viewer"));
        run = suite.start(Keeper.class);
        assertEquals(0, run.exitCode());
        assertTrue(run.output(), run.output().contains("kept;"));
    }

    @Test
    public void carriesRequestsAndResponsesBetweenQueues() throws Exception {
        // Only First is started at first; the others are launched through console commands once
        // the previous one has printed that it is ready, so each handler is registered and
        // listening before any request is sent to it.
        Suite.Run run = new Suite("Invoke").midlet(Invoker.class).midlet(First.class).midlet(Second.class)
            .classes(Base.class).start(First.class);
        run.waitFor("first ready");
        run.send("AMS.StartApp -app " + Second.class.getName());
        run.waitFor("second ready");
        run.send("AMS.StartApp -app " + Invoker.class.getName());
        assertEquals(0, run.exitCode());
        String output = run.output();
        assertTrue(output, output.contains("response plain by first"));
        assertTrue(output, output.contains("response delegate by second"));
        assertTrue(output, output.contains("response chain by second then by first"));
    }
}
