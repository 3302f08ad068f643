package com.galrara.j2me.midp.runtimeV2;

/**
 * Hands an exception that a thread did not catch to the application the thread belongs to, on a
 * thread of its own.
 */
final class UncaughtExceptionHandler extends Thread {
    private final Thread iThread;
    private final Throwable iThrowable;

    UncaughtExceptionHandler(Thread aThread, Throwable aThrowable) {
        iThread = aThread;
        iThrowable = aThrowable;
    }

    public void run() {
        Application application = null;
        if (iThread instanceof ApplicationThread) {
            application = ((ApplicationThread) iThread).getApplication();
        } else {
            com.galrara.lcdjava.lang.ThreadGroup group =
                com.galrara.lcdjava.lang.ThreadExtensions.getThreadGroup(iThread);
            if (group instanceof ApplicationThreadGroup) {
                application = ((ApplicationThreadGroup) group).getApplication();
            }
        }
        if (application != null) {
            application.uncaughtException(iThrowable);
        } else {
            iThrowable.printStackTrace();
        }
    }
}
