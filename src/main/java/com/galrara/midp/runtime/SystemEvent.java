package com.galrara.midp.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

//
// Representation of a system event
//
public final class SystemEvent
{
	//
	// The various types of value
	//
	public static final int BINARY		= 0;
	public static final int TEXT		= 1;
	public static final int INTEGER		= 2;


	//
	// Accessors
	//
	public String getFrom( )				{ return iFrom; }
	public String getTo( )					{ return iTo; }
	public Hashtable getValues( )			{ return iValues; }
	/**
	 * Always returns 0, whatever the key or stored value.
	 */
	public int getType( final String key )	{ return 0; }

	public Object get( final String key )
	{
		return iValues.get( key );
	}
	
	public String getString( final String key )
	{
		return (String)iValues.get( key );
	}

	public int getInt( final String key ) throws Exception
	{
		// Throws NullPointerException when the key is missing and ClassCastException when the
		// value is not an Integer.
		return ((Integer)iValues.get( key )).intValue();
	}
	
	public byte[] getBytes( final String key )
	{
		return (byte[])iValues.get( key );
	}

	public Enumeration keyNames( )					{ return iValues.keys( ); }

	public void setString( final String aKey, final String aValue )
	{
		iValues.put( aKey, aValue );
	}
	
	public void setInt( final String aKey, final int aValue )
	{
		iValues.put( aKey, new Integer( aValue ) );
	}
	
	public void setData( final String aKey, final byte[] aValue )
	{
		iValues.put( aKey, aValue );
	}

	//
	// Record a plugin name
	//
	SystemEvent( final String aPluginName )
	{
		iPluginName = aPluginName;
		iValues = new Hashtable();
	}
	
	//
	// Construct an empty event, to be filled in by unmarshall
	//
	SystemEvent( )
	{
		iValues = new Hashtable();
	}

	String getPluginName( )		{ return iPluginName; }

	//
	// Marshall the event.  The byte array that ends up going back is in the form:
	//		<Number of elements>	// Four bytes
	//		then for each element:
	//		<key length> <key>		// Padded to a multiple of four bytes
	//		<type>					// Four bytes
	//		<data>
	//
	byte[] marshall( ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream( );
		// The element count comes first so unmarshall knows how many pairs to read; the key order
		// follows the Hashtable's enumeration and is not fixed.
		write( baos, iValues.size( ) );
		Enumeration keys = iValues.keys( );
		while( keys.hasMoreElements( ) )
		{
			Object key = keys.nextElement( );
			
			// Write the key name and the value
			writeKeyAndValue( baos, (String)key, iValues.get( key ) );
		}
		return baos.toByteArray( );
	}

	//
	// Add unmarshalling functionality
	//
	void unmarshall( final byte[] theBytes ) throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream( theBytes );
		
		// Get a count of the number of items
		int count = readInt( bais );
		
