/*
 * Query for handlers whose given property matches a value, made on behalf of an application. It
 * passes itself to Writer for encoding and decodes the service's reply with Reader. The reply must
 * carry a handler-query-result header followed by handler records until the buffer ends.
 */
package com.galrara.j2me.framework.service.ch;

import com.galrara.j2me.framework.service.app.Application;

import java.io.IOException;

public final class HandlerQuery {
    public HandlerQuery(Application aApplication, int aPropertyId, String aPropertyValue) {
        iApplication = aApplication;
        iPropertyId = aPropertyId;
        iPropertyValue = aPropertyValue;
    }
    
    public Application getApplication() { return iApplication; }
    
    public byte[] marshall() { return new Writer().write(this); }
    
    /**
     * A reply with a header but no records yields an empty array, not null.
     */
    public CH[] result(byte[] aBuffer) throws IOException { return new Reader(aBuffer).readHandlerQueryResult(); }

    int getPropertyId() { return iPropertyId; }

    String getPropertyValue() { return iPropertyValue; }
    
    private Application iApplication;
    private int         iPropertyId;
    private String      iPropertyValue;
}
