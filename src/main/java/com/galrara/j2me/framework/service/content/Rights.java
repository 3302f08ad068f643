/*
 * Empty interface with no methods, used as the rights parameter type for content lookups.
 */
package com.galrara.j2me.framework.service.content;

public interface Rights {
}
