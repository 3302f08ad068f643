/*
 * Query for the values of one property, made on behalf of an application. marshall hands it to
 * Writer, and result decodes a reply that must carry the property-query-result header followed by
 * a single string list.
 */
package com.galrara.j2me.framework.service.ch;

import com.galrara.j2me.framework.service.app.Application;

import java.io.IOException;

public final class PropertyQuery {
    public PropertyQuery(Application aApplication, int aPropertyId) {
        iApplication = aApplication;
        iPropertyId = aPropertyId;
    }
    
    public Application getApplication() { return iApplication; }
    
    public byte[] marshall() throws IOException { return new Writer().write(this); }

    /**
     * Throws IOException on a wrong magic, a wrong type, or a list that runs past the end of the
     * buffer.
     */
    public String[] result(byte[] aByteBuffer) throws IOException { return new Reader(aByteBuffer).readPropertyQueryResult(); }

    int getPropertyId() { return iPropertyId; }
    
    private Application iApplication;
    private int         iPropertyId;
}