		// Now read each key-value pair
		for( int i = 0 ; i < count ; i++ )
		{
			readKeyValuePair( bais );
		}
	}

	//
	// Read one key and its typed value
	//
	private void readKeyValuePair( final InputStream theInput ) throws IOException
	{
		// Read the key
		int length = readLength( theInput, 1 );
		byte bytes[] = readBytes( theInput, length );
		String key = new String( bytes, "UTF-8" );
		
		// The actual data
		Object value = null;
		
		// Pad the stream out
		skipPadding( theInput, length );
		
		// Get the type of the data
		switch( readInt( theInput ) )
		{
			case BINARY:
			
				// Get the length
				length = readLength( theInput, 1 );
				bytes = readBytes( theInput, length );

				// Pad the stream out
				skipPadding( theInput, length );
				
				// Save it as an array				
				value = bytes;
				break;

			case TEXT:
			
				// Get the length in characters
				length = readLength( theInput, 2 );

				// Suck up the next chars.length * 2 bytes, as they form a string
				char chars[] = new char[ length ];
				for( int i = 0 ; i < length ; i++ )
				{
					int lsb = theInput.read( );
					int msb = theInput.read( );
					// Each character is two bytes, low byte first, the same order
					// writeValue(String) uses; the mask stops sign extension when the bytes are
					// combined.
					chars[ i ] = (char)( (( msb & 0xFF ) << 8 ) | ( lsb & 0xFF ) );
				}
				
				// Pad the stream out
				skipPadding( theInput, length + length );

				// Store the value
				value = new String( chars );
				break;

			case INTEGER:
			
				// Get value
				value = new Integer( readInt( theInput ) );
				break;
				
			default:
			
				// Should not get here...
				throw new IOException( "SystemEvent is corrupt" );
		}
		
		// Store the key and it value in the hashtable
		iValues.put( key, value );
	}
	private int readLength( final InputStream theInput, final int theUnitSize ) throws IOException
	{
		int length = readInt( theInput );
		// Rejects a negative count or one larger than the bytes left, divided by the unit size,
		// before any array is allocated. A TEXT length of 10 needs at least 20 bytes remaining.
		if( length < 0 || length > theInput.available( ) / theUnitSize )
		{
			throw new IOException( "SystemEvent is corrupt" );
		}
		return length;
	}

	private byte[] readBytes( final InputStream theInput, final int theLength ) throws IOException
	{
		byte[] bytes = new byte[ theLength ];
		for( int i = 0 ; i < theLength ; i++ )
		{
			bytes[ i ] = readByte( theInput );
		}
		return bytes;
	}

	private int readInt( final InputStream theInput ) throws IOException
	{
		int b1 = readByte( theInput );
		int b2 = readByte( theInput );
		int b3 = readByte( theInput );
		int b4 = readByte( theInput );
		// Bytes arrive least significant first, so 01 00 00 00 reads as 1 and FF FF FF FF reads as
		// -1; the reader must match write(OutputStream, int).
		return ( ( ( b4 & 0xFF ) << 24 ) | ( ( b3 & 0xFF ) << 16 ) | ( ( b2 & 0xFF ) << 8 ) | ( b1 & 0xFF ) );
	}

	private byte readByte( final InputStream theInput ) throws IOException
	{
		return (byte)( theInput.read( ) & 0xFF );
	}
	
	private void skipPadding( InputStream theInput, final int theLength ) throws IOException
	{
		// Cases fall through on purpose: remainder 1 skips three bytes, 2 skips two, 3 skips one,
		// 0 skips none, so the stream stays aligned to four bytes.
		switch( theLength % 4 )
		{
			case 1:
				readByte( theInput );
			case 2:
				readByte( theInput );
			case 3:
				readByte( theInput );
		}
	}

	//
	// Write one key and its typed value
	//
	private void writeKeyAndValue( final OutputStream aOutput, final String aKey, final Object aValue ) throws IOException
	{
		// First, write the key name
		writeKey( aOutput, aKey );

		// Now the kind of value
		if( aValue instanceof byte[] )
		{
			writeValue( aOutput, (byte[])aValue );
		}
		else if( aValue instanceof Integer )
		{
			writeValue( aOutput, (Integer)aValue );
		}
		else
		{
			writeValue( aOutput, (String)aValue );
		}
	}

	private void writeKey( final OutputStream aOutput, final String aLabel ) throws IOException
	{
		// A key is written as its UTF-8 bytes with length and padding, the same form as a BINARY
		// value, so readKeyValuePair reads it the same way.
		write( aOutput, aLabel.getBytes( "UTF-8" ) );
	}
	
	//
	// Write a data item
	//
	private void writeValue( final OutputStream aOutput, final byte[] aValue ) throws IOException
	{
		// Write the type, and then the data
		write( aOutput, BINARY );
		write( aOutput, aValue );
	}

	private void writeValue( final OutputStream aOutput, final Integer aValue ) throws IOException
	{
		// Write the type, and then the int
		write( aOutput, INTEGER );
		write( aOutput, aValue.intValue( ) );
	}

	//
	// Write a text value as little-endian 16-bit characters
	//
	private void writeValue( final OutputStream aOutput, final String aValue ) throws IOException
	{
		// Write the type, then the length, then the data
		write( aOutput, TEXT );
		int length = aValue.length( );
		write( aOutput, length );
		for( int i = 0 ; i < length ; i++ )
		{
			char c = aValue.charAt( i );
			aOutput.write( c & 0xFF );
			aOutput.write( ( c >> 8 ) & 0xFF );
		}
		writePadding( aOutput, length + length );
	}
	
	//
	// Write some bytes, preceded by their length and followed by padding
	//
	private void write( final OutputStream aOutput, byte[] aValue ) throws IOException
	{
		// Write the length, then the data
		int length = aValue.length;
		write( aOutput, length );
		aOutput.write( aValue );
		writePadding( aOutput, length );
	}

	//
	// Write an integer
	//
	private void write( final OutputStream aOutput, int aValue ) throws IOException
	{
		// Write out four bytes
		aOutput.write( aValue & 0xFF );				aValue >>= 8;
		aOutput.write( aValue & 0xFF );				aValue >>= 8;
		aOutput.write( aValue & 0xFF );				aValue >>= 8;
		aOutput.write( aValue & 0xFF );
	}
	
	//
	// Expand a stream so that the length is a multiple of four
	//
	private void writePadding( final OutputStream aOutput, final int aLength ) throws IOException
	{
		// Deliberate fall-through as in skipPadding: a length of 5 gets three zero bytes, making
		// 8. The writer and reader must pad identically.
		switch( aLength % 4 )
		{
			case 1:
				aOutput.write( 0 );
			case 2:
				aOutput.write( 0 );
			case 3:
				aOutput.write( 0 );
		}
	}

	//
	// Data members
	//
	private String							iPluginName;	// The plugin the event is for
	private String							iFrom;
	private String							iTo;
	private Hashtable						iValues;		// The values extracted from it
	private int								iCount;
}
