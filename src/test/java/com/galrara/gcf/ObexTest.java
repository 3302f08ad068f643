/*
 * Runs a Server MIDlet that accepts five OBEX sessions one after another and a Client MIDlet that
 * drives them, in order: full operations, a server challenge, a client challenge, a raw peer over
 * btspp, and an unanswered challenge. serve runs both MIDlets once before the tests and keeps
 * their output in sOutput, and each test then searches that output for its expected lines. Handler
 * keeps PUT bodies in a static table, so a later GET in the session can return them. The Server
 * waits on each Handler until onDisconnect marks it ended before it accepts the next session.
 */
package com.galrara.gcf;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.obex.Authenticator;
import javax.obex.ClientSession;
import javax.obex.HeaderSet;
import javax.obex.Operation;
import javax.obex.PasswordAuthentication;
import javax.obex.ResponseCodes;
import javax.obex.ServerRequestHandler;
import javax.obex.SessionNotifier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OBEX over btgoep between a server MIDlet and a client MIDlet of a suite launched by Main: one
 * session of operations, two that authenticate, a peer's CONNECT and PUT written byte by byte, then a
 * challenge that the client leaves unanswered.
 */
public class ObexTest {
    /**
     * Holds the output of both MIDlets, written once by serve and read by both tests.
     */
    private static String sOutput;

    /**
     * Serves five sessions, the second challenging the client once and the fifth twice, and again
     * after a failure.
     */
    public static class Server extends ConnectorTest.Job {
        /**
         * Session 2 challenges once and session 5 twice: one challenge for the unanswered CONNECT
         * and one for the answered CONNECT after it.
         */
        void run() throws Exception {
            SessionNotifier notifier = (SessionNotifier) Connector.open("btgoep://localhost:" + BluetoothTest.UUID);
            for (int i = 1; i <= 5; i++) {
                Handler handler = new Handler(i == 2 ? 1 : i == 5 ? 2 : 0);
                notifier.acceptAndOpen(handler, new Auth("server", "secret"));
                // Waits under the handler's lock until end() sets iEnded, so sessions never
                // overlap and each Handler serves exactly one session.
                synchronized (handler) {
                    while (!handler.iEnded) {
                        handler.wait();
                    }
                }
            }
            notifier.close();
        }
    }

    public static class Handler extends ServerRequestHandler {
        /**
         * PUT bodies by name, which GET reads back and DELETE removes, kept for the whole run.
         */
        private static final Hashtable sFiles = new Hashtable();
        /**
         * CONNECTs still to be challenged; onAuthenticationFailure adds one back so that a failed
         * attempt is challenged again.
         */
        private int iChallenges;
        boolean iEnded;

        Handler(int aChallenges) {
            iChallenges = aChallenges;
        }

        /**
         * Prints the UTC milliseconds of an ISO time header if the peer sent one. While challenges
         * remain, it answers 401 with a challenge for realm "files". Otherwise it accepts and sets
         * connection ID 5, which the test expects in header 0xCB of later requests.
         */
        public int onConnect(HeaderSet aRequest, HeaderSet aReply) {
            try {
                Object time = aRequest.getHeader(HeaderSet.TIME_ISO_8601);
                if (time != null) {
                    System.out.println("utc " + ((Calendar) time).getTimeInMillis());
                }
            } catch (IOException e) {
            }
            if (iChallenges > 0) {
                iChallenges--;
                aReply.createAuthenticationChallenge("files", true, false);
                return ResponseCodes.OBEX_HTTP_UNAUTHORIZED;
            }
            setConnectionID(5);
            return ResponseCodes.OBEX_HTTP_OK;
        }

