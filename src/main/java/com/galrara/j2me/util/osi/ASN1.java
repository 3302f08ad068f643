/*
 * Constants for DER identifier octets: a mask and values for the two class bits, the constructed
 * flag, and universal tag numbers that DERInputStream compares whole identifier octets against.
 */
package com.galrara.j2me.util.osi;

public final class ASN1 {

    private ASN1() {}

    public static final int CLASS_BITS_MASK   = 0xC0;
	public static final int CLASS_UNIVERSAL   = 0x00;
	public static final int CLASS_APPLICATION = 0x40;
	public static final int CLASS_CONTEXT_SPECIFIC = 0x80;
	public static final int CLASS_PRIVATE     = 0xC0;
	
	public static final int CONSTRUCTED_BIT   = 0x20;
			
	public static final int TAG_INTEGER          = 2;
	public static final int TAG_BIT_STRING       = 3;
	public static final int TAG_OCTET_STRING     = 4;
	public static final int TAG_NULL             = 5;
	public static final int TAG_OID              = 6;
	public static final int TAG_PRINTABLE_STRING = 19;
	public static final int TAG_UNIVERSAL_TIME   = 23;

	/**
	 * Both are constructed, so the expected identifier octet includes bit 0x20, giving 0x30 and
	 * 0x31.
	 */
	public static final int TAG_SEQUENCE    = CONSTRUCTED_BIT | 16;
	public static final int TAG_SEQUENCE_OF = CONSTRUCTED_BIT | 17;
}
