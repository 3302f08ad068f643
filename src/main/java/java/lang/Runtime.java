package java.lang;

import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;

/**
 * Performs certain system-level operations on the current Java environment.
 * 
 */
public class Runtime {

/** The system runtime object. */
private static final Runtime runtime = new Runtime();

/**
 * Private, so the single instance from getRuntime is the only one.
 */
private Runtime() {
	super();
}

/**
 * Terminates the currently running Java Virtual Machine.
 * 
 * @param code Value to be used as the exit code.
 */
public void exit(int code) {
	// exitImpl is reached only when the VM allows exit; otherwise SecurityException is thrown.
	if (!VM.allowExit())
		throw new SecurityException(Msg.getString("K01b5")); //$NON-NLS-1$
	exitImpl(code);
}

native private void exitImpl(int code);

/**
 * Determines the amount of free memory available in the system.
 * 
 * @return The amount (in bytes) of free memory,
 * expressed as a long integer
 */
public native long freeMemory();

/**
 * Forces the system to run the garbage collection cycle now.
 */
public native void gc();

/**
 * Return the system runtime object.
 * 
 * @return the system runtime object.
 */
public static Runtime getRuntime() {
	return runtime;
}

/**
 * Determines the total amount of memory available in the system.
 * 
 * @return The total amount (in bytes) of memory,
 * expressed as a long integer
 */
public native long totalMemory();
}
