package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <code>ByteArrayStreamBuffer</code> is a memory-resident buffer.
 *
 * @see StreamBuffer
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ByteArrayStreamBuffer implements StreamBuffer {
	/** Stream is still in use */
	private boolean outputClosed = false;

	/**
	 * The buffer where data is stored.
	 */
	private byte buffer[];

	/**
	 * The number of valid bytes in the buffer.
	 */
	private int count = 0;

	/**
	 * Returns true if written to storage is finished.
	 *
	 * @return true if written to storage is finished
	 */
	public boolean isOutputClosed() {
		return outputClosed;
	}

	/**
	 * Creates the <code>ByteArrayOutputStream</code>.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
	/**
	 * Drops the array so readers fail with "storage has been discarded"; count is kept, so
	 * getLength still answers the old size.
	 */
	public void discardStorage() {
		if(!isOutputClosed()) {
			throw new IllegalStateException("outputstream not closed!");
		}
		buffer = null;
	}

	@Override
	public long getLength() {
		if(!isOutputClosed()) {
			throw new IllegalStateException("outputstream not closed!");
		}
		return count;
	}
	
	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if(!isOutputClosed()) {
			throw new IllegalStateException("outputstream not closed!");
		}
		// Each call gives a fresh stream starting at position 0, so several readers can read the
		// same bytes independently.
		return new ByteArrayInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return baos;
	}
	
	/**
	 * buffer converted to a string, using default charset.
	 * Note: caching behaviour; later changes of buffer are not regarded.
	 */
	private String bufferAsString = null;
	/**
	 * Passes null to use the platform default charset; the result is cached by the overload, so
	 * the first charset used wins.
	 */
	public String getBufferAsString() {
		try {
			getBufferAsString(null);
		} catch (UnsupportedEncodingException ex) {
			bufferAsString = null;
		}
		return bufferAsString;
	}

	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public class ByteArrayOutputStream extends OutputStream {
		/**
		 * Creates a new byte array output stream. The buffer capacity is
		 * initially 512 bytes, though its size increases if necessary.
		 */
		public ByteArrayOutputStream() {
			// The constructor writes the outer buffer, so creating the field-initialised stream is
			// what allocates the first 512 bytes.
			buffer = new byte[512];
		}

		/**
		 * Writes the specified byte to this byte array output stream.
		 *
		 * @param   b   the byte to be written.
		 */
		@Override
		public void write(int b) {
			// Locks the output stream itself, not the outer buffer, so it serialises writers only
			// and not readers or discardStorage.
			synchronized(this) {
				if(isOutputClosed() ) {
					throw new IllegalStateException("outputstream is closed!");
				}
				int newcount = count + 1;
				if (newcount > buffer.length) {
					// Doubles the capacity, or grows to exactly the needed size if doubling is not
					// enough: at 512 bytes, writing 1500 more gives 2012, not 1024.
					byte newbuf[] = new byte[Math.max(buffer.length << 1, newcount)];
					System.arraycopy(buffer, 0, newbuf, 0, count);
					buffer = newbuf;
				}
				buffer[count] = (byte) b;
				count = newcount;
			}
		}

		/**
		 * Writes <code>b.length</code> bytes from the specified byte array
		 * to this byte array output stream.
		 *
		 * @param   b   the data.
		 * @exception  IOException  if an I/O error occurs.
		 */
		@Override
		public void write(byte b[]) throws IOException {
			write(b, 0, b.length);
		}

		/**
		 * Writes <code>len</code> bytes from the specified byte array
		 * starting at offset <code>off</code> to this byte array output stream.
		 *
		 * @param   b     the data.
		 * @param   off   the start offset in the data.
		 * @param   len   the number of bytes to write.
		 */
		@Override
		public void write(byte b[], int off, int len) {
			synchronized(this) {
				if(isOutputClosed() ) {
					throw new IllegalStateException("outputstream is closed!");
				}
				// The (off + len) < 0 check catches int overflow of off + len.
				if ((off < 0) || (off > b.length) || (len < 0) ||
						((off + len) > b.length) || ((off + len) < 0)) {
					throw new IndexOutOfBoundsException();
				} else if (len == 0) {
					return;
				}
				int newcount = count + len;
				if (newcount > buffer.length) {
					byte newbuf[] = new byte[Math.max(buffer.length << 1, newcount)];
					System.arraycopy(buffer, 0, newbuf, 0, count);
					buffer = newbuf;
				}
				System.arraycopy(b, off, buffer, count, len);
				count = newcount;
			}
		}

		/**
		 * Marks the output as finished. Further writes throw an
		 * <code>IllegalStateException</code>.
		 * @throws IOException 
		 */
		@Override
		public void close() throws IOException  {
			// Closing is one-way: nothing shown sets outputClosed back to false, so the buffer
			// stays read-only afterwards.
			outputClosed = true;
		}
	}	
	
	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	class ByteArrayInputStream extends InputStream {
		/** Stream is still in use */
		protected boolean isClosed = false;
		/**
		 * The current position within the byte array.
		 *
		 * @see java.io.ByteArrayInputStream#pos
		 */
		protected int pos;

		/**
		 * The currently marked position in the stream.
		 * The stream is marked at position zero by default.
		 * It may be marked at another position within the buffer by the
		 * <code>mark()</code> method. The current buffer position is set
		 * to this point by the <code>reset()</code> method.
		 */
		protected int mark = 0;

		/**
		 * Reads the next byte of data from this input stream. The value
		 * byte is returned as an <code>int</code> in the range
		 * <code>0</code> to <code>255</code>. If no byte is available
		 * because the end of the stream has been reached, the value
		 * <code>-1</code> is returned.
		 *
		 * <p> This <code>read</code> method
		 * cannot block.
		 *
		 * @return  the next byte of data, or <code>-1</code> if the end of the
		 *             stream has been reached.
		 */
		@Override
		public int read() {
			synchronized(this) {
				if( isClosed) {
					throw new IllegalStateException("inputstream is closed");
				}
				if(buffer == null) {
					throw new IllegalStateException("storage has been discarded");
				}
				// Masks with 0xff so bytes of 128 and above come back as 128..255 and never as -1,
				// which means end of stream.
				return (pos < count) ? (buffer[pos++] & 0xff) : -1;
			}
		}

		/**
		 * Reads up to <code>b.length</code> bytes of data from this input
		 * stream into an array of bytes.
		 * <p>
		 * This <code>read</code> method cannot block.
		 *
		 * @param   b   the buffer into which the data is read.
		 * @return  the total number of bytes read into the buffer, or
		 *          <code>-1</code> if there is no more data because the end of
		 *          the stream has been reached.
		 * @exception  IOException  if an I/O error occurs.
		 */
		@Override
		public int read(byte b[]) throws IOException {
			return read(b, 0, b.length);
		}

		/**
		 * Reads up to <code>len</code> bytes of data into an array of bytes
		 * from this input stream.
		 * <p>
		 * This <code>read</code> method cannot block.
		 *
		 * @param   b     the buffer into which the data is read.
		 * @param   off   the start offset in the destination array
		 *                <code>b</code>
		 * @param   len   the maximum number of bytes read.
		 * @return  the total number of bytes read into the buffer, or
		 *          <code>-1</code> if there is no more data because the end of
		 *          the stream has been reached.
		 * @exception  NullPointerException If <code>b</code> is <code>null</code>.
		 * @exception  IndexOutOfBoundsException If <code>off</code> is negative,
		 * <code>len</code> is negative, or <code>len</code> is greater than
		 * <code>b.length - off</code>
		 */
		@Override
		public int read(byte b[], int off, int len) {
			synchronized(this) {
				if( isClosed) {
					throw new IllegalStateException("inputstream is closed");
				}
				if(buffer == null) {
					throw new IllegalStateException("storage has been discarded");
				}
				if (b == null) {
					throw new NullPointerException();
				} else if ((off < 0) || (off > b.length) || (len < 0) ||
						((off + len) > b.length) || ((off + len) < 0)) {
					throw new IndexOutOfBoundsException();
				}
				// Returns -1 only at the end of data; a len of 0 before the end returns 0.
				if (pos >= count)
					return -1;
				if (pos + len > count)
					len = count - pos;
				if (len <= 0)
					return 0;
				System.arraycopy(buffer, pos, b, off, len);
				pos += len;
				return len;
			}
		}

		/**
		 * Skips <code>n</code> bytes of input from this input stream. Fewer
		 * bytes might be skipped if the end of the input stream is reached.
		 *
		 * @param      n   the number of bytes to be skipped.
		 * @return     the actual number of bytes skipped.
		 */
		@Override
		public long skip(long n) {
			synchronized(this) {
				if( isClosed) {
					throw new IllegalStateException("inputstream is closed");
				}
				if(buffer == null) {
					throw new IllegalStateException("storage has been discarded");
				}
				// A negative n moves pos backwards unless that would go below 0 relative to count;
				// only a negative result after clamping returns 0.
				if (pos + n > count)
					n = count - pos;
				if (n < 0)
					return 0;
				pos += n;
				return n;
			}
		}

		/**
		 * Returns the number of bytes that can be read from this input
		 * stream without blocking.
		 *
		 * @return     the number of bytes that can be read from the input
		 *             stream without blocking.
		 */
		@Override
		public int available() {
			synchronized(this) {
				if( isClosed) {
					throw new IllegalStateException("inputstream is closed");
				}
				if(buffer == null) {
					throw new IllegalStateException("storage has been discarded");
				}
				return count - pos;
			}
		}

		/**
		 * Tests if this <code>InputStream</code> supports mark/reset.
		 */
		@Override
		public boolean markSupported() {
			return true;
		}

		/**
		 * Set the current marked position in the stream.
		 * The stream is marked at position zero by default. It may be
		 * marked at another position within the buffer by this method.
		 *
		 * @see java.io.ByteArrayInputStream#mark
		 */
		@Override
		public void mark(int readAheadLimit) {
			// Unlike the other methods this is not synchronized; readAheadLimit is ignored because
			// all data stays in memory.
			if( isClosed) {
				throw new IllegalStateException("inputstream is closed");
			}
			if(buffer == null) {
				throw new IllegalStateException("storage has been discarded");
			}
			mark = pos;
		}

		/**
		 * Resets the buffer to the marked position. The marked position
		 * is 0 unless another position was marked.
		 */
		@Override
		public void reset() {
			synchronized(this) {
				if( isClosed) {
					throw new IllegalStateException("inputstream is closed");
				}
				if(buffer == null) {
					throw new IllegalStateException("storage has been discarded");
				}
				pos = mark;
			}
		}

		/**
		 * Closes this stream. Further reads throw an
		 * <code>IllegalStateException</code>.
		 * @throws IOException 
		 */
		@Override
		public void close() throws IOException {
			isClosed = true;
		}
	}
	
	public String getBufferAsString(String encoding)  throws UnsupportedEncodingException {
		if(!isOutputClosed()) {
			throw new IllegalStateException("outputstream not closed!");
		}
		// Caches on first call; a later call with another encoding still returns the string
		// decoded with the first one.
		if(bufferAsString == null) {
			if(encoding != null ) {
				bufferAsString = new String(buffer, 0, count, encoding);
			} else {
				bufferAsString = new String(buffer, 0, count);
			}
		}
		return bufferAsString;
	}
}
