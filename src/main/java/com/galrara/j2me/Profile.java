/*
 * Abstract platform profile that provides process exit, resource loading and the Runtime, with a
 * single PROFILE created reflectively from a fixed class name during static initialization.
 */
package com.galrara.j2me;

import java.io.IOException;
import java.io.InputStream;

public abstract class Profile {
    public abstract void exit(int aStatus);
    
    public abstract InputStream getResourceAsStream(Class aClass, String aName) throws IOException;

    public abstract Runtime getRuntime();
    
    public static final Profile PROFILE;
    
    static {
        Profile tmp = null;
        try {
            tmp = (Profile)Class.forName("com.galrara.midp.runtime.MIDProfile").newInstance();
        }
        catch (Throwable e) {
            // Can't create Profile object!
        }
        // Any failure to load or instantiate leaves PROFILE null, and System checks for that
        // before each call.
        PROFILE = tmp;
    }
}
