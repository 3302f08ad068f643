/*
 * Stand-in phone: the natives of com.galrara.midp.io.protocol.datagram.DatagramImpl.
 */
package device.com.galrara.midp.io.protocol.datagram;

public final class DatagramImpl {
    private static final String PREFIX = "datagram://";

    /**
     * @return 0 for "datagram://[host]:port" with a port of 0 to 65535, else -6
     */
    public static int _isValidURI(Object aDatagram, String aAddress) {
        if (aAddress == null || !aAddress.startsWith(PREFIX) || aAddress.indexOf(':', PREFIX.length()) < 0) {
            return -6;
        }
        try {
            int port = Integer.parseInt(aAddress.substring(aAddress.lastIndexOf(':') + 1));
            return port >= 0 && port <= 0xffff ? 0 : -6;
        } catch (NumberFormatException e) {
            return -6;
        }
    }
}
