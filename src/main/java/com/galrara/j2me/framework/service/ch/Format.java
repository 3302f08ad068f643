/*
 * Wire-format constants shared with Reader, which expects every message to open with the four
 * MAGIC bytes followed by a four-byte type code taken from the T_ constants.
 */
package com.galrara.j2me.framework.service.ch;

final class Format {
    /**
     * Compared byte by byte against the start of each message before anything else is read.
     */
    static final byte[] MAGIC = { (byte)'C', (byte)'H', (byte)'S', (byte)'1' };
    
    static final int T_CONTENT_HANDLER        = 1;
    static final int T_HANDLER_QUERY          = 2;
    static final int T_HANDLER_QUERY_RESULT   = 3;
    static final int T_PROPERTY_QUERY         = 4;
    static final int T_PROPERTY_QUERY_RESULT  = 5;
    static final int T_REQUEST                = 6;
    static final int T_RESPONSE               = 7;
}
