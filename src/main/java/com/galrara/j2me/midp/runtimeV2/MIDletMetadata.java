/*
 * Plain data record describing one MIDlet of a suite.
 */
package com.galrara.j2me.midp.runtimeV2;

final class MIDletMetadata
{
  String iMIDletID;

  int iOrdinal;

  String iClassName;

  String iIcon;

  String iName;

  int iUID;
}
