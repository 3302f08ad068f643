/*
 * Stand-in phone: the natives of com.galrara.j2me.cldc.java.lang.CharUtil, the phone's Unicode
 * tables, served by the JDK's.
 */
package device.com.galrara.j2me.cldc.java.lang;

public final class CharUtil {
    public static boolean _isLowerCase(char aChar) {
        return Character.isLowerCase(aChar);
    }

    public static boolean _isUpperCase(char aChar) {
        return Character.isUpperCase(aChar);
    }

    public static boolean _isDigit(char aChar) {
        return Character.isDigit(aChar);
    }

    public static char _toLowerCase(char aChar) {
        return Character.toLowerCase(aChar);
    }

    public static char _toUpperCase(char aChar) {
        return Character.toUpperCase(aChar);
    }

    public static int _digit(char aChar, int aRadix) {
        return Character.digit(aChar, aRadix);
    }
}
