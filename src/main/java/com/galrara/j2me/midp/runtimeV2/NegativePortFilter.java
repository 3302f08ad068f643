/*
 * Blocks a URI whose raw port string exactly equals any port in the list it was given; all other
 * ports pass.
 */
package com.galrara.j2me.midp.runtimeV2;

import com.galrara.j2me.net.URI;

final class NegativePortFilter implements ConnectionFilter {
	private String[] iPorts;
	
	NegativePortFilter(String[] aBlockedPorts) {
		iPorts = aBlockedPorts;
	}
	
	public boolean blocked(URI aURI) {
		String port = aURI.getRawPort();
		int nPorts = iPorts.length;
		for(int i=0; i<nPorts;i++) {
			// A null raw port equals no entry, so that URI passes.
			if(iPorts[i].equals(port))
				return true;
		}
		return false;
	}

}
