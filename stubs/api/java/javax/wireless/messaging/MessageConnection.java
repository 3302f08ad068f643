/*
 * JSR-120/205 API (javax.wireless.messaging), which no registry serves: a connection that sends
 * and, opened as a server, receives messages.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    String BINARY_MESSAGE = "binary";

    String MULTIPART_MESSAGE = "multipart";

    Message newMessage(String aType);

    Message newMessage(String aType, String aAddress);

    void send(Message aMessage) throws IOException, InterruptedIOException;

    Message receive() throws IOException, InterruptedIOException;

    void setMessageListener(MessageListener aListener) throws IOException;

    int numberOfSegments(Message aMessage);
}
