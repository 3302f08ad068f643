package com.galrara.j2me.midp.runtimeV2;

/**
 * Callbacks receive each message as separate to, from and port values plus a raw byte body.
 */
public interface MessageListener {
	
	/**
	 * A message has been received.
	 * 
	 * @param aTo the address the message was sent to
	 * @param aFrom the address the message was sent from
	 * @param aPort the port this message came on
	 * @param aBody the body of this message. Note: this body is implied as being binary, though may be 0 length
	 */
	public void message(String aTo, String aFrom, int aPort, byte[] aBody);
}
