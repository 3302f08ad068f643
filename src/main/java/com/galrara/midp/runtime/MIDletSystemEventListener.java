package com.galrara.midp.runtime;

import java.util.Hashtable;

/**
 * A class to hold system event listener for each MIDlet
 *
 */
final class MIDletSystemEventListener {
    //each MIDlet is associated with an ordinal
    private int iOrdinal;
    /**
     * One listener per plugin name. Adding under an existing name replaces it; Hashtable throws
     * NullPointerException for null names or listeners.
     */
    private Hashtable iListeners;

    /**
     * Constructor
     */
    MIDletSystemEventListener(int aOrdinal) {
	// The ordinal is fixed for the life of the object.
	iOrdinal = aOrdinal;
	iListeners = new Hashtable();
    }

    /**
     * Returns the ordinal associated with this MIDlet.
     * @return the ordinal of this MIDlet
     */
    int getOrdinal() {
	return iOrdinal;
    }

    /**
     * Adds a new listener to MIDletSystemEventListener
     * @param aPluginName the name of the plugin
     * @param aListener   the SystemEventListener
     */
    void add(String aPluginName, SystemEventListener aListener) {
	iListeners.put(aPluginName, aListener);
    }

    /**
     * Gets a listener from MIDletSystemEventListener
     * @param aPluginName the name of the plugin
     * @return the SystemEventListener
     */
    SystemEventListener get(String aPluginName) {
        // Returns null when no listener is registered under the name.
        return (SystemEventListener)iListeners.get(aPluginName);
    }

    /**
     * Removes a listener from MIDletSystemEventListener
     * @param aPluginName the name of the plugin
     */
    void remove(String aPluginName) {
	iListeners.remove(aPluginName);
    }

}
