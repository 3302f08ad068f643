/*
 * Process-wide registry that maps service names to service objects, reached through the single
 * instance returned by getFramework. Registration wraps each object in a ServiceRecord and lookup
 * unwraps it again. Both paths lock the same Hashtable, so a check followed by an insert cannot
 * interleave with another registration.
 */
package com.galrara.j2me.framework;

import java.util.Hashtable;

public final class Framework {
    public static Framework getFramework() {
        return INSTANCE;
    }
    
    public Object getService(String aName) {
        synchronized (iServiceTable) {
            ServiceRecord record = (ServiceRecord) iServiceTable.get(aName);
            // Returns null when nothing is registered under the name.
            return (record != null) ? record.getService() : null;
        }
    }
    
    public void registerService(String aName, Object aService) {
        registerService(aName, new ServiceRecord(aService, null));
    }

    public void registerService(String aName, Object aService, String[][] aProperties) {
        registerService(aName, new ServiceRecord(aService, aProperties));
    }
    
    Framework() {}
    
    private void registerService(String aName, ServiceRecord aRecord) {
        synchronized (iServiceTable) {
            // a name can only be registered once
            if (iServiceTable.get(aName) != null) {
                // Throws an unchecked exception with no message, and the existing record is left
                // in place.
                throw new RuntimeException();
            }
            iServiceTable.put(aName, aRecord);
        }
    }

    private Hashtable iServiceTable = new Hashtable();
    
    /**
     * Created eagerly during class initialization, so getFramework never returns null.
     */
    private static final Framework INSTANCE = new Framework();
}
