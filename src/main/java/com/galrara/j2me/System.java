/*
 * Static accessors that forward output and property lookups to the runtime of Profile.PROFILE.
 * Each returns null instead when no profile could be created, so null here can mean either no
 * profile or no value.
 */
package com.galrara.j2me;

import java.io.OutputStream;
import java.util.Hashtable;

public final class System {
    public static OutputStream getOutput() {
        return (Profile.PROFILE != null) ? Profile.PROFILE.getRuntime().getSystemOutput() : null;
    }

    public static String getProperty(String aKey) {
        return (Profile.PROFILE != null) ? Profile.PROFILE.getRuntime().getSystemProperty(aKey) : null;
    }

    public static Hashtable getPropertiesTable() {
        return (Profile.PROFILE != null) ? Profile.PROFILE.getRuntime().getSystemPropertiesTable() : null;
    }

    /**
     * The private constructor stops instances being made outside this class; only the static
     * members are used.
     */
    private System() {}
}
