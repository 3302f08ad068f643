/*
 * Runs a MIDlet in a child runtime that asks the content service about an HTTP URL, a file URL and
 * an unknown scheme, prints each outcome, and then reads the HTTP content and its type. The test
 * serves that content from a loopback HTTP server and passes its URL to the MIDlet through the JAD
 * property Test-URL. It also sets the runtime's file-read prompt to denied. Everything is checked
 * as text in the runtime's output, so the wording of each println and the order of the get calls
 * are part of what the test matches.
 */
package com.galrara.j2me.midp.runtimeV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galrara.j2me.framework.Framework;
import com.galrara.j2me.framework.service.content.BasicIntent;
import com.galrara.j2me.framework.service.content.BasicRole;
import com.galrara.j2me.framework.service.content.ContentService;
import com.galrara.j2me.framework.service.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ContentServiceTest {
    public static class Fetcher extends MIDlet {
        /**
         * Looked up in a static initializer, so the service is fetched once, inside the child
         * runtime, when Fetcher is first loaded there.
         */
        private static final ContentService CONTENT = (ContentService) Framework.getFramework().getService(
            "com.galrara.j2me.framework.service.content.ContentService");

        protected void startApp() {
            String http = getAppProperty("Test-URL");
            // The four results are joined into one line because the test matches them as one exact
            // substring. With the file-read prompt denied, the test expects SecurityException for
            // the access check and IOException for the read.
            System.out.println("http " + get(http, BasicIntent.ACCESS_CHECK)
                + ", file " + get("file:///C:/notes.txt", BasicIntent.ACCESS_CHECK)
                + ", file read " + get("file:///C:/notes.txt", BasicIntent.READ)
                + ", unknown " + get("nowhere:at/all", BasicIntent.ACCESS_CHECK));
            try {
                // The content is opened in the CONTENT_HANDLER role and cast to ContentConnection.
                // The server wrote its body with writeUTF, so readUTF gives back exactly "some
                // notes".
                javax.microedition.io.ContentConnection connection = (javax.microedition.io.ContentConnection)
                    CONTENT.getContent(http, BasicIntent.READ, BasicRole.CONTENT_HANDLER, null, null).open(false);
                DataInputStream in = connection.openDataInputStream();
                System.out.println("read " + in.readUTF());
                in.close();
                connection.close();
                // The test expects text/x-notes here, the Content-Type header that the handler in
                // checksAccessAndReadsContent sets.
                System.out.println("type " + CONTENT.getContent(http, BasicIntent.TYPE_DISCOVERY,
                    BasicRole.CONTENT_HANDLER_CLIENT, null, null).getType());
            } catch (Exception e) {
                // Failures go to standard output, which the test captures, so a stack trace
                // appears in the assertion message.
                e.printStackTrace(System.out);
            }
            // Ending the MIDlet lets the runtime exit, which Run.exitCode waits for.
            notifyDestroyed();
        }

        /**
         * Returns "allowed" when ensureAccess returns normally; otherwise returns the exception's
         * simple class name, such as SecurityException.
         */
        private static String get(String aURI, Intent aIntent) {
            try {
                CONTENT.getContent(aURI, aIntent, BasicRole.CONTENT_HANDLER_CLIENT, null, null).ensureAccess();
                return "allowed";
            } catch (Exception e) {
                return e.getClass().getSimpleName();
            }
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean aUnconditional) {
        }
    }

    @Test
    public void checksAccessAndReadsContent() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back through
        // getAddress().getPort() to build Test-URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notes.txt", new HttpHandler() {
            public void handle(HttpExchange aExchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // writeUTF puts a two-byte length before the text, so body.size() (12 for "some
                // notes") includes that prefix and the declared length matches what is written.
                new DataOutputStream(body).writeUTF("some notes");
                aExchange.getResponseHeaders().set("Content-Type", "text/x-notes");
                aExchange.sendResponseHeaders(200, body.size());
                aExchange.getResponseBody().write(body.toByteArray());
                aExchange.close();
            }
        });
        server.start();
        try {
            Suite.Run run = new Suite("Content").midlet(Fetcher.class)
                .jad("Test-URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/notes.txt")
                .setting("prompt.javax.microedition.io.Connector.file.read", "denied").start(Fetcher.class);
            assertEquals(0, run.exitCode());
            String output = run.output();
            assertTrue(output, output.contains(
                "http allowed, file SecurityException, file read IOException, unknown ConnectionNotFoundException"));
            assertTrue(output, output.contains("read some notes"));
            assertTrue(output, output.contains("type text/x-notes"));
        } finally {
            // Stopped in finally so the server's port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
