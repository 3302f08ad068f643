package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Represents, and provides access to, a Jar file.
 */
final class Jar extends NativeFile
{
  /**
   * Non-class members in Central Directory order; stays null until the first getMember call
   * triggers load().
   */
  private Vector iMembers;
  private int iMemberCount;
  private int iLength;
  private int iOffset;
  /**
   * Null until load() has read the directory; open() sets it null again, so the next getMember
   * call reads the directory of the file opened.
   */
  private byte[] iBuffer;
  private int iBufferStartOffset;

  /**
   * Constructor.
   */
  Jar() { }

  /**
   * Opens file with the given name for reading. After return the file is open.
   * <p>
   * @param aName A file name.
   * @exception IOException Thrown if:
   * <ul><li>an I/O error has occurred, or
   * <li>a file with the specified name does not exist, or
   * <li>the file is not a plain file.
   */
  void open(String aName)
    throws IOException
  {
    super.open(aName);
    // Cached so locating the trailer does not query the native length again.
    iLength = length();
    iOffset = -1;
    iBuffer = null;
  }

    /**
     * Returns the manifest of the Jar file. The manifest name is matched
     * case-insensitively.
     * <p>
     * @return An input stream for the manifest, or null if the manifest
     * cannot be found.
     * @exception IOException If 1) the Jar file is invalid or 2) the Jar file
     * is not open or 3) a read error has occurred.
     */
    InputStream getManifest()
        throws IOException
    {
        return getMember("META-INF/MANIFEST.MF", true);
    }

  /**
   * Extracts the specified member from the Jar file. If an exact match can
   * not be found this method tries a loose search: The name of the member to
   * search for is matched against the tail of every member's filename. If a
   * member is found that whose filename ends in this name then that member is
   * returned. <p/>
   * May throw OutOfMemoryError. <p/>
   * @param aName The name of the member to extract.
   * @return The extracted content of the specified member, or null if the file
   * does not contain the specified member.
   * @exception IOException If 1) the Jar file is invalid or 2) the Jar file is
   *  not open or 3) a read error has occurred. 
   */
  InputStream getMember(String aName)
    throws IOException
  {
    return getMember(aName, false);
  }

  /**
   * Extracts the specified member from the Jar file. If an exact match can
   * not be found this method tries a loose search: The name of the member to
   * search for is matched against the tail of every member's filename. If a
   * member is found that whose filename ends in this name then that member is
   * returned. <p/>
   * May throw OutOfMemoryError. <p/>
   * @param aName The name of the member to extract.
   * @param aIgnoreCase Member names are case-insensitive if <code>true</code>.
   * @return The extracted content of the specified member, or null if the file
   * does not contain the specified member.
   * @exception IOException If 1) the Jar file is invalid or 2) the Jar file is
   *  not open or 3) a read error has occurred. 
   */
  InputStream getMember(String aName, boolean aIgnoreCase)
    throws IOException
  {
    if (iBuffer == null)
    {
      // We've not loaded the file yet.
      load();
    }

    if (aIgnoreCase)
    {
      // Upper-casing both sides gives the case-insensitive match; the same conversion is applied
      // to every member name in the loop below.
      aName = new String(aName.toUpperCase());
    }

    int count = iMembers.size();
    InputStream looseSearchIS = null;
    for (int i = 0; i < count; i++)
    {
      JarMember member = (JarMember)iMembers.elementAt(i);
      String memberName = member.iName;
      if (aIgnoreCase)
      {
        memberName = memberName.toUpperCase();
      }
      // An exact match returns at once, even if a loose match was already found earlier in the
      // list.
      if (aName.equals(memberName))
      {
        // Found the member we've been looking for.
        if (member.iDataOffset == 0)
        {
          // A data offset of 0 marks a member whose local header has not been read yet; a real
          // data offset is always at least 30, so 0 is never a valid value.
          initialize(member);
        }
        return makeInputStream(member);
      }
      // Only the first tail match is kept. For example, "a/b/icon.png" loosely matches a member
      // named "icon.png", but later tail matches are ignored.
      if (looseSearchIS == null && aName.endsWith(memberName))
      {
        // This could be a file
        // we're looking for.
        if (member.iDataOffset == 0)
        {
          initialize(member);
        }

        looseSearchIS = makeInputStream(member);
      }
    }

    // Null when neither an exact nor a tail match exists.
    return looseSearchIS;
  }

