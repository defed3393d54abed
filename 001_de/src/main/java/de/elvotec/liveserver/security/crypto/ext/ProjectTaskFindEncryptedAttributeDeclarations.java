/*
 * Collects path patterns for attributes whose declarations are marked encrypted. The constructor
 * only fixes the filter. execute runs one query of DAO type 18 for attribute values and walks from
 * each value's attribute two parents up to its declaration. It reads the declaration's path,
 * objectclass and inheritance children and adds one AttributePattern per declaration path, plus a
 * wildcard pattern for inherited declarations. getSourceIndexFromObjectClass turns the object
 * class name into a source. Unlike the change task, all rows are read in one pass and the result
 * is marked finished whenever execute returns.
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
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.util.concurrent.task.AbstractProjectTask;
import de.elvotec.liveserver.util.concurrent.task.ProjectTaskResult;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Iterator;
import java.util.Map;

/**
 * ProjectTask implementation to find the attribute declarations of encrypted
 * attributes and collect their path patterns.
 */
@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
@SuppressWarnings({"serial"})
public class ProjectTaskFindEncryptedAttributeDeclarations extends AbstractProjectTask {

   /** Id. */
   public static final String ID = ProjectTaskFindEncryptedAttributeDeclarations.class.getName();
   /** Parameter key value for system key id. Value type is {@link Integer}. */
   public static final String PARAM_SYSTEM_KEY_ID = "PARAM_SYSTEM_KEY_ID";
   /** Parameter key value for future cipher mode. Value type is {@link Integer}. */
   public static final String PARAM_CIPHER_MODE = "PARAM_CIPHER_MODE";
   
   /** Logger. */
   private static final Logger log =
      LoggerFactory.getLogger(BasicLoggerConstants.CRYPTOGRAPHY);

   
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
   public ProjectTaskFindEncryptedAttributeDeclarations(final IoletSession session,
      final String processInfoKey, final DBIdent db, final Map parameters)
      throws IllegalArgumentException {
      super(session, processInfoKey, db, parameters);

      filter = CipherFilterFactory.getEncryptedDeclarationFilter();
   }


