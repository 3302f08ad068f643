package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * Internal interface for reading bytes from a native source.
 */
interface NativeByteSource {
	
	/**
	 * Gets some bytes from this source.
	 * May return fewer bytes than requested.
	 * 
	 * @param aBuffer the buffer to fill
	 * @param aLength the length to attempt to fill
	 * @throws IOException if there is a problem
	 * @return int the number of bytes read
	 */
	public int getBytes(byte[] aBuffer, int aLength) throws IOException;
	
	/**
	 * Gets some bytes from this source.
	 * May return fewer bytes than requested.
	 * 
	 * @param aBytes the buffer to fill
	 * @param aOffset the byte offset 
	 * @param aLength the length to attempt to fill
	 * @throws IOException if there is a problem
	 * @return int the number of bytes read
	 */
	public int getOffSetBytes(byte[] aBytes, int aOffset, int aLength) throws IOException;
	
    /**
     * Closes this source.
     */
    public void close();
	

}
