package com.galrara.midp.io;

import com.nokia.mj.impl.vmport.Finalizer;
import com.galrara.lcdjava.lang.ObjectExtensions;
import com.galrara.util.NativeError;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements a stream filter for uncompressing data in the
 * "deflate" compression format.
 */
public final class InflaterInputStream extends InputStream {
   // zlib defines for getInfo()
   private static final int DEFAULT_ADLER32 = 65536;

   /**
    * Selectors passed to _getInfo to choose which counter the native inflater reports.
    */
   private static final int ADLER32          = 1;
   private static final int TOTAL_OUT        = 2;
   private static final int TOTAL_IN         = 3;

   private static final String CLOSED_MSG = "Closed";

   // zlib defines for inflates
   private static final int KEZlibErrStream = -11501;
   private static final int KEZlibErrData = -11502;
   private static final int KEZlibErrBuf = -11503;
   private static final int KEZlibErrVersion = -11504;
   private static final int KEZlibErrUnexpected = -11505;


   private static final int KEZlibErrDeflateTerminated = -11506;
   private static final int KEZlibErrInflateTerminated = -11507;
   private static final int KEZlibErrInflateDictionary = -11508;

   /**
    * Creates an InflaterInputStream with the specified underlying stream.
    *
    * <p>No limit is given on the number of compressed bytes that may be
    * read from the underlying stream.</p>
    *
    * <p>The Adler-32 checksum will default to {@link #DEFAULT_ADLER32}.</p>
    *
    * @param aCompressed the underlying stream from which input must be read
    * @throws NullPointerException if 'aCompressed' is null
    */
   public InflaterInputStream(InputStream aCompressed) {
      this(aCompressed, UNLIMITED, DEFAULT_ADLER32);
   }

   /**
    * Creates an InflaterInputStream with the specified underlying stream.
    *
    * <p>The Adler-32 checksum will default to {@link #DEFAULT_ADLER32}.</p>
    *
    * @param aCompressed the underlying stream from which input must be read
    * @param aCompressedLength the number of compressed bytes to be read from
    *        the underlying stream. -1 if the size is not known (e.g. if
    *        reading from a streaming source) or zero if there is no data in
    *        the underlying stream.
    * @throws NullPointerException if 'aCompressed' is null
    * @throws IllegalArgumentException if 'aCompressedLength' is less than -1
    */
   public InflaterInputStream(InputStream aCompressed, int aCompressedLength) {
      this(aCompressed, aCompressedLength, DEFAULT_ADLER32);
   }

   /**
    * Creates an InflaterInputStream with the specified underlying stream.
    *
    * @param aCompressed the underlying stream from which input must be read
    * @param aCompressedLength the number of compressed bytes to be read from
    *        the underlying stream. -1 if the size is not known (i.e. if
    *        reading from a streaming source) or zero if there is no data in
    *        the underlying stream.
    * @param aChecksum the expected Adler-32 checksum over the data stream
    *        in the underlying stream
    * @throws NullPointerException if 'aCompressed' is null
    * @throws IllegalArgumentException if 'aCompressedLength' is less than -1
    */
   public InflaterInputStream(InputStream aCompressed, int aCompressedLength, int aChecksum) {
      if (aCompressed == null)
         {
         throw new NullPointerException();
         }
      // UNLIMITED (-1) is the only negative length accepted. It means reading the underlying
      // stream until it reports end of input.
      if (aCompressedLength < UNLIMITED)
         {
         throw new IllegalArgumentException();
         }

      iCompressed = aCompressed;
      iBytesLeft = aCompressedLength;

      // the buffer is sized to the compressed length, capped at MAX_BUFFER_SIZE
      int bufferSize = aCompressedLength;
      // The buffer size follows the compressed length when that length is known and small. A
      // length of 300 gives a 300-byte buffer, while -1, 0 or 5000 give MAX_BUFFER_SIZE (1024).
      // The same buffer later carries both compressed input and inflated output.
      if (bufferSize < 1 || bufferSize > MAX_BUFFER_SIZE)
         {
         bufferSize = MAX_BUFFER_SIZE;
         } 

      iBuffer = new byte[bufferSize];

      // The native handle is stored before it is checked. The other methods treat a handle of 0 as
      // a closed stream.
      iStreamingInflater = _newStreamingInflater(aChecksum);

      NativeError.check(iStreamingInflater);

      // fin is created only when it is not already set, so one finalizer object serves this
      // instance.
      ObjectExtensions.registerForFinalization(this);
      fin = fin != null ? fin : new Finalizer() {
         public void finalize()
            {
            try
               {
               super.finalize();
               registeredFinalize();
               }
            catch (Throwable t)
               {
               super.exceptionCaught(t);
               }
            }
         };
      }

