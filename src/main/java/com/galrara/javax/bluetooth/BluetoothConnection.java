package com.galrara.javax.bluetooth;

import com.galrara.gcf.ConnectionEndPoint;

/**
 * Base interface for all classes that represent a Bluetooth connection.
 * Provides a mechanism for a Bluetooth service provider to register with
 * the underlying Bluetooth system that a service connection is taking
 * place.
 *
 */
public interface BluetoothConnection {
	
	/**
	 * Returns the UID that identifies this connection.
	 * 
	 * Two instances of <code>BluetoothConnection</code>: if
	 * <code>connection.getSymbianUID() == anotherConnection.getSymbianUID()</code>
	 * then this connection is being authorized through another.
	 * 
	 * If the symbian UID is <code>0</code> then this connection
	 * should be treated as an individual connection for the purpose of 
	 * authorization, regardless of what other connections it has been 
	 * made simultaneously with.   <font color='brown'> For example, an RFCOMM
	 * connection over Bluetooth typically is made within the context of 
	 * an L2CAP connection, but it should be treated in isolation for
	 * authorization purposes.  </font>
	 * 
	 * This value may be used only while connections are open, after which 
	 * time it is invalid.
	 * 
	 */
	public int getSymbianUID();
	
	/**
	 * Returns the lock that guards access to the authorization status.
	 * 
	 * @return the lock to synchronize upon when calling getAuthorized etc. 
	 * methods for objects of this class.
	 */
	public Object getAuthorizationLock();
	
	/**
	 * Returns true if this connection or one of its 'siblings' has 
	 * been authorized by a user.
	 * 
	 * Calls to this method obtain the lock <code>getAuthorizationLock()</code>, 
	 * and call should not be made recursively following calls to this or other
	 * methods of this class.  Otherwise deadlock may occur.
	 * 
	 * @return true if the connection is authorized
	 */
	public boolean isAuthorized();
	
	
	/**
	 * Sets this connection and all <em>sibling connections</em> as authorized.
	 * 
	 * Incoming Bluetooth connections are not always authorized on the 
	 * Bluetooth thread itself, but may be done on an application thread
	 * for the sake of better responsiveness.  This method is used to
	 * update the authorization status of the BT connection. 
	 * 
	 * Calls to this method obtain the lock <code>getAuthorizationLock()</code>, 
	 * and call should not be made recursively following calls to this or other
	 * methods of this class.  Otherwise deadlock may occur.
	 * 
	 * @see #getAuthorizationLock()
	 */
	public void setAuthorized();

	/**
	 * Returns the stream end point, to which the data should be written (if any)
	 */
	public ConnectionEndPoint getEndPoint();
		
}
