/*
 * Declares abstract character tests, case conversion and digit parsing, and exposes one shared
 * instance that is created by class name when the class is initialized. If that creation fails for
 * any reason, the throwable is swallowed and INSTANCE stays null, so callers must check it before
 * use.
 */
package com.galrara.j2me;

public abstract class CharUtil 
{
    public abstract boolean isLowerCase(char aChar);
    
    public abstract boolean isUpperCase(char aChar);

    public abstract boolean isDigit(char aChar);
    
    public abstract char toLowerCase(char aChar);

    public abstract char toUpperCase(char aChar);

    public abstract int digit(char aChar, int aRadix);
    
    public static final CharUtil INSTANCE;
    
    static {
        CharUtil tmp = null;
        try {
            // Class.newInstance needs a public no-argument constructor on the named class and
            // fails if the class is not an accessible CharUtil subclass.
            tmp = (CharUtil)Class.forName("com.galrara.j2me.cldc.java.lang.CharUtil").newInstance();
        }
        catch (Throwable e) {
            // Can't create CharUtil object!
        }
        INSTANCE = tmp;
    }
}
