/*
 * JSR-120 API (javax.wireless.messaging), which no registry serves: a message whose payload is
 * text.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String aData);
}
