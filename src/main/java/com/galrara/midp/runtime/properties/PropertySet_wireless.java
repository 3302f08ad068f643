package com.galrara.midp.runtime.properties;

/**
 * The properties of the family "wireless" that the dynamic property handlers give.
 */
public final class PropertySet_wireless extends DynamicPropertySet {
}
