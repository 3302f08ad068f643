/*
 * Empty CHSException subclass that callers can tell apart from other failures only by its type.
 */
package com.galrara.j2me.framework.service.ch;

public final class HandlerAlreadyExists extends CHSException {

}
