package com.galrara.gcf;

/**
 * A GCF connection string, scheme:[//host[:port]][;params] or a bare name. The host and the
 * port are never null: an absent one is "".
 */
public final class URI {
    private final String iUri;
    private String iHost = "";
    private String iPort = "";

    public URI(String aUri) {
        if (aUri == null) {
            throw new IllegalArgumentException("Null URI");
        }
        iUri = aUri;
        int start = aUri.indexOf("//");
        // Only an authority right after the scheme has a host, as in "socket://host:80".
        if (start != -1 && start == aUri.indexOf(':') + 1) {
            start += 2;
            int end = start;
            // The authority ends at the first '/', the first ';' or the end of the string.
            while (end < aUri.length() && aUri.charAt(end) != '/' && aUri.charAt(end) != ';') {
                end++;
            }
            int colon = aUri.indexOf(':', start);
            if (colon != -1 && colon < end) {
                iHost = aUri.substring(start, colon);
                iPort = aUri.substring(colon + 1, end);
            } else {
                iHost = aUri.substring(start, end);
            }
        }
    }

    public String getHost() {
        return iHost;
    }

    public String getPort() {
        return iPort;
    }

    public String toString() {
        return iUri;
    }
}
