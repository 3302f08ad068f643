package com.galrara.midp.runtime.properties;

/**
 * The properties of the family "com" that the dynamic property handlers give.
 */
public final class PropertySet_com extends DynamicPropertySet {
}
