/*
 * Tests how LogReaderControl reads the server log files. Each test points FileNames at a JUnit
 * temp directory and writes semicolon-separated lines in ISO-8859-1 to rde.log, sometimes also to
 * rde_0.log. It then maps the files with refreshFileMapping and reads pages with getLogLines.
 * messages() reduces a page to its message column. The cases are: the table header, a text filter,
 * a second read of a short log, a reread after memory is released, an older log deleted between
 * reads, and a page at the end that is filled backwards.
 */
package de.elvotec.idea.log.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.elvotec.idea.bb.div.filesystem.FileNames;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading and filtering the server log (rde.log of the log directory).
 */
class LogReaderControlTest {

	@TempDir
	Path writableArea;

	@AfterEach
	void reset() {
		// FileNames is static, so it is reset after each test to stop later code from using the
		// removed temp directory.
		FileNames.init(null, null);
	}

	/**
	 * Column 4 is the message because column 0 is the line number, as the header at 554 shows;
	 * lines that are not LogLine are skipped.
	 */
	private static List<String> messages(List<TableLine> lines) {
		List<String> result = new ArrayList<>();
		for (TableLine line : lines) {
			if (line instanceof LogLine) {
				result.add(((LogLine) line).get(4));
			}
		}
		return result;
	}

	@Test
	void readsTheLogAsTable() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		File log = new File(FileNames.getLogDir(), "rde.log");
		// The #Fields line names the columns. The header adds no before them and logfile after
		// them, and the #Fields line itself yields no message.
		Files.write(log.toPath(), Arrays.asList("#Fields: date level category message", "2016-12-01;ERROR;db;disk full",
				"2016-12-01;INFO;web;started", "2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		List<TableLine> lines = control.getLogLines();

		assertArrayEquals(new String[] { "no", "date", "level", "category", "message", "logfile" }, control.getTableHeader());
		assertEquals(Arrays.asList("disk full", "started", "timeout"), messages(lines));

	}

	@Test
	void filtersTheLinesByText() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		Files.write(new File(FileNames.getLogDir(), "rde.log").toPath(), Arrays.asList("2016-12-01;ERROR;db;disk full",
				"2016-12-01;INFO;web;started", "2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		// filter row 1, on the whole line (-1)
		control.computeFilter(new String[] { "on" }, new int[] { -1 }, new String[] { "ERROR" });
		assertEquals(Arrays.asList("disk full", "timeout"), messages(control.getLogLines()));
	}

	@Test
	void showsALogShorterThanThePageAgain() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		Files.write(new File(FileNames.getLogDir(), "rde.log").toPath(), Arrays.asList("2016-12-01;ERROR;db;disk full",
				"2016-12-01;INFO;web;started", "2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		// The first read fills the page; the second must return the same three lines, not an empty
		// page.
		control.getLogLines();
		assertEquals(Arrays.asList("disk full", "started", "timeout"), messages(control.getLogLines()));
	}

	@Test
	void readsTheLogAgainAfterReleasingMemory() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		Files.write(new File(FileNames.getLogDir(), "rde.log").toPath(), Arrays.asList("2016-12-01;ERROR;db;disk full",
				"2016-12-01;INFO;web;started", "2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		control.getLogLines();
		// With memory disallowed and the index reset, the lines must be read from the file again.
		control.allowMemory(false);
		control.switchToFirstIndex();
		assertEquals(Arrays.asList("disk full", "started", "timeout"), messages(control.getLogLines()));
	}

	@Test
	void readsTheRemainingLogAfterAnOldOneIsDeleted() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		File logDir = FileNames.getLogDir();
		File old = new File(logDir, "rde_0.log");
		Files.write(old.toPath(), Arrays.asList("2016-11-30;INFO;db;old0", "2016-11-30;INFO;db;old1"), StandardCharsets.ISO_8859_1);
		Files.write(new File(logDir, "rde.log").toPath(), Arrays.asList("2016-12-01;ERROR;db;disk full",
				"2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		// One line per page makes the position after computeGotoLine(3) a single line across both
		// files.
		control.setLinesPerPage(1);
		control.computeGotoLine(3);
		control.getLogLines();
		// the old log is deleted within the time resolution of the directory
		long modified = logDir.lastModified();
		Files.delete(old.toPath());
		logDir.setLastModified(modified);
		control.switchToFirstIndex();
		assertEquals(Arrays.asList("disk full"), messages(control.getLogLines()));
	}

	@Test
	void showsTheFirstLogAgainAfterAPageAtTheEnd() throws IOException {
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		Files.write(new File(FileNames.getLogDir(), "rde_0.log").toPath(), Arrays.asList("2016-11-30;INFO;db;old0",
				"2016-11-30;INFO;db;old1"), StandardCharsets.ISO_8859_1);
		Files.write(new File(FileNames.getLogDir(), "rde.log").toPath(), Arrays.asList("2016-12-01;ERROR;db;disk full",
				"2016-12-02;ERROR;web;timeout"), StandardCharsets.ISO_8859_1);

		LogReaderControl control = new LogReaderControl();
		control.refreshFileMapping();
		control.setLinesPerPage(2);
		// the page from line 3 reaches the end and is filled backwards
		control.computeGotoLine(3);
		assertEquals(Arrays.asList("disk full", "timeout"), messages(control.getLogLines()));
		// rde_0.log comes before rde.log, so the first index shows old0 and old1 again.
		control.switchToFirstIndex();
		assertEquals(Arrays.asList("old0", "old1"), messages(control.getLogLines()));
	}
}
