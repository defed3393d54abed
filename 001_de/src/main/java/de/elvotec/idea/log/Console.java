package de.elvotec.idea.log;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The program's console streams: {@link #out} and {@link #err} are the standard streams;
 * {@link #ignore} takes output that is normally not wanted (such as stack traces of expected
 * exceptions) and writes it line by line to the NOT_SPECIFIED logger at level TRACE.
 */
public final class Console {

	/** Standard output. */
	public static final PrintStream out = System.out;

	/** Standard error. */
	public static final PrintStream err = System.err;

	/** Output written only to the trace log. */
	public static final PrintStream ignore = new PrintStream(new TraceOutputStream(), true, StandardCharsets.UTF_8);

	private Console() {
	}

	/**
	 * Collects bytes per thread up to a line end and writes each line to the trace log.
	 */
	private static final class TraceOutputStream extends OutputStream {

		/**
		 * Each thread has its own buffer, so lines written by concurrent threads are not mixed.
		 */
		private final ThreadLocal<ByteArrayOutputStream> line = ThreadLocal.withInitial(ByteArrayOutputStream::new);

		private Logger logger;

		/**
		 * The logger is looked up on first use, not when Console is loaded.
		 */
		private Logger logger() {
			if (logger == null) {
				logger = LoggerFactory.getLogger(LoggerConstants.NOT_SPECIFIED);
			}
			return logger;
		}

		@Override
		public void write(int b) {
			// '\n' ends a line and '\r' is dropped, so "\r\n" line ends give the same text as
			// "\n".
			if (b == '\n') {
				flushLine();
			} else if (b != '\r') {
				line.get().write(b);
			}
		}

		@Override
		public void write(byte[] b, int off, int len) {
			// While trace is off the bytes are dropped at once, so nothing collects in the
			// buffers.
			if (!logger().isTraceEnabled()) {
				return;
			}
			for (int i = off; i < off + len; i++) {
				write(b[i]);
			}
		}

		@Override
		public void flush() {
			flushLine();
		}

		private void flushLine() {
			ByteArrayOutputStream buffer = line.get();
			// Empty lines are not logged.
			if (buffer.size() > 0) {
				// The bytes are decoded only once the line is complete, so a UTF-8 character split
				// across two writes stays whole.
				logger().trace("{}", new String(buffer.toByteArray(), StandardCharsets.UTF_8));
				buffer.reset();
			}
		}
	}
}
