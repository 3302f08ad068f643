/*
 * A ContentServiceException subtype, so catching that or IOException also catches it.
 */
package com.galrara.j2me.framework.service.content;

public class ContentOperationNotSupported extends ContentServiceException {

	public ContentOperationNotSupported() {
	}
	
	public ContentOperationNotSupported(String aMsg) {
		super(aMsg);
	}
}
