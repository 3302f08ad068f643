package com.ibm.oti.vm;

import com.ibm.oti.connection.file.FileInputStream;
import com.ibm.oti.connection.socket.Socket;
import com.ibm.oti.util.Msg;
import com.ibm.oti.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The VM class is the bridge between user level Java and the VM runtime
 * infrastructure. The methods used in the implementation of bootstrap and
 * system classes are contained in this class.
 * 
 */
public final class VM {
	private static int[] types;
	private static Object[] cache;

	private static boolean[] isBoot;

	private static boolean allowExit = true;

	private static boolean closeSockets = false;

	private static Vector shutdownClasses = new Vector(4);

	private static final Class javaLangClass;

	static {
		Class jlc = null;
		try {
			jlc = Class.forName("java.lang.Class");
		} catch (ClassNotFoundException e) {
			// unable to load java.lang.Class
		}
		javaLangClass = jlc;
	}

	// constants for classpath entry type
	static final int CPE_TYPE_UNKNOWN = 0;
	static final int CPE_TYPE_DIRECTORY = 1;
	static final int CPE_TYPE_JAR = 2;
	static final int CPE_TYPE_TCP = 3;
	static final int CPE_TYPE_JXE = 4;
	static final int CPE_TYPE_UNUSABLE = 5;

	static final int CPE_TYPE_PALMDB = 6;
	static final int CPE_TYPE_ODC = 7;
	static final int CPE_TYPE_JXESL = 8;

	private VM() {
	}

	/**
	 * Returns the VM class which is executing at the specified stack frame.
	 * 
	 * @param depth
	 *            The stack frame to use, 0 is this method, 1 is the caller of
	 *            this method, 2 is the caller of the caller, etc.
	 * @return a Class object for the appropriate stack frame
	 */
	private static final native Class getStackClass(int depth);

	/**
	 * Answers whether the calling class is a bootstrap class. When the call
	 * arrives through java.lang.Class, the class further up the stack is
	 * checked instead.
	 * 
	 * @return true if the caller is a bootstrap class
	 */
	public static final boolean callerIsBootstrap() {
		// Depth 0 is getStackClass, 1 is this method and 2 the guarded method that called it, so 3
		// is the class that called the guarded method; when that is java.lang.Class, depth 4 is
		// checked instead.
		Class caller = getStackClass(3);
		if (caller == javaLangClass) {
			caller = getStackClass(4);
		}
		return isBootstrapClass(caller);
	}

	/**
	 * Answers whether the given class is a bootstrap class.
	 * 
	 * @return true if the class is a bootstrap class
	 */
	private static final native boolean isBootstrapClass(Class clazz);

	public native static void dumpString(String string);

	/**
	 * Finds and initializes the named class.
	 * 
	 * @param className
	 *            the fully qualified name of the desired class
	 * @returns the class
	 */
	public static Class findAppClass(String className)
			throws ClassNotFoundException {
		return Class.forName(className);
	}

	private static native int getBootClassPathCount();

	/**
	 * Perform one time VM initialization.
	 * 
	 */
	public static void initializeVM() {
		// Must run before getResourceAsStream or getResourceAsMemInputStream, which index types,
		// isBoot and cache by classpath position.
		int count = getClassPathCount();
		// New int arrays start at 0, which is CPE_TYPE_UNKNOWN, so every entry is resolved by
		// fillCache on first lookup.
		types = new int[count];
		isBoot = new boolean[count];
		int bootCount = getBootClassPathCount();
		// The first bootCount classpath entries are marked as boot entries; the rest stay false.
		for (int i =  0; i < bootCount; i++) {
			isBoot[i] = true;
		}
		cache = new Object[count];
	}

	public static void closeSockets() {
		closeSockets = true;
	}

	public static void addShutdownClass(Runnable cl) {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		shutdownClasses.addElement(cl);
	}

	private static void shutdown() {

		// Hooks run in reverse order of registration; an exception from one stops the rest and
		// skips socket closing.
		for (int i = shutdownClasses.size() - 1; i >= 0; i--) {
			((Runnable) shutdownClasses.elementAt(i)).run();
		}

		if (closeSockets == true)
			Socket.closeOpenSockets();
	}

	private static void cleanup() {
	}

	static final native int getClassPathEntryType(Object classLoader,
			int cpIndex);

	static final native long getJxePointerFromClassPath(Object classLoader,
			int cpIndex);

	static Jxe getJxeFromClassPath(Object classLoader, int cpIndex) {
		long pointer = getJxePointerFromClassPath(classLoader, cpIndex);
		if (pointer == 0) return null;
		return new Jxe(pointer);
	}

