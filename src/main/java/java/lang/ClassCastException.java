package java.lang;

import com.ibm.oti.util.Msg;

/**
 * ClassCastException is thrown by the Java runtime when a programmer tries
 * to cast an Object to a type which is not inherited by the object.
 */
public class ClassCastException extends RuntimeException {

/**
 * Creates a new ClassCastException with the message given.
 *
 * @param detailMessage a String describing the difference between expected
 *                      and actual classes for this exception.
 */
public ClassCastException(String detailMessage) {
	super(detailMessage);
}

/**
 * Creates a new ClassCastException.
 */
public ClassCastException() {
	super();
}

/**
 * Creates a new ClassCastException with the message given
 * built from the instance class and cast target class of
 * the invalid cast.
 */
ClassCastException(Class instanceClass, Class castClass) {
	// Package-private; the message is built from key K0340 and both class names.
	super(Msg.getString("K0340", instanceClass.getName(), castClass.getName())); //$NON-NLS-1$
}
}
