package com.galrara.j2me.midp.runtimeV2;

final class JarMember
{
  /**
   * This field is not set by Jar.
   */
  int iHandle;
  Jar iJar;
  String iName;
  int iHeaderOffset;
  int iDataOffset;
  int iCompressionMethod;
  /** Size of compressed data. */
  int iCompressedSize;
  /** Size of uncompressed data. */
  int iUncompressedSize;
}
