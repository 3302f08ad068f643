package java.io;

import com.ibm.oti.io.CharBuffer;
import com.ibm.oti.io.CharacterConverter;
import com.ibm.oti.io.NativeCharacterConverter;
import com.ibm.oti.util.Msg;

/**
 * An InputStreamReader is a class for turning a byte Stream into a character
 * Stream.  Data read from the source input stream is converted into
 * characters by either a default or a provided character converter.  The
 * default encoding: microedition.encoding is used if not specified. 
 * 
 * The size of the byte buffer matches the size of the character buffer.
 * Hence it is possible that the byte buffer has some remaining bytes not
 * been converted.
 * 
 * @see OutputStreamWriter
 */
public class InputStreamReader extends Reader {
	/**
	 * Source stream; set to null by close, so markSupported answers false afterwards.
	 */
	private InputStream in;

	CharacterConverter converter;

	/**
	 * Bytes read but not yet decoded lie between pos and count. A null value means the reader is
	 * closed.
	 */
	private byte[] bytes = new byte[4096];

	private int pos;

	private int count;

	/**
	 * Cached count of characters still decodable from bytes[pos..count). Zero forces convert to
	 * count again, so fillbuf clears it after new bytes arrive.
	 */
	private int charsAvailable;

	/**
	 * Decoded characters: charPos is the next one to return and charCount ends the valid range. A
	 * null value also means closed.
	 */
	private char[] buf = new char[4096];

	private int marklimit = -1;

	/**
	 * markpos is -1 when no mark is set. Otherwise it is the index in buf that reset returns to.
	 */
	private int charCount, markpos = -1, charPos;

	/**
	 * Construct an InputStreamReader on the input stream <code>in</code>
	 * using the default character converter.
	 * 
	 * @param in
	 *            the input stream from which to read characters.
	 */
	public InputStreamReader(InputStream in) {
		super(in);
		this.in = in;
		String encoding;
		if ((encoding = System.getProperty("microedition.encoding")) == null)
			encoding = "ISO8859_1";
		converter = CharacterConverter.getDefaultConverter(encoding);
	}

	/**
	 * Construct an InputStreamReader on the input stream <code>in</code>
	 * using the character converter <code>enc</code>
	 * 
	 * @param in
	 *            the input stream from which to read characters.
	 * @param enc
	 *            the name of the character converter.
	 * 
	 * @exception UnsupportedEncodingException
	 *                is thrown when converter: enc does not exist.
	 */
	public InputStreamReader(InputStream in, String enc)
			throws UnsupportedEncodingException {
		super(in);
		this.in = in;
        if ((converter = CharacterConverter.getConverter(enc)) == null)
            throw new UnsupportedEncodingException(enc);
	}

	/**
	 * Close this InputStreamReader, along with its source input stream.
	 * 
	 * @exception IOException
	 *                when an I/O error occurs.
	 */
	public void close() throws IOException {
		synchronized (lock) {
			// A second close does nothing, because bytes is already null.
			if (bytes != null) {
				in.close();
				converter.close();
				converter = null;
				in = null;
				bytes = null; // this is the indicator for "stream is closed"
				buf = null;
			}
		}
	}

	private int fillCharBuf() throws IOException {
		// While a mark is within its limit, characters from markpos onward are kept and new ones
		// are appended after them.
		if (markpos != -1 && charPos - markpos < marklimit) { // Need to save
																// mark chars
			if (markpos == 0 && marklimit > buf.length) {
				// Mark is valid but needs to grow buffer
				int newLength = buf.length * 2;
				// The buffer doubles but never exceeds the mark limit. For example, with a limit
				// of 10000 a 4096 buffer grows to 8192 and then to 10000.
				if (newLength > marklimit) {
					newLength = marklimit;
				}
				char[] newbuf = new char[newLength];
				System.arraycopy(buf, 0, newbuf, 0, buf.length);
				buf = newbuf;
			} else if (markpos > 0) {
				// Shifts the kept characters down so the mark sits at index 0.
				System.arraycopy(buf, markpos, buf, 0, buf.length - markpos);
			}
			// Set the new position and mark position
			charPos -= markpos;
			markpos = 0;
			charCount = 0;
			int charsread = charRead(buf, charPos, buf.length - charPos);
			// At end of input the kept characters stay readable, so charCount is not reduced to
			// zero.
			charCount = charsread == -1 ? charPos : charPos + charsread;
			return charsread;
		}
		// With no live mark the whole buffer is replaced. The mark is dropped only if something
		// was read, so it survives end of input.
		int result = charRead(buf, 0, buf.length);
		if (result > 0) {
			markpos = -1;
			charPos = 0;
			charCount = result == -1 ? 0 : result;
		}
		return result;
	}

