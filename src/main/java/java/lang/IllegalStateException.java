package java.lang;

/**
 * This exception is to be thrown when a method is called at an
 * illegal or inappropriate time. That is, the Java environment or
 * Java application is not in an appropriate state for the requested
 * operation. 
 *
 */
public class IllegalStateException extends RuntimeException {
	
	/**
	 * Creates an IllegalStateException.
	 */
	public IllegalStateException() {
		super();
	}
	
	/**
	 * Creates an IllegalStateException with a message
	 */
	public IllegalStateException(String aString) {
		// aString is passed to RuntimeException unchanged and may be null.
		super(aString);
	}
}