  /**
   * Initializes given member by reading the local header.
   * @param aMember The member to initialize.
   * @exception IOException If the member cannot be initialized.
   */
  private void initialize(JarMember aMember)
    throws IOException
  {
    // The local header can hold a different extra field length from the Central Directory entry,
    // so it is read here rather than trusted from the directory.
    seek(aMember.iHeaderOffset, SET);
    if (readInt() != 0x04034b50)
    {
      throw new IOException();
    }
    readUnsignedShort(); // version needed to extract
    readUnsignedShort(); // general purpose bit flag
    readUnsignedShort(); // compression method
    readUnsignedShort(); // last modification time
    readUnsignedShort(); // last modification date
    readInt(); // CRC
    readInt(); // compressed size
    readInt(); // uncompressed size
    int fileNameLength = readUnsignedShort(); // file name length
    int extraFieldLength = readUnsignedShort(); // extra field length

    // The fixed local header is 30 bytes: 4 signature, 5×2 shorts, 3×4 ints, and 2×2 lengths. For
    // example, header 100, name 10 and extra 0 give a data offset of 140.
    aMember.iDataOffset = aMember.iHeaderOffset + 30
                          + fileNameLength + extraFieldLength;
  }

  /**
   * Reads the Central Directory and loads all non-class members in memory.
   * The data offset of a member is determined later, when it is first
   * accessed.
   * @exception IOException Thrown if the Jar file is invalid, or
   * if any kind of I/O error occurs.
   */
  private void load()
    throws IOException
  {
    System.currentTimeMillis();

    // 128 bytes is enough for every fixed-size field. Longer file names get their own array in
    // readCentralDirectoryHeader.
    iBuffer = new byte[128];

    // Find and read Central Directory Trailer
    try
    {
      int offset = findCentralDirectoryTrailer();
      offset = readCentralDirectoryTrailer(offset);
      loadMembers(offset);
    }
    catch (IOException ioex)
    {
      // Nothing is loaded: the next getMember call reads the directory again.
      iBuffer = null;
      throw ioex;
    }

    System.currentTimeMillis();
  }

  /**
   * Locates the Central Directory Trailer.
   * @return The offset of the Central Directory Trailer record.
   * @exception IOException Thrown if the Central Directory Trailer cannot
   * be located.
   */
  private int findCentralDirectoryTrailer()
    throws IOException
  {
    // The trailer is 22 bytes without a comment. An archive with a trailing archive comment fails
    // the signature test and throws.
    int offset = iLength - 22;

    seek(offset, SET);
    getBytes(iBuffer, 4);
    // The bytes are "PK\005\006", the end-of-central-directory signature, read little-endian.
    if (iBuffer[0] != 0x50
        || iBuffer[1] != 0x4b
        || iBuffer[2] != 5
        || iBuffer[3] != 6)
    {
      throw new IOException();
    }

    return offset;
  }

  /**
   * Reads the Central Directory Trailer, which is assumed to start at given
   * aOffset.
   * @return Offset of the Central Record Directory.
   * @exception IOException Thrown if the Central Directory Trailer cannot
   * be read.
   */
  private int readCentralDirectoryTrailer(int aOffset)
    throws IOException
  {
    seek(aOffset + 4, SET); // jump over four bytes signature

    readUnsignedShort(); // "numberOfThisDisk"
    readUnsignedShort(); // "diskWithStartOfCentralDirectory"
    readUnsignedShort(); // "totalNumberOfEntriesInCentralDirectoryOnOwnDisk"
    // Values up to 65535 only. readUnsignedShort keeps the count non-negative, so the loop bound
    // is never negative.
    iMemberCount = readUnsignedShort(); // "totalNumberOfEntriesInCentralDirectory"
    readInt(); // "sizeOfCentralDirectory"
    // The last field is the offset of the first Central Directory header from the start of the
    // file.
    return readInt();
  }

  /**
   * Locates the Central Directory Record and reads all the Central Directory
   * Headers.
   * @param aOffset Offset of the Central Directory Record.
   * @exception IOException Thrown if the Central Directory Headers cannot
   * be read.
   */
  private void loadMembers(int aOffset)
    throws IOException
  {
    // Read the Central Directory Headers
    seek(aOffset, SET);
    iMembers = new Vector();
    for (int i = 0; i < iMemberCount; i++)
    {
      readCentralDirectoryHeader();
    }
  }

