/*
 * Reads DER-encoded ASN.1 from a byte array, using a cursor iOffset bounded by iEnd. Each reader
 * takes an identifier octet with tag() or ensureTag(), then a length with length() or
 * lengthAsInt(), checks it with ensureLength(), and moves past the content. beginSequence()
 * returns a child stream over the same array that covers only the sequence body. The caller reads
 * elements from the child and calls endSequence() on it to confirm they were all consumed. Only
 * single-octet tags and definite lengths are accepted.
 */
package com.galrara.j2me.util.osi;

import java.io.IOException;
import java.util.Date;

public final class DERInputStream {
	
	private byte[] iBytes;
	private int iOffset, iEnd, iLength;

	public DERInputStream(byte[] aBytes) {
        iBytes = aBytes;
		iEnd = aBytes.length;
		iLength = iEnd;
	}
	
    /**
     * Child window starts at the parent's cursor and ends aLength bytes later. The parent is
     * advanced by aLength at once, so it can go on to the next sibling however much of the child
     * is read. Callers such as beginSequence() check aLength first with ensureLength().
     */
    public DERInputStream(DERInputStream aInput, int aLength) {
        iBytes = aInput.iBytes;
		iOffset = aInput.iOffset;
		iEnd = iOffset + aLength;
		aInput.iOffset += aLength;
	}

	public DERInputStream beginSequence() throws IOException {
		return beginSequence(ASN1.TAG_SEQUENCE);
	}
	
	public DERInputStream beginSequence(int aTag) throws IOException {
		ensureTag(aTag);
		int length = lengthAsInt();
		ensureLength(length);
		return new DERInputStream(this, length);
	}
	
	public DERInputStream beginSequenceOf() throws IOException {
		return beginSequence(ASN1.TAG_SEQUENCE_OF);
	}

	public void endSequence() throws IOException {
		if (iOffset != iEnd) {		
			throw new IOException("Not at end of SEQUENCE");
		}
	}	
	
	public boolean eof() {
		return iOffset >= iEnd;
	}

	/**
	 * Readers call this before copying content, so copies stay inside this stream's window rather
	 * than running into bytes that belong to a parent or sibling.
	 */
	public void ensureLength(int aLength) throws IOException {
		if (aLength > iEnd - iOffset) {
			throw new IOException("Unexpected end of input");
		}
	}
	
	public void ensureTag(int aExpectedTag) throws IOException {
		int tag = tag();
		if (tag != aExpectedTag) {
			throw new IOException("Unexpected tag 0x" + Integer.toHexString(tag));
		}
	}
	
	/**
	 * Looks at the next identifier octet without consuming it, so an optional element can be
	 * tested before it is read.
	 */
	public boolean peekTag(int aExpectedTag) throws IOException {
		if (iOffset >= iEnd) {
			throw new IOException("End of input");
		}
		int tag = iBytes[iOffset] & 0xFF;
		// All five low bits set mark a multi-octet tag number, which this reader rejects.
		if ((tag & 0x1F) == 0x1F) {		
			throw new IOException("Not supported");
		}
		return tag == aExpectedTag;
	}
		
	public int tag() throws IOException {
		int tag = next();
		if ((tag & 0x1F) != 0x1F) {		
			return tag;
		}
		throw new IOException("Not supported");
	}

	/**
	 * Short form: a first octet below 0x80 is the length itself. Long form: the low seven bits
	 * count the big-endian length octets that follow, e.g. 0x82 0x01 0x00 gives two octets and a
	 * length of 256.
	 */
	public long length() throws IOException {
		int b = next();
		long length = 0;		
		if ((b & 0x80) != 0) {
            int nBytes = b & 0x7F;
			if (nBytes == 0) {
				throw new IOException("Indefinite length encoding not supported");
			}
			// At most seven octets keep the value within 56 bits, so the shifted long never turns
			// negative.
			if (nBytes > 7) {
				throw new IOException("> 64 bit lengths not supported");
			}
			for (int i = 0; i < nBytes; i++) {
                b = next();
				length <<= 8;
				length |= b & 0xFF;
            }
        } else {
			length = b & 0x7F;
		}
		return length;
	}
	
