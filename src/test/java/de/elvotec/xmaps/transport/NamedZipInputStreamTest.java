package de.elvotec.xmaps.transport;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The entries of a transport package read by name from its zip archive.
 */
class NamedZipInputStreamTest {

	@TempDir
	Path dir;

	/** an archive that can no longer be read up to the entry is an error, not a missing entry */
	@Test
	void readErrorWhileSeekingTheEntryIsThrown() throws Exception {
		File zip = dir.resolve("package.zip").toFile();
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "a", "b", "c" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(data);
			}
		}
		NamedZipInputStream in = new NamedZipInputStream(zip);
		in.init();
		try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
			file.setLength(file.length() / 2);
		}

		assertThrows(IOException.class, () -> in.getInputStream("c"));
	}
}
