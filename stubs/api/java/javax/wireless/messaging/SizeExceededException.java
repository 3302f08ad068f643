/*
 * JSR-205 API (javax.wireless.messaging), which no registry serves: a message or a part larger
 * than the device allows.
 */
package javax.wireless.messaging;

import java.io.IOException;

public class SizeExceededException extends IOException {
    public SizeExceededException(String aReason) {
        super(aReason);
    }
}
