package com.nokia.mj.impl.rt;

/**
 * One read of a dynamic property: its name, and the value that the handler gives it.
 */
public final class DynamicPropertyInfo
{
    private final String iPropertyName;

    /**
     * Null until a handler sets it; null then means the property has no value.
     */
    private String iPropertyValue;

    public DynamicPropertyInfo(String aPropertyName)
    {
        // The name is fixed for this read; only the value changes.
        iPropertyName = aPropertyName;
    }

    public String getPropertyName()
    {
        return iPropertyName;
    }

    public String getPropertyValue()
    {
        return iPropertyValue;
    }

    public void setPropertyValue(String aPropertyValue)
    {
        iPropertyValue = aPropertyValue;
    }

    /**
     * The look-up asks the handler on every read, so that its checks (the IMSI permission, the
     * MSISDN domain) run each time; a value is not kept, static or not.
     */
    public void setIsPropertyValueStatic(boolean aIsStatic)
    {
    }
}
