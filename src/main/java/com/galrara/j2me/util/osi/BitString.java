/*
 * Holds a BIT STRING's content octets and the unused-bits count read from its first content octet.
 */
package com.galrara.j2me.util.osi;

public final class BitString {

	private byte[] iBytes;
	private int iUnused;
	
	BitString(byte[] aBytes, int aUnused) {
		iBytes = aBytes;
		iUnused = aUnused;
	}
	
	public byte[] getBytes() {
		return iBytes;
    }
    
    public int getUnused() {
    	return iUnused;
    }
    
}
