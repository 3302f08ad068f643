package com.galrara.j2me.midp.runtimeV2;

import java.io.IOException;
import java.io.InputStream;

/**
 * A standard InputStream backed by a NativeByteSource.
 */
final class NativeInputStream extends InputStream
{
        /**
         * Sentinel meaning reset has nothing to return to.
         */
        private final int MARK_NOT_SET = -1;
        private NativeByteSource iByteSource;
        /**
         * Counts down as bytes are read; when the length is unknown it starts at 0 and goes
         * negative.
         */
        private int iBytesAvailable; /*< the length of iByteSource in bytes, or 0 if not known */
        private byte[] iBuffer;
        private int iOffset;
        private int iLength;
        private int iCurrPos;
        private int iMark = MARK_NOT_SET;
    
        private static final int BUFFER_SIZE = 1024;
    
        /**
         * New native stream.
         * 
         * @param aByteSource to stream from
         * @param aByteSourceLength the length of this byte source. 0 when not known. 
         */
        NativeInputStream(NativeByteSource aByteSource, int aByteSourceLength)
        {
                iByteSource = aByteSource;
                iBytesAvailable = aByteSourceLength;
                iBuffer = new byte[BUFFER_SIZE];
        }

        /**
         * New native stream. Length of this stream is not known.
         * @param aByteSource to stream from
         */
        NativeInputStream(NativeByteSource aByteSource)
        {
            this(aByteSource, 0);            
        }

        /* (non-Javadoc) @see java.io.InputStream#available() */
        public int available() throws IOException
        {
                return iBytesAvailable > 0 ? iBytesAvailable : 0;
        }
    
        /* (non-Javadoc) @see java.io.InputStream#close() */
        public void close() throws IOException
        {
                iByteSource.close();
        }
    
        /* (non-Javadoc) @see java.io.InputStream#read() */
        public int read() throws IOException
        {
                // Refills the buffer only once every buffered byte has been used.
                if (iOffset == iLength)
                {
                        // Grab more bytes from the byte source
                        getBytes();
                }
                
                // An empty refill means the source is exhausted, so -1 is returned.
                if (iLength > 0)
                {
                        iBytesAvailable--;
                        iCurrPos++;
                        // Masking turns the signed byte into the 0 to 255 range InputStream
                        // requires.
                        return iBuffer[iOffset++] & 0xff;
                }                
                return -1;
        }
    
        /* (non-Javadoc) @see java.io.InputStream#read(byte[], int, int) */
        public int read(byte[] aBytes, int aOffset, int aLength) throws IOException
        {
               // try to read if possible
                int nBytes;
                
                // Loops until aLength bytes are read or the source runs dry; a zero-length request
                // returns 0 without touching the source.
                for (nBytes = 0; nBytes < aLength;)
                {
                        int count = readInner(aBytes, aOffset + nBytes, aLength - nBytes);
                        if (count < 0) {
                        	// End of stream gives -1 only if nothing was read in this call;
                        	// otherwise the partial count is returned.
                        	nBytes  = ((nBytes == 0)? -1: nBytes);
                        	break;
                        }
                        nBytes += count;
                }
                if (nBytes != -1) {
                	// Only the public read updates iBytesAvailable, since readInner does not.
                	iBytesAvailable -= nBytes;
                }
                return nBytes;              
        }
    
        /**
         * Read bytes. Note this call affords partial reads.
         * 
         * @param aBytes to read into
         * @param aOffset to read new bytes from
         * @param aLength max number of bytes to read
         * @return int number of bytes read
         * @throws IOException if there is a problem reading from the byte source
         * 
         * @note a partial read is where the number of bytes read into aBytes is less than aLength yet the underlying data source is still open.
         * Use of this function does not update the available() contained within this stream.
         */
        private int readInner(byte[] aBytes, int aOffset, int aLength) throws IOException
        {
                if (iOffset == iLength)
                {
                        // Grab more bytes from the byte source
                        getBytes();
                }
                // A refill of zero bytes marks end of stream.
                if (iLength == 0)
                {
                        return -1;
                }
                
                int nBytesLeft = iLength - iOffset;                
                int nBytesToCopy = aLength > nBytesLeft ? nBytesLeft : aLength;

                System.arraycopy(iBuffer, iOffset, aBytes, aOffset, nBytesToCopy);

                iOffset += nBytesToCopy;
                iCurrPos += nBytesToCopy;
                return nBytesToCopy;
        }
    
        private void getBytes() throws IOException
        {
                int nBytes = iByteSource.getBytes(iBuffer, iBuffer.length);
                // The source signals failure with -1, unlike 0, which is end of data.
                if (nBytes == -1)
                {
                        throw new IOException();
                }
                iLength = nBytes;
                iOffset = 0;
        }
    
        /* (non-Javadoc) @see java.io.InputStream#mark(int) */
        synchronized public void mark(int readlimit)
        {
                // The read limit is ignored; the mark is an absolute byte position in the stream.
                iMark = iCurrPos;
        }

        /* (non-Javadoc) @see java.io.InputStream#markSupported() */
        public boolean markSupported()
        {
            // A file rejects the offset reads that reset needs.
            return !(iByteSource instanceof NativeFile);
        }
                    
        /* (non-Javadoc) @see java.io.InputStream#reset() */
        synchronized public void reset() throws IOException
        {
                if (iMark == MARK_NOT_SET)
                {
                        throw new IOException("Stream has not been marked");
                }
                // Reset refills from the marked position through the source's offset read instead
                // of rewinding the buffer.
                getOffSetBytes();
        }
    
        private void getOffSetBytes() throws IOException
        {
                 iBuffer = new byte[BUFFER_SIZE];

                // Rereads from iMark in the source, so the source must support offset reads.
                int nBytes = iByteSource.getOffSetBytes(iBuffer, iMark, iBuffer.length);
                if (nBytes == -1)
                {
                        throw new IOException();
                }
                iLength = nBytes;
                iOffset = 0;
                // Position goes back to the mark, so a later mark and reset stay consistent.
                iBytesAvailable += iCurrPos - iMark;
                iCurrPos = iMark;
        }
}
