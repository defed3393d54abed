package de.elvotec.idea.ftp;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Reading the replies of an FTP server from its control connection.
 */
class FtpResponseTest {

	@Test
	void failsWhenTheServerClosesBeforeTheReplyEnds() {
		// a closed connection: its stream ends after the first line of a multi-line reply
		BufferedReader in = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream("230-Welcome\r\n".getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII));
		// The preemptive timeout turns a reader that waits forever for the reply's last line into
		// a failure after ten seconds, so the build does not hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class, () -> new FtpResponse(in)));
	}
}
