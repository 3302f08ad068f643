/*
 * JSR-120 API (javax.wireless.messaging), which no registry serves: a message. Only the members
 * that the runtime and its applications call.
 */
package javax.wireless.messaging;

import java.util.Date;

public interface Message {
    String getAddress();

    void setAddress(String aAddress);

    Date getTimestamp();
}
