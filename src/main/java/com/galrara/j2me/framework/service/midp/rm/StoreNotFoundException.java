/*
 * Final StoreException subtype, declared by RMS.getStore for a store that is not found.
 */
package com.galrara.j2me.framework.service.midp.rm;

public final class StoreNotFoundException extends StoreException {

	public StoreNotFoundException() {
		super();
	}
}