	/**
	 * Resolves entry i. An unknown type becomes CPE_TYPE_UNUSABLE so it is not queried again, as
	 * does a JXE entry without a pointer. An ODC type is left unchanged, so each lookup queries it
	 * again.
	 */
	private static void fillCache(int i) {
		types[i] = getClassPathEntryType(null, i);
		switch (types[i]) {
		case CPE_TYPE_UNKNOWN:
			types[i] = CPE_TYPE_UNUSABLE;
			break;
		case CPE_TYPE_DIRECTORY:
			cache[i] = getPathFromClassPath(i);
			break;
		case CPE_TYPE_JXE:
		case CPE_TYPE_JXESL:
			Jxe jxe = getJxeFromClassPath(null, i);
			if (jxe != null)
				cache[i] = jxe;
			else
				types[i] = CPE_TYPE_UNUSABLE;
			break;
		}
	}
	
	private static native long getPointerToNativeResourceJarImpl(
		byte [] jarPath, String resName, int[] size);
		
	private static native long getPointerToNativeResourceImpl(
		int cpIndex, String resName, int[] size);
	
	static native void releasePointerToNativeResourceImpl(long pointer);	

	public static MemInputStream getResourceAsMemInputStream(String jarPath, String resName) {
		// A jar path is accepted only from bootstrap callers. The native call stores the resource
		// length in size[0] and returns 0 when not found.
		if (jarPath != null) {
			if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
				throw new SecurityException();
			}			

			int[] size = new int[1];
			long memPtr = getPointerToNativeResourceJarImpl(Util.getBytes(jarPath), resName, size);
			if (memPtr == 0) return null;

			return new MemInputStream(memPtr, size[0]);
		}
		// Any name ending in ".class", in any letter case, is refused so class files are not
		// served as resources.
		if (resName.length() >= 6) {
			String sub = resName.substring(resName.length() - 6);
			if (sub.toLowerCase().equals(".class"))
				return null;
		}
		// Depth 2 is the direct caller of this method. Non-bootstrap callers skip boot entries;
		// bootstrap callers search every entry.
		boolean bootClass = isBootstrapClass(getStackClass(2));
		for (int i = 0; i < cache.length; i++) {
			if (isBoot[i] != bootClass && bootClass == false)
				continue;
			if (types[i] == CPE_TYPE_UNKNOWN || types[i] == CPE_TYPE_ODC) {
				fillCache(i);
			}

			switch (types[i]) {
			case CPE_TYPE_JAR:
				long memPtr;

				int[] size = new int[1];
				memPtr = getPointerToNativeResourceImpl(i, resName, size);
				if (memPtr != 0) {
					return new MemInputStream(memPtr, size[0]);
				}
				break;
			}
		}
		
