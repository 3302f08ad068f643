package com.galrara.j2me.midp.runtimeV2;

/**
 * Runs a Runnable of the MIDlet on the application thread.
 */
final class MIDletTask extends ApplicationTask {
    private final Runnable iRunnable;

    /**
     * The Application argument is not used; the Runnable runs on whatever thread calls run.
     */
    MIDletTask(Runnable aRunnable) {
        iRunnable = aRunnable;
    }

    public void run(Application aApplication) {
        iRunnable.run();
    }
}
