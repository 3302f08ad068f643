package com.galrara.j2me.midp.runtimeV2;

/**
 * The folder of a suite's record stores.
 */
final class StorePath {
    /**
     * A plain holder whose fields are read directly.
     */
    String iVendor;
    String iSuite;
    String iPath;

    StorePath(String aVendor, String aSuite, String aPath) {
        iVendor = aVendor;
        iSuite = aSuite;
        iPath = aPath;
    }
}
