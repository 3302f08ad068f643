/*
 * Empty CHSException subclass that callers can tell apart from other service failures only by its
 * type.
 */
package com.galrara.j2me.framework.service.ch;

public final class HandlerNotFound extends CHSException {
    

}
