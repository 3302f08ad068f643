/*
 * JSR-120 API (javax.wireless.messaging), which no registry serves: a message whose payload is
 * bytes.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    byte[] getPayloadData();

    void setPayloadData(byte[] aData);
}
