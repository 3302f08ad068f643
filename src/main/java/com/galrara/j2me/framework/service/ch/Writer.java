/*
 * Builds binary messages in one in-memory buffer, using a little-endian layout. Each message
 * starts with Format.MAGIC and a 4-byte type code, then a series of properties. Each property is a
 * 2-byte id followed by a value encoded by its kind. The public methods append in call order, so
 * the header must be written first, and a content-handler record ends with the NULL property id.
 * The query writers return the buffer directly and turn an IOException into null.
 */
package com.galrara.j2me.framework.service.ch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class Writer {
  /**
   * Every method appends to this one buffer and nothing resets it, so a reused Writer keeps
   * earlier output ahead of new messages.
   */
  private ByteArrayOutputStream iOutput = new ByteArrayOutputStream();

  public byte[] bytes() {
    // toByteArray returns a copy, so later writes do not change an array already handed out.
    return iOutput.toByteArray();
  }

  /*
   * Header methods
   */
  
  public void writeRequestHeader(int aIID) throws IOException {
    // The interface id argument is not written; only the magic and the type go out.
    writeHeader(Format.T_REQUEST);
  }
  
  /**
   * aIID is not written here either; the header is just MAGIC and T_RESPONSE.
   */
  public void writeResponseHeader(int aIID) throws IOException {
    writeHeader(Format.T_RESPONSE);
  }
  
  /*
   * Content Handler methods
   */
  
  public void write(CH aCH) throws IOException {
  	// Fields go out in a fixed order and the record ends with the NULL property, which marks its end.
  	writeHeader(Format.T_CONTENT_HANDLER);
    // The id, name and version are written every time, while the fields below are dropped when
    // absent, so records vary in which properties they carry.
    write(Property.CH_ID, aCH.iAppID);
    write(Property.CH_NAME, aCH.iName);
    write(Property.CH_VERSION, aCH.iVersion);
    writeOptional(Property.CH_AUTHORITY, aCH.iAuthority);
    writeOptional(Property.ACCESS_LIST, aCH.iAccessAllowed);
    writeOptional(Property.ACTION_LIST, aCH.iActions);
    writeOptional(Property.SUFFIX_LIST, aCH.iSuffixes);
    writeOptional(Property.TYPE_LIST, aCH.iTypes);
    // Local names are written only when present, so a record may lack LOCAL_ACTION_NAMES entirely.
    if (aCH.iLocalNames != null) {
      writeLocalNames(aCH.iLocalNames);
    }
    writeNullProperty();
  }
  
  /*
   * Property methods
   */

  public void write(int aPropertyId, int aValue) throws IOException {
    // Writes 6 bytes: a 2-byte id, then a 4-byte little-endian value.
    writePropertyId(aPropertyId);
    writeInt(aValue);
  }

  /**
   * For "ab" this writes the 2 id bytes, the length 02 00, then 61 00 62 00, 8 bytes in all; a
   * null value throws NullPointerException in writeString.
   */
  public void write(int aPropertyId, String aValue) throws IOException {
    writePropertyId(aPropertyId);
    writeString(aValue);
  }

  /**
   * The count takes 4 bytes although each string's length takes 2; an empty array writes only the
   * id and a zero count.
   */
  public void write(int aPropertyId, String[] aValue) throws IOException {
    writePropertyId(aPropertyId);
    int length = aValue.length;
    writeInt(length);
    for (int i = 0; i < length; i++) {
      writeString(aValue[i]);
    }
  }

  public void writeFlag(int aPropertyId) throws IOException {
    writePropertyId(aPropertyId);
  }

  /*
   * Optional property methods
   */

  public void writeOptional(int aPropertyId, byte[] aValue) throws IOException {
    // A null or zero-length value writes nothing, not even the id, so absent and empty look the
    // same.
    if ((aValue != null) && (aValue.length > 0)) {
      writePropertyId(aPropertyId);
      writeBinary(aValue);
    }
  }

  public void writeOptional(int aPropertyId, char[] aValue) throws IOException {
    if ((aValue != null) && (aValue.length > 0)) {
      writePropertyId(aPropertyId);
      writeChars(aValue);
    }
  }

  public void writeOptional(int aPropertyId, String aValue) throws IOException {
    // Only null is skipped here, so an empty string is still written as the id plus a zero length.
    if (aValue != null) {
      write(aPropertyId, aValue);
    }
  }

  public void writeOptional(int aPropertyId, String[] aValue) throws IOException {
    if ((aValue != null) && (aValue.length > 0)) {
      write(aPropertyId, aValue);
    }
  }

  /*
   * Query methods
   */
  
  byte[] write(HandlerQuery aQuery) {
    // Returns the whole buffer, including anything written earlier, and reports an IOException as
    // null instead of throwing.
    try {
      iOutput.write(Format.MAGIC);
      writeInt(Format.T_HANDLER_QUERY);
      write(aQuery.getPropertyId(), aQuery.getPropertyValue());
      return iOutput.toByteArray();
    }
    catch (IOException ioex) {
      return null;
    }
  }
  
  byte[] write(PropertyQuery aQuery) {
    try {
      iOutput.write(Format.MAGIC);
      writeInt(Format.T_PROPERTY_QUERY);
      // PROPERTY_ID carries the queried property id as a 2-byte value instead of a string.
      writePropertyId(Property.PROPERTY_ID);
      writeShort(aQuery.getPropertyId());
      return iOutput.toByteArray();
    }
    catch (IOException ioex) {
      return null;
    }
  }
  
  /*
   * Internal methods
   */

  private void writeHeader(int aType) throws IOException {
    iOutput.write(Format.MAGIC);
    writeInt(aType);
  }

  private void writePropertyId(int aId) throws IOException {
    writeShort(aId);
  }

  private void writeBinary(byte[] aBytes) throws IOException {
    int length = aBytes.length;
    // Rounds up to a multiple of four: 5 gives 8 and 3 bytes of zero padding, 8 stays 8, and 0
    // stays 0.
    int alignedLength = (length + 3) & ~3;
    writeInt(alignedLength);
    writeInt(length);
    iOutput.write(aBytes);
    int padding = alignedLength - length;
    for (int i = 0; i < padding; i++) {
      iOutput.write((byte) 0);
    }
  }

  private void writeChars(char[] aChars) throws IOException {
    int length = aChars.length;
    writeShort(length);
    for (int i = 0; i < length; i++) {
      writeShort(aChars[i]);
    }
  }

  private void writeLocalNames(LocalActionNameTable aLocalNames) throws IOException {
    if (aLocalNames == null) {
      return;
    }
    int size = aLocalNames.getSize();
    // Each entry is LOCAL_ACTION_NAMES, then a LOCALE and its ACTION_LIST, as Reader reads it.
    for (int i = 0; i < size; i++) {
      writePropertyId(Property.LOCAL_ACTION_NAMES);
      write(Property.LOCALE, aLocalNames.getLocale(i));
      write(Property.ACTION_LIST, aLocalNames.getLocalNames(i));
    }
  }

  /*
   * Null property method
   */

  private void writeNullProperty() throws IOException {
    writePropertyId(Property.NULL);
  }

  /*
   * Primitive data writer methods (little-endian)
   */

  private void writeShort(int aShort) throws IOException {
    // Writes the low byte first and keeps only the low 16 bits, so 0x1234 becomes 34 12.
    iOutput.write(aShort & 0xff);
    iOutput.write((aShort >> 8) & 0xff);
  }

  private void writeInt(int aInt) throws IOException {
    // Writes the lower half first, so 0x01020304 becomes 04 03 02 01; masking after the signed
    // shift gives two's complement, so -1 becomes ff ff ff ff.
    writeShort(aInt & 0xffff);
    writeShort((aInt >> 16) & 0xffff);
  }

  private void writeString(String aString) throws IOException {
    // Writes UTF-16 code units, so a character outside the BMP goes out as two units.
    int length = aString.length();
    writeShort(length);
    for (int i = 0; i < length; i++) {
      writeShort(aString.charAt(i));
    }
  }

}
