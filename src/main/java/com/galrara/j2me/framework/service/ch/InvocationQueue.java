package com.galrara.j2me.framework.service.ch;

/**
 * Queue of marshalled invocations.
 */
public interface InvocationQueue {

    public void release();

    /**
     * Dequeues a request from this InvocationQueue.
     * 
     * @return request in the form of the byte array.
     */
    public byte[] dequeue();

}