        public int onPut(Operation aOperation) {
            try {
                HeaderSet h = aOperation.getReceivedHeaders();
                String name = (String) h.getHeader(HeaderSet.NAME);
                // Refusing "locked" before reading the body makes the client's write fail, so the
                // test expects "write refused" before "locked 195".
                if (name.equals("locked")) {
                    return ResponseCodes.OBEX_HTTP_FORBIDDEN;
                }
                byte[] body = read(aOperation.openInputStream());
                sFiles.put(name, body);
                // Headers the peer did not send print as null, so the raw PUT of "c" gives null
                // headers, the body length 4 and getLength -1.
                System.out.println("put " + name + " " + h.getHeader(HeaderSet.TYPE) + " " + h.getHeader(HeaderSet.LENGTH)
                    + " " + time(h.getHeader(HeaderSet.TIME_ISO_8601)) + " " + time(h.getHeader(HeaderSet.TIME_4_BYTE))
                    + " " + h.getHeader(HeaderSet.DESCRIPTION) + " " + body.length + " " + aOperation.getLength()
                    + " id " + h.getHeader(0xCB));
                return ResponseCodes.OBEX_HTTP_OK;
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
        }

        /**
         * A missing name answers 196 (Not Found) with no body. Otherwise the type, length and
         * description headers are sent before the body is written.
         */
        public int onGet(Operation aOperation) {
            try {
                System.out.println("get id " + aOperation.getReceivedHeaders().getHeader(0xCB));
                byte[] body = (byte[]) sFiles.get(aOperation.getReceivedHeaders().getHeader(HeaderSet.NAME));
                if (body == null) {
                    return ResponseCodes.OBEX_HTTP_NOT_FOUND;
                }
                HeaderSet reply = createHeaderSet();
                reply.setHeader(HeaderSet.TYPE, "text/plain");
                reply.setHeader(HeaderSet.LENGTH, new Long(body.length));
                reply.setHeader(HeaderSet.DESCRIPTION, "stored");
                aOperation.sendHeaders(reply);
                OutputStream out = aOperation.openOutputStream();
                out.write(body);
                out.close();
                return ResponseCodes.OBEX_HTTP_OK;
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
        }

        public int onSetPath(HeaderSet aRequest, HeaderSet aReply, boolean aBackup, boolean aCreate) {
            try {
                System.out.println("setpath " + aRequest.getHeader(HeaderSet.NAME) + " " + aBackup + " " + aCreate);
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
            return ResponseCodes.OBEX_HTTP_OK;
        }

        public int onDelete(HeaderSet aRequest, HeaderSet aReply) {
            try {
                System.out.println("delete id " + aRequest.getHeader(0xCB));
                return sFiles.remove(aRequest.getHeader(HeaderSet.NAME)) != null ? ResponseCodes.OBEX_HTTP_OK
                    : ResponseCodes.OBEX_HTTP_NOT_FOUND;
            } catch (IOException e) {
                return ResponseCodes.OBEX_HTTP_INTERNAL_ERROR;
            }
        }

        public void onDisconnect(HeaderSet aRequest, HeaderSet aReply) {
            end();
        }

        /**
         * Trace for session 2: the challenge count drops to 0, the wrong password fails, and this
         * brings it back to 1, so the client's next CONNECT with "secret" is challenged again and
         * accepted.
         */
        public void onAuthenticationFailure(byte[] aUserName) {
            System.out.println("failure of " + new String(aUserName));
            iChallenges++;
        }

        /**
         * Synchronized so that setting iEnded and notifyAll happen under the lock on which Server
         * waits.
         */
        private synchronized void end() {
            iEnded = true;
            notifyAll();
        }

        /**
         * Reads to end of stream in 500-byte chunks and closes the stream. An empty stream yields
         * an empty array.
         */
        static byte[] read(InputStream aIn) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[500];
            for (int n; (n = aIn.read(buffer)) != -1;) {
                bytes.write(buffer, 0, n);
            }
            aIn.close();
            return bytes.toByteArray();
        }

        /**
         * Formats in the default time zone and passes null through, so a missing time header
         * prints "null".
         */
        static String time(Object aCalendar) {
            return aCalendar == null ? null : new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(((Calendar) aCalendar).getTime());
        }
    }

    /**
     * Answers a challenge with its name and password; expects "secret" of the other side.
     */
    public static class Auth implements Authenticator {
        private final String iName;
        private final String iPassword;

        Auth(String aName, String aPassword) {
            iName = aName;
            iPassword = aPassword;
        }

        public PasswordAuthentication onAuthenticationChallenge(String aRealm, boolean aUserId, boolean aFullAccess) {
            System.out.println(iName + " challenged for " + aRealm + " " + aUserId + " " + aFullAccess);
            // A null password returns null, which leaves the challenge unanswered.
            return iPassword == null ? null : new PasswordAuthentication(iName.getBytes(), iPassword.getBytes());
        }

        /**
         * Whatever the user name, the expected password is always "secret".
         */
        public byte[] onAuthenticationResponse(byte[] aUserName) {
            System.out.println(iName + " checks " + new String(aUserName));
            return "secret".getBytes();
        }
    }

    /**
     * Opens five sessions in the server's order, and prints each response code (160 means OK) next
     * to what was asked.
     */
    public static class Client extends ConnectorTest.Job {
        void run() throws Exception {
            ClientSession s = open();
            System.out.println("connect " + s.connect(null).getResponseCode() + " id " + s.getConnectionID());
            byte[] big = new byte[3000];
            for (int i = 0; i < big.length; i++) {
                big[i] = (byte) i;
            }
            // The first 1015 bytes of the same pattern, so GET can compare each body to the array
            // it was made from.
            byte[] small = Arrays.copyOf(big, 1015);
            put(s, "a.txt", big);
            put(s, "b.txt", small);
            System.out.println("locked " + put(s, "locked", big));
            for (String name : new String[] {"a.txt", "b.txt", "none"}) {
                Operation get = s.get(named(s, name));
                byte[] body = Handler.read(get.openInputStream());
                String headers = get.getType() + " " + get.getLength() + " " + get.getReceivedHeaders().getHeader(HeaderSet.DESCRIPTION);
                System.out.println("get " + name + " " + headers + " "
                    + Arrays.equals(body, name.equals("a.txt") ? big : small) + " " + get.getResponseCode());
                get.close();
            }
            // The first SETPATH names "dir" with create set, and the second backs up with no name,
            // so the server prints "null true false".
            System.out.println("setpath " + s.setPath(named(s, "dir"), false, true).getResponseCode() + " "
                + s.setPath(null, true, false).getResponseCode());
            // Deleting the same name twice gives 160 and then 196, since the first call removed it
            // from the table.
            System.out.println("delete " + s.delete(named(s, "b.txt")).getResponseCode() + " "
                + s.delete(named(s, "b.txt")).getResponseCode());
            System.out.println("disconnect " + s.disconnect(null).getResponseCode());
            s.close();

            s = open();
            // Both CONNECTs share one session: "wrong" is refused with 195, and "secret" is then
            // let in on the same session.
            for (String password : new String[] {"wrong", "secret"}) {
                s.setAuthenticator(new Auth("client", password));
                System.out.println("challenged with " + password + " " + s.connect(null).getResponseCode());
            }
            s.disconnect(null);
            s.close();
            s = open();
            s.setAuthenticator(new Auth("client", "secret"));
            // The client challenges the server for realm "phone", and the server's Auth answers
            // it, which the client's Auth then checks.
            HeaderSet challenge = s.createHeaderSet();
            challenge.createAuthenticationChallenge("phone", false, true);
            System.out.println("server answered " + s.connect(challenge).getResponseCode());
            s.disconnect(null);
            s.close();

            // The raw peer's time string ends in Z, so the printed milliseconds show whether it is
            // read as UTC, whatever the default zone.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+2"));
            StreamConnection c = (StreamConnection) Connector.open("btspp://0123456789AB:1");
            DataOutputStream out = c.openDataOutputStream();
            out.write(new byte[] {(byte) 0x80, 0, 26, 0x10, 0, 4, 0, 0x44, 0, 19});
            out.write("20200913T122640Z".getBytes());
            // a final PUT of "c" whose body comes in two body headers
            out.write(new byte[] {(byte) 0x82, 0, 20, 1, 0, 7, 0, 'c', 0, 0, 0x48, 0, 5, 'a', 'b', 0x48, 0, 5, 'c', 'd'});
            out.write(new byte[] {(byte) 0x81, 0, 3});
            DataInputStream in = c.openDataInputStream();
            // Reads the server's three replies, each an opcode byte and a two-byte length that
            // counts those three bytes, then skips the rest. This keeps the connection open until
            // every packet has been answered.
            for (int i = 0; i < 3; i++) {
                in.read();
                in.readFully(new byte[in.readUnsignedShort() - 3]);
            }
            c.close();

            s = open();
            // With a null password the challenge goes unanswered, and CONNECT gets 195. The second
            // Auth answers the next challenge, and the same session is let in.
            s.setAuthenticator(new Auth("client", null));
            System.out.println("unanswered " + s.connect(null).getResponseCode());
            s.setAuthenticator(new Auth("client", "secret"));
            System.out.println("answered then " + s.connect(null).getResponseCode());
            s.disconnect(null);
            s.close();
        }

        private static ClientSession open() throws IOException {
            return (ClientSession) Connector.open("btgoep://0123456789AB:1");
        }

        private static HeaderSet named(ClientSession aSession, String aName) {
            HeaderSet h = aSession.createHeaderSet();
            h.setHeader(HeaderSet.NAME, aName);
            return h;
        }

        private static int put(ClientSession aSession, String aName, byte[] aBody) throws IOException {
            Calendar time = Calendar.getInstance();
            // Calendar months start at 0, so 2 is March, and the server prints 20090307T140509 for
            // both time headers.
            time.set(2009, 2, 7, 14, 5, 9);
            HeaderSet h = named(aSession, aName);
            h.setHeader(HeaderSet.TYPE, "text/plain");
            h.setHeader(HeaderSet.LENGTH, new Long(aBody.length));
            h.setHeader(HeaderSet.TIME_ISO_8601, time);
            h.setHeader(HeaderSet.TIME_4_BYTE, time);
            h.setHeader(HeaderSet.DESCRIPTION, "note");
            Operation put = aSession.put(h);
            OutputStream out = put.openOutputStream();
            try {
                out.write(aBody);
            } catch (IOException e) {
                System.out.println("write refused");
            }
            out.close();
            int code = put.getResponseCode();
            put.close();
            return code;
        }
    }

    @BeforeClass
    public static void serve() throws Exception {
        // Runs both MIDlets once for the whole class and stores their combined output for the
        // tests.
        sOutput = BluetoothTest.serve(Server.class, Client.class, "rfcomm-1", Handler.class, Auth.class);
    }

    /**
     * PUT and GET with their headers and the connection ID in packets of several, several
     * operations in one session, SETPATH, DELETE, DISCONNECT, the handler's response codes, and a
     * UTC time read back, and a body that comes in several body headers of one packet.
     */
    @Test
    public void operationsOfOneSession() {
        // 160 is OK, 195 Forbidden and 196 Not Found. "get none" finds no body and no headers, so
        // type, length and description print as null and -1, and the empty body does not equal the
        // small array.
        String[] expected = {"connect 160 id 5", "put a.txt text/plain 3000 20090307T140509 20090307T140509 note 3000 3000 id 5",
            "put b.txt text/plain 1015 20090307T140509 20090307T140509 note 1015 1015 id 5", "get id 5",
            "get a.txt text/plain 3000 stored true 160", "get b.txt text/plain 1015 stored true 160",
            "get none null -1 null false 196", "setpath dir false true", "setpath null true false", "setpath 160 160",
            "delete id 5", "delete 160 196", "write refused\nlocked 195", "disconnect 160", "utc 1600000000000",
            "put c null null null null null 4 -1 id null"};
        for (String line : expected) {
            assertTrue(sOutput, sOutput.contains(line + "\n"));
        }
    }

    /**
     * The server's challenge answered by the client's Authenticator, a wrong password
     * refused and a new CONNECT with the right one let in, and the client's challenge answered by
     * the server's; a challenge that the client's Authenticator leaves unanswered is refused, and
     * the next one answered lets it in.
     */
    @Test
    public void authenticationBothWays() {
        // The lines follow sessions 2, 3 and 5 of the client: the wrong password fails, "secret"
        // succeeds, the server answers the phone challenge, and the null password is refused
        // before the next answer gets in.
        String[] expected = {"client challenged for files true false", "server checks client", "failure of client",
            "challenged with wrong 195", "challenged with secret 160", "server challenged for phone false true",
            "client checks server", "server answered 160", "unanswered 195", "answered then 160"};
        for (String line : expected) {
            assertTrue(sOutput, sOutput.contains(line + "\n"));
        }
    }
}