	private int fillbuf() throws IOException {
		// Moves undecoded bytes to the front so a character split across two reads can still be
		// decoded.
		if (count > 0 && pos > 0) {
			count -= pos;
			if (count > 0) {
				System.arraycopy(bytes, pos, bytes, 0, count);
			}
			pos = 0;
		}
		int result = in.read(bytes, count, bytes.length - count);
		if (result >= 0) {
			count += result;
			charsAvailable = 0;
		} else if (count > 0) {
			// End of stream while undecodable bytes remain is an error, not end of input.
			throw new IOException();
		}

		return result;
	}

	/*
	 * Converts pending bytes into characters, either in one native pass or
	 * by first counting the characters the remaining bytes hold.
	 */
	private int convert(char[] buffer, int offset, int length)
			throws IOException {
		// A native converter decodes straight into the target and returns the new byte position,
		// or -1 on failure.
		if (converter instanceof NativeCharacterConverter) {
			int charsRead = length;
			if (length > 0) {
				CharBuffer charBuffer = new CharBuffer(buffer, offset, length);
				int result = converter.convert(bytes, pos, count - pos,
						charBuffer);
				if (result == -1) {
					throw new IOException();
				}
				pos = result;
				charsRead = charBuffer.getPos() - offset;
			}
			return charsRead;
		}

		// Counting once per refill lets several short reads share one count.
		if (charsAvailable <= 0) {
			charsAvailable = converter.countChars(bytes, pos, count - pos);
		}
		if (charsAvailable != -1) {
			int toCopy = charsAvailable;
			if (toCopy > 0) {
				if (toCopy > length) {
					toCopy = length;
				}
				pos = converter.convert(bytes, pos, buffer, offset, toCopy);
				charsAvailable -= toCopy;
			}
			return toCopy;
		} else
			throw new IOException();
	}

	/**
	 * Answers a boolean indicating whether this Reader supports mark() and
	 * reset() methods, which depends on the source input stream.
	 * 
	 * @return boolean whether this Reader supports mark() and reset()
	 * 
	 * @see #mark
	 * @see #reset
	 */
	public boolean markSupported() {
		if (in != null) {
			return in.markSupported();
		}
		return false;
	}

	private boolean isOpen() {
		if (buf != null)
			return true;
		return false;
	}

	/**
	 * Set a Mark position in the Reader which will be at most readLimit chars
	 * further along in the Reader. Input chars after the Mark are not
	 * destroyed regardless of in any way <i>(1)</i> the Mark has been set
	 * <i>(2)</i> Chars are consumed from the subclass of InputStreamReader.
	 * However, the Mark is invalidated after readLimit chars have passed in
	 * the Reader.
	 * 
	 * @param readLimit
	 *            How many chars the Mark will survive.
	 * 
	 * @see #reset
	 * @see #markSupported
	 * @exception IOException
	 *                if an I/O error occurs.
	 */
	public void mark(int readLimit) throws IOException {
		if (readLimit >= 0) {
			synchronized (lock) {
				// Marking is done in buf, but it is still allowed only when the source stream
				// supports marks.
				if (!isOpen() || in == null || !in.markSupported()) {
					throw new IOException(Msg.getString("K0070")); //$NON-NLS-1$
				}
				marklimit = readLimit;
				markpos = charPos;
			}
		} else
			throw new IllegalArgumentException();
	}

	/**
	 * Reset <code>this</code> Reader's read pointer to the last Mark set.
	 * 
	 * @see #mark
	 * @see #markSupported
	 * @exception IOException
	 *                if an I/O error occurs or <code>this</code> Reader
	 *                has not been marked.
	 */
	public void reset() throws IOException {
		synchronized (lock) {
			if (!isOpen()) {
				throw new IOException(Msg.getString("K0070")); //$NON-NLS-1$
			}
			if (markpos == -1) {
				throw new IOException(Msg.getString("K005c")); //$NON-NLS-1$
			}
			// The mark is kept, so reset can be called again.
			charPos = markpos;
		}
	}

