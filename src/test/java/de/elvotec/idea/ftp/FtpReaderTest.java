package de.elvotec.idea.ftp;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Reading a file that an FTP server sends on its data connection.
 */
class FtpReaderTest {

	@Test
	void readsAnEmptyFile() {
		// the data connection of an empty file ends without sending anything
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertNull(new FtpReader(
				new InputStreamReader(new ByteArrayInputStream(new byte[0]), StandardCharsets.ISO_8859_1), new FtpClient()).readLine()));
	}
}
