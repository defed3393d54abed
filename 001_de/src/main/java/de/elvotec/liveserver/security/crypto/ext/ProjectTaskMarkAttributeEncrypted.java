/*
 * Marks stored attributes for encryption in bounded batches. The constructor builds a query filter
 * from the parameters: either attributes whose encryption mode is -1, or those not at mode 1 whose
 * path fits the given pattern set. execute runs that filter in one transaction, sets mode 1 on
 * each accepted attribute, reports each decision through updateProcessInfo, and commits. The
 * result carries the processed and error counts, so a caller can rerun the task until nothing is
 * left.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.util.concurrent.task.AbstractProjectTask;
import de.elvotec.liveserver.util.concurrent.task.ProjectTaskResult;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Project task - marks IDEA Attributes according to given config.
 */
@RevisionInfo(
    revision = "$Revision: 1.17 $",
    name = "$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskMarkAttributeEncrypted extends AbstractProjectTask {

  public static final String ID = ProjectTaskMarkAttributeEncrypted.class.getName();
  public static final String PARAM_SYSTEM_KEY_ID = "PARAM_SYSTEM_KEY_ID";
  /**
   * The constructor reads this key as an Integer. -1 selects the migration of mode -1 attributes;
   * any other value, or none, selects the pattern branch, which needs a non-empty Set of
   * AttributePattern under PARAM_ATTRIBUTE_PATTERN.
   */
  public static final String PARAM_CIPHER_MODE = "PARAM_CIPHER_MODE";
  public static final String PARAM_ATTRIBUTE_PATTERN = "PARAM_ATTRIBUTE_PATTERN";
  private static final Logger log = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
  private Filter filter;
  /**
   * Stays null in mode -1, which makes matches return null for every attribute.
   */
  private Set<AttributePattern> attributePattern;
  /**
   * Holds -1 or 1, chosen once in the constructor; -1 makes execute mark every fetched attribute
   * regardless of patterns.
   */
  private int mode;

  /**
   * Constructor to use this task.
   */
  public ProjectTaskMarkAttributeEncrypted(IoletSession session, String processInfoKey, DBIdent db, Map parameters)
          throws IllegalArgumentException {

    super(session, processInfoKey, db, parameters);
    Integer cipherMode = (Integer) parameters.get(PARAM_CIPHER_MODE);

    // A null cipher mode falls through to the pattern branch, so a missing parameter behaves like
    // any value other than -1.
    if (cipherMode != null && cipherMode == -1) {
      this.filter = CipherFilterFactory.getEncryptionModeEqualsFilter(-1);
      mode = -1;
    } else {

      attributePattern = (Set<AttributePattern>) parameters.get(PARAM_ATTRIBUTE_PATTERN);
      if (attributePattern == null || attributePattern.size() < 1) {
        throw new IllegalArgumentException("Invalid attribute patterns specified.");
      }

      Filter[] filters = new Filter[2];
      filters[0] = CipherFilterFactory.getEncryptionModeNotEqualsFilter(1);
      filters[1] = CipherFilterFactory.getAttributePathFilter(attributePattern);

      // The path filter can come back null for the given patterns, and that is rejected the same
      // way as an empty set.
      if (filters[1] == null) {
        throw new IllegalArgumentException("Invalid attribute patterns specified.");
      }
      this.filter = FilterImpl.and(filters);
      mode = 1;
    }

  }

  @Override
  public ProjectTaskResult execute(DBIdent db) {
    ProjectTaskResult taskResult = null;

    TransactionHandler tha = null;
    try {
      tha = TransactionHandlerUtils.newTransactionHandler(db);

      tha.beginIfFirst();
      Database database = DatabaseServiceImpl.getDatabase(db);

      // attribute DAO
      Query query = database.newDaoQuery(74);
      // Each run handles at most 100 attributes in one transaction; callers repeat the task until
      // processed items reach zero. Enough rows are fetched to also cover the 1000 ignored items.
      query.setMaxResults(100 + 1000);
      query.setFilter(this.filter);

      if (log.isDebugEnabled()) {
        log.debug(getMessagePrefix() + "Executing query.");
      }

      QueryResult result = database.executeQuery(tha, query, null, 0);

      if (log.isDebugEnabled()) {
        log.debug(getMessagePrefix() + "Executed query.");
      }

      boolean ignoreIteration = false;
      int ignoredIterations = 0;
      int processedItems = 0;
      int errorCount = 0;

      Iterator i = result.getIterator();
      // The loop ends at 100 counted items, 1000 ignored ones, a stop request or the last row.
      // Null rows raise neither counter.
      while (i.hasNext() && processedItems < 100 && !isStopped() && ignoredIterations < 1000) {
        ignoreIteration = false;
        Attribute attribute = (Attribute) i.next();

        if (attribute == null) {
          continue;
        }

        // The source is needed because pattern matching below checks it along with the path, which
        // the database filter alone does not.
        AttributeConstants.Source source = BAO.Attribute().getSourceIndex(attribute);
        String sourceIndexString = BAO.Attribute().getSourceIndexAsString(attribute);
        String name = attribute.getName();
        String path = attribute.getPath();

        // don't allow tampering with sensitive data!
        if (path.startsWith("reddot.idea.lsrepo.") || path.startsWith("config.global.") || path.startsWith("cis.")) {
          // Skipped rows count only against the 1000-ignore limit, so a block of reserved paths
          // cannot stall the batch forever.
          ignoredIterations++;
          continue;
        }

        // don't allow tampering with sensitive reddot attributes except password attributes!
        if (path.startsWith("reddot.") && !attribute.getPasswordFlag()) {
          ignoredIterations++;
          continue;
        }

        // The database filter already narrowed rows by path, but a row may still fail its
        // pattern's source check here and be ignored.
        AttributePattern pattern = matches(path, source);
        String message = null;

        try {
          // In mode -1 pattern is always null, so the mode check alone lets every fetched
          // attribute through.
          if (pattern != null || mode == -1) {
            // mark attribute encrypted
            attribute.setEncryptionMode(1);

            String patternString = (pattern != null) ? "Pattern: " + pattern.getPattern() + "." : "";
            message = "SUCCESS: Attribute marked encrypted: " + name + ". " + patternString + "\n"
                    + "       Attribute path: " + path + " Owner: " + sourceIndexString;
          } else {
            // Only this branch sets the flag; a success or a caught exception both count as
            // processed.
            ignoreIteration = true;
            message = "IGNORED: Attribute NOT marked encrypted: "
                    + name + ". No matching pattern found.\n"
                    + "       Attribute path: " + path + " Owner: " + sourceIndexString;
          }
          if (log.isDebugEnabled()) {
            log.debug(getMessagePrefix() + message);
          }

        } catch (RuntimeException e) {
          // A failure adds to both errorCount and processedItems. For example, 100 failing rows
          // end the loop with processedItems 100 and errorCount 100.
          message = "ERROR: Attribute NOT marked encrypted: "
                  + name + ".\n"
                  + "       Attribute path: " + path + " Owner: " + sourceIndexString;
          if (log.isWarnEnabled()) {
            log.warn(getMessagePrefix() + message, e);
          }
          errorCount++;
        }

        if (message != null) {
          updateProcessInfo(message);
        }

        if (ignoreIteration) {
          ignoredIterations++;
        } else {
          processedItems++;
        }
      }

      if (log.isDebugEnabled()) {
        log.debug(getMessagePrefix() + "Processed items: " + processedItems + " / Error count: " + errorCount);
      }

      // The commit is completed by cleanup in the finally block, where isCommitComplete is
      // checked.
      tha.commitOnCleanup();

      taskResult = new ProjectTaskResult(db, processedItems);
      taskResult.setErrorCount(errorCount);

    } catch (DatabaseException e) {
      // On a database failure taskResult stays null, and null is returned to the caller.
      String message = "Can not execute. Reason: " + e.getMessage();
      if (log.isWarnEnabled()) {
        log.warn(getMessagePrefix() + message, e);
      }
      updateProcessInfo(message);
    } finally {
      // tha is null when creating the handler itself failed, and then there is nothing to clean up
      // or report.
      if (tha != null) {
        tha.cleanup(true);

        boolean commited = tha.isCommitComplete();
        if (!commited) {
          // A failed commit reports every processed item as an error. For example, 100 processed
          // with 2 errors becomes 100 errors.
          if (taskResult != null) {
            taskResult.setErrorCount(taskResult.getProcessedItems());
          }
          String message = "Transaction commit failed.";
          if (log.isWarnEnabled()) {
            log.warn(getMessagePrefix() + message);
          }
          updateProcessInfo(message);
        }
      }
    }
    return taskResult;
  }

  @Override
  public String getId() {
    return ID;
  }

  /**
   * Checks if path and source index matches attributePattern.
   *
   * @param path
   * @param source
   * @return AttributePattern
   */
  private AttributePattern matches(String path, AttributeConstants.Source source) {

    // Only mode -1 leaves the set null.
    if (attributePattern == null) {
      return null;
    }

    // The first pattern that matches both path and source wins, in the set's iteration order, and
    // that pattern is named in the success message.
    for (AttributePattern pattern : attributePattern) {
      if (pattern.matches(path, source)) {
        return pattern;
      }
    }
    return null;
  }
}
