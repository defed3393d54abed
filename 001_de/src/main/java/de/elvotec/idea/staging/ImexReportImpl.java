package de.elvotec.idea.staging;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.manager.ImexInfoManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.util.Requestor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Report of an import/export process; lines are buffered and can be flushed
 * into the ImEx-Info table.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ImexReportImpl implements ImexReport
{

  /**
   * Fixed serial version; keep it when changing fields, or serialized reports written before will
   * no longer deserialize.
   */
  private static final long serialVersionUID = -8724659511033735946L;

  private static final Logger contentLogger = LoggerFactory.getLogger(new LoggerId("CONTENT"));
  private static final Logger logLogger = LoggerFactory.getLogger(new LoggerId("LOG"));

  public static final String KEY = "imexreport";
  public static final String PREFIX_MSG = "    ";
  public static final String PREFIX_WRN = "WRN ";

  /**
   * May stay null; println then writes only to the buffered report and not to a stream.
   */
  private PrintStream ps = null;
  /**
   * Once the buffer holds more than this many lines, println tries a database flush, so a long run
   * never keeps its whole report in memory while flushing works.
   */
  private static final int MAX_BUFFERED_LINES = 100;

  private static final int MAX_DOTS_PER_LINE = 20;
  /**
   * incObjects refreshes the session's last accessed time once per this many objects, so a long
   * import keeps its session alive without touching it on every object.
   */
  private static final int MAX_OBJECTS_PER_UPDATE_LAST_ACCESSED_TIME = 20;

  private int errors;
  private int warnings;
  private List<String> report; // buffered report

  private String imexInfoGuidString;
  private List<?> tryAgainObjects; // kept for the report which is displayed

  private long objects;

  /**
   * 0 while running; close sets 1, so callers polling getState can see the process has ended.
   */
  private int state; // state machine to synchronize the ImEx process

  private String action; // last known action

  private long lastEntryTime;

  private String lineBuffer;

  private String exportDirectory;
  /**
   * Most severe level seen since the current line started; lower ordinal means more severe, so
   * TRACE is the reset value.
   */
  private Level level;
  private boolean modeAbort;
  /**
   * Lines whose level ordinal is above this one are dropped from both the stream and the buffer.
   */
  private Level reportLevel;
  private boolean quietMode;
  private boolean buffering;
  private int dotsCounter;
  private Requestor session;
  private boolean flushToDatabase = false;
  private DBIdent dbIdent;

  /***
   * Constructors
   *
   * @param aSession
   * @param aPrintStream
   * @param dbIdent
   * @param buffering
   */
  public ImexReportImpl(final Requestor aSession, final PrintStream aPrintStream, final DBIdent dbIdent, final boolean buffering)
  {
    errors = 0;
    warnings = 0;
    ps = aPrintStream;
    this.dbIdent = dbIdent;
    imexInfoGuidString = null;
    report = new ArrayList<String>();
    tryAgainObjects = new ArrayList<Object>();
    objects = 0;
    modeAbort = false;
    state = 0;
    action = "nothing done until now";
    lineBuffer = "";
    exportDirectory = null;
    // Starts at the least severe level so the first print lowers it to the message's level.
    level = Level.TRACE;
    reportLevel = Level.DEBUG;
    quietMode = false;
    this.buffering = buffering;
    dotsCounter = 0;
    session = aSession;
  }

  /**
   * Gets the number of errors
   *
   * @return the error amount
   */
  @Override
  public int getErrors()
  {
    return errors;
  }

  /**
   * Gets the number of warnings
   *
   * @return the warning amount
   */
  @Override
  public int getWarnings()
  {
    return warnings;
  }


  /**
   * Gets the report
   *
   * @return the report information
   */
  @Override
  public List<String> getReport()
  {
    return report;
  }

  /**
   * represents the report as a string where lines are delimited by the line
   * separator determined by the operating system
   *
   * @return the report
   */
  @Override
  public String toString()
  {
    // Each line, the last included, is followed by one separator; an empty report gives an empty
    // string.
    String sep = SysProp.getProperty("line.separator");
    final ListIterator iter = report.listIterator();
    final StringBuilder sb = new StringBuilder("");
    while (iter.hasNext()) {
      String tmp = (String) iter.next();
      sb.append(tmp).append(sep);
    }
    return sb.toString();
  }

  /**
   * Sets the ImexInfo GUID string
   *
   * @param aGuidString
   */
  public void setImexInfoGuidString(final String aGuidString)
  {
    imexInfoGuidString = aGuidString;
  }

  /**
   * Gets the ImEx-Info GUID string
   *
   * @return the ImexInfo GuidString
   */
  public String getImexInfoGuidString()
  {
    return imexInfoGuidString;
  }

  /**
   * Flushes the report into the database
   *
   * @throws DatabaseException
   */
  public void flushToImexInfo() throws DatabaseException
  {

    // Without the database flag nothing is written and the buffer keeps growing.
    if (!flushToDatabase) {
      return;
    }

    if (buffering) {
      ImexInfoManager imexInfoManager = null;

      // Without a GUID there is no ImEx-Info row to write to, so the lines stay buffered.
      if (imexInfoGuidString != null) {
        boolean doCommit = false;
        TransactionHandler tha = null;
        try {
          try {
            // instantiate the ImEx-Info manager to work with
            imexInfoManager = ManagerService.getImexInfoManager();

            // write the report into the ImEx-Info table
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();
            imexInfoManager.setByImexReport(dbIdent, tha, imexInfoGuidString, this);
            doCommit = true;
          }
          finally {
            if (tha != null) {
              // Commits only when setByImexReport returned normally; otherwise the transaction is
              // rolled back through cleanup.
              tha.cleanup(doCommit);
              if (tha.isCommitComplete()) {
                // The buffer is cleared only after a complete commit, so lines are not lost when
                // the write fails.
                report = new ArrayList<String>();
              }
            } // if
          } // finally
        }
        catch (Exception dbex) {
          logLogger.info("", dbex);
          // Any failure turns buffering off for good, so println does not retry the flush on every
          // later line.
          stopBuffering("can't flush report into database");
          contentLogger.trace("ImexReport can't flush to database");
        }
      }
    }
  }

  /**
   * Adds end message
   */
  public void close()
  {

    // The finished message is built but never added to the report, so only state and the flush
    // take effect.
    final StringBuilder buf = new StringBuilder();

    // create finished message
    if (errors == 0) {
      buf.append("successfully ");
    }
    buf.append("finished");
    if (errors > 0) {
      buf.append(", ");
      buf.append(Integer.toString(errors));
      buf.append(" errors");
    }
    if (warnings > 0) {
      buf.append(", ");
      buf.append(Integer.toString(warnings));
      buf.append(" warnings");
    }
    buf.append(".");

    state = 1;

    if (flushToDatabase) {
      flushToImexInfo();
    }
  }

  /**
   * Reports if some objects still have to be imported
   *
   * @return true if there are uncommitted objects in the objectlist
   */
  public boolean tryAgain()
  {
    boolean result;

    result = false;

    if (tryAgainObjects.size() > 0) {
      result = true;
    }
    return result;

  }

  /**
   * returns the list of uncommitted objects
   *
   * @return the objectlist to try later again
   */
  @Override
  public List getTryAgainObjects()
  {
    return tryAgainObjects;
  }

  /**
   * sets only the objectlist for the final report.
   *
   * @param aList the objects to be exported
   */
  @Override
  public void setTryAgainObjects(final List aList)
  {
    tryAgainObjects = aList;
  }

  /**
   * returns the amount of finished objects
   *
   * @return the count of objects
   */
  @Override
  public long getObjects()
  {
    return objects;
  }

  /**
   * increments the counter for finished objects
   */
  @Override
  public void incObjects()
  {
    // Checked before incrementing, so the session is touched at counts 0, 20, 40 and so on;
    // getSession must return a Session here or the cast throws.
    if((getObjects() % MAX_OBJECTS_PER_UPDATE_LAST_ACCESSED_TIME) == 0) {
      Session s = (Session) getSession();
      s.updateLastAccessedTime();
    }
    objects++;
  }

  /**
   *
   * @return the state machine index for the process
   */
  public int getState()
  {
    return state;
  }

  /**
   *
   * @return the current action done by the imex process
   */
  public String getCurrentAction()
  {
    return action;
  }

  /**
   *
   * @param aAction the current action to be done
   */
  private void setCurrentAction(final String aAction)
  {
    action = aAction;
  }

  /**
   * Prints information
   *
   * @see ImexReport#print(de.elvotec.logging.model.Level,
   * java.lang.Object)
   */
  @Override
  public void print(final Level aLevel, final Object obj)
  {
    // In quiet mode DEBUG and TRACE messages add a single dot instead of their text.
    if (quietMode && aLevel.ordinal() >= Level.DEBUG.ordinal()) {
      lineBuffer = lineBuffer + ".";
      dotsCounter++;
    }
    else {
      lineBuffer = lineBuffer + obj;
    }
    // The line keeps the most severe level of all its parts, so one WARN part makes the whole line
    // a warning.
    if (aLevel.ordinal() < level.ordinal()) {
      level = aLevel;
    }

  }

  /**
   * Prints a string and a line end
   *
   * @param aLevel  the level of the current message
   * @param aString the string to print out
   */
  @Override
  public void println(final Level aLevel, final String aString)
  {
    println(aLevel, aString, true);
  }

  /**
   * Prints a string and a line end
   *
   * @param aLevel           the level of the current message
   * @param obj              the object to print out
   * @param aPrintPrefixFlag a prefix indicator
   */
  @Override
  public void println(final Level aLevel, final Object obj, final boolean aPrintPrefixFlag)
  {
    String outputLine;
    String prefix = PREFIX_MSG;

    print(aLevel, obj);

    // Quiet mode skips empty lines; this also means obj must not be null.
    if (quietMode && obj.toString().length() == 0) {
      return;
    }

    switch (level) {

      case TRACE:
      case DEBUG:
        if (quietMode) {
          // Dots keep collecting on one line until 20 have built up, then the line is written and
          // the count starts again.
          if (dotsCounter < MAX_DOTS_PER_LINE) {
            return;
          }
          dotsCounter = 0;
        } // if
        break;
      case INFO:
        break;
      case WARN:
        warnings++;
        prefix = PREFIX_WRN;
        setCurrentAction(lineBuffer);
        break;
      case ERROR:
      case FATAL:
        errors++;
        prefix = "ERR ";
        break;
      default:
        break;
    } // switch
    if (aPrintPrefixFlag) {
      outputLine = prefix + lineBuffer;
    }
    else {
      outputLine = lineBuffer;
    }
    // Level and buffer are reset before output so the next line starts fresh even if writing
    // fails.
    Level oldLevel = level;
    level = Level.TRACE;
    lineBuffer = "";
    final long currentEntryTime = System.currentTimeMillis();
    if (contentLogger.isDebugEnabled()) {
      // The duration is the time since the previous written line and is only added when content
      // debug logging is on; the first line gets none.
      if (lastEntryTime != 0) {
        outputLine += " [duration:" + (currentEntryTime - lastEntryTime) + "]";
      } // if
    } // if
    lastEntryTime = currentEntryTime;
    // print report message
    if (ps != null) {
      if (oldLevel.ordinal() <= reportLevel.ordinal()) {
        ps.println(outputLine);
      } // if
    } // if
    if (buffering) {
      if (oldLevel.ordinal() <= reportLevel.ordinal()) {
        report.add(outputLine);
      }
      // The size is checked even when the line was filtered out, since earlier lines may still be
      // waiting.
      if (report.size() > MAX_BUFFERED_LINES) {
        flushToImexInfo();
      }
    }  // if
  }


  /**
   * stops buffering and adds an error line to the report
   *
   * @param aString optional information why imex is not done
   */
  public void stopBuffering(final String aString)
  {
    // Added directly, so the line skips level filtering and the stream, and the caller may be
    // inside a failed flush.
    report.add("ERR " + aString + "\n");
    errors++;
    buffering = false;
  }

  /**
   * activates/deactivates the quiet mode
   *
   * @param aMode set true to calm down the report
   */
  public void setQuietMode(final boolean aMode)
  {
    quietMode = aMode;
    if (aMode) {
      // Only the quiet switch resets the report level; turning quiet mode off leaves it as it was.
      reportLevel = Level.DEBUG;
    }
  }


  /**
   * aborts the import immediately after the current object is checked
   */
  public void setModeAbort()
  {
    modeAbort = true;
  }

  /**
   * reports, if the user has ordered to abort
   * the current import
   *
   * @return true when the import should be aborted.
   */
  public boolean getModeAbort()
  {
    return modeAbort;
  }

  /**
   * sets the export directory field indicator, who contains all XML-files belonging to the current
   * imex process.
   *
   * @param aExportDirectory the directory containing exported XML-files
   */
  public void setExportDirectory(final String aExportDirectory)
  {
    exportDirectory = aExportDirectory;
  }

  /**
   * gets the export directory field indicator, who contains all XML-files belonging to the current
   * imex process.
   *
   * @return the directory containing exported XML-files
   */
  public String getExportDirectory()
  {
    return exportDirectory;
  }


  /**
   * Gets the session for asynchronous processing
   *
   * @return the session reference
   */
  @Override
  public <S extends Requestor> S getSession()
  {
    return (S) session;
  }


  /**
   * Checks whether this report must be flushed into a database table
   *
   * @return true if the report is flushed into the database
   */
  public boolean isFlushToDatabase()
  {
    return flushToDatabase;
  }

  /**
   * Sets the necessity to flush this report into a database table
   *
   * @param flushToDatabase true or false
   */
  public void setFlushToDatabase(final boolean flushToDatabase)
  {
    this.flushToDatabase = flushToDatabase;
  }

  @Override
  public DBIdent getDbAlias()
  {
    return dbIdent;
  }

  public void setDbAlias(final DBIdent dbIdent)
  {
    this.dbIdent = dbIdent;
  }
}
