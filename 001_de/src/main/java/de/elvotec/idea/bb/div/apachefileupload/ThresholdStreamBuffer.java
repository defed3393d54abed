package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps a StreamBuffer informing about a threshold being hit when writing.
 * 
 * @see ByteArrayStreamBuffer
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class ThresholdStreamBuffer implements StreamBuffer {
	private StreamBuffer delegate;
	private int threshold;
	
	/**
	 * Creates the streambuffer.
	 * @param delegate wrapped streambuffer
	 * @param threshold used to inform when written bytes hit that threshold
	 */
	public ThresholdStreamBuffer(StreamBuffer delegate, int threshold) {
		super();
		this.delegate = delegate;
		this.threshold = threshold;
	}
	
	/**
	 * Notifies implementor that a certain number of bytes has been 
	 * written to the output stream. 
	 */
	public abstract void thresholdReached();

	@Override
	public InputStream getInputStream() throws IOException {
		return delegate.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Each call wraps anew with its own counter starting at 0, so the threshold counts per
		// returned stream.
		return new ThresholdOutputStream(delegate.getOutputStream());
	}

	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	class ThresholdOutputStream extends OutputStream {
		private int bytesWritten = 0; 
		private OutputStream delegateOutput;

		public ThresholdOutputStream(OutputStream delegateOutput) {
			this.delegateOutput = delegateOutput;
		}
		
		/**
		 * Writes the specified byte to the wrapped output stream,
		 * notifying first if the threshold has been reached.
		 * 
		 * @param		b   the <code>byte</code>.
		 * @exception  java.io.IOException  if an I/O error occurs.
		 */
		@Override
		public void write(int b) throws IOException {
			// Notifies before writing the byte that would exceed the threshold, so the callback
			// fires once at exactly threshold bytes and never when fewer are written.
			if(bytesWritten == threshold) {
				thresholdReached();
			}
			delegateOutput.write(b);
			bytesWritten++;
		}


		/**
		 * Writes <code>b.length</code> bytes from the specified byte array
		 * to this output stream, same as <code>write(b, 0, b.length)</code>.
		 * 
		 * @param		b   the data.
		 * @exception  java.io.IOException  if an I/O error occurs.
		 * @see        java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte b[]) throws IOException {
			write(b, 0, b.length);
		}

		/**
		 * Writes <code>len</code> bytes from the specified byte array
		 * starting at offset <code>off</code> to the wrapped output stream.
		 * Bytes up to the threshold are written first; when the threshold
		 * is hit the implementor is notified and the remainder is written.
		 * 
		 * @param		b     the data.
		 * @param		off   the start offset in the data.
		 * @param		len   the number of bytes to write.
		 * @exception  java.io.IOException  if an I/O error occurs.
		 */
		@Override
		public void write(byte b[], int off, int len) throws IOException {
			// Splits the write at the threshold: with threshold 100, 90 written and len 30, 10
			// bytes go first, the callback fires, then 20 follow.
			if(bytesWritten < threshold) {
				int maxWriteLen = Math.min(threshold - bytesWritten, len);
				delegateOutput.write(b, off, maxWriteLen);
				bytesWritten += maxWriteLen;
				off += maxWriteLen;
				len -= maxWriteLen;
				if(bytesWritten == threshold) {
					thresholdReached();
				}			
			}
			// resume to delegate not using methods of subclasses, write "remainder" 
			if(len > 0) {
				// Writes through delegateOutput directly so the threshold logic and callback are
				// not run again for the remainder.
				delegateOutput.write(b, off, len);
				bytesWritten += len;
			}
		}

		@Override
		public void flush() throws IOException {
			delegateOutput.flush();
		}

		@Override
		public void close() throws IOException {
			delegateOutput.close();
		}

	}
	
}
