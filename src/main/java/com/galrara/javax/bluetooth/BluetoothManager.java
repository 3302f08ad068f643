/*
 * Lazily created singleton that owns a native Bluetooth handle and controls power and
 * discoverability. The constructor registers a finalizer, then initializes the native side with
 * the GCF server handle. A negative result throws BluetoothStateException, so sInstance stays null
 * and a later getInstance() tries again. registeredFinalize() releases the handle once. Most
 * native results pass through checkError(), which turns negative values into
 * BluetoothStateException.
 */
package com.galrara.javax.bluetooth;

import com.nokia.mj.impl.vmport.Finalizer;
import com.nokia.mj.impl.vmport.VmPort;
import com.galrara.gcf.GCFConnector;
import com.galrara.midp.runtime.MIDletSuiteAMS;

import javax.bluetooth.BluetoothStateException;

public final class BluetoothManager {
	
	private static BluetoothManager sInstance;
	private int iNativePeerHandle;
	
	static {
		VmPort.getInstance().System_loadLibrary("j9_23_bluetooth_obex");
		sInstance = null;
	}
	
	/**
	 * Synchronized, so concurrent callers share one instance and native initialization is
	 * attempted by one thread at a time.
	 */
	public static synchronized BluetoothManager getInstance() throws BluetoothStateException {
		if (sInstance == null) {
			sInstance = new BluetoothManager();
		}
		return sInstance;
	}

	private BluetoothManager() throws BluetoothStateException {
		com.galrara.lcdjava.lang.ObjectExtensions.registerForFinalization(this);
		// fin is still null at this point, so a Finalizer is created whose finalize() calls
		// registeredFinalize() and passes any Throwable to exceptionCaught().
		fin = (fin != null)? fin: new Finalizer() {
            public void finalize() 
            {               
                try {
                    super.finalize();
                    registeredFinalize();
                } catch (Throwable t) {
                    super.exceptionCaught(t);
                }                    
            }
        };        
		iNativePeerHandle = _initBT(GCFConnector.getServerHandle());		
		checkError("initialise Bluetooth subsystem", iNativePeerHandle);
	}

	private Finalizer fin;
    
	final void registeredFinalize()
	{
	    // fin doubles as a released flag: clearing it makes a second call return early, so
	    // _dispose() runs at most once.
	    if (fin == null)
	    {
	        return;
	    }
	    fin = null;
	    // Only a positive handle is passed to _dispose().
	    if (iNativePeerHandle > 0)
	    {
            _dispose(iNativePeerHandle);
	    }
	}

	/**
	 * Forces creation of the singleton, so a native initialization failure shows up here as
	 * BluetoothStateException.
	 */
	public static void ensureBluetooth() throws BluetoothStateException 	{
		getInstance();
	}		
	    
	public boolean isPowerOn() throws BluetoothStateException {
		int err = _isPowerOn(iNativePeerHandle);
		// Any nonzero non-negative result counts as on, e.g. 1 gives true and 0 gives false.
		return (checkError("retrieve Bluetooth power state", err) != 0);
	}

    public boolean askPower() throws BluetoothStateException {
		int err = _askPower(iNativePeerHandle, MIDletSuiteAMS.getMIDletSuiteName());
		return (checkError("ask the user whether to turn Bluetooth on", err) != 0);
	}
	
	public void setPowerOn(boolean aOn) throws BluetoothStateException {
		int err = _setPowerOn(iNativePeerHandle, aOn);
		checkError("turn Bluetooth " + (aOn ? "on" : "off"), err);
	}
	
	/**
	 * The user is asked only when power is off, and power is switched on only after the user
	 * agrees.
	 */
	public void checkPowerOn() throws BluetoothStateException {
		if (!isPowerOn()) {
			if (!askPower()) {
				throw new BluetoothStateException("Bluetooth is switched off and user denied permission to turn it on.");
			}
			setPowerOn(true);
		}
	}
	
	public int getDiscoverable() throws BluetoothStateException {
		int err = _getDiscoverable(iNativePeerHandle);
		return checkError("retrieve the discoverability status", err);
	}

	/**
	 * The two listed codes return false without throwing; any other negative code throws, and a
	 * non-negative result returns true.
	 */
	public boolean setDiscoverable(int aMode) throws BluetoothStateException {
		int err = _setDiscoverable(iNativePeerHandle, aMode);
		// KErrNotSupported or KErrAccessDenied: mode not set, no exception
		if (err == -5 || err == -21) {
			return false;
		} else {
			checkError("set discoverability to " + aMode, err);
			return true;
		}
	}
	
	/**
	 * The message carries the operation and the raw code, e.g. "Failed to turn Bluetooth on: ...
	 * Error -1 returned."
	 */
	private int checkError(String aOperation, int aErr) throws BluetoothStateException {
		if (aErr < 0) {
			throw new BluetoothStateException("Failed to " + aOperation + ": check hardware is present.  Error " + aErr + " returned.");
		}
		return aErr;
	}
	
	private native int _initBT(int aGCFServerHandle);

	private native void _dispose(int handle);
	
	private native int _isPowerOn(int handle);

	private native int _askPower(int handle, String aMidleIdentifier);

	private native int _setPowerOn(int handle, boolean aOn);

	private native int _getDiscoverable(int handle);

	private native int _setDiscoverable(int handle, int aMode);

}
