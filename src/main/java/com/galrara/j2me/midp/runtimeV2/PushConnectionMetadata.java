/*
 * Holds one push entry's MIDlet, ordinal, URI and filter as package fields.
 */
package com.galrara.j2me.midp.runtimeV2;

final class PushConnectionMetadata {
	MIDletMetadata iMIDlet;
	int iOrdinal;
	String iURI;
	String iFilter;
}
