package com.nokia.mj.impl.rt;

/**
 * A handler that gives the value of a system property when it is read.
 */
public interface DynamicProperty
{
    /**
     * Sets the value of the property that aDynamicPropertyInfo names in it, null for none.
     */
    void getProperty(DynamicPropertyInfo aDynamicPropertyInfo);
}