   @Override
   public ProjectTaskResult execute(final DBIdent db) {
      ProjectTaskResult taskResult = null;
      TransactionHandler tha = null;
      QueryResult result = null;
      
      try {
         // The inner try catches only query failures. A DatabaseException leaves result null,
         // which the else branch reports as one error instead of returning null.
         try {
            tha = TransactionHandlerUtils.newTransactionHandler(db);
            tha.beginIfFirst();

            Database database = DatabaseServiceImpl.getDatabase(db);
         
            // No maximum is set, so every matching value is iterated in this single call.
            Query query = database.newDaoQuery(18);
            query.setFilter(filter);
         
            if (log.isDebugEnabled()) {
               log.debug(getMessagePrefix() + "Executing query.");
            }
            result = database.executeQuery(tha, query, null, 0);
         } catch (DatabaseException e) {
            String errorMessage = "Can not execute. "
               + "Reason: " + e.getMessage();
            if (log.isWarnEnabled()) {
               log.warn(getMessagePrefix() + errorMessage, e);
            }
            updateProcessInfo(errorMessage);
         }

         if (result != null) {
            if (log.isDebugEnabled()) {
               log.debug(getMessagePrefix() + "Executed query.");
            }
            int processedItems = 0;
            int errorCount = 0;
            // The result is created before the loop because addResult collects patterns into it;
            // its processed count is filled in after the loop.
            taskResult = new ProjectTaskResult(db, processedItems);

            Attribute declaration = null;
            Attribute attr;
            AttributeValue attrValue;
            Iterator iterator = result.getIterator();
            // When stopped, the patterns gathered so far are still returned and the result is
            // still marked finished.
            while (iterator.hasNext() && !isStopped()) {
               attrValue = (AttributeValue) iterator.next();
               if (attrValue == null) {
                  continue;
               }
               attr = attrValue.getAttribute();
               if (attr == null) {
                  continue;
               }

               // find declaration attributes   
               String logMessage = null;
               try {
                  // The declaration is expected two levels above the attribute. A value whose
                  // attribute lacks either parent, or whose declaration lacks a path or
                  // objectclass child, is skipped uncounted, because continue bypasses the
                  // increment below.
                  declaration = attr.getParent();
                  if (declaration == null) {
                     continue;
                  }
                  declaration = declaration.getParent();
                  if (declaration == null) {
                     continue;
                  }
                  Attribute pathAttr = BAO.Attribute().getChildByNameNoEx(
                     declaration, "path");
                  Attribute ocAttr = BAO.Attribute().getChildByNameNoEx(
                     declaration, "objectclass");
                  if (pathAttr == null || ocAttr == null) {
                     continue;
                  }
                  String path = pathAttr.getValue();
                  String oc = ocAttr.getValue();
                  AttributeConstants.Source srcIdx = getSourceIndexFromObjectClass(oc);
                  // Example: path user.card with object class __UserAttribute__ gives the pattern
                  // user.card with source USER. If inheritance is true, a second pattern
                  // user.card.* with the same source follows.
                  AttributePattern pattern = new AttributePattern(path, srcIdx);
                  // addResult is called once per encrypted value, so a declaration reached through
                  // several values adds its patterns that many times.
                  taskResult.addResult(pattern);
               
                  // verify inheritance
                  Attribute inheritanceAttr = BAO.Attribute().getChildByNameNoEx(
                      declaration, "inheritance");
                  if (inheritanceAttr != null) {
                     String inheritance = inheritanceAttr.getValue();
                     // Boolean.valueOf accepts true in any letter case; a missing value or any
                     // other text counts as false.
                     if (Boolean.valueOf(inheritance)) {
                        pattern = new AttributePattern(path + ".*", srcIdx);
                        taskResult.addResult(pattern);
                     }
                  }
               
                  logMessage = "SUCCESS: Found attribute declaration: " + declaration.getName()
                     + ".\n       Path: " + path + ". Object class: "
                     + BasicStringTool.replaceFirst(oc, "_", "");
                  if (log.isDebugEnabled()) {
                     log.debug(getMessagePrefix() + logMessage);
                  }
         
               } catch (RuntimeException e) {
                  String errorMessage = "ERROR: Attribute (declaration). Maybe inconsistent database state."
                          + "\n     Reason: " + e.getMessage();
                  if (log.isWarnEnabled()) {
                     log.warn(getMessagePrefix() + errorMessage, e);
                  }
                  // A failing declaration walk gives the encrypted attribute mode -1 and counts an
                  // error. The value still counts as processed.
                  attr.setEncryptionMode(-1);
                  errorCount++;
               }
            
               if (logMessage != null) {
                  updateProcessInfo(logMessage);
               }

               processedItems++;
            }

            if (log.isDebugEnabled()) {
               log.debug(getMessagePrefix() + "Processed items: " + processedItems
                     + " / Error count: " + errorCount);
            }
            taskResult.setProcessedItems(processedItems);
            taskResult.setErrorCount(errorCount);
         } else {
            // A failed query yields zero processed items and one error.
            taskResult = new ProjectTaskResult(db, 0);
            taskResult.setErrorCount(1);
         }
      } finally {
         // Cleanup runs after the loop, so the transaction stays open while the result iterator is
         // read.
         TransactionHandlerUtils.cleanup(tha, false);
      }

      // The finished flag is set on every path that returns normally, including the failed-query
      // path.
      taskResult.setTaskFinished(true);
      return taskResult;
   }

   @Override
   public String getId() {
      return ID;
   }


   /**
    * Gets the source index for the given object class.
    * 
    * @param objectclass Object class.
    * @return Source index.
    */
   private AttributeConstants.Source getSourceIndexFromObjectClass(final String objectclass) {
      // ALL is the result for any object class not listed, including null, since each comparison
      // calls equals on the constant rather than on the argument.
      AttributeConstants.Source result = AttributeConstants.Source.ALL;
      if ("__UserAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.USER;
      } else if ("__ContentAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.CONTENT;
      } else if ("__SessionAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.SESSION;
      } else if ("__RequestAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.REQUEST;
      } else if ("__RegistryAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.REGISTRY;
      } else if ("__GroupAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.GROUP;
      } else if ("__CookieAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.COOKIE;
      } else if ("__ResponseAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.RESPONSE;
      } else if ("__PortalInstanceAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.PORTALINSTANCE;
      } else if ("__RdeIdAttribute__".equals(objectclass)) {
         result = AttributeConstants.Source.RDE_ID;
      }

      return result;
   }
}
