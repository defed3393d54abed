package de.elvotec.idea.bb.div;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reader keeps the offsets of the lines of a text file: lines appended later are found by
 * rescan, and a reader closed and opened again reads the file anew.
 */
class VirtualFileReaderTest {

	@TempDir
	File dir;

	private VirtualFileReader open(File file) throws Exception {
		VirtualFileReader reader = new VirtualFileReader();
		reader.setFile(file);
		reader.setEncoding("UTF-8");
		reader.open();
		return reader;
	}

	@Test
	void rescanFindsTheAppendedLinesWhole() throws Exception {
		File file = new File(dir, "lines.txt");
		Files.write(file.toPath(), "ab\n".getBytes(StandardCharsets.UTF_8));
		VirtualFileReader reader = open(file);
		// The line is appended after open, so the offsets read at open know only the first line.
		Files.write(file.toPath(), "cd\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

		reader.rescan();

		assertEquals(2, reader.lines());
		// trim drops any line terminator the returned line keeps.
		assertEquals("ab", reader.getLineAt(0).trim());
		assertEquals("cd", reader.getLineAt(1).trim());
		reader.close();
	}

	@Test
	void aClosedReaderOpenedAgainHasItsLines() throws Exception {
		File file = new File(dir, "import.csv");
		Files.write(file.toPath(), "name\nuser1\n".getBytes(StandardCharsets.UTF_8));
		VirtualFileReader reader = open(file);
		reader.close();

		// Reopening has to read the file again: the header and one row give 2 lines.
		reader.open();

		assertEquals(2, reader.lines());
		reader.close();
	}
}
