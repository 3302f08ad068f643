/*
 * Empty interface that declares no methods, so implementing it requires nothing.
 */
package com.galrara.j2me.framework.service.midp.io;

public interface PushConnectionFactory {
}
