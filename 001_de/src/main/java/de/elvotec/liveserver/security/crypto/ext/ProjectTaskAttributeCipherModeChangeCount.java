/*
 * Counts the attributes selected by a cipher-mode filter, reading the same required parameters as
 * ProjectTaskAttributeCipherModeChange. The constructor builds the filter. execute runs one
 * uncapped count query of DAO type 74 in a transaction and returns a result whose processed-item
 * number is that count, or null when database access fails.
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
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.util.concurrent.task.AbstractProjectTask;
import de.elvotec.liveserver.util.concurrent.task.ProjectTaskResult;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;

/**
 * Attribute counter for project task {@link ProjectTaskAttributeCipherModeChange}.
 */
@RevisionInfo(revision = "$Revision: 1.8 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"serial"})
public class ProjectTaskAttributeCipherModeChangeCount extends AbstractProjectTask {
   
   /** Id. */
   public static final String ID = ProjectTaskAttributeCipherModeChangeCount.class.getName();

   /** Logger. */
   private static final Logger log = LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
   
   /** Filter. */
   private Filter filter;

   /**
    * Constructor.
    * 
    * @param session Session.
    * @param processInfoKey Process info key.
    * @param db DB ident.
    * @param parameters Parameters.
    * @throws IllegalArgumentException if an invalid parameter was set.
    */
   public ProjectTaskAttributeCipherModeChangeCount(final IoletSession session,
      final String processInfoKey, final DBIdent db, final Map parameters) throws IllegalArgumentException {
      super(session, processInfoKey, db, parameters);

      // The parameter keys are taken from the change task so one parameter map can drive both
      // tasks. A missing value throws, as it does there.
      Integer systemKeyId = (Integer) parameters.get(ProjectTaskAttributeCipherModeChange.PARAM_SYSTEM_KEY_ID);
      if (systemKeyId == null) {
         throw new IllegalArgumentException("SystemKeyId not set.");
      }
      Integer cipherMode = (Integer) parameters.get(ProjectTaskAttributeCipherModeChange.PARAM_CIPHER_MODE);
      if (cipherMode == null) {
         throw new IllegalArgumentException("CipherMode not set.");
      }
      // For modes other than 2 only the mode-equality filter is used, without the previous-key or
      // password-flag alternatives the change task ORs in. The count can therefore be lower than
      // the number of rows the change task visits.
      if (cipherMode.intValue() == 2) {
         filter = CipherFilterFactory.getEncryptionEqualsFilter(systemKeyId);
      } else {
         filter = CipherFilterFactory.getEncryptionModeEqualsFilter(cipherMode);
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

         // No row limit is set, so the count covers all matching attributes rather than one batch
         // of 100.
         Query query = database.newDaoQuery(74);
         query.setFilter(filter);

         if (log.isDebugEnabled()) {
            log.debug(getMessagePrefix() + "Executing count query.");
         }
         // count returns the number of matching rows without loading the attributes.
         int count = database.count(tha, query);

         taskResult = new ProjectTaskResult(db, count);
      } catch (DatabaseException e) {
         String errorMessage = "Can not execute. "
            + "Reason: " + e.getMessage();
         if (log.isWarnEnabled()) {
            log.warn(getMessagePrefix() + errorMessage, e);
         }
         updateProcessInfo(errorMessage);
      } finally {
         // Cleanup runs on success and failure alike. It passes false where the change task passes
         // true after requesting a commit, since nothing is modified here.
         TransactionHandlerUtils.cleanup(tha, false);
      }

      return taskResult;
   }
   

   @Override
   public String getId() {
      return ID;
   }
}
