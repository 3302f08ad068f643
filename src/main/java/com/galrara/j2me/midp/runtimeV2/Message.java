package com.galrara.j2me.midp.runtimeV2;

/**
 * A node of a MessageQueue.
 */
abstract class Message {
    /**
     * The link to the next node, so a Message can be in only one queue at a time.
     */
    Message iNext;
}
