/*
 * Builds a POST request with a fixed multipart body, reads it as the program's weblet request, and
 * checks the form field, the single attachment and the size limit. upload wraps a request of the
 * running program and overrides method, content type, content length and input stream, so the body
 * is read from a byte array. The first test calls init before it reads parameters or attachments.
 * The second test constructs MultipartInputStream directly, with limits one byte below and exactly
 * at the body length.
 */
package de.elvotec.idea.bb.weblet.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.div.apachefileupload.Attachment;
import de.elvotec.idea.bb.div.apachefileupload.MultipartInputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A file upload (multipart/form-data POST) as the weblet request of the master servlet reads it:
 * form fields become request parameters, files become attachments; a declared size above the
 * upload limit is refused.
 */
class MultipartRequestTest {

	/**
	 * Two parts separated by the boundary XyZ, which upload's content type names: the field title
	 * with value Hello, and the file a.txt as text/plain. The final --XyZ-- ends the body, and
	 * every line ends with CRLF.
	 */
	private static final String BODY = "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"title\"\r\n\r\n"
			+ "Hello\r\n"
			+ "--XyZ\r\n"
			+ "Content-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\n"
			+ "file content\r\n"
			+ "--XyZ--\r\n";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("multipart-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void fieldsBecomeParametersAndFilesAttachments() throws Exception {
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), upload());
		// Called before any parameter or attachment is read, because the test relies on the body
		// having been parsed here.
		request.init();

		assertEquals("Hello", request.getParameter("title"));
		Iterator<Attachment> attachments = request.getAttachmentIterator(true);
		Attachment file = attachments.next();
		assertEquals("upload", file.getFieldName());
		assertEquals("a.txt", file.getFileName());
		assertEquals("text/plain", file.getContentType());
		// try-with-resources closes the attachment's body stream once it has been read.
		try (InputStream in = file.getBodyData()) {
			assertEquals("file content", IOUtils.toString(in, StandardCharsets.UTF_8));
		}
		assertFalse(attachments.hasNext());
		// The file field also shows up as a request parameter, with the file name as its value.
		assertEquals("a.txt", request.getParameter("upload"));
	}

	@Test
	void uploadAboveTheLimitIsRefused() throws Exception {
		DSWebletRequest request = WebletRequestUtils.scanRequest(ThreadCenter.getThreadInfo().getId(), upload());
		byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
		// For a body of n bytes, a limit of n-1 makes the constructor throw, while a limit of
		// exactly n must pass, so the limit includes the full length.
		assertThrows(MultipartInputStream.SizeLimitExceededException.class,
				() -> new MultipartInputStream(new ByteArrayInputStream(body), request, body.length - 1));
		new MultipartInputStream(new ByteArrayInputStream(body), request, body.length);
	}

	private static HttpServletRequest upload() {
		// Each call builds its own stream over a new array, so the two tests never share a read
		// position.
		byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		ServletInputStream stream = new ServletInputStream() {
			@Override
			public int read() {
				return in.read();
			}

			@Override
			public int read(byte[] b, int off, int len) {
				return in.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				// Finished once the array stream has no bytes left.
				return in.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			// The body is read by blocking calls on the array, and the listener is ignored.
			@Override
			public void setReadListener(ReadListener readListener) {
			}
		};
		String contentType = "multipart/form-data; boundary=XyZ";
		// Every method not overridden below is answered by the program's request for /xdump.
		return new HttpServletRequestWrapper(RunningProgram.request("/xdump")) {
			@Override
			public String getMethod() {
				return "POST";
			}

			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public String getHeader(String name) {
				// Only the content-type header is answered, matched in any case; every other
				// header is null.
				return "content-type".equalsIgnoreCase(name) ? contentType : null;
			}

			@Override
			public int getContentLength() {
				// The declared length equals the number of bytes the stream delivers.
				return body.length;
			}

			@Override
			public ServletInputStream getInputStream() {
				return stream;
			}
		};
	}
}
