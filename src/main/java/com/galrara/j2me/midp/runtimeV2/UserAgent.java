package com.galrara.j2me.midp.runtimeV2;

/**
 * Speaks for the user where the runtime needs a decision.
 */
public final class UserAgent {
    /**
     * A MIDlet that throws an exception it does not catch is shut down.
     *
     * @return true if the MIDlet should be stopped
     */
    boolean shutdownMIDlet(Throwable aUncaught) {
        // Always answers true, so every MIDlet with an uncaught exception is stopped.
        System.err.println("Uncaught exception: " + aUncaught);
        return true;
    }
}
