package com.galrara.j2me.midp.runtimeV2;

/**
 * Hands an exception that a thread did not catch to the application the thread belongs to, on a
 * thread of its own.
 */
final class UncaughtExceptionHandler extends Thread {
    private final Application iApplication;
    private final Throwable iThrowable;

    /**
     * Called on the thread that did not catch the exception, which is the thread that finds its
     * own application.
     */
    UncaughtExceptionHandler(Thread aThread, Throwable aThrowable) {
        // An ApplicationThread knows its application; any other thread is looked up through its
        // thread group. A thread of neither kind leaves the application null.
        Application application = null;
        if (aThread instanceof ApplicationThread) {
            application = ((ApplicationThread) aThread).getApplication();
        } else {
            com.galrara.lcdjava.lang.ThreadGroup group =
                com.galrara.lcdjava.lang.ThreadExtensions.getThreadGroup(aThread);
            if (group instanceof ApplicationThreadGroup) {
                application = ((ApplicationThreadGroup) group).getApplication();
            }
        }
        iApplication = application;
        iThrowable = aThrowable;
    }

    /**
     * Runs apart from the failing thread, which may be ending.
     */
    public void run() {
        if (iApplication != null) {
            iApplication.uncaughtException(iThrowable);
        } else {
            // With no owning application, the stack trace is the only report.
            iThrowable.printStackTrace();
        }
    }
}
