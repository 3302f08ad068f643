package com.galrara.j2me.util.osi;

public abstract class TLV {

	protected int tag;
	/**
	 * Stored as a long, the same type DERInputStream.length() returns.
	 */
	protected long length;
	
	/**
	 * Returns this TLV's tag.
	 * 
	 * For example
	 * <pre>
	 * switch (tlv.getTag()) {
	 *   case ASN1.TAG_SEQUENCE:
	 *       process sequence;
	 *       break;
	 *   case ASN1.TAG_SEQUENCE_OF:
	 *       process sequence of;
	 *       break;
	 * }
	 * </pre>
	 * 
	 * @return this TLV's tag
	 */
	public int getTag() {
		return tag;
	}
	
	TLV(int theTag, long theLength) {
		tag = theTag;
		length = theLength;
	}

}
