package java.io;

import com.ibm.oti.io.CharacterConverter;
import com.ibm.oti.util.Msg;

/**
 * An OutputStreamWriter converts a stream of Characters into a corresponding
 * output byte Stream.  The conversion between Unicode characters and bytes is
 * done by either a default or a provided character converter.  If a character
 * converter is not explicitly provided, the default encoding:
 * microedition.encoding is used.
 * 
 * @see InputStreamReader
 */
public class OutputStreamWriter extends Writer {

	/**
	 * Target stream; every conversion is written to it at once, with no buffering here.
	 */
	private OutputStream out;

	/**
	 * Set to null by close; isOpen relies on this.
	 */
	CharacterConverter converter;

	/**
	 * Construct an OutputStreamWriter on <code>out</code> using the default
	 * character converter: microedition.encoding specified by system property.
	 * 
	 * @param out
	 *            the output stream to write bytes on.
	 */
	public OutputStreamWriter(OutputStream out) {
		super(out);
		this.out = out;
		String encoding;
		if ((encoding = System.getProperty("microedition.encoding")) == null)
			encoding = "ISO8859_1";
		converter = CharacterConverter.getDefaultConverter(encoding);
	}

	/**
	 * Construct an OutputStreamWriter on <code>out</code> using the character
	 * converter <code>enc</code>
	 * 
	 * @param out
	 *            the output stream to write bytes to.
	 * @param enc
	 *            the name of the character converter.
	 * 
	 * @exception UnsupportedEncodingException
	 *                is thrown when converter: enc does not exist.
	 */
	public OutputStreamWriter(OutputStream out, String enc)
			throws UnsupportedEncodingException {
		super(out);
		this.out = out;
        if ((converter = CharacterConverter.getConverter(enc)) == null)
            throw new UnsupportedEncodingException(enc);
	}

	/**
	 * Close <code>this</code> OutputStreamWriter, along with its target
	 * output stream.
	 * 
	 * @exception IOException
	 *                an I/O error occurs.
	 */
	public void close() throws IOException {
		synchronized (lock) {
			if (isOpen()) {
				// Any bytes the converter needs to finish the output are written before the stream
				// closes.
				byte[] bytes = converter.getClosingBytes();
				if (bytes.length > 0) {
					writeBytes(bytes);
				}
				out.close();
				converter.close();
				converter = null; // flag OutputStreamWriter as "closed"
			}
		}
	}

	/**
	 * Flush the contents of this Writer, forcing any buffered output to be
	 * written out.
	 * 
	 * @exception IOException
	 *                an I/O error occurs or <code>this</code> OutputStreamWriter
	 *                is closed.
	 */
	public void flush() throws IOException {
		synchronized (lock) {
			if (!isOpen())
				throw new IOException(Msg.getString("K0073"));
			out.flush();
		}
	}

	private boolean isOpen() {
		if (converter != null)
			return true;
		return false;
	}

	/**
	 * Write count characters from buffer <code>buf</code> starting at offset
	 * <code>offset</code> of this Writer.
	 * 
	 * @param buf
	 *            the character array writing to the target output stream.
	 * @param offset
	 *            at where to start in <code>buf</code>.
	 * @param count
	 *            the number of characters to write.
	 * 
	 * @exception IOException
	 *                an I/O error occurs or <code>this</code> Writer is
	 *                closed.
	 * 
	 * @exception ArrayIndexOutOfBoundsException
	 *                when the specified range is not contained in
	 *                the buffer.
	 */
	public void write(char buf[], int offset, int count) throws IOException {
		// The range is checked before the lock and the open check, so a bad range fails even after
		// close.
		if (offset < 0 || offset > buf.length || count < 0
				|| count > buf.length - offset) {
			throw new ArrayIndexOutOfBoundsException();
		}
		synchronized (lock) {
			if (!isOpen())
				throw new IOException(Msg.getString("K0073"));
			writeBytes(converter.convert(buf, offset, count));
		}
	}

	private void writeBytes(byte[] converted) throws IOException {
		out.write(converted, 0, converted.length);
	}

	/**
	 * Writes <code>oneChar</code> of this Writer.
	 * 
	 * @param oneChar
	 *            the char to write.
	 * @exception IOException
	 *                if an I/O error occurs or <code>this</code> Writer is
	 *                closed.
	 */
	public void write(int oneChar) throws IOException {
		synchronized (lock) {
			if (!isOpen()) {
				throw new IOException(Msg.getString("K0073"));
			}
			// The cast keeps only the low 16 bits of oneChar.
			char[] convert = { (char) (oneChar) };
			byte[] converted = converter.convert(convert, 0, 1);
			out.write(converted, 0, converted.length);
		}
	}

	/**
	 * Writes at most <code>count</code> chars starting at
	 * <code>offset</code> of this Writer.
	 * 
	 * @param str
	 *            a String to write.
	 * @param offset
	 *            at where to start in <code>str</code>.
	 * @param count
	 *            num of chars to write.
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void write(String str, int offset, int count) throws IOException {
		// Checked against the String, so the exception is StringIndexOutOfBoundsException.
		if (offset < 0 || offset > str.length() || count < 0
				|| count > str.length() - offset) {
			throw new StringIndexOutOfBoundsException();
		}
		
		synchronized (lock) {
			char[] convert = new char[count];
			str.getChars(offset, offset + count, convert, 0);
			// The open check happens in write(char[],...); the lock is reentrant. A zero count
			// writes an empty array.
			write(convert, 0, convert.length);
		}
		
	}
}
