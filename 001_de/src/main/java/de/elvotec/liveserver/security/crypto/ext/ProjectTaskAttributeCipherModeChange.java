/*
 * Re-encrypts or decrypts stored attributes in batches, moving them to the cipher mode given in
 * the parameters. The constructor checks the parameters and builds one query filter. For cipher
 * mode 2 the filter picks attributes encrypted with the given system key. For other modes it picks
 * attributes already in the target mode, plus either those encrypted with the previous key or,
 * when no previous key is given, password-flagged ones. execute runs one capped query inside a
 * transaction, skips attributes under excluded path prefixes, changes or marks the rest, and
 * commits on cleanup, returning processed and error counts or null when the query fails.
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
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.util.concurrent.task.AbstractProjectTask;
import de.elvotec.liveserver.util.concurrent.task.ProjectTaskResult;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Iterator;
import java.util.Map;

/**
 * ProjectTask implementation to perform collective encryption/decryption operation for attributes or password.
 */
@RevisionInfo(revision = "$Revision: 1.22 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"serial"})
public class ProjectTaskAttributeCipherModeChange extends AbstractProjectTask {

   /** Id. */
   public static final String ID = ProjectTaskAttributeCipherModeChange.class.getName();
   /** Parameter key value for system key id. Value type is {@link Integer}. */
   public static final String PARAM_SYSTEM_KEY_ID = "PARAM_SYSTEM_KEY_ID";
   /** Parameter key value for system key id before change. Value type is {@link Integer}. */
   public static final String PARAM_SYSTEM_KEY_ID_PREVIOUS = "PARAM_SYSTEM_KEY_ID_PREVIOUS";
   /** Parameter key value for future cipher mode. Value type is {@link Integer}. */
   public static final String PARAM_CIPHER_MODE = "PARAM_CIPHER_MODE";
   
   /** Logger. */
   private static final Logger log =
      LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);
   
   /** Filter. */
   private Filter filter;
   /** Previous system key id. */
   private int previousSystemKeyId;
   /** Cipher mode. */
   private int cipherMode;

   /**
    * Constructor.
    * 
    * @param session Session.
    * @param processInfoKey Process info key.
    * @param db DB ident.
    * @param parameters Parameters.
    * @throws IllegalArgumentException if an invalid parameter was set.
    */
   public ProjectTaskAttributeCipherModeChange(final IoletSession session,
      final String processInfoKey, final DBIdent db, final Map parameters)
      throws IllegalArgumentException {
      super(session, processInfoKey, db, parameters);

      // Both parameters must be present as Integers; a missing one aborts construction, while a
      // value of another type fails the cast with a ClassCastException rather than an
      // IllegalArgumentException.
      Integer systemKeyId = (Integer) parameters.get(PARAM_SYSTEM_KEY_ID);
      if (systemKeyId == null) {
         throw new IllegalArgumentException("SystemKeyId not set.");
      }
      Integer cipherMode = (Integer) parameters.get(PARAM_CIPHER_MODE);
      if (cipherMode == null) {
         throw new IllegalArgumentException("CipherMode not set.");
      }

      this.cipherMode = cipherMode.intValue();
      
      // The filter is built once here and reused by every execute call. In mode 2
      // previousSystemKeyId keeps its default 0 but is never read, because the check in execute
      // short-circuits on 2 != cipherMode.
      if (this.cipherMode == 2) {
         //all attributes encrypted with the system key
         filter = CipherFilterFactory.getEncryptionEqualsFilter(systemKeyId);
      } else {
         //all attributes with the given cipher mode, or encrypted with the previous key (or password flagged)
         Integer previousId = (Integer) parameters.get(PARAM_SYSTEM_KEY_ID_PREVIOUS);
         // With a previous key, rows still encrypted with it are included so they can be moved off
         // that key; the id is kept for the comparison in execute.
         if (previousId != null) {
            Filter filter1 = CipherFilterFactory.getEncryptionModeEqualsFilter(this.cipherMode);
            Filter filter2 = CipherFilterFactory.getEncryptionEqualsFilter(previousId);
            filter = FilterImpl.or(filter1, filter2);
            previousSystemKeyId = previousId.intValue();
         } else {
            Filter filter1 = CipherFilterFactory.getEncryptionModeEqualsFilter(this.cipherMode);
            Filter filter2 = CipherFilterFactory.getPasswordFlagEqualsFilter(true);
            filter = FilterImpl.or(filter1, filter2);
            // Integer.MIN_VALUE acts as a no-key value, so the comparison with
            // attr.getEncryption() in execute is unequal for any other key id; for example,
            // encryption 5 gives 5 != MIN_VALUE.
            previousSystemKeyId = Integer.MIN_VALUE;
         }
      }
   }
   

   @Override
   public ProjectTaskResult execute(final DBIdent db) {
      // processedItems counts every attribute that passes the path-prefix test, including ignored
      // and failed ones; errorCount counts only those whose change threw.
      int processedItems = 0;
      int errorCount = 0;
      boolean commited = false;
      
      ProjectTaskResult taskResult = null;
      TransactionHandler tha = null;
      
      try {
         // All attribute changes below are made inside this transaction and are kept only if the
         // commit in the finally block completes.
         tha = TransactionHandlerUtils.newTransactionHandler(db);
         tha.beginIfFirst();
         
         Database database = DatabaseServiceImpl.getDatabase(db);

         // Query type 74 is capped at 100 rows, and the loop also stops at 100 processed items, so
         // one call handles at most one batch.
         Query query = database.newDaoQuery(74);
         query.setMaxResults(100);
         query.setFilter(filter);

         if (log.isDebugEnabled()) {
            log.debug(getMessagePrefix() + "Executing query.");
         }
         QueryResult result = database.executeQuery(tha, query, null, 0);
         if (log.isDebugEnabled()) {
            log.debug(getMessagePrefix() + "Executed query.");
         }
         
         Attribute attr;
         AttributeConstants.Source source;
         BaseDeclaration declaration;
         String attrName;
         String attrPath;
         String sourceIndexString;
         Iterator iterator = result.getIterator();
         // When isStopped() turns true the loop ends early, and the changes made so far still go
         // through the commit below.
         while (iterator.hasNext() && processedItems < 100 && !isStopped()) {
            attr = (Attribute) iterator.next();
            // Null entries are skipped without being counted.
            if (attr == null) {
               continue;
            }
            // Source and owner string are read before the path test because they feed the log
            // messages and the declaration lookup.
            source = BAO.Attribute().getSourceIndex(attr);
            sourceIndexString = BAO.Attribute().getSourceIndexAsString(attr);
            attrName = attr.getName();
            // Attributes failing the prefix test are neither changed nor counted, so a batch can
            // process fewer than 100 attributes even when the query returned 100 rows.
            attrPath = attr.getPath();
            // skip repository, global config, cis and non-password reddot attributes
            if (!attrPath.startsWith("reddot.idea.lsrepo.")
               && !attrPath.startsWith("config.global.")
               && !attrPath.startsWith("cis.")
               && (!attrPath.startsWith("reddot.") || attr.getPasswordFlag())) {
               
               //verify if encryption mode must be changed
               String logMessage = null;
               // The ignored case needs all four conditions: target mode is not 2, the attribute
               // is in mode 0, it is not under the previous key, and it is not a registry
               // attribute. Example: with target 1 and previous key 5, a user attribute in mode 0
               // with encryption 7 is only logged and counted. The same attribute with encryption
               // 5 goes to the else branch and is changed.
               if (2 != cipherMode
                  && 0 == attr.getEncryptionMode()
                  && previousSystemKeyId != attr.getEncryption()
                  && AttributeConstants.Source.REGISTRY != source) {
                  // set log message only
                  logMessage = "IGNORED: Attribute NOT changed: " + attrName
                     + " to mode " + cipherMode + ". \n       Attribute path: "
                     + attrPath + " (empty). Owner: " + sourceIndexString;
                  updateProcessInfo(logMessage);
                  if (log.isDebugEnabled()) {
                     log.debug(logMessage);
                  }
               } else {
                  try {
                     // An empty path skips the change and only resets the mode to 0.
                     if (!BasicStringTool.isEmptyString(attr.getPath())) {
                        // Only target mode 1 consults the declaration store. Other modes call
                        // changeEncryptionState directly and leave logMessage null, so no process
                        // info is added for them.
                        if (cipherMode == 1) {
                           // a matching declaration in the declaration store decides about encryption
                           String projectId = db.getProjectId();
                           DeclarationStoreService declarationStoreService = 
                               (DeclarationStoreService)Startup.getDiscoverSingleton().get(SingletonEnum.DECLARATIONSTORESERVICE);
                           DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();
                           // The lookup uses project, source and path, so the same path under a
                           // different source can match another declaration or none.
                           declaration = declarationStore.getAttributeDeclaration(
                               projectId, source, attrPath);
                           if (declaration != null) {
                              // A matching declaration that is not marked encrypted leaves the
                              // value untouched and sets mode 0. When no declaration matches, the
                              // attribute is changed anyway.
                              if (declaration.getStandardActionHelper().encrypted()) {
                                 BAO.Attribute().changeEncryptionState(attr, cipherMode);
                                 logMessage = "SUCCESS: Attribute changed: " + attrName
                                     + " to mode " + cipherMode
                                     + " by matching declaration " + declaration.getName()
                                     + ".\n       Attribute path: " + attrPath
                                     + ". Owner: " + sourceIndexString;
                              } else {
                                 // only set encryption mode to none
                                 attr.setEncryptionMode(0);
                                 logMessage = "IGNORED: Attribute NOT changed: " + attrName
                                     + " to mode " + cipherMode + " by matching declaration "
                                     + declaration.getName()
                                     + ".\n       Attribute path: " + attrPath + ". Owner: "
                                     + sourceIndexString;
                              }
                           } else {
                              BAO.Attribute().changeEncryptionState(attr, cipherMode);
                              logMessage =  "SUCCESS: Attribute changed: " + attrName
                                  + " to mode " + cipherMode + ". No matching declaration.\n"
                                  + "       Attribute path: " + attrPath
                                  + ". Owner: " + sourceIndexString;
                           }
                        } else {
                           BAO.Attribute().changeEncryptionState(attr, cipherMode);
                        }

                        if (log.isDebugEnabled()) {
                           log.debug(getMessagePrefix() + logMessage);
                        }
                     } else {
                        attr.setEncryptionMode(0);
                        logMessage = "IGNORED: Attribute NOT changed: " + attrName
                           + " to mode " + cipherMode + ". \n       Attribute path: "
                           + attrPath + " (empty). Owner: " + sourceIndexString;                      
                     }
                  } catch (RuntimeException e) {
                     // A RuntimeException from the lookup or the change affects only this
                     // attribute. It is logged, the mode is set to -1, errorCount rises, and the
                     // loop moves on to the next row.
                     logMessage = "ERROR: Attribute NOT encrypted: " + attrName
                        + " to mode " + cipherMode + "\n       Attribute path: "
                        + attrPath + ". Owner: " + sourceIndexString;
                     if (log.isWarnEnabled()) {
                        log.warn(getMessagePrefix() + logMessage, e);
                     }
                     // Mark the attribute as failed.
                     attr.setEncryptionMode(-1);
                     errorCount++;
                  }
                  
                  if (logMessage != null) {
                     updateProcessInfo(logMessage);
                  }
                  // Ignored and failed attributes count here too, toward the 100-item cap.
                  processedItems++;
               }
            }
         }

         if (log.isDebugEnabled()) {        
            log.debug(getMessagePrefix() 
                + "Processed items: " + processedItems 
                + " / Error count: " + errorCount);
         }
         
         // commitOnCleanup only requests the commit. The commit itself happens in
         // tha.cleanup(true) in the finally block, and isCommitComplete reports whether it
         // finished.
         tha.commitOnCleanup();
         
         // taskResult is created only after the loop, so a DatabaseException leaves it null and
         // execute returns null.
         taskResult = new ProjectTaskResult(db, processedItems);
         taskResult.setErrorCount(errorCount);
      } catch (DatabaseException e) {
         String errorMessage = "Can not execute. "
            + "Reason: " + e.getMessage();
         if (log.isWarnEnabled()) {
            log.warn(getMessagePrefix() + errorMessage, e);
         }
         updateProcessInfo(errorMessage);
      } finally {
         // tha is null only if creating the handler failed, in which case there is nothing to
         // clean up.
         if (tha != null) {
            tha.cleanup(true);
            commited = tha.isCommitComplete();
            if (!commited) {
               if (taskResult != null) {
                  // When the commit did not complete, every processed item is reported as an
                  // error. For example, 100 processed with 3 errors becomes 100 errors.
                  taskResult.setErrorCount(taskResult.getProcessedItems());
               }
               String logMessage = "Transaction commit failed.";
               if (log.isWarnEnabled()) {
                  log.warn(getMessagePrefix() + logMessage);
               }
               updateProcessInfo(logMessage);
            }
         }
      }
      
      return taskResult;
   }
   

   @Override
   public String getId() {
      // The class name serves as the task id.
      return ID;
   }
}
