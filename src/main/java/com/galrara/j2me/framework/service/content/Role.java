/*
 * Empty interface with no methods, used as the role parameter type for content lookups.
 */
package com.galrara.j2me.framework.service.content;

public interface Role {
}
