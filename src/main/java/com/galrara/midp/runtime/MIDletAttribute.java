package com.galrara.midp.runtime;

/**
 * Static class to allow retrieval of MIDlet attributes.
 */ 
public class MIDletAttribute {

    public static String getMIDletAttribute(String aName) {

	// The value is delegated unchanged; Adapter.S_INSTANCE must be set.
	return Adapter.S_INSTANCE.getLegacyPluginAdapter().getMIDletAttribute(aName);
    }
}
