/*
 * Holds one push registration's class name, URI, filter and dynamic flag, all set at construction
 * and read back through getters.
 */
package com.galrara.j2me.midp.runtimeV2;

final class PushConnection {
	private MIDletApplication iOwner;
	private String iClassName;
	private String iURI;
	private String iFilter;
	private boolean iDynamic;
	
	PushConnection(String aClassName, String aURI, String aFilter, boolean aDynamic) {
		iClassName = aClassName;
		iURI = aURI;
		iFilter = aFilter;
		iDynamic = aDynamic;
	}
	
	String getClassName() {
		return iClassName;
	}
	
	String getFilter() {
		return iFilter;
	}
	
	String getURI() {
		return iURI;
	}
	
	/**
	 * PushConnectionFactory always passes true here.
	 */
	boolean isDynamic() {
		return iDynamic;
	}
}