  /**
   * Reads the current file pointer as Central Directory Header to
   * initialize a JarMember object. Adds resulting JarMember object to
   * the file. Ignores *.class files.
   * @exception IOException Thrown if a read error occurs, or
   * the file pointer is not positioned at the start of a valid
   * central directory entry.
   */
  private void readCentralDirectoryHeader()
    throws IOException
  {
    if (readInt() != 0x02014b50)
    {
      throw new IOException();
    }

    readUnsignedShort(); // Version made by
    readUnsignedShort(); // Version needed to extract
    readUnsignedShort(); // General purpose bit flag
    int compressionMethod = readUnsignedShort();
    // The relative seek must come after the compression method, because its position follows the
    // four shorts already read.
    seek(8, CURRENT); // jump last modification time and date (2+2)
                      // and CRC (4)

    int compressedSize = readInt();
    int uncompressedSize = readInt();
    int fileNameLength = readUnsignedShort();
    int extraFieldLength = readUnsignedShort();
    int fileCommentLength = readUnsignedShort();
    seek(8, CURRENT); // jump disk number start (2)
                      // and internal attributes (2)
                      // and external attributes (4)

    int headerOffset = readInt();

    // Get the file name
    byte[] fileNameBuffer = iBuffer;
    // iBuffer is reused for short names, so its content is only valid up to fileNameLength.
    if (fileNameLength > fileNameBuffer.length)
    {
      fileNameBuffer = new byte[fileNameLength];
    }
    getBytes(fileNameBuffer, fileNameLength);

    // We're currently in the middle of a record and want to jump to its end
    // so that we can read the next record's signature next. This means we
    // need to jump over the extra-field-segment and the file-comment-segment.
    seek(extraFieldLength + fileCommentLength, CURRENT);

    // The name is tested on raw bytes before decoding, so class entries never cost a String.
    if (!isClassMember(fileNameBuffer, fileNameLength))
    {
      JarMember member = new JarMember();
      member.iJar = this;
      member.iName = new String(fileNameBuffer, 0, fileNameLength, "UTF-8");
      member.iHeaderOffset = headerOffset;
      member.iCompressionMethod = compressionMethod;
      member.iCompressedSize = compressedSize;
      member.iUncompressedSize = uncompressedSize;
  
      iMembers.addElement(member);
    }
  }

  /**
   * Checks whether given member name ends with '.class'.
   * @param aRawName The "raw" member name as a byte array in UTF-8 encoding.
   * @param aLength Length of the name within aRawName.
   * @return true, if the member is a Java class member.
   */
  private boolean isClassMember(byte[] aRawName, int aLength)
  {
    // A bare ".class" of exactly 6 bytes passes, and any 5-byte name or shorter is never counted
    // as a class member.
    if (aLength > 5)
    {
      --aLength;
      if (aRawName[aLength] == 's')
      {
        --aLength;
        if (aRawName[aLength] == 's')
        {
          --aLength;
          if (aRawName[aLength] == 'a')
          {
            --aLength;
            if (aRawName[aLength] == 'l')
            {
              --aLength;
              if (aRawName[aLength] == 'c')
              {
                --aLength;
                if (aRawName[aLength] == '.')
                {
                  return true;
                }
              }
            }
          }
        }
      }
    }

    return false;
  }

  /**
   * Creates an input stream appropriate for extracting the given Jar member.
   * @param aMember The Jarred file to create an input stream for.
   * @return A {@code NativeInputStream} suitable for extracting the given
   * Jar member.
   * @exception IOException Thrown if the file handle is null.
   */
  private InputStream makeInputStream(JarMember aMember)
        throws IOException
  {
      // Zero means the native file is not open.
      if (iHandle == 0) {
          throw new IOException("Null file handle");
      }
      // Handle the case of deflated data.
      if (aMember.iCompressionMethod == 8) {
          return new NativeInputStream(
                  new DeflatedJarMemberByteSource(iHandle,
                          aMember.iDataOffset,
                          aMember.iCompressedSize,
                          aMember.iUncompressedSize),
                  aMember.iUncompressedSize);
      }
      // Handle the case of stored data.
      return new NativeInputStream(
              new StoredJarMemberByteSource(iHandle,
                      aMember.iDataOffset,
                      aMember.iUncompressedSize),
              aMember.iUncompressedSize);
  }

  /**
   * Reads a little-endian integer.
   * @return The integer read.
   */
  private int readInt()
    throws IOException
  {
    getBytes(iBuffer, 4);
    // Little-endian, as ZIP stores it. A value of 0x80000000 or above wraps to a negative int.
    return ((iBuffer[3] & 0xff) << 24)
            + ((iBuffer[2] & 0xff) << 16)
            + ((iBuffer[1] & 0xff) << 8)
            + (iBuffer[0] & 0xff);
  }

  /**
   * Reads a little-endian unsigned short
   * @return The unsigned short read.
   */
  private int readUnsignedShort()
    throws IOException
  {
    getBytes(iBuffer, 2);
    return ((iBuffer[1] & 0xff) << 8)
           | (iBuffer[0] & 0xff);
  }

}
