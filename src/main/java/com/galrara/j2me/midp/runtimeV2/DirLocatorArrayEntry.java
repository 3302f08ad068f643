/*
 * Pairs a native path with the URL it maps to; both are fixed at construction.
 */
package com.galrara.j2me.midp.runtimeV2;

class DirLocatorArrayEntry {
    final String iNativePath;
    final String iMappedUrl;

    DirLocatorArrayEntry(String aNativePath, String aMappedUrl) {
        iNativePath = aNativePath;
        iMappedUrl = aMappedUrl;
    }
}