	/**
	 * Skip up to count characters from the current position in the stream.
	 * 
	 * @param count
	 *            the number of characters to skip; must not be negative.
	 * @return long the number of characters that has been skipped.
	 * 
	 * @exception IOException
	 *                when the Reader is closed.
	 */
	public long skip(long count) throws IOException {
		if (count >= 0) {
			synchronized (lock) {
				if (!isOpen()) {
					throw new IOException(Msg.getString("K0070")); //$NON-NLS-1$
				}
				if (count < 1) {
					return 0;
				}
				// Fast path: the skip fits inside the characters already decoded.
				if (charCount - charPos >= count) {
					charPos += count;
					return count;
				}
				long read = charCount - charPos;
				charPos = charCount;
				while (read < count) {
					// At end of input, returns how many characters were skipped so far.
					if (fillCharBuf() == -1) {
						return read;
					}
					if (charCount - charPos >= count
							- read) {
						charPos += count - read;
						return count;
					}
					read += charCount - charPos;
					charPos = charCount;
				}
				return count;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Answers the next character of the stream.
	 * 
	 * @return int the next character of the stream or -1 when the end of the
	 *         stream is reached.
	 * @exception IOException
	 *                when the Reader is closed.
	 */
	public int read() throws IOException {
		synchronized (lock) {
			if (!isOpen()) {
				throw new IOException(Msg.getString("K0070")); //$NON-NLS-1$
			}
			if (charPos < charCount || fillCharBuf() != -1) {
				return buf[charPos++];
			}
			return -1;
		}
	}

	/**
	 * Read up to <code>length</code> characters into <code>buffer</code>
	 * starting at <code>offset</code>.
	 * 
	 * @param buffer
	 *            char[] the buffer to read the characters into.
	 * @param offset
	 *            int the position in the buffer at which to begin storing the
	 *            characters.
	 * @param length
	 *            int the maximum number of characters to read.
	 * @return int how many characters were actually read.
	 * @exception IOException
	 *                when the Reader is closed.
	 */
	public int read(char buffer[], int offset, int length) throws IOException {
		synchronized (lock) {
			if (isOpen()) {
				int bufLen = buffer.length;
				if (length == 0)
					return 0;
				// A zero length returns 0 before the range is checked.
				if (offset < 0 || offset > bufLen || length <= 0
						|| length > bufLen - offset) {
					throw new ArrayIndexOutOfBoundsException();
				}
				int required;
				if (charPos < charCount) {
					int copylength = charCount - charPos >= length ? length : charCount
							- charPos;
					System.arraycopy(buf, charPos, buffer, offset,
							copylength);
					charPos += copylength;
					// Returns what is buffered rather than block for more.
					if (copylength == length || !byteReady())
						return copylength;
					offset += copylength;
					required = length - copylength;
				} else {
					required = length;
				}
				int read;
				do {
					// Large unmarked requests are decoded directly into the caller's array,
					// bypassing buf.
					if (markpos == -1 && required >= buf.length) {
						read = charRead(buffer, offset, required);
						if (read == -1) {
							// -1 only if nothing was delivered; otherwise the partial count.
							return required == length ? -1 : length
									- required;
						}
					} else {
						if (fillCharBuf() == -1) {
							return required == length ? -1 : length
									- required;
						}
						read = charCount - charPos >= required ? required : charCount - charPos;
						System.arraycopy(buf, charPos, buffer, offset, read);
						charPos += read;
					}
					required -= read;
					if (required == 0) {
						return length;
					}
					// Stops once another read could block.
					if (!byteReady()) {
						return length - required;
					}
					offset += read;
				} while (true);
			}
			throw new IOException(Msg.getString("K0070")); //$NON-NLS-1$
		}
	}

	/*
	 * Converts characters into buf, refilling the byte buffer as long as the
	 * source stream has bytes available without blocking.
	 */
	private int charRead(char[] buf, int offset, int length)
			throws IOException {
		int copylength = 0, newoffset = offset;
		int converted = 0;
		// Leftover bytes from an earlier read are decoded before the stream is read again.
		if (pos < count) {
			converted = convert(buf, offset, length);
			copylength += converted;
		}
		// Starting at 1 allows the first fillbuf without querying available(). After one character
		// is obtained, reading continues only while the stream reports bytes.
		int available = 1;
		while (copylength < length) {
			newoffset += converted;
			if (copylength > 0 && available <= 0
					&& (available = in.available()) <= 0) {
				break;
			}
			int read = fillbuf();
			if (read == -1) {
				// End of stream yields -1 only if nothing was converted in this call.
				return copylength == 0 ? -1 : copylength;
			}
			available -= read;
			converted = convert(buf, newoffset, length - copylength);
			copylength += converted;
		}
		return copylength;
	}

	/**
	 * Answers a boolean indicating whether or not this InputStreamReader is
	 * ready to be read without blocking.
	 * 
	 * @return boolean whether or not this InputStreamReader is ready to be
	 *         read without blocking.
	 * 
	 * @exception IOException
	 *                when the Reader is closed.
	 */
	public boolean ready() throws IOException {
		synchronized (lock) {
			if (bytes == null || !isOpen())
				throw new IOException(Msg.getString("K0070"));
			return charCount - charPos > 0 || in.available() > 0;
		}
	}

	/**
	 * True when undecoded bytes are pending or the stream can supply more without blocking.
	 */
	private boolean byteReady() throws IOException {
		if (pos < count || in.available() > 0)
			return true;
		return false;
	}
}
