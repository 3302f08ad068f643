/*
 * Default lifecycle policy: construction, pause, resume and a normal stop are always allowed,
 * while starting defers to the runtime's start callback and a stop after an uncaught throwable
 * defers to the user agent.
 */
package com.galrara.j2me.midp.runtimeV2;

public class AMSPolicy {
    public boolean shouldConstruct(Application aApplication) {
        return true;
    }

    public boolean shouldStart(Application aApplication) {
        return Runtime.RUNTIME.issueApplicationStartingCallback(aApplication);
    }

    public boolean shouldPause(Application aApplication) {
        return true;
    }

    public boolean shouldResume(Application aApplication) {
        return true;
    }

    public boolean shouldStop(Application aApplication) {
        return true;
    }

    public boolean shouldStop(Application aApplication, Throwable aUncaught) {
        return Runtime.RUNTIME.getUserAgent().shutdownMIDlet(aUncaught);
    }
}
