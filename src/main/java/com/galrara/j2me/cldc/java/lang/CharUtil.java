/*
 * Concrete CharUtil in which each public method forwards unchanged to a matching private static
 * native method, so all of its behavior lives in native code. It is the class that
 * com.galrara.j2me.CharUtil instantiates by name, and it relies on the implicit public no-argument
 * constructor for that.
 */
package com.galrara.j2me.cldc.java.lang;

public final class CharUtil extends com.galrara.j2me.CharUtil {
    public boolean isLowerCase(char aChar) { return _isLowerCase(aChar); }
    
    public boolean isUpperCase(char aChar) { return _isUpperCase(aChar); }
    
    public boolean isDigit(char aChar) { return _isDigit(aChar); }

    public char toLowerCase(char aChar) { return _toLowerCase(aChar); }
    
    public char toUpperCase(char aChar) { return _toUpperCase(aChar); }

    public int digit(char aChar, int radix) { return _digit(aChar, radix); }
        
    
    
    /**
     * The native implementations must be linked by the VM before first use, or each call fails
     * with a linkage error.
     */
    private static native boolean _isLowerCase(char aChar);
    
    private static native boolean _isUpperCase(char aChar);

    private static native boolean _isDigit(char aChar);
    
    private static native char _toLowerCase(char aChar);
    
    private static native char _toUpperCase(char aChar);

    private static native int _digit(char aChar, int radix);
}
