package java.lang;

/**
 * Exception thrown when an application attempts to create a new instance
 * of a class that cannot be instantiated. 
 */
public class InstantiationException extends Exception {

/**
 * Constructs a new InstantiationException.
 */
public InstantiationException() {
	super();
}

/**
 * Constructs a new InstantiationException with the current stack
 * trace and the specified detail message. 
 * 
 * @param	detailMessage the detailed message for the exception
 */
public InstantiationException(String detailMessage) {
	super(detailMessage);
}

/**
 * Constructs a new InstantiationException whose message is the name
 * of the given class.
 */
InstantiationException(Class clazz) {
	// Package-private; the class name alone becomes the message.
	super(clazz.getName());
}
}
