/*
 * An IOException subtype, so it passes through any method that declares IOException.
 */
package com.galrara.j2me.framework.service.content;

import java.io.IOException;

public class ContentServiceException extends IOException {

	public ContentServiceException() {
	}
	
	public ContentServiceException(String aMsg) {
		super(aMsg);
	}
}
