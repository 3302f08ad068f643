/*
 * Maps negative native codes to exceptions at different levels of detail. check() and checkIO()
 * throw for any negative code. checkOOM() treats any failure as out of memory. checkOOMOnly() and
 * checkExplicitOnly() throw only for specific codes and return the rest. Messages come from
 * errorMessage(), which appends the raw code to a short text.
 */
package com.galrara.util;

import java.io.IOException;

/**
 * Turns the negative error codes that natives return into Java exceptions. A value of zero or
 * more is a result and is handed back unchanged.
 */
public final class NativeError {
    /**
     * Codes as the native side returns them; the checks and errorMessage() compare against them.
     */
    private static final int KErrNotFound = -1;
    private static final int KErrCancel = -3;
    private static final int KErrNoMemory = -4;
    private static final int KErrNotSupported = -5;
    private static final int KErrArgument = -6;
    private static final int KErrAlreadyExists = -11;
    private static final int KErrPathNotFound = -12;
    private static final int KErrInUse = -14;
    private static final int KErrNotReady = -18;
    private static final int KErrAccessDenied = -21;
    private static final int KErrBadName = -28;
    private static final int KErrCommsLineFail = -29;
    private static final int KErrTooBig = -40;
    private static final int KErrHardwareNotAvailable = -44;
    private static final int KErrPermissionDenied = -46;

    private NativeError() {
    }

    /**
     * OutOfMemoryError for -4, RuntimeException for any other negative code.
     */
    public static int check(int aError) {
        if (aError < 0) {
            // This runs first, so -4 becomes OutOfMemoryError rather than a RuntimeException; -12,
            // for example, gives a RuntimeException with "Path not found (-12)".
            checkOOMOnly(aError);
            throw new RuntimeException(errorMessage(aError));
        }
        return aError;
    }

    /**
     * Any negative value means the native side could not allocate.
     */
    public static int checkOOM(int aError) {
        if (aError < 0) {
            throw new OutOfMemoryError();
        }
        return aError;
    }

    public static Object checkOOM(Object aObject) {
        // A null result is taken as a failed allocation.
        if (aObject == null) {
            throw new OutOfMemoryError();
        }
        return aObject;
    }

    public static int checkOOMOnly(int aError) {
        if (aError == KErrNoMemory) {
            throw new OutOfMemoryError();
        }
        return aError;
    }

    /**
     * Throws only for the codes that have a fixed Java exception; the caller maps the rest.
     */
    public static int checkExplicitOnly(int aError) {
        // -4 is checked before the others and always becomes OutOfMemoryError; every code other
        // than -4, -6 and -46, including -1, is returned unchanged.
        checkOOMOnly(aError);
        if (aError == KErrArgument) {
            throw new IllegalArgumentException(errorMessage(aError));
        }
        if (aError == KErrPermissionDenied) {
            throw new SecurityException(errorMessage(aError));
        }
        return aError;
    }

    public static int checkIO(int aError) throws IOException {
        if (aError < 0) {
            // For example, -6 throws IllegalArgumentException, -46 SecurityException and -4
            // OutOfMemoryError, while -12 reaches the IOException below with "Path not found
            // (-12)".
            checkExplicitOnly(aError);
            throw new IOException(errorMessage(aError));
        }
        return aError;
    }

    public static String errorMessage(int aError) {
        String text;
        switch (aError) {
        case KErrNotFound: text = "Not found"; break;
        case KErrCancel: text = "Cancelled"; break;
        case KErrNoMemory: text = "Out of memory"; break;
        case KErrNotSupported: text = "Not supported"; break;
        case KErrArgument: text = "Bad argument"; break;
        case KErrAlreadyExists: text = "Already exists"; break;
        case KErrPathNotFound: text = "Path not found"; break;
        case KErrInUse: text = "In use"; break;
        case KErrNotReady: text = "Not ready"; break;
        case KErrAccessDenied: text = "Access denied"; break;
        case KErrBadName: text = "Bad name"; break;
        case KErrCommsLineFail: text = "Comms line failed"; break;
        case KErrTooBig: text = "Too big"; break;
        case KErrHardwareNotAvailable: text = "No hardware"; break;
        case KErrPermissionDenied: text = "Permission denied"; break;
        // Codes not listed still carry their number, so -99 gives "Error (-99)".
        default: text = "Error"; break;
        }
        return text + " (" + aError + ")";
    }
}
