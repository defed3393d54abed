/*
 * Checks that one timer dump writes a tab-separated table of response times per transaction point
 * into the daily log directory and clears the collected statistics. The writable area is swapped
 * for a temporary folder and the response timer is switched on. The finally block restores the
 * previous area and active flag and resets all timings, since both are static state seen by other
 * tests.
 */
package com.weldero.deliveryserver.threadmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.timing.ResponseTimer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The timer strategy of the delivery server monitor: each dump writes the response times measured
 * per transaction point since the last dump to timer_&lt;time&gt;.txt in the log directory of the
 * day and starts new statistics.
 */
class TimerDumperTest {

	@Test
	void dumpWritesTheTimesPerTransactionPointAndStartsAnew(@TempDir Path writableArea) throws Exception {
		File webApp = FileNames.getWebAppBaseDir();
		File previousArea = FileNames.getWritableArea();
		boolean active = ResponseTimer.isActive();
		FileNames.init(webApp, writableArea.toFile());
		ResponseTimer.setActive(true);
		try {
			TimerDumper dumper = new TimerDumper();
			dumper.config(Collections.<String, String>emptyMap());
			// Reset before measuring so only the two transactions below appear in the dump.
			ResponseTimer.resetAll();
			// Two transactions on the same point, with different second arguments, are expected as
			// a single row with total 2.
			ResponseTimer.endTransaction(ResponseTimer.beginTransaction("TimerDumperTest.point", "first"));
			ResponseTimer.endTransaction(ResponseTimer.beginTransaction("TimerDumperTest.point", "second"));

			dumper.dump();

			File[] dumps = FileNames.getDailyLogDir().listFiles((dir, name) -> name.startsWith("timer_") && name.endsWith(".txt"));
			assertEquals(1, dumps.length);
			List<String> lines = Files.readAllLines(dumps[0].toPath());
			assertTrue(lines.get(0).startsWith("Transaction point\tTotal\t<"), lines.get(0));
			// The row holds the point name, then a field of digits, a slash and 2, the number of
			// transactions.
			assertTrue(lines.stream().anyMatch(line -> line.matches("TimerDumperTest\\.point\t\\d+/2\t.*")), lines.toString());
			// The dump starts new statistics, so no timing info remains after it.
			assertTrue(ResponseTimer.getInfos().isEmpty());
		} finally {
			FileNames.init(webApp, previousArea);
			ResponseTimer.setActive(active);
			ResponseTimer.resetAll();
		}
	}
}
