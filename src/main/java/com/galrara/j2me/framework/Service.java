/*
 * Marker interface with no methods, used as the return type of application and container service
 * lookups.
 */
package com.galrara.j2me.framework;

public interface Service {
}
