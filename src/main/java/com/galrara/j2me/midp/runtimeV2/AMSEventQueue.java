/*
 * Blocking first-in-first-out queue of AMSEvent objects chained through their iQNext fields and
 * guarded by this object's monitor: enqueue appends and wakes one waiter, and dequeue waits until
 * an event is present, then removes the head.
 */
package com.galrara.j2me.midp.runtimeV2;

final class AMSEventQueue {
    private AMSEvent iHead;
    private AMSEvent iTail;

    synchronized AMSEvent dequeue() {
        // Interrupts are swallowed, so a waiting thread leaves only once an event arrives.
        while (iHead == null) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }

        if (iHead == iTail) {
            final AMSEvent event = iHead;
            iHead = iTail = null;
            return event;
        } else {
            final AMSEvent event = iHead;
            iHead = iHead.iQNext;
            return event;
        }
    }

    synchronized void enqueue(AMSEvent aEvent) {
        if (iHead == null) {
            iTail = iHead = aEvent;
        } else {
            iTail.iQNext = aEvent;
            iTail = aEvent;
        }
        notify();
    }
}
