/*
 * Wraps the body stream of a servlet request so that IOMonitorService counts the stream as an
 * opened SOCKET input and counts each byte read from it. The other methods, including the
 * non-blocking ones, pass straight through to the container's stream.
 */
package com.weldero.deliveryserver.util;

import de.elvotec.common.util.IOMonitorService;
import de.elvotec.common.util.IOMonitorService.StreamType;

import java.io.IOException;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * Counted streams of servlet requests.
 */
public final class DSIOMonitorExtUtils {

	private DSIOMonitorExtUtils() {
	}

	/**
	 * @return the body of the request, counted as SOCKET
	 */
	public static ServletInputStream getInputStream(ServletRequest request) throws IOException {
		final ServletInputStream in = request.getInputStream();
		// Counted as opened once, when it is wrapped, before any byte is read.
		IOMonitorService.inputOpened(StreamType.SOCKET);
		return new ServletInputStream() {
			@Override
			public int read() throws IOException {
				int b = in.read();
				// A read of -1 marks the end of the stream and adds nothing to the count.
				if (b >= 0) {
					IOMonitorService.bytesRead(StreamType.SOCKET, 1);
				}
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int count = in.read(b, off, len);
				IOMonitorService.bytesRead(StreamType.SOCKET, count);
				return count;
			}

			@Override
			public int available() throws IOException {
				// Passes through uncounted, since it reads no bytes.
				return in.available();
			}

			@Override
			public void close() throws IOException {
				in.close();
			}

			@Override
			public boolean isFinished() {
				return in.isFinished();
			}

			@Override
			public boolean isReady() {
				return in.isReady();
			}

			@Override
			public void setReadListener(ReadListener readListener) {
				// Passes the listener straight on, so non-blocking reads keep the container's
				// behaviour.
				in.setReadListener(readListener);
			}
		};
	}
}
