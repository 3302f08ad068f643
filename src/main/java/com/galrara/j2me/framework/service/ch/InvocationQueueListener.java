/*
 * Callback invoked when an invocation arrives, with a flag that tells a request from a response.
 */
package com.galrara.j2me.framework.service.ch;

public interface InvocationQueueListener {
    public void notifyInvocation(boolean aIsRequest);
}
