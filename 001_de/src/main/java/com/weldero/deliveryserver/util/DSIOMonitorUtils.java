package com.weldero.deliveryserver.util;

import de.elvotec.common.util.IOMonitorService;
import de.elvotec.common.util.IOMonitorService.StreamType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Creates the program's streams so that {@link IOMonitorService} counts them and their bytes.
 */
public final class DSIOMonitorUtils {

	private DSIOMonitorUtils() {
	}

	/**
	 * Input stream that counts the bytes read.
	 */
	static class CountingInputStream extends FilterInputStream {
		/**
		 * The constructor counts the stream as opened, once per wrapper, even if it is never read.
		 */
		private final StreamType type;

		CountingInputStream(InputStream in, StreamType type) {
			super(in);
			this.type = type;
			IOMonitorService.inputOpened(type);
		}

		@Override
		public int read() throws IOException {
			// The -1 at end of stream is not counted.
			int b = super.read();
			if (b >= 0) {
				IOMonitorService.bytesRead(type, 1);
			}
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// FilterInputStream.read(byte[]) comes through here and is counted. skip() goes
			// straight to the wrapped stream, so skipped bytes are not counted.
			int count = super.read(b, off, len);
			IOMonitorService.bytesRead(type, count);
			return count;
		}
	}

	/**
	 * Output stream that counts the bytes written.
	 */
	static class CountingOutputStream extends FilterOutputStream {
		private final StreamType type;

		CountingOutputStream(OutputStream out, StreamType type) {
			super(out);
			this.type = type;
			IOMonitorService.outputOpened(type);
		}

		@Override
		public void write(int b) throws IOException {
			// Writes go to out directly. FilterOutputStream.write(byte[], int, int) would call
			// write(int) once per byte, counting each byte twice and slowing bulk writes.
			out.write(b);
			IOMonitorService.bytesWritten(type, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// Counted only after the wrapped write returns, so a failed write adds nothing.
			IOMonitorService.bytesWritten(type, len);
		}
	}

	/**
	 * Byte array output stream that counts the bytes written (as MEMORY).
	 */
	static class CountingByteArrayOutputStream extends ByteArrayOutputStream {
		CountingByteArrayOutputStream() {
			IOMonitorService.outputOpened(StreamType.MEMORY);
		}

		@Override
		public synchronized void write(int b) {
			// Synchronized like ByteArrayOutputStream. toByteArray() and writeTo() are not counted
			// as reads.
			super.write(b);
			IOMonitorService.bytesWritten(StreamType.MEMORY, 1);
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			IOMonitorService.bytesWritten(StreamType.MEMORY, len);
		}
	}

	public static InputStream newInputStream(File file) throws FileNotFoundException {
		// If the file cannot be opened, the exception comes before the wrapper exists, so nothing
		// is counted.
		return new CountingInputStream(new FileInputStream(file), StreamType.FILE);
	}

	public static InputStream newInputStream(String fileName) throws FileNotFoundException {
		return newInputStream(new File(fileName));
	}

	/**
	 * @return a stream on the bytes, counted as MEMORY
	 */
	public static InputStream newInputStream(byte[] bytes) {
		// A null array fails inside ByteArrayInputStream before anything is counted.
		return new CountingInputStream(new java.io.ByteArrayInputStream(bytes), StreamType.MEMORY);
	}

	public static OutputStream newOutputStream(File file) throws FileNotFoundException {
		// Truncates the file rather than appending to it.
		return newOutputStream(file, false);
	}

	public static OutputStream newOutputStream(File file, boolean append) throws FileNotFoundException {
		return new CountingOutputStream(new FileOutputStream(file, append), StreamType.FILE);
	}

	public static OutputStream newOutputStream(String fileName) throws FileNotFoundException {
		return newOutputStream(new File(fileName), false);
	}

	public static ByteArrayOutputStream newByteArrayOutputStream() {
		return new CountingByteArrayOutputStream();
	}

	/**
	 * @return the input stream of the connection, counted as SOCKET
	 */
	public static InputStream getInputStream(URLConnection connection) throws IOException {
		// The connection may connect here. If that fails, nothing is counted.
		return new CountingInputStream(connection.getInputStream(), StreamType.SOCKET);
	}

	/**
	 * @return the output stream of the connection, counted as SOCKET
	 */
	public static OutputStream getOutputStream(URLConnection connection) throws IOException {
		return new CountingOutputStream(connection.getOutputStream(), StreamType.SOCKET);
	}

	/**
	 * @return the stream, counted as the given type
	 */
	public static InputStream decorate(InputStream in, StreamType type) {
		// Null passes through uncounted, so optional streams can be wrapped without a check.
		return in == null ? null : new CountingInputStream(in, type);
	}

	/**
	 * @return the stream, counted as the given type
	 */
	public static OutputStream decorate(OutputStream out, StreamType type) {
		return out == null ? null : new CountingOutputStream(out, type);
	}
}