		return null;
	}

			
			
	
	public static InputStream getResourceAsStream(String resName,
			boolean restrict) {
		if (resName.length() >= 6) {
			String sub = resName.substring(resName.length() - 6);
			if (sub.toLowerCase().equals(".class"))
				return null;
		}
		boolean bootClass = isBootstrapClass(getStackClass(2));
		for (int i = 0; i < cache.length; i++) {
			// An entry is searched only if its boot flag matches the caller's, except that a
			// bootstrap caller with restrict false searches every entry.
			if (isBoot[i] != bootClass && !(bootClass == true && restrict == false))
				continue;
			if (types[i] == CPE_TYPE_UNKNOWN || types[i] == CPE_TYPE_ODC) {
				fillCache(i);
			}

			switch (types[i]) {
			case CPE_TYPE_DIRECTORY:
				byte[] path = (byte[]) cache[i];
				byte[] resBytes = resName.getBytes();
				// The resource name bytes are appended straight after the directory path bytes; no
				// separator is inserted here.
				byte[] name = new byte[(path.length) + (resBytes.length)];
				System.arraycopy(path, 0, name, 0, path.length);
				System.arraycopy(resBytes, 0, name, path.length,
						resBytes.length);
				// An entry whose file cannot be opened is skipped and the search moves on to the
				// next entry.
				try {
					return new FileInputStream(name);
				} catch (IOException e) {
				}
				break;
			case CPE_TYPE_JAR:
				try {
					InputStream stream = ZipStream.fromClassPath(i, resName);
					if (stream != null) {
						return stream;
					}
				} catch (IOException e) {
				}
				break;
			case CPE_TYPE_JXE:
			case CPE_TYPE_JXESL:
				// Entries reach here only after fillCache stored a Jxe, since a missing one makes
				// the type unusable.
				InputStream result = ((Jxe) cache[i])
						.getResourceAsStream(resName);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	public static boolean allowExit() {
		return allowExit;
	}

	public static void stopExit() {
		allowExit = false;
	}

	public static void allowMidpExit() {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		allowExit = true;
	}
	

	static native int getClassPathCount();

	static native byte[] getPathFromClassPath(int cpIndex);

	/**
	 * Loads the named native library using the bootstrap library path.
	 * 
	 */
	public static synchronized void loadLibrary(String libName)
			throws IOException {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}
		loadLibrary(libName, System
				.getProperty("com.ibm.oti.vm.bootstrap.library.path"));
	}

	private static void loadLibrary(String libName, String libraryPath)
			throws IOException {
		byte[] message = loadLibraryWithPath(Util.getBytes(libName),
				libraryPath == null ? null : Util.getBytes(libraryPath));
		// A non-null message means the load failed; it is decoded as UTF-8, falling back to
		// Util.toString when malformed.
		if (message != null) {
			String error;
			try {
				error = Util.convertFromUTF8(message, 0, message.length);
			} catch (UTFDataFormatException e) {
				error = Util.toString(message);
			}
			throw new IOException(libName + " (" + error + ")");
		}
	}

	/**
	 * Loads the named native library; returns an error message on failure,
	 * null on success.
	 * 
	 */
	private static native byte[] loadLibraryWithPath(byte[] libName,
			byte[] libraryPath);

	/**
	 * Request the VM to perform a local garbage collection
	 * 
	 */
	public native static void localGC();

	/**
	 * Request the VM to perform a global garbage collection
	 * 
	 */
	public native static void globalGC();


	/**
	 * Requests the VM to perform finalizations
	 */
	public native static void runFinalization();

	public static void runFinalizersOnExit(boolean flag) {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		runFinalizersOnExitImpl(flag);
	}

	private static native void runFinalizersOnExitImpl(boolean flag);
	
	public static final boolean useNatives() {
		return useNativesImpl();
	}
	
	private static final native boolean useNativesImpl();


	/**
	 * Prefixes end with a dot so only whole package names match. The protectedPackages entries
	 * also appear here.
	 */
	private static String[] restrictedPackages = {"java.","javax.microedition.","com.ibm.oti.","com.ibm.j9.","com.ibm.ive."};
	private static String[] protectedPackages = { "com.ibm.oti.", "com.ibm.j9." }; 
	
	private static Hashtable protectedClasses = new Hashtable();
	static { 
		protectedClasses.put("java.lang.StackTraceElement", "");
		protectedClasses.put("java.util.GregorianCalendar", "");
		protectedClasses.put("java.util.SimpleTimeZone", "");
	}
	
	/**
	 * Bootstrap classes are exempt; any other class whose name starts with a restricted prefix is
	 * rejected.
	 */
	public static void checkRestrictedPackage(Class checkClass) {
		if (!isBootstrapClass(checkClass)) {
			String className = checkClass.getName();
			for (int i = 0; i < restrictedPackages.length; i++) {
				if (className.startsWith(restrictedPackages[i])) {
					throw new SecurityException(Msg.getString("K01d2", restrictedPackages[i], className));
				}
			}
		}
	}
	
	public static synchronized void addRestrictedPackages(String [] packageNames){
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		// The list grows by copying into a new array and replacing the reference; duplicates are
		// kept and a null argument throws NullPointerException.
		int oldLength = restrictedPackages.length;
		String [] newList = new String[oldLength + packageNames.length];
		System.arraycopy(restrictedPackages, 0, newList, 0, oldLength);
		for (int i = 0; i < packageNames.length; i++) {
			newList[oldLength + i] = packageNames[i];
		}

		restrictedPackages = newList;		
	}
	
	public static void checkProtectedPackage(String className) throws ClassNotFoundException {
		// Only the keys matter; these exact names are refused as well as anything under a
		// protected prefix.
		if (protectedClasses.containsKey(className)) throw new ClassNotFoundException(className);
		for (int i = 0; i < protectedPackages.length; i++) {
			if (className.startsWith(protectedPackages[i])) {
				throw new ClassNotFoundException(Msg.getString("K01d2", protectedPackages[i], className));
			}
		}
	}

	public static synchronized void addProtectedPackages(String [] packageNames){
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		int oldLength = protectedPackages.length;
		String [] newList = new String[oldLength + packageNames.length];
		System.arraycopy(protectedPackages, 0, newList, 0, oldLength);
		for (int i = 0; i < packageNames.length; i++) {
			newList[oldLength + i] = packageNames[i];
		}

		protectedPackages = newList;		
	}
	
	
	public static native boolean enableJIT();

	public static String setSystemProperty(String prop, String value) {		
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		return setProperty(prop,value);
	}
	
	private static native String setProperty(String prop, String value);	
	
	public static void setDaemonThread(Thread thread) {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		if (!setDaemonThreadImpl(thread)) {
			throw new IllegalThreadStateException();
		}			
	}
	
	private static native boolean setDaemonThreadImpl(Thread thread);

	public static void enableFinalization(Class aClass) {
		if (!com.ibm.oti.vm.VM.callerIsBootstrap()) {
			throw new SecurityException();
		}			
		enableFinalizationImpl(aClass);
	}
	
	private static final native void enableFinalizationImpl(Class aClass);
			
		public static String [] getHttpProxyParms() {
			return getHttpProxyImpl();
		}

		private static native String [] getHttpProxyImpl();				
	}
