/*
 * Base IOException type for content-handler service failures; HandlerAlreadyExists and
 * HandlerNotFound extend it.
 */
package com.galrara.j2me.framework.service.ch;

import java.io.IOException;

public class CHSException extends IOException {
    

}
