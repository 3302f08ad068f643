/*
 * JSR-120 API (javax.wireless.messaging), which no registry serves: told of each message that
 * reaches a server connection.
 */
package javax.wireless.messaging;

public interface MessageListener {
    void notifyIncomingMessage(MessageConnection aConnection);
}
