package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.framework.Framework;

/**
 * The start of the runtime: one MIDlet suite per process.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] aArgs) {
        // What the phone's VM did for a thread that ends with an exception.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Every thread that does not catch an exception, not only MIDlet threads, ends up
            // here.
            public void uncaughtException(Thread aThread, Throwable aThrowable) {
                Runtime.RUNTIME.uncaughtException(aThread, aThrowable);
            }
        });
        try {
            Args args = Args.parse(aArgs);
            Runtime.RUNTIME.addCommandLineProperties(args.iSystemProperties);
            new CMS(Runtime.RUNTIME, Framework.getFramework()).run(args);
        } catch (Throwable th) {
            // The runtime cannot start; its threads must not keep the process alive.
            th.printStackTrace();
            // Halts at once, so the forcedExit(0) below is not reached.
            forcedExit(1);
        }
        // Reached when run returns. Halting ends the process even if non-daemon threads still run.
        forcedExit(0);
    }

    /**
     * Marks a point of the start-up for timing; nothing is recorded on this VM.
     */
    static void markTime(String aWhat) {
    }

    /**
     * Ends the process even while application threads still run.
     */
    static void forcedExit(int aCode) {
        // halt does not flush the streams and runs no shutdown hooks, so buffered output is
        // written first.
        System.out.flush();
        System.err.flush();
        java.lang.Runtime.getRuntime().halt(aCode);
    }
}
