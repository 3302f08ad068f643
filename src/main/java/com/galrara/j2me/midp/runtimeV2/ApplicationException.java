/*
 * Checked exception with no message or cause, built only without arguments.
 */
package com.galrara.j2me.midp.runtimeV2;

class ApplicationException extends Exception {
    
    ApplicationException() { super(); }
}
