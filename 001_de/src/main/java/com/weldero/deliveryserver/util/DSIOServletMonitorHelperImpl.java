/*
 * Wraps a servlet response's output stream so that IOMonitorService counts the stream as an opened
 * SOCKET output and counts each byte written. The writer is built on that wrapped stream, so text
 * is counted as encoded bytes. The other calls, including the non-blocking ones, pass straight
 * through.
 */
package com.weldero.deliveryserver.util;

import de.elvotec.common.util.IOMonitorService;
import de.elvotec.common.util.IOMonitorService.StreamType;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;

/**
 * Counts the bytes written to servlet responses.
 */
public class DSIOServletMonitorHelperImpl implements DSIOServletMonitorHelper {

	@Override
	public ServletOutputStream getOutputStream(ServletResponse response) throws IOException {
		final ServletOutputStream out = response.getOutputStream();
		// Each call counts a new opened stream, even when the same response is wrapped twice.
		IOMonitorService.outputOpened(StreamType.SOCKET);
		return new ServletOutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
				// Counted only after the write returns, so a write that throws adds nothing.
				IOMonitorService.bytesWritten(StreamType.SOCKET, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				// Adds len, the number of bytes handed on, once the delegate has accepted them.
				IOMonitorService.bytesWritten(StreamType.SOCKET, len);
			}

			@Override
			public void flush() throws IOException {
				out.flush();
			}

			@Override
			public void close() throws IOException {
				out.close();
			}

			@Override
			public boolean isReady() {
				return out.isReady();
			}

			@Override
			public void setWriteListener(WriteListener writeListener) {
				out.setWriteListener(writeListener);
			}
		};
	}

	@Override
	public Writer getWriter(ServletResponse response) throws IOException {
		String encoding = response.getCharacterEncoding();
		// Without an encoding on the response, ISO-8859-1 is used. The writer buffers characters,
		// so bytes are counted only when it passes them on to the stream, at the latest on flush
		// or close.
		return new OutputStreamWriter(getOutputStream(response), encoding == null ? "ISO-8859-1" : encoding);
	}
}
