package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;

/**
 * An simple abstraction over file access using the native file class. 
 */
class NativeFile implements NativeByteSource {
	/**
	 * Native file handle; zero means the open failed.
	 */
	protected int iHandle;
	
	static final int SET = 0;
	static final int CURRENT = 1;
	static final int END = 2;
	
	/**
	 * At most this many bytes of the file are held in memory at a time.
	 */
	private static final int BUFFER_SIZE = 512;
	
	private byte[] iBuffer;
	private int iBufferLength = 0;	//the length of the buffer
	private int iBufferOffset = 0; 	//the byte offset into the buffer from the start of the file
	private int iInternalOffset = 0;	//the byte offset into the buffer
	private int iFileOffset = 0;		//the end point of the data read from the file
	private int iFileLength	= 0;		//the length of file

	/**
	 * Closes the file.
	 */
	public void close() {
		_close(iHandle);
	}

	/**
	 * @see NativeByteSource#getBytes
	 */
     public int getBytes(byte[] aBuffer, int aLength) throws IOException {
            int totalLength = 0;	//total byte read so far
            int bytes	= 0;
           
            int len;
            // Clamps the request to the bytes left after the current position, so reading at end
            // of file returns 0.
            if (aLength > (iFileLength - (iBufferOffset + iInternalOffset))) {
            	len = (iFileLength - (iBufferOffset + iInternalOffset));
            } else {
            	len = aLength;
            }
                     
            // Copies from the window and seeks forward, which reloads the window once it passes
            // the end. Example: 600 bytes from offset 0 copy 512, then 88 from a window starting
            // at 512.
            while (totalLength < len) 
            {
                    bytes =  iBufferLength - iInternalOffset;
                    if (bytes > len - totalLength) {
                    	bytes = len - totalLength;
                    }
                    System.arraycopy(iBuffer, iInternalOffset, aBuffer, totalLength, bytes);
                    totalLength += bytes ;
                    seek(bytes, CURRENT); 
            }   
            return totalLength;
     }

     public int getOffSetBytes(byte[] aBytes, int aOffset, int aLength)
			throws IOException {
		// Random-offset reads are not supported here, so reset on a stream over a NativeFile
		// fails.
		throw new IOException("getByteOffSet not supported in NativeFile");
     }

     /**
      * Open the NativeFile and read a buffer into the memory
      * 
      * @param aPath - the path of the file to read
      * @throws IOException
      */
    void open(String aPath) throws IOException {
            if (aPath == null) {
                    throw new IOException();
            }
           
            iHandle = _open(aPath);  
           
            // A zero handle from the native open is treated as failure.
            if (iHandle == 0) {
                    throw new IOException();
            }			

            iFileLength = _length(iHandle);    // get the length of file
            _seek(iHandle, 0, SET);             // seek to the begin of the file
            
            // The first window is the whole file if it fits in BUFFER_SIZE, else its first 512
            // bytes.
            if (iFileLength > BUFFER_SIZE) {		
            	iBufferLength = BUFFER_SIZE;
            	
            } else {
            	iBufferLength = iFileLength;
            }
            
            //first time load
            iBuffer = new byte[iBufferLength];
            
            // A short native read counts as an error; the window must be filled completely.
            if (_getBytes(iHandle, iBuffer, iBufferLength) != iBufferLength) {
                    throw new IOException();
            } 
            iBufferOffset = 0;			//iBufferOffset is the byte offset into the file of where the buffer starts
            iFileOffset = iBufferLength; //iFileOffset is the end point of the buffer
            iInternalOffset = 0;
    }

	int length() {
		return iFileLength;
	}

    /**
     * seek to the specific offset
     * 
     * @param aOffset - the offset relative to the file
     * @param aWhence - where the offset relative to, can be SET, CURRENT or END
     * @throws IOException
     */
    void seek(int aOffset, int aWhence) throws IOException {
    		int offset = 0;
    		
    		switch(aWhence)
    		{
    		case SET:
    			offset = aOffset;
    			break;
    		case CURRENT:
    			// The absolute position is the window start plus the offset inside the window.
    			offset = iBufferOffset + iInternalOffset + aOffset;
    			break;
    		case END:
    			// END subtracts the offset from the length, so a positive value moves back from
    			// the end.
    			offset = iFileLength - aOffset;
    			break;
    		default:
    			throw new IOException();
    		}
    		// A target inside the current window only moves the internal offset, with no native
    		// call.
    		if ((offset >= iBufferOffset) && (offset < (iBufferOffset + iBufferLength))) { 
    			iInternalOffset = offset - iBufferOffset ;
    		} else {		//update the buffer	
    			if ((_seek(iHandle, offset, SET)) < 0) {
       				throw new IOException();
       			}
    			
    			iBufferOffset = offset;			// record the new offset of buffer
    			// The new window is trimmed at end of file. Example: length 700 and offset 512
    			// give a 188-byte window.
    			if (iFileLength - offset < BUFFER_SIZE) {		
    			    iBufferLength = iFileLength - offset;	//new the length of buffer          
    			} else {
                    iBufferLength = BUFFER_SIZE;
    			}			    		
        		iBuffer = new byte[iBufferLength];
                   		
        		if (_getBytes(iHandle, iBuffer, iBufferLength) != iBufferLength) {
                        throw new IOException();
                }
        		iInternalOffset = 0;
        		iFileOffset +=  iBufferLength;
    		}
    }
    
    private native void _close(int aHandle);
	private native int _open(String aPath);
	private native int _getBytes(int aHandle, byte[] aBuffer, int aLength);
	private native int _length(int aHandle);
	private native int _seek(int aHandle, int aOffset, int aWhence);
}
