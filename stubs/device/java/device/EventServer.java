/*
 * Stand-in phone: a named event server of the phone's OS. Device stand-ins post the callbacks
 * they owe to Java objects here; the server's MIDEventHandler thread runs them in order.
 */
package device;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class EventServer {
    private static final List sServers = new ArrayList();

    private final String iName;
    private final LinkedList iQueue = new LinkedList();

    private EventServer(String aName) {
        iName = aName;
    }

    /**
     * Returns the handle of a new server, 1 or more.
     */
    public static synchronized int create(String aName) {
        sServers.add(new EventServer(aName));
        return sServers.size();
    }

    public static synchronized EventServer get(int aHandle) {
        return (EventServer) sServers.get(aHandle - 1);
    }

    public String getName() {
        return iName;
    }

    public synchronized void post(Runnable aCallback) {
        iQueue.addLast(aCallback);
        notifyAll();
    }

    /**
     * Runs the posted callbacks for as long as the thread lives.
     */
    public void dispatch() {
        for (;;) {
            Runnable callback;
            synchronized (this) {
                while (iQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                callback = (Runnable) iQueue.removeFirst();
            }
            try {
                callback.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