   void registeredFinalize()
      {
      if (fin == null)
         {
         return;
         }
      // Clearing fin first makes this finalizer path run close() at most once. close() itself does
      // nothing once the handle is 0.
      fin = null;
      try
         {
         // Errors while closing during finalization have no caller to report to, so they are
         // dropped.
         close();
         }
      catch (java.io.IOException ioe)
         {
         // ignore
         }
      }

   /**
    * Closes this input stream and releases any system resources associated
    * with it, as well as the associated inflation stream.
    *
    * @throws IOException if an I/O error has occurred
    */
   public void close() throws IOException {
      synchronized (iBuffer) {
         // A handle of 0 marks the stream as closed, which makes close() repeatable.
         if (iStreamingInflater != 0) {
            // destroy the streaming inflater
            _destroyStreamingInflater(iStreamingInflater);
            iStreamingInflater = 0;

            // the underlying stream iCompressed is deliberately left open

            // free the buffer so that the instance is garbaged faster, with nothing left to read
            iBuffer = new byte[0];
            iOutputLength = 0;
            }
         }
      }

   /**
    * Returns the number of uncompressed bytes currently held in the
    * internal buffer.
    *
    * <strong>Programs should not count on
    * this method to return the actual number of bytes that could be read
    * without blocking</strong>.
    *
    * @throws IOException if the stream is closed
    * @return the number of buffered uncompressed bytes
    */
   public int available() throws IOException {
      if (iStreamingInflater == 0) {
         throw new IOException(CLOSED_MSG);
         }

      return iOutputLength;
      }

   /**
    * Reads a byte of uncompressed data. This method will
    * block until enough input is available for uncompression.
    *
    * @return the byte read, or -1 if end of stream
    * @throws IOException if an I/O error has occurred
    */
   public int read() throws IOException {
      synchronized (iBuffer) {
         // atStreamEnd() refills the buffer when it is empty, so past this check at least one byte
         // is buffered.
         if (atStreamEnd()) {
            return -1;
            }

         iOutputLength--;

         // return the next byte as an treated as unsigned value
         return iBuffer[iOutputOffset++] & 255;
         }
      }

   /**
    * Reads up to <code>output.length</code> uncompressed bytes into an array.
    * Blocks until enough input is available for decompression.
    *
    * @param aOutput the buffer into which the data is read
    * @throws NullPointerException if 'aOutput' is null
    * @return the actual number of bytes read, or -1 if the end of the
    *         compressed input stream is reached
    * @throws IOException if an I/O error has occurred
    */
   public int read(byte[] aOutput) throws IOException {
      return innerRead(aOutput, 0, aOutput.length);
      }

   /**
    * Read uncompressed data into an array of bytes.
    * If <code>len</code> is not zero, the method
    * blocks until some input can be decompressed; otherwise, no
    * bytes are read and <code>0</code> is returned.
    *
    * @param aOutput the buffer into which the data is read
    * @param aOffset the start offset of the data
    * @param aLength the maximum number of bytes to read
    * @throws IndexOutOfBoundsException if 'aOffset' is negative, or
    *         'aLength' is negative, or 'aOffset+aLength' is greater than
    *         the size of 'aOutput'
    * @throws NullPointerException if 'aOutput' is null
    * @return the actual number of bytes read, or -1 if the end of the
    *         compressed input stream is reached
    * @throws IOException if an I/O error has occurred
    */
   public int read(byte[] aOutput, int aOffset, int aLength) throws IOException {
      // Any negative operand makes the OR negative. One test therefore rejects a negative offset,
      // a negative length, and a range running past the end of aOutput.
      if ((aOffset | aLength | (aOutput.length - (aOffset + aLength))) < 0)
         {
         throw new IndexOutOfBoundsException();
         }
      return innerRead(aOutput, aOffset, aLength);
      }

   private int innerRead(byte[] aOutput, int aOffset, int aLength) throws IOException {
      // Zero-length reads return 0 without touching the stream, even at end of stream or after
      // close.
      if (aLength == 0)
         {
         return 0;
         }

      synchronized (iBuffer) {
         if (atStreamEnd())
            {
            return -1;
            }

         // Only bytes already inflated are returned. A read never inflates more than one buffer's
         // worth, so it may return fewer bytes than requested.
         if (aLength > iOutputLength)
            {
            aLength = iOutputLength;
            }

         System.arraycopy(iBuffer, iOutputOffset, aOutput, aOffset, aLength);

         iOutputOffset += aLength;
         iOutputLength -= aLength;
         }

      return aLength;
      }

