package com.galrara.midp.io.protocol.datagram;

import com.nokia.mj.impl.vmport.VmPort;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Datagram;

/**
 * Datagram backed by a caller-supplied byte array, read through a DataInputStream over the active
 * window and written through a DatagramByteArrayOutputStream over the whole array. Reads and
 * writes are not synchronized, unlike the accessors and setters.
 */
public final class DatagramImpl
    implements javax.microedition.io.Datagram
{
    /**
     * The native library must be loaded before _isValidURI is first called, so it is loaded when
     * the class initializes, before any instance can call setAddress.
     */
    static
    {
        VmPort.getInstance().System_loadLibrary("j9_23_net");
    }

    /**
     * Rejects a null buffer, a negative offset or length, and any window that runs past the end of
     * the array. The test is written as aLength > length - aOffset, not aOffset + aLength >
     * length, so a large offset plus length cannot overflow int and slip through; for example a
     * 10-byte array with offset 4 allows a length of at most 6.
     */
    private static void checkArguments(byte[] aData,
                                       int aOffset,
                                       int aLength)
    {
        if ((aOffset < 0)
            || (aLength < 0)
            || (aData == null)
            || (aLength > (aData.length - aOffset)))
        {
            // The message reports the array length, or "null" when there is no array, so the bad
            // combination shows in the exception text.
            throw new IllegalArgumentException(
                "data length = "
                + (aData != null
                   ? Integer.toString(aData.length)
                   : null)
                + " offset = " + aOffset
                + " length = " + aLength);
        }
    }

//============================ CONSTRUCTORS ===================================================================================

    /**
     * Constructor, assigns a new Datagram buffer.
     * This constructor is intended to be called only by the Connection framework,
     * not by applications!
     * @param aBuffer the buffer acting as data for the datagram packet.
     * @param aSize Size of the buffer.
     * @param aAddress The address of the datagram.
     */
    DatagramImpl(byte[] aBuffer,
                 int aSize,
                 String aAddress)
    {
        // A null address leaves iAddress unset instead of going through setAddress, which would
        // throw. Datagrams built for receiving are created this way.
        if (aAddress != null)
        {
            setAddress(aAddress);
        }
        // The buffer is installed with offset 0 and length aSize, so an aSize larger than the
        // buffer, or negative, throws IllegalArgumentException from checkArguments.
        setData(aBuffer, 0, aSize);
    }

//============================  PUBLIC METHODS =================================================================================

    /**
     * Gets the address.
     * @return the address or null address is not set
     */
    public synchronized String getAddress()
    {
        return iAddress;
    }

    /**
     * Sets the target address. If address is null or not
     * in URI format an IllegalArgumentException is generated.
     * @param aAddress the target to be contained in the datagram
     * @exception IllegalArgumentException if the address
     * parameter is invalid
     */
    public synchronized void setAddress(String aAddress)
    {
        // The address must pass the native URI check (zero or greater means valid) and also begin
        // with the datagram protocol prefix. Anything else, including null, ends in
        // IllegalArgumentException.
        if (_isValidURI(aAddress) >= 0)
        {
            if (aAddress.startsWith(UDPDatagramConnectionImpl.DATAGRAM_PROTOCOL) == true)
            {
                iAddress = aAddress;
                return;
            }
        }

        // This is reached when either check fails; iAddress keeps its previous value.
        throw new IllegalArgumentException();
    }

    /**
     * Sets the target address. This method copies
     * the target address to an internal location.
     * @param aDatagram the datagram that contains the target
     * @exception IllegalArgumentException if the reference
     * parameter is null or the datagram address is invalid
     */
    public synchronized void setAddress(javax.microedition.io.Datagram aDatagram)
    {
        if (aDatagram == null)
        {
            throw new IllegalArgumentException();
        }

        // Only the address string is taken from the other datagram, and it goes through the same
        // validation. A datagram with no address therefore makes this throw.
        setAddress(aDatagram.getAddress());
    }

    /**
     * Gets the data buffer.
     * @return the data buffer
     */
    public synchronized byte[] getData()
    {
        // Returns the whole backing array, not a copy and not just the window from getOffset() to
        // getOffset()+getLength().
        return iData;
    }

    /**
     * Sets the data buffer with byte array and also
     * the length and the offset of the array.
     * @param aBuffer the byte array
     * @param aOffset the offset of the data to start from
     * @param aLength the length of the data buffer
     */
    public synchronized void setData(byte[] aBuffer,
                                     int aOffset,
                                     int aLength)
    {
        // Validation comes before any field changes, so a rejected call leaves the datagram as it
        // was.
        checkArguments(aBuffer, aOffset, aLength);
        
        // Reads see only the window [aOffset, aOffset + aLength). Setting the data rewinds the
        // read position to the window start.
        ByteArrayInputStream arrIn
            = new ByteArrayInputStream(aBuffer,
                                       aOffset,
                                       aLength);
        // The writer starts at the offset, where send takes the data from, and has the rest of
        // the array as capacity, so writes are bounded by the array size, not by aLength.
        DatagramByteArrayOutputStream arrOut
            = new DatagramByteArrayOutputStream(aBuffer,
                                                aOffset,
                                                aBuffer.length);
        DataInputStream in = new DataInputStream(arrIn);
        DataOutputStream out = new DataOutputStream(arrOut);

        // All fields are assigned together only after the streams are built, so the read and write
        // positions always match the current buffer.
        iData = aBuffer;
        iLength = aLength;
        iOffset = aOffset;
        iByteArrayOut = arrOut;
        iDataIn = in;
        iDataOut = out;
    }

    /**
     * Gets the length of the data.
     * @return the length of the data
     */
    public synchronized int getLength()
    {
        return iLength;
    }

    /**
     * Sets the length of the datagram.
     * @param aLength the length of the data
     * @exception IllegalArgumentException if length is
     * greater than the maximum buffer length or negative
     */
    public synchronized void setLength(int aLength)
    {
        // Keeps the current buffer and offset and rebuilds both streams, so reading restarts at
        // the offset and the write position is reset as well. The same bounds checks apply: offset
        // + length may not exceed the array length.
        setData(iData, iOffset, aLength);
    }

    /**
     * Gets the offset of the datagram buffer
     * @return the offset of the datagram buffer
     */
    public synchronized int getOffset()
    {
        return iOffset;
    }

    /**
     * Resets the length, offset and read/write position
     * of the datagram to the defaults for receiving
     * a datagram.
     * The getData() method will continue to return the
     * same complete buffer assigned via setData().
     */
    public synchronized void reset()
    {
        // An empty input window means every read after reset hits end of stream until setData or
        // setLength is called.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(iData, 0, 0));

        // The writer starts again at the new offset, 0, of the same backing array.
        iByteArrayOut = new DatagramByteArrayOutputStream(iData, 0, iData.length);
        iDataOut = 
            new DataOutputStream(iByteArrayOut);

        // Offset and length both become 0, but iData still refers to the same array.
        iOffset = 0;
        iLength = 0;
        iDataIn = in;
    }

//===========================  DATAINPUT METHODS ==============================================================================

    /**
     * Reads bytes from this datagram until the buffer is filled.
     *
     * @param      aBuffer   the buffer into which the data is read.
     * @exception  EOFException  if the datagram ends before the buffer is filled.
     * @exception  IOException  if an I/O error occurs.
     */            
    public void readFully(byte[] aBuffer) throws IOException
    {
        iDataIn.readFully(aBuffer);
    }

    public void readFully(byte[] aBuffer,
                          int aOffset,
                          int aLength) throws IOException
    {
        iDataIn.readFully(aBuffer, aOffset, aLength);
    }

    /**
     * See the general contract of the <code>skipBytes</code>
     * method of <code>DataInput</code>.
     * Bytes for this operation are read from the contained
     * input stream.
     *
     * @param      aTotal   the number of bytes to be skipped.
     * @return     the actual number of bytes skipped.
     * @exception  IOException  if an I/O error occurs.
     */
    public int skipBytes(int aTotal) throws IOException
    {
        return iDataIn.skipBytes(aTotal);
    }

    /**
     * See the general contract of the <code>readBoolean</code>
     * method of <code>DataInput</code>.
     * Bytes for this operation are read from the contained
     * input stream.
     *
     * @return     the <code>boolean</code> value read.
     * @exception  EOFException  if this stream reaches the end before reading
     *               all the bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        java.io.DataInputStream#readUnsignedByte()
     */
    public boolean readBoolean() throws IOException
    {
        return iDataIn.readBoolean();
    }

    /**
     * See the general contract of the <code>readByte</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next byte of this input stream as a signed 8-bit
     *             <code>byte</code>.
     * @exception  EOFException  if this input stream has reached the end.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public byte readByte() throws IOException
    {
        return iDataIn.readByte();
    }

    /**
     * See the general contract of the <code>readUnsignedByte</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next byte of this input stream, interpreted as an
     *             unsigned 8-bit number.
     * @exception  EOFException  if this input stream has reached the end.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public int readUnsignedByte() throws IOException
    {
        return iDataIn.readUnsignedByte();
    }

    /**
     * See the general contract of the <code>readShort</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next two bytes of this input stream, interpreted as a
     *             signed 16-bit number.
     * @exception  EOFException  if this input stream reaches the end before
                   reading two bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public short readShort() throws IOException
    {
        return iDataIn.readShort();
    }

    /**
     * See the general contract of the <code>readUnsignedShort</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next two bytes of this input stream, interpreted as an
     *             unsigned 16-bit integer.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public int readUnsignedShort() throws IOException
    {
        return iDataIn.readUnsignedShort();
    }

    /**
     * See the general contract of the <code>readChar</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next two bytes of this input stream, interpreted as a
     *             <code>char</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading two bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public char readChar() throws IOException
    {
        return iDataIn.readChar();
    }

    /**
     * See the general contract of the <code>readInt</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next four bytes of this input stream, interpreted as an
     *             <code>int</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading four bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public int readInt() throws IOException
    {
        return iDataIn.readInt();
    }

    /**
     * See the general contract of the <code>readLong</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     the next eight bytes of this input stream, interpreted as a
     *             <code>long</code>.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading eight bytes.
     * @exception  IOException   if an I/O error occurs.
     * @see        FilterInputStream#in
     */
    public long readLong() throws IOException
    {
        return iDataIn.readLong();
    }

    /**
     * See the general contract of the <code>readUTF</code>
     * method of <code>DataInput</code>.
     * Bytes
     * for this operation are read from the contained
     * input stream.
     *
     * @return     a Unicode string.
     * @exception  EOFException            if this input stream reaches the end before
     *               reading all the bytes.
     * @exception  IOException             if an I/O error occurs.
     * @exception  UTFDataFormatException  if the bytes do not represent a
     *               valid UTF-8 encoding of a Unicode string.
     * @see        java.io.DataInputStream#readUTF(java.io.DataInput)
     */
    public String readUTF() throws IOException
    {
        return iDataIn.readUTF();
    }

    /**
     * See the general contract of the <code>readLine</code>
     * method of <code>DataInput</code>.
     */
    public String readLine() throws IOException
    {
        return iDataIn.readLine();
    }

    /**
     * Reads a <code>float</code>.
     *
     * @return     the <code>float</code> that was read.
     * @exception  EOFException  if this input stream reaches the end before
     *               reading four bytes.
     * @exception  IOException   if an I/O error occurs.  
     */
    public float readFloat() throws IOException
    {
        return iDataIn.readFloat();
    }

    /**
     * Reads a <code>double</code>.
     *
     *
     * @return     the <code>double</code> that was read.
     * @exception  EOFException  if this input stream reaches the end before
     *             reading eight bytes.
     * @exception  IOException   if an I/O error occurs.  
     */
    public double readDouble() throws IOException
    {
        return iDataIn.readDouble();
    }

    
//===========================  DATAOUTPUT METHODS ===============================================================================

    /**
     * Writes a single byte.
     * @param aByte the byte to be written
     * @exception IOException if an I/O error occurs.
     */
    public void write(int aByte) throws IOException
    {
	// Each write updates iLength to the number of bytes written so far. getLength() therefore
	// reports the written size, while iOffset stays unchanged.
	try
        {
            iDataOut.write(aByte);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            // Running past the backing array is reported as an IOException instead of an unchecked
            // exception. Bytes already copied before the overflow may remain in the buffer.
            throw new IOException();
        }
    }

    /**
     * Writes a array of bytes to the stream.
     * In the case of an IOException being thrown,
     * an arbitrary number of bytes from the array may
     * be written to the connection.
     * @param aBytes a byte array.
     * @exception IOException if an I/O error occurs.
     */
    public void write(byte[] aBytes) throws IOException
    {
        try
        {
            // iLength is updated only after the write succeeds; after a failure it keeps the
            // previous size.
            iDataOut.write(aBytes);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a sub array of bytes to the stream.
     * In the case of an IOException being thrown,
     * an arbitrary number of bytes from the array may
     * be written to the connection.
     * @param aBytes a byte array.
     * @param aOffset the start offset in the data.
     * @param aLength the number of bytes to write.
     * @exception IOException if an I/O error occurs.
     */
    public void write(byte[] aBytes,
                      int aOffset,
                      int aLength) throws IOException
    {
        try
        {
            iDataOut.write(aBytes, aOffset, aLength);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes to the output stream a <code>boolean</code> value. 
     * @param      aValue   a <code>boolean</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readBoolean()
     */
    public void writeBoolean(boolean aValue) throws IOException
    {
        try
        {
            iDataOut.writeBoolean(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a byte to the output stream.
     * The byte is written into the internal buffer;
     * The buffer truncates this value to 8 bits.
     * One of the <code>write</code>/<code>flush</code>
     * method will be invoked on the contained output stream.
     *
     * @param      aValue   a <code>int</code> value to be truncated
     *                to an <code>()byte</code> and written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readByte()
     * @see        java.io.DataInputStream#readUnsignedByte()
     */
    public void writeByte(int aValue) throws IOException
    {
        try
        {
            iDataOut.writeByte(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a <code>short</code> to the output stream.
     * The byte is written into the internal buffer;
     * The buffer truncates this value to 16 bits.
     * One of the <code>write</code>/<code>flush</code>
     * method will be invoked on the contained output stream.
     *
     * @param      aValue   a <code>int</code> value to be truncated
     *                to an <code>short</code> and written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readShort()
     * @see        java.io.DataInputStream#readUnsignedShort()
     */
    public void writeShort(int aValue) throws IOException
    {
        try
        {
            iDataOut.writeShort(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a <code>char</code> to the output stream.
     * The byte is written into the internal buffer;
     * The buffer truncates this value to 16 bits.
     * One of the <code>write</code>/<code>flush</code>
     * method will be invoked on the contained output stream.
     *
     * @param      aValue   a <code>int</code> value to be truncated
     *                to an <code>char</code> and written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readChar()
     */
    public void writeChar(int aValue) throws IOException
    {
        try
        {
            iDataOut.writeChar(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a <code>int</code> to the output stream.
     * The byte is written into the internal buffer.
     * One of the <code>write</code>/<code>flush</code>
     * method will be invoked on the contained output stream.
     *
     * @param      aValue   a <code>int</code> value to be truncated
     *                to an <code>int</code> and written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readInt()
     */
    public void writeInt(int aValue) throws IOException
    {
        try
        {
            iDataOut.writeInt(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a <code>long</code> to the output stream.
     * The byte is written into the internal buffer.
     * One of the <code>write</code>/<code>flush</code>
     * method will be invoked on the contained output stream.
     *
     * @param      aValue   a <code>int</code> value to be truncated
     *                to an <code>long</code> and written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readLong()
     */
    public void writeLong(long aValue) throws IOException
    {
        try
        {
            iDataOut.writeLong(aValue);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a string to the underlying output stream as a sequence of
     * characters. 
     *
     * @param      aString   a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readChar()
     */
    public void writeChars(String aString) throws IOException
    {
        try
        {
            iDataOut.writeChars(aString);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a string as a sequence of bytes, the low byte of each character.
     *
     * @param      aString   a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     */
    public void writeBytes(String aString) throws IOException
    {
        try
        {
            iDataOut.writeBytes(aString);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Writes a string to the contained
     * output stream using UTF-8
     * modified UTF-8 encoding in a machine-independent manner.
     * <p>
     * First, two bytes are written to out as if by the <code>writeShort</code>
     * method giving the number of bytes to follow. This value is the number of
     * bytes actually written out, <b>not</b> the length of the string. Following
     * the length, each character of the string is output, in sequence, using
     * modified UTF-8 encoding for the character.
     *
     * @param      aString   a <code>String</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readUTF(java.io.DataInput)
     */
    public void writeUTF(String aString) throws IOException
    {
        try
        {
            // The two-byte length prefix is included in the size that becomes iLength.
            iDataOut.writeUTF(aString);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Converts the float argument to an <code>int</code> using the 
     * <code>floatToIntBits</code> method in class <code>Float</code>, 
     * and then writes that <code>int</code> value to the underlying 
     * output stream as a 4-byte quantity. 
     *
     * @param      aFloat   a <code>float</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readInt()
     * @see        java.lang.Float#floatToIntBits(float)
     */
    public void writeFloat(float aFloat) throws IOException
    {
        try
        {
            iDataOut.writeFloat(aFloat);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }

    /**
     * Converts the double argument to a <code>long</code> using the 
     * <code>doubleToLongBits</code> method in class <code>Double</code>, 
     * and then writes that <code>long</code> value to the underlying 
     * output stream as an 8-byte quantity. 
     *
     * @param      aDouble   a <code>double</code> value to be written.
     * @exception  IOException  if an I/O error occurs.
     * @see        java.io.DataInputStream#readDouble()
     * @see        java.lang.Double#doubleToLongBits(double)
     */
    public void writeDouble(double aDouble) throws IOException
    {
        try
        {
            iDataOut.writeDouble(aDouble);
            iLength = iByteArrayOut.size();
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
            throw new IOException();
        }
    }


//=============================== PRIVATE METHODS =============================================================================

    /**
     * The function _isValidURI
     * checks if the argument <code>aAddress</code>
     * is valid:
     *
     * @param aAddress a String to check
     * @return zero or greater if the given URI is valid, negative otherwise
     */
    private native int _isValidURI(String aAddress);

//=================================== DATAMEMBERS =============================================================================
 
    /** The address for this datagram. */
    private String iAddress;

    /** The byte buffer containing data of the datagram. */
    private byte[] iData;

    /** The length of active data in the buffer >= 0. */
    private int iLength;

    /** The start offset of the data. */
    private int iOffset;

    /** Input stream for reading data from the datagram */
    private DataInputStream iDataIn;

    /** Output stream for writing data to the datagram */
    private DataOutputStream iDataOut;

    /** Output stream for writing data as a byte array to the datagram */
    private DatagramByteArrayOutputStream iByteArrayOut;

}