    /**
     * Narrows length() for use as an array size and offset; a value above Integer.MAX_VALUE is
     * rejected rather than wrapping to a negative int.
     */
    public int lengthAsInt() throws IOException {
		long length = length();
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Length " + length + " is too long to be represented as an integer");
		}
		return (int) length;
	}

	public void skip(int aNBytes) {
		iOffset += aNBytes;
	}
	
	/**
	 * Copies the content of the next element whatever its tag. A PrintableString comes back as a
	 * String decoded with the platform default charset; anything else comes back as an Any.
	 */
	public Object any() throws IOException {
		int tag = tag();
		int length = lengthAsInt();
		ensureLength(length);
		byte[] bytes = new byte[length];
		System.arraycopy(iBytes, iOffset, bytes, 0, length);
		iOffset += length;
		switch (tag) {
		case ASN1.TAG_PRINTABLE_STRING:
			return new String(bytes, 0, length);
		default:
			return new Any(tag, bytes);
		}
	}

	public BitString bitString() throws IOException {
		return bitString(ASN1.TAG_BIT_STRING);
	}
	
	public BitString bitString(int aTag) throws IOException {
		ensureTag(aTag);
		int length = lengthAsInt();
		if (length < 1) {
			throw new IOException("Invalid BIT STRING length");
		}
		ensureLength(length);
		// The first content octet is the unused-bits count. The remaining length-1 octets are
		// copied, e.g. a length of 3 gives the count plus two data octets.
		byte unused = (byte) next();
		length--;
		byte[] bytes = new byte[length];
		System.arraycopy(iBytes, iOffset, bytes, 0, length);
		iOffset += length;
		return new BitString(bytes, unused);
	}
	
	/**
	 * The outer tag's length is read only to step past it; the inner INTEGER's own length is what
	 * advances the cursor.
	 */
	public Object explicitTaggedInteger(int aTag) throws IOException {
		ensureTag(aTag);
		lengthAsInt();
		return integer();
	}
	
	public Object integer() throws IOException {
		return integer(ASN1.TAG_INTEGER);
	}

	public Object integer(int aTag) throws IOException {
		ensureTag(aTag);
		int length = lengthAsInt();
		ensureLength(length);
		iOffset += length;
		return null;
	}
	
	public byte[] octetString() throws IOException {
		ensureTag(ASN1.TAG_OCTET_STRING);
		return bytes();
	}

	public OID oid() throws IOException {
		return oid(ASN1.TAG_OID);
	}

	/**
	 * Consumes whatever tag comes next without checking it, then decodes the content with the
	 * platform default charset.
	 */
	public String string() throws IOException {
      tag();
      int length = lengthAsInt();
      ensureLength(length);
      String value = new String(iBytes, iOffset, length);
      iOffset += length;
      return value;
	}

	public Date UTCTime() throws IOException {
		ensureTag(ASN1.TAG_UNIVERSAL_TIME);
		int length = lengthAsInt();
		ensureLength(length);
		iOffset += length;
		return null; 
	}

	protected OID oid(int aTag) throws IOException {
		ensureTag(aTag);
		// length counts the arcs filled in buffer; value builds up the current sub-identifier
		// seven bits at a time.
		int length = 0, value = 0;
		long remaining = length();
		int[] buffer = new int[20];
		while (remaining > 0) {
            int b = next();
			int unsigned = b & 0xFF;
			// A set high bit means more octets follow for this sub-identifier, e.g. 0x86 0x48
			// gives (6<<7)|0x48 = 840.
			if ((unsigned & 0x80) != 0) {
				value <<= 7;
				value |= unsigned & 0x7F;
			} else {
				value <<= 7;
				value |= unsigned & 0x7F;
				// Checking length + 2 leaves room for the two arcs the first sub-identifier
				// writes; the buffer doubles in size from 20 when full.
				if (length + 2 > buffer.length) {
					int[] larger = new int[buffer.length * 2];
					System.arraycopy(buffer, 0, larger, 0, length);
					buffer = larger;
				}
				// The first sub-identifier encodes the first two arcs
				if (length == 0) {
					// For example, 43 splits into arcs 1 and 3.
					buffer[0] = value / 40;
					buffer[1] = value % 40;
					length += 2;
				} else {
					buffer[length] = value;
					length++;
				}
				value = 0;
			}
			remaining--;
		}
		// The OID constructor copies only the first length entries, so spare buffer capacity is
		// dropped.
		return new OID(buffer, length);
	}

	/**
	 * Only a zero length is accepted, so there is no content to step over.
	 */
	public void NULL() throws IOException {
		ensureTag(ASN1.TAG_NULL);
		if (length() != 0) {
            throw new IOException("Length of NULL != 0");
        }		
	}

	private byte[] bytes() throws IOException {
		int length = lengthAsInt();
		ensureLength(length);
		byte[] bytes = new byte[length];
		System.arraycopy(iBytes, iOffset, bytes, 0, length);
		iOffset += length;
		return bytes;
	}
		
	/**
	 * Every tag octet, length octet and BIT STRING count octet passes through here; it enforces
	 * the window end and returns the octet as 0 to 255.
	 */
	private int next() throws IOException {
		if (iOffset >= iEnd) {
			throw new IOException("End of input");
		}
		return iBytes[iOffset++] & 0xFF;
	}

}
