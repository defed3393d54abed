/*
 * Wraps another InputStream, forwards the overridden stream calls to it and traces them through
 * the logger. Reads are counted into bytesRead. The first read logs its kind, arguments, result
 * and info once, and close logs the total with info before closing the delegate. equals and
 * hashCode defer to the delegate.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.logging.api.Logger;

import java.io.IOException;
import java.io.InputStream;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class InputStreamLogger extends InputStream {

  private Logger logger;
  private InputStream delegate;
  private String info;
  /**
   * Cleared by the first read of any kind, so only one "first stream access" line is logged, even
   * if that read hit end of stream.
   */
  private boolean first = true;
  /**
   * Running byte count, logged on close.
   */
  private long bytesRead;

  public InputStreamLogger(Logger logger, String info, InputStream delegate) {
    this.logger = logger;
    this.delegate = delegate;
    this.info = info;
  }

  @Override
  public int available() throws IOException {
    int result = delegate.available();
    logger.trace("InputStreamLogger.available={}", result);
    return result;
  }

  @Override
  public void close() throws IOException {
    logger.trace("InputStreamLogger.close() - bytesRead:{} - info:{}", this.bytesRead, this.info);
    delegate.close();
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hash are the delegate's, not the wrapper's.
    return delegate.equals(other);
  }

  @Override
  public int hashCode() {
    return delegate.hashCode();
  }

  @Override
  public void mark(int readLimit) {
    logger.trace("InputStreamLogger.mark({})", readLimit);
    delegate.mark(readLimit);
  }

  @Override
  public boolean markSupported() {
    boolean result = delegate.markSupported();
    logger.trace("InputStreamLogger.markSupported({})", result);
    return result;
  }

  @Override
  public int read() throws IOException {
    int result = delegate.read();
    // A null type marks a single-byte read, which logRead counts as one byte.
    logRead(result, null);
    return result;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    int result = delegate.read(buffer, offset, length);
    logRead(result, "bounded byte array", offset, length);
    return result;
  }

  @Override
  public int read(byte[] buffer) throws IOException {
    int result = delegate.read(buffer);
    logRead(result, "byte array", buffer.length);
    return result;
  }

  /**
   * The type and args are joined with commas. For example, type "bounded byte array" with offset 0
   * and length 512 logs "bounded byte array,0,512"; a single-byte read logs "null".
   */
  private void logRead(int result, String type, int... args) {
    if (first) {
      first = false;
      StringBuilder sb = new StringBuilder();
      sb.append(type);
      for (int i : args) {
        sb.append(',');
        sb.append(i);
      }
      logger.trace("InputStreamLogger.read - first stream access - readType:{} result:{} info:{}", sb.toString(), result, info);
    }
    // End of stream (-1) adds nothing. Array reads add the returned count, so reading 100 of 512
    // requested bytes adds 100.
    if (result != -1) {
      if (type == null) {
        ++bytesRead;
      } else {
          bytesRead += result;
      }
    }
  }

  @Override
  public void reset() throws IOException {
    logger.trace("InputStreamLogger.reset");
    delegate.reset();
  }

  @Override
  public long skip(long n) throws IOException {
    long result = delegate.skip(n);
    logger.trace("InputStreamLogger.skip {}={}", n, result);
    return result;
  }

  @Override
  public String toString() {
    return "InputStreamLogger[" + delegate.toString() + "]";
  }
}
