/*
 * Holder for one registered service object, stored in the Framework table under its name.
 */
package com.galrara.j2me.framework;

final class ServiceRecord {
    ServiceRecord(Object aService, String[][] aProperties) {
        iService = aService;
    }

    Object getService() {
        return iService;
    }
    
    private Object iService;
}