   /**
    * If the internal buffer is empty, inflates more data into it, reading
    * further compressed input from the underlying stream when needed.
    * Returns true if no more uncompressed data is available.
    */
   private boolean atStreamEnd() throws IOException {
      // The buffer is only refilled once every inflated byte has been handed out, since inflating
      // overwrites iBuffer from offset 0.
      if (iOutputLength == 0) {
         if (iStreamingInflater == 0) {
            throw new IOException(CLOSED_MSG);
            }
         // inflate more data into iBuffer, we pass it the length of the buffer
         int retval = _inflateInto(iStreamingInflater, iBuffer, 0, iBuffer.length);

         // The first inflate drains output still pending in the inflater. A result of 0 or
         // KEZlibErrBuf means it needs more compressed input before it can produce any, and the
         // input is refilled until it does.
         while (retval == 0 || retval == KEZlibErrBuf) {
            int toRead = iBytesLeft;

            // A known compressed length that is fully consumed means no more input will come.
            if (toRead == 0)
               {
               return true;
               }

            // At most one buffer is read, and UNLIMITED always asks for a full buffer. For a
            // length of 3000 and a 1024-byte buffer, the reads ask for 1024, 1024 and then 952
            // bytes.
            if (iBuffer.length < toRead || toRead == UNLIMITED)
               {
               toRead = iBuffer.length;
               }

            int inputRead = iCompressed.read(iBuffer, 0, toRead);

            // End of the underlying stream, or a read of 0 bytes, also ends the inflated stream.
            if (inputRead <= 0)
               {
               return true;
               }

            // For streaming sources iBytesLeft stays at UNLIMITED and is never decremented.
            if (iBytesLeft != UNLIMITED)
               {
               iBytesLeft -= inputRead;
               }
            
            // set the new buffer
            retval = _setInputData(iStreamingInflater, iBuffer, inputRead);
            NativeError.check(retval);

            // update decompressed data

            retval = _inflateInto(iStreamingInflater, iBuffer, 0, iBuffer.length);
         }

         // The inflater reports that the deflate stream has ended. This is treated as end of data,
         // not as an error.
         if (retval == KEZlibErrInflateTerminated)
            {
            return true;
            }

         NativeError.check(retval);

         iOutputOffset = 0;
         // Once checked, the result of _inflateInto is the number of bytes inflated into iBuffer
         // starting at offset 0.
         iOutputLength = retval;
         }

      return iOutputLength == 0;
   }

   /**
    * Returns the Adler-32 checksum value over the compressed data stream.
    * This method can be safely used while uncompressing the input stream.
    *
    * @return the Adler-32 checksum value over the compressed data stream
    * @throws IOException if the stream is closed
    */
   public int getAdler32() throws IOException {
      return getInfo(ADLER32);
   }

   /**
    * Returns the total number of bytes of decompressed data produced thus far.
    *
    * @return the total number of bytes uncompressed so far
    * @throws IOException if the stream is closed, or the
    *         native library fails
    */
   public int getTotalOut() throws IOException {
      return getInfo(TOTAL_OUT);
   }

   /**
    * Returns the total number of bytes read so far. This is the total number of bytes
    * that were read from the underlying InputStream as compressed data.
    *
    * @return the total number of bytes read so far
    * @throws IOException if the stream is closed, or the
    *         native library fails
    */
   public int getTotalIn() throws IOException {
      return getInfo(TOTAL_IN);
   }

   /**
    * Gets specified info from native inflater
    */
   private int getInfo(int aInfo) throws IOException {
      // This holds the same lock as the read methods, so a counter query never runs while an
      // inflate on this handle is in progress.
      synchronized (iBuffer) {
         if (iStreamingInflater == 0) {
             throw new IOException(CLOSED_MSG);
         }

         return _getInfo(iStreamingInflater, aInfo);
         }
      }

   // create the native inflater
   private native int _newStreamingInflater(int aChecksum);

   // destroy the Inflater
   private native void _destroyStreamingInflater(int aInflater);

   // actually inflate the data
   private native int _inflateInto(int aInflater, byte[] aBuffer, int aOffset, int aLength);

   // set the input data
   private native int _setInputData(int aInflater, byte[] aData, int aLength);

   // get specific info
   private native int _getInfo(int aInflater, int aInfo);

   /**
    * In addititon to the bytes in the input buffer, we must also keep track
    * of how many compressed bytes are left.
    */
   private int iBytesLeft;

   /**
    * Pointer to the native inflater object.
    */
   private int iStreamingInflater;

   /**
    * Buffer indexes.
    */
   private int iOutputOffset;
   private int iOutputLength;

   /**
    * Buffer containing the uncompressed data.
    */
   private byte[] iBuffer;

   /**
    * The compressed stream we are reading from.
    */
   private InputStream iCompressed;

   /**
    * Allow to self-deregister in finalize().
    */
   private Finalizer fin;

   // Maximum buffer size
   private static final int MAX_BUFFER_SIZE = 1024;

   /**
    * Marker for an unknown compressed length. It is also the lower bound the constructor accepts.
    */
   private static final int UNLIMITED = -1;
}
