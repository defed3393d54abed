/*
 * Writes response time statistics per transaction point into a new timestamped, tab-separated file
 * in the daily log directory on each dump. Each dump reads the ResponseTimer snapshot, resets the
 * timers, and writes a header and one row per point. It then appends differences against the
 * snapshot kept from the previous dump. config must run before dump, because it creates the date
 * formatter used in the file name.
 */
package com.weldero.deliveryserver.threadmonitor;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.threadmonitor.DSMonitorStrategy;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.timing.ResponseTimeInfo;
import de.elvotec.idea.timing.ResponseTimer;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Dump timer info to file
 */
@RevisionInfo(revision="$Revision: 65730 $",name="$Name: 16.0.0.687_201612052302 $")
public class TimerDumper implements DSMonitorStrategy {
	/**
	 * Snapshot kept from the previous dump, keyed by transaction point; it is empty before the
	 * first dump, so that file has no difference columns.
	 */
	private Map<String,ResponseTimeInfo> previousInfos = new HashMap<String, ResponseTimeInfo>();
	private SimpleDateFormat simpleDateFormat;

	@Override
	public long nextTime() {
		return 120000;
	}

	@Override
	public void config(Map<String,String> configuration) {
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	@Override
	public void dump() {
		Map<String, ResponseTimeInfo> infos = ResponseTimer.getInfos();
		// Resets right after the snapshot is read, before any file work.
		ResponseTimer.resetAll();
		BufferedWriter bufferedWriter = null;
		try {
			bufferedWriter = new BufferedWriter(new FileWriter(FileAccessUtils.createFile(FileNames.getDailyLogDir(), "timer_"+ simpleDateFormat.format(new Date())) + ".txt"));
			bufferedWriter.append("Transaction point\tTotal");
			// One '<limit' column per limit from index 1 on, then a '>' column for the last limit;
			// limits {0,100,500} give '<100ms', '<500ms', '>500ms'.
			for (int i = 1; i < ResponseTimeInfo.INTERVALL_LIMITS.length; i++) {
				bufferedWriter.append("\t<" + ResponseTimeInfo.INTERVALL_LIMITS[i] + "ms");
			}
			bufferedWriter.append("\t>" + ResponseTimeInfo.INTERVALL_LIMITS[ResponseTimeInfo.INTERVALL_LIMITS.length - 1] + "ms");
			bufferedWriter.newLine();
			for (Map.Entry<String, ResponseTimeInfo> entry : infos.entrySet()) {
				ResponseTimeInfo info = entry.getValue();
				info.appendString(bufferedWriter, false);
				ResponseTimeInfo previousInfo = previousInfos.get(entry.getKey());
				appendDiff(bufferedWriter, info, previousInfo);
				bufferedWriter.newLine();
			}
			bufferedWriter.flush();
		} catch (IOException ex) {
			ex.printStackTrace(Console.err);
		} finally {
			IOUtils.closeQuietly(bufferedWriter);
		}
		// Replaced even when writing failed, so the next dump diffs against this snapshot.
		previousInfos = infos;
	}

	/**
	 * Appends one 'timeDiff/countDiff' column per interval bucket, subtracting the previous total
	 * time and measurement count from the current ones; writes nothing when either info is null,
	 * as happens for a new transaction point.
	 */
	private void appendDiff(BufferedWriter bufferedWriter, ResponseTimeInfo info, ResponseTimeInfo previousInfo) throws IOException {
		if(previousInfo != null && info != null) {
			for (int i = 0; i < info.getTotalTimes().length; i++) {
				long diff;
				ResponseTimeInfo.IntervallBean totalTimes = info.getTotalTimes()[i];
				ResponseTimeInfo.IntervallBean previousTotalTimes = previousInfo.getTotalTimes()[i];
				diff = totalTimes.getTotalTime() - previousTotalTimes.getTotalTime();
				bufferedWriter.append("\t").append(Long.toString(diff)).append("/");
				diff = totalTimes.getNoOfMeasurements() - previousTotalTimes.getNoOfMeasurements();
				bufferedWriter.append(Long.toString(diff));
			}
		}
	}
}
