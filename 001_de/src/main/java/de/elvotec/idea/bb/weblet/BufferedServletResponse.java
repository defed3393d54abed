/*
 * Captures everything written through getWriter in memory and sends it to the real output only
 * when writeContent is called. Every getWriter call wraps the same buffer, so output from several
 * writers builds up in order.
 */
package de.elvotec.idea.bb.weblet;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.common.revision.RevisionInfo;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class BufferedServletResponse extends HttpServletResponseWrapper{

  private CharArrayWriter writer = new CharArrayWriter();

  public BufferedServletResponse(HttpServletResponse response) {
    super(response);
  }

  public void writeContent() throws IOException {
    DSIOServletMonitorHelper servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
    // Uses the response's character encoding.
    Writer superWriter = new OutputStreamWriter(servletMonitorHelper.getOutputStream(this), getCharacterEncoding());
    // Copies the whole buffer and then flushes; the buffer is not cleared, so a second call writes
    // the same content again.
    writer.writeTo(superWriter);
    superWriter.flush();
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    return new PrintWriter(writer);
  }
}
