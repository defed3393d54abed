/*
 * Counts the attributes that the pattern branch of ProjectTaskMarkAttributeEncrypted would select,
 * without changing any. The constructor builds the same filter: encryption mode not 1 and path
 * fitting the pattern set. execute runs a count query with that filter and releases the
 * transaction through TransactionHandlerUtils.cleanup with false. Because the count uses only the
 * database filter, it skips the reserved prefixes and per-source checks of the marking task and
 * can exceed what that task marks.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.util.concurrent.task.AbstractProjectTask;
import de.elvotec.liveserver.util.concurrent.task.ProjectTaskResult;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;
import java.util.Set;

/**
 * Project task - only count IDEA Attributes to be marked according to iolet parameters.
 */
@RevisionInfo(
    revision = "$Revision: 1.9 $",
    name = "$Name: 11.0.0.329_201201102318 $")
public class ProjectTaskMarkAttributeEncryptedCount extends AbstractProjectTask {

  public static final String ID = ProjectTaskMarkAttributeEncryptedCount.class.getName();
  private static final Logger log = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
  private Filter filter;

  /**
   * Constructor to use this task.
   */
  public ProjectTaskMarkAttributeEncryptedCount(IoletSession session, String processInfoKey, DBIdent db, Map parameters)
          throws IllegalArgumentException {

    super(session, processInfoKey, db, parameters);
    // The pattern set comes from the same parameter key as the marking task, and no cipher mode is
    // read, so mode -1 has no counterpart here.
    Set<AttributePattern> attributePattern = (Set<AttributePattern>) parameters
            .get(ProjectTaskMarkAttributeEncrypted.PARAM_ATTRIBUTE_PATTERN);
    if (attributePattern == null || attributePattern.size() < 1) {
      throw new IllegalArgumentException("Invalid attribute patterns specified.");
    }
    Filter[] filters = new Filter[2];
    filters[0] = CipherFilterFactory.getEncryptionModeNotEqualsFilter(1);
    filters[1] = CipherFilterFactory.getAttributePathFilter(attributePattern);
    this.filter = FilterImpl.and(filters);
  }

  @Override
  public ProjectTaskResult execute(DBIdent db) {
    ProjectTaskResult taskResult = null;

    String message = null;

    TransactionHandler tha = null;
    try {
      tha = TransactionHandlerUtils.newTransactionHandler(db);
      tha.beginIfFirst();
      Database database = DatabaseServiceImpl.getDatabase(db);

      // attribute DAO
      Query query = database.newDaoQuery(74);
      query.setFilter(this.filter);

      if (log.isDebugEnabled()) {
        log.debug(getMessagePrefix() + "Executing count query.");
      }

      // No result limit is set, so the count covers all matching rows, unlike the marking task's
      // 1100-row fetch.
      int count = database.count(tha, query);

      taskResult = new ProjectTaskResult(db, count);

    } catch (DatabaseException e) {
      // On failure taskResult stays null, and null is returned to the caller.
      message = "Can not execute. Reason: " + e.getMessage();
      if (log.isWarnEnabled()) {
        log.warn(getMessagePrefix() + message, e);
      }
      updateProcessInfo(message);
    } finally {
      // This also runs when creating the handler failed, so tha may still be null here.
      TransactionHandlerUtils.cleanup(tha, false);
    }

    return taskResult;
  }

  @Override
  public String getId() {
    return ID;
  }
}
