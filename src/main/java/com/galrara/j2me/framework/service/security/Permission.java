package com.galrara.j2me.framework.service.security;

/**
 * Base for named permissions. getName returns the name given at construction.
 */
public abstract class Permission {
    protected String iName;

    /**
     * @return the name of this Permission object
     */
    public final String getName() {
        return iName;
    }

    protected Permission(String aName, String aOperation, String[] aParams)
    {
        iName = aName;
    }
}
