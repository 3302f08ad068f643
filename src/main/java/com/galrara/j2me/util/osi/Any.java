/*
 * Tag and copied content bytes of an element that DERInputStream.any() returns without decoding.
 */
package com.galrara.j2me.util.osi;

public final class Any {

	private int iTag;
	private byte[] iBytes;
	
	Any(int aTag, byte[] aBytes) {
		iTag = aTag;
		iBytes = aBytes;
	}
	
	public int getTag() {
		return iTag;
	}
	
	public byte[] getBytes() {
		return iBytes;
	}
	
}
