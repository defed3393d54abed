/*
 * Prunes a log directory tree during monitoring, and only when checking is enabled. config must
 * run first to read the enable flag, a maximum age in hours and a maximum count of rde log files.
 * process hands the walk to the base task, which calls handleDirectory and handleFile. The call
 * without a parent bean trims rde log files to the count limit, and every visited directory and
 * file is tested against the age limit.
 */
package de.elvotec.liveserver.logging;

import com.weldero.deliveryserver.monitoring.api.DirectoryMonitoringTask;
import com.weldero.deliveryserver.monitoring.model.DirectoryBean;
import com.weldero.deliveryserver.monitoring.model.MonitoringContext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileModifiedComparator;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 65494 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LoggingMonitoringTask extends DirectoryMonitoringTask<DirectoryBean> {

  // fields
  private final Logger logger = LoggerFactory.getLogger(LoggerConstants.MONITORING);
  private boolean check;
  private long maxAge;
  private int maxRde;

  /**
   * Creates a new directory monitoring task
   *
   * @param rootDirectory root directory to monitor
   */
  public LoggingMonitoringTask(File rootDirectory) {
    super(new HashSet<>(), rootDirectory);
    add(rootDirectory);
    addIgnoreDirectory(new File(rootDirectory, "detail"));
  }

  /**
   * return name of task
   *
   * @return the name
   */
  public String getName() {
    return "LoggingMonitoring";
  }

  public void config(ServiceConfigContext context) {
    // Any value BasicStringTool treats as positive enables pruning; an absent property leaves it
    // disabled.
    check = BasicStringTool.isPositive(context.getProperty("reddot.logging.deletefiles.check", "false"));
    // The configured hours are scaled by the HOUR factor so the result compares with the
    // millisecond timestamps below; the default 0 turns age-based deletion off.
    maxAge = context.getLong("reddot.logging.deletefiles.maxage", 0L) * BasicStringTool.Times.HOUR.getValue();
    // The default 0 turns the rde file count limit off.
    maxRde = context.getInt("reddot.logging.deletefiles.maxrde", 0);
  }

  @Override
  public boolean process(MonitoringContext monitoringContext) {
    boolean result = false;

    if (check) {
      result = super.process(monitoringContext);
    }

    return result;
  }

  @Override
  public void handleDirectory(MonitoringContext monitoringContext, DirectoryBean parentBean, File directory) {
    // Count trimming runs only on the call without a parent bean. Matching files are ordered by
    // FileModifiedComparator, and the first ones in that order are deleted until maxRde remain:
    // with maxRde 3 and five matches, the first two go.
    if (parentBean == null && maxRde > 0) {
      Collection<File> rdeLogFiles = new TreeSet<>(new FileModifiedComparator(true));
      File[] files = FileHandler.decorate(directory).listFiles();
      for (File file : files) {
        if (isRdeLogFile(file)) {
          rdeLogFiles.add(file);
        }
      }

      while (rdeLogFiles.size() > maxRde) {
        File file = rdeLogFiles.iterator().next();
        boolean isDeleted = file.delete();
        // The file leaves the set even when delete fails, so the loop always ends.
        rdeLogFiles.remove(file);
        logger.trace("LoggingMonitoringTask.handleDirectory: remove file={} deleted={}", new Object[]{file, isDeleted});
      }
    }
    super.handleDirectory(monitoringContext, parentBean, directory);

    if (maxAge > 0) {
      String name = directory.getName();
      // The suffix after daily- is parsed as yyyyMMdd, giving midnight of that day in the default
      // time zone, and the directory is removed once that moment plus maxAge is past; an
      // unparsable suffix is logged and the directory kept.
      if (name.startsWith("daily-")) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
          Date date = simpleDateFormat.parse(name.substring("daily-".length()));

          if (date.getTime() + maxAge < System.currentTimeMillis()) {
            //delete directory
            directory.delete();
          }
        } catch (ParseException ex) {
          logger.warn("LoggingMonitoringTask.handleDirectory: handle daily-directory={} ParseException occursed={}", new Object[]{directory, ex});
        }
      }
    }
  }

  @Override
  public void handleFile(MonitoringContext monitoringContext, DirectoryBean directoryBean, File file) {
    super.handleFile(monitoringContext, directoryBean, file);

    // Age is measured from the last modification time, after the base class has handled the file.
    if (maxAge > 0 && file.lastModified() + maxAge < System.currentTimeMillis()) {
      boolean isDeleted = file.delete();
      logger.trace("LoggingMonitoringTask.handleFile: remove file={} deleted={}", new Object[]{file, isDeleted});
    }
  }

  private boolean isRdeLogFile(File file) {
    String fileName = file.getName();
    // Matches rde.log itself and archives such as rde-1.log.zip.
    boolean result = fileName.equals("rde.log");
    if (!result) {
      result = fileName.startsWith("rde") && fileName.endsWith(".log.zip");
    }
    return result;
  }
}
