/*
 * Turns search-engine document records into locale-specific records, enriched for indexing.
 * processContentList runs processContent on each record and joins the results. processContent
 * loads the record's content and copies its constraint and appearance-period data onto the record.
 * It then makes one record per locale, each with its own MIME data, and, unless the status set
 * says enrichment is done, adds declared attributes, hidden CIS_ fields and a CIS_CONSTRAINT
 * field. The helpers write attributes straight into the records passed to them through
 * BAO.DocumentRecord(), so records are changed in place; processContent and addDeclaredAttributes
 * catch any exception, log it on the full-text-search logger and carry on.
 */
package com.weldero.deliveryserver.taskqueue.impl;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.taskqueue.api.Status;
import com.weldero.deliveryserver.taskqueue.model.Task;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.searchengine.CommonSearchEngineConstants.ProcessStatus;
import de.elvotec.dbaccess.xmaps.searchengine.DocumentRecord;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationConstants;
import de.elvotec.idea.bb.attrdecl.AttributeDeclarationUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.CantResolveLocaleException;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.impl.BasicTagTarget;
import de.elvotec.liveserver.tagging.impl.ContentTagTarget;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.ExprConstraintInfo;
import de.elvotec.xmaps.searchengine.SearchEngineConstants;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;
import de.elvotec.xmaps.searchengine.util.SearchEngineFieldHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds only static methods; the logger below is the only shared state.
 */
@RevisionInfo(revision = "$Revision: 1.23 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TaskQueueProcessorUtils {

  /**
   * Receives every trace, info and ignore message written by the methods of this class.
   */
  private static Logger fulltextsearchLogger = LoggerFactory
      .getLogger(BasicLoggerConstants.FULLTEXTSEARCH);

  /**
   * Marks the task for removal by setting its status to REMOVE; nothing else on the task is
   * touched.
   */
  public static void setTaskStatusCheckSuccess(Task task) {
    task.setStatus(Status.REMOVE);
  }

  /**
   * Results are joined in input order, and one input record may yield no records (missing content
   * or a caught exception), one, or one per locale. processContent catches its own exceptions, so
   * one failing record does not stop the loop.
   */
  public static List<DocumentRecord> processContentList(Session session,
      List<DocumentRecord> documentRecords,
      Set<ProcessStatus> statusProcessed, String action,
      boolean updateMetadataOnlyMode) {
    List<DocumentRecord> result = new ArrayList<DocumentRecord>();

    for (DocumentRecord documentRecord : documentRecords) {
      result.addAll(processContent(session, documentRecord, statusProcessed,
          action, updateMetadataOnlyMode));
    }
    return result;
  }

  /**
   * Takes the given DocumentRecord, gets the status Information and enriches
   * the DocumentRecord and replicates it accordingly to the locales.<br>
   * 
   * @param documentRecord
   *          the DocumentRecord to process
   * @return the processed DocumentRecords
   */
  public static List<DocumentRecord> processContent(Session session, DocumentRecord documentRecord,
      Set<ProcessStatus> statusProcessed,
      String action, boolean updateMetadataOnlyMode) {

    List<DocumentRecord> resultList = new ArrayList<DocumentRecord>();

    try {
      // Short-circuit when LOCALIZATION is done and either ENRICHED is done or the action is
      // "deleteList". For example, the status set {LOCALIZATION} with action "deleteList" returns
      // a one-element list holding the very same record instance.
      if ((statusProcessed.contains(ProcessStatus.ENRICHED) || "deleteList"
          .equals(action))
          && (statusProcessed.contains(ProcessStatus.LOCALIZATION))) {
        // everything done no need to do more
        resultList.add(documentRecord);
        return resultList;
      }

      // determine the list of declared attributes
      Map<String, List<AttributeDeclarationEntry>> seAttrDecl = null;

      // Declarations are loaded only when enrichment will run, under the same condition that
      // guards the addDeclaredAttributes call, so a null map is never used there. A missing
      // declaration gives an empty map, which adds no declared attributes.
      if (!statusProcessed.contains(ProcessStatus.ENRICHED)
          && !"deleteList"
              .equals(action)) {
        AttributeDeclaration attributeDeclaration = AttributeDeclarationUtils
            .getAttributeDeclaration(null);
        seAttrDecl = (attributeDeclaration != null ? BAO
            .AttributeDeclaration().getFastAccessRepresentation(
                attributeDeclaration,
                AttributeDeclarationConstants.RepresentationType.ACCESS_SE)
            : new HashMap<String, List<AttributeDeclarationEntry>>());
      }

      String prjID = BAO.DocumentRecord().getProjectKey(documentRecord);
      String cntID = BAO.DocumentRecord().getContentKey(documentRecord);

      fulltextsearchLogger
          .trace("processContentList action={}  get Content: prj={}/cntID={}",
              new Object[] { action, prjID, cntID });

      StandardContent content = null;
      // For "deleteList" the content stays null. The helpers used below (constraint, period,
      // locale and MIME lookups) all check for null content.
      if (!"deleteList"
          .equals(action)) {
        content = ContentUtilities.getContentSimple(prjID, cntID);
      }
      // For any other action, content that cannot be loaded drops the record: an empty list is
      // returned and nothing is indexed for it.
      if (!"deleteList"
          .equals(action) && content == null) {
        fulltextsearchLogger.info(
            "processContentList({}) problem:cannot get Content: cntID={}/prjID={}",
            new Object[] { action, cntID, prjID });
        return resultList;
      }

      SearchEngineConstants.ConstraintPolicy constraintPolicy = SearchEngineUtils
          .getConstraintPolicy();
      // Constraint and period data are written onto the original record before the per-locale
      // copies are made. Period fields are left out in metadata-only mode, and with the
      // DATABASE_ONLY policy neither is written.
      if (SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY != constraintPolicy) {
        getConstraintInformationFromContent(documentRecord, content);
        if (!updateMetadataOnlyMode) {
          getPeriodInformationFromContent(documentRecord, content);
        }
      }

      // determine the locale-dependent docRecords to enrich
      Map<String, DocumentRecord> recordsToEnrich = new HashMap<String, DocumentRecord>();

      // When localization is already done, the record is kept under its own language. Otherwise
      // one copy per locale from getAppropriateLocales is made, and each gets that locale as
      // langID. The map is keyed by locale string, so a repeated locale keeps only the last copy,
      // and an empty locale list yields an empty result, not the original record.
      if (statusProcessed.contains(ProcessStatus.LOCALIZATION)) {
        recordsToEnrich.put(documentRecord.getLangID(), documentRecord);
        getMimeTypeInformation(documentRecord, content);
      } else {
        String langID = documentRecord.getLangID();
        List<String> localesToProcess = getAppropriateLocales(prjID, content,
            langID);
        for (String locale : localesToProcess) {
          // replicate the record to treat the locales separately
          DocumentRecord docRecordLocalized = (DocumentRecord) DBReplicationVisitor
              .defaultReplicate(documentRecord);
          docRecordLocalized.setLangID(locale);

          getMimeTypeInformation(docRecordLocalized, content);

          recordsToEnrich.put(locale, docRecordLocalized);
        }
      }

      // do we have to enrich the data?
      if (!statusProcessed.contains(ProcessStatus.ENRICHED)
          && !"deleteList"
              .equals(action)) {

        // A group path "a/b" becomes "/a/b/". When the project uniqueness flag is set, every slash
        // is replaced by a dot, giving ".a.b.".
        String grpHierarchy = "/" + content.getContentGroup().getPath() + "/";
        if (ProjectPropertyUtils.getProjectUniquess(prjID)) {
          grpHierarchy = BasicStringTool.replace(grpHierarchy, "/", ".");
        }
        // The type name is lowercased, and the sync id is turned into text, so sync id 12 becomes
        // versionID "12".
        String type = BAO.StandardContent().getTypeName(content).toLowerCase();
        String versionID = Integer.toString(content.getSyncId());
        Date createdTimestamp = BAO.StandardContent().getCreationDate(content);
        Date modifiedTimestamp = BAO.StandardContent().getLastModifiedDate(
            content);

        // Returns the per-locale records in the map's iteration order, which HashMap does not
        // define.
        List<DocumentRecord> enrichedRecords = addDeclaredAttributes(session, seAttrDecl, prjID,
            recordsToEnrich, content, type, grpHierarchy, versionID,
            createdTimestamp, modifiedTimestamp, updateMetadataOnlyMode);
        
        // add constraints to the records
        if ((constraintPolicy != SearchEngineConstants.ConstraintPolicy.DATABASE_ONLY) && (!updateMetadataOnlyMode)) {
          // addConstraints reads the constraint data from the first record only and writes the
          // result into every record.
          enrichedRecords = addConstraints(enrichedRecords, content);
        }

        resultList.addAll(enrichedRecords);
      } else {
        // Reached when enrichment is done or the action is "deleteList"; the localized records are
        // returned without enrichment.
        resultList.addAll(recordsToEnrich.values());
      }
    } catch (Exception ex) {

      // Records are only added to resultList at the end, so an exception here usually leaves the
      // returned list empty.
      fulltextsearchLogger.info("processContentList({}) problem:{}", ex,
          new Object[] { action, ex.toString() });

    }
    return resultList;
  }

  /**
   * private helper method to get the constraint information from a Content
   * to enrich the DocumentRecord.
   */
  private static void getConstraintInformationFromContent(
      DocumentRecord docRecord, StandardContent content) {

    // Null or empty constraints add nothing. Each constraint is converted on its own;
    // getConstraintInformation returns null only for attribute constraints whose mode is not 0,
    // and those are skipped.
    if (content != null) {
      Constraints constraints = content.getConstraints();
      if (constraints != null && !BAO.Constraints().areEmpty(constraints)) {
        Iterator<Constraint> iter = BAO.Constraints().iterator(constraints);
        if (iter != null) {
          while (iter.hasNext()) {
            Constraint constraint = (Constraint) iter
                .next();

            ExprConstraintInfo constraintInfo = getConstraintInformation(constraint);
            if (constraintInfo != null) {
              BAO.DocumentRecord().addConstraintInformation(docRecord,
                  constraintInfo);
            }
          }
        }
      }
    }
  }

  /**
   * private helper method to get the period information from a Content to
   * enrich the DocumentRecord.
   */
  private static void getPeriodInformationFromContent(
      DocumentRecord docRecord, StandardContent content) {

    if (content != null) {
      Period period = content.getAppearance();
      long from_ms, to_ms;

      if (period != null) {
        // Negative bounds are raised to 0, so a dateFrom of -5 is stored as "0". With no period
        // the range is 0 to Long.MAX_VALUE, written as "0" and "9223372036854775807", which spans
        // every millisecond value.
        from_ms = Math.max(0, period.getDateFrom());
        to_ms = Math.max(0, period.getDateTo());
      } else {
        from_ms = 0;
        to_ms = Long.MAX_VALUE;
      }

      // Each CIS_ attribute is written together with the type string that SearchEngineFieldHelper
      // gives for that predefined field name.
      BAO.DocumentRecord().setAttribute(docRecord,
          "CIS_DATEFROM", Long.toString(from_ms));
      BAO.DocumentRecord().setAttributeType(
          docRecord,
          "CIS_DATEFROM",
          SearchEngineFieldHelper
              .getTypeStrOfPredefinedField("CIS_DATEFROM"));
      BAO.DocumentRecord().setAttribute(docRecord,
          "CIS_DATETO", Long.toString(to_ms));
      BAO.DocumentRecord().setAttributeType(
          docRecord,
          "CIS_DATETO",
          SearchEngineFieldHelper
              .getTypeStrOfPredefinedField("CIS_DATETO"));

    }
  }

  /**
   * private helper method for getConstraintInformationFromContent() - to get
   * the constraint Information from a Content to enrich the DocumentRecord.
   */

  private static ExprConstraintInfo getConstraintInformation(
      Constraint constraint) {

    ExprConstraintInfo result = null;
    // Type code 0 is handled as an attribute constraint and 3 as an expression constraint. Every
    // other code yields an info whose expression is null, which later makes
    // getProcessedConstraintString return "<DB_CONSTRAINT/>".
    int constraintType = BAO.Constraint().getType(constraint);
    switch (constraintType) {
    case 0:
      AttributeConstraint attrConstraint = (AttributeConstraint) AttributeConstraint.class
          .cast(constraint);
      // Only mode 0 builds "attribute operator value" joined by single spaces; for example,
      // attribute "price", an operator named "<" and value 5 give "price < 5". Other modes leave
      // result null.
      if (attrConstraint.getMode() == 0) {
        final StringBuilder expression = new StringBuilder(
            attrConstraint.getAttribute());
        expression.append(' ');
        expression.append(BAO.AttributeConstraint()
            .getOperatorName(attrConstraint));
        expression.append(' ');
        expression.append(BAO.AttributeConstraint().getValue(attrConstraint)
            .toString());
        result = new ExprConstraintInfo(expression.toString());
      }
      break;

    case 3:
      ExpressionConstraint exprConstraint = (ExpressionConstraint) ExpressionConstraint.class
          .cast(constraint);
      // The stored expression is used word for word, with no rewriting.
      result = new ExprConstraintInfo(exprConstraint.getExpression());
      break;

    default:
      // other constraint types are not supported here, instead DB
      // is used
      result = new ExprConstraintInfo(null);
      break;
    }

    return result;
  }

  /**
   * private helper method to add the constraint attribute into all records,
   * using the constraint information of the first record.
   * 
   * @return the given list
   */
  private static List<DocumentRecord> addConstraints(
      List<DocumentRecord> records, StandardContent content) {

    // A null or empty list is returned unchanged. Only the first record's constraint data is read,
    // but the string is built separately for each record's own locale.
    if (records != null && !records.isEmpty()) {
      DocumentRecord constraintHolder = records.get(0);

      // When the content does not allow constraint preparation, every record gets
      // "<DB_CONSTRAINT/>" whatever constraints exist.
      if (content.getPrepareConstraint4Search()) {
        List constraintList = BAO.DocumentRecord().getConstraintInformations(
            constraintHolder);
        // A null or empty constraint list gives every record "<NO_CONSTRAINT/>", so the field is
        // always filled in.
        if (constraintList != null && !constraintList.isEmpty()) {
          for (DocumentRecord recordToBeProcessed : records) {
            String locale = recordToBeProcessed.getLangID();
            String processedConstraintString = getProcessedConstraintString(
                content, locale, constraintList);

            BAO.DocumentRecord().setAttribute(recordToBeProcessed,
                "CIS_CONSTRAINT",
                processedConstraintString);

            BAO.DocumentRecord()
                .setAttributeType(
                    recordToBeProcessed,
                    "CIS_CONSTRAINT",
                    SearchEngineFieldHelper
                        .getTypeStrOfPredefinedField("CIS_CONSTRAINT"));

          }
        } else {
          // No constraint condition found, so reserve the field with no
          // constraint
          for (DocumentRecord recordToBeProcessed : records) {
            BAO.DocumentRecord().setAttribute(recordToBeProcessed,
                "CIS_CONSTRAINT",
                "<NO_CONSTRAINT/>");

            BAO.DocumentRecord()
                .setAttributeType(
                    recordToBeProcessed,
                    "CIS_CONSTRAINT",
                    SearchEngineFieldHelper
                        .getTypeStrOfPredefinedField("CIS_CONSTRAINT"));

          }

        }

      } else {
        for (DocumentRecord recordToBeProcessed : records) {
          // It is forbidden to prepare the constraint for later search
          BAO.DocumentRecord().setAttribute(
              recordToBeProcessed,
              "CIS_CONSTRAINT",
              "<DB_CONSTRAINT/>");

          BAO.DocumentRecord()
              .setAttributeType(
                  recordToBeProcessed,
                  "CIS_CONSTRAINT",
                  SearchEngineFieldHelper
                      .getTypeStrOfPredefinedField("CIS_CONSTRAINT"));

        }
      }
    }

    return records;
  }

  /**
   * private helper method to add the locale-dependent and declared attributes
   * into the records.
   * 
   * @return the given records enriched by searchengine-specific attributes.
   */
  private static List<DocumentRecord> addDeclaredAttributes(Session session,
      Map<String, List<AttributeDeclarationEntry>> seAttrDecl,
      String prjID,
      Map<String, DocumentRecord> recordsToEnrich, StandardContent content,
      String type, String grpHierarchy, String versionID,
      Date createdTimestamp, Date modifiedTimestamp, boolean updateMetadataOnlyMode) {

    // contains the given records, enriched by the metadata
    List<DocumentRecord> resultList = new ArrayList<DocumentRecord>();

    try {

      // One parser, built from the session, serves every declaration entry and locale in this
      // call.
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
          .createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));

      // Holds lowercased field names, so keys that differ only in case clash. For example, "Title"
      // followed by "title" keeps the first and logs and skips the second.
      Set<String> alreadyUsedFieldNames = new HashSet<String>();

      if (seAttrDecl != null && !seAttrDecl.isEmpty()) {
        for (List<AttributeDeclarationEntry> entryList : seAttrDecl.values()) {
          for (AttributeDeclarationEntry entry : entryList) {
            String scope = entry.getScope();
            // In metadata-only mode, entries with scope "string", "string_indexed" or
            // "string_indexed_casesens" are skipped before any other check.
            if (updateMetadataOnlyMode && ("string".equals(scope) || "string_indexed".equals(scope) || "string_indexed_casesens".equals(scope))
                 ) {
              continue;
            }
            // An entry whose project name is non-empty and differs from prjID is skipped, as is
            // one with an empty key; an empty or null project name applies to every project.
            String seKey = entry.getStringValue().trim();
            String prjName = entry.getProjectName();
            String inlineFunction = entry.getInlineFunction();

            // check restrictions to project and distinct key-values
            if ((prjName != null && prjName.length() != 0 && !prjName
                .equals(prjID)) || (seKey == null || seKey.length() <= 0)) {
              continue;
            }
            // The name is reserved before checking whether the content has the attribute, so an
            // entry the content lacks still blocks later entries with the same key. Entries
            // skipped for project or key do not reserve names.
            boolean conflict = !alreadyUsedFieldNames.add(seKey.toLowerCase());
            if (conflict) {
              fulltextsearchLogger
                  .info(
                      "SEIolet.addDeclaredAttributes(prj={}) problem: fieldname-conflict ({})",
                      new Object[] { prjID, seKey });
              continue;
            }

            // get values and set them into the record(s)
            if (BAO.StandardContent().hasAttribute(content, entry.getPath())) {
              for (String localeString : recordsToEnrich.keySet()) {
                // Each locale key is parsed and turned back into text for a lookup with
                // LocalePolicy.NONE. A null value sets nothing, and the inline function runs only
                // when one is given.
                Locale locale = LocaleUtils.toLocale(localeString);

                try {
                  String value = BAO.StandardContent()
                      .getAttributeValuesAsString(content, entry.getPath(),
                          LocaleUtils.toString(locale), LocalePolicy.NONE);
                  if (value != null) {
                    if (!BasicStringTool.isEmptyString(inlineFunction)) {
                      value = inlineFunctionParser.handleFunctions(value,
                          inlineFunction);
                    }
                    BAO.DocumentRecord().setAttribute(
                        recordsToEnrich.get(localeString), seKey, value);
                    BAO.DocumentRecord().setAttributeType(
                        recordsToEnrich.get(localeString), seKey,
                        entry.getScope());
                  }
                } catch (CantResolveLocaleException resLocEx) {
                  // A locale that cannot be resolved is logged as ignored and the loop moves on to
                  // the next locale of the same entry.
                  fulltextsearchLogger.ignore(
                      "VerityTaskQueueProcessor.addDeclaredAttributes.",
                      resLocEx);
                }
              }
            }

          } // end for
        } // end for
      } // end if seAttrDecl!=null..

    } catch (Exception nex) {

      // Any other failure ends the declared-attribute loop early, but the hidden fields below are
      // still written to every record.
      fulltextsearchLogger.info(
          "addDeclaredAttributes failed problem: {}", nex,
          new Object[] { nex.toString() });
    }
    // hidden fields

    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    // The date format declared above has no zone suffix, so created, modified and added times are
    // written in the JVM default time zone. The tagging service is fetched once for all records.
    TaggingService taggingService = TaggingServiceFactory.getTaggingService();
    // in all records!
    for (DocumentRecord dr : recordsToEnrich.values()) {
      // CIS_TYPE and CIS_GROUP are left out in metadata-only mode. The sync id, timestamps,
      // CIS_ANALYSE and CIS_TAGINFO are written in both modes.
      if (!updateMetadataOnlyMode) {
        BAO.DocumentRecord()
            .setAttribute(dr, "CIS_TYPE", type);
        BAO.DocumentRecord()
            .setAttributeType(
                dr,
                "CIS_TYPE",
                SearchEngineFieldHelper
                    .getTypeStrOfPredefinedField("CIS_TYPE"));

        BAO.DocumentRecord().setAttribute(dr,
            "CIS_GROUP", grpHierarchy);
        BAO.DocumentRecord()
            .setAttributeType(
                dr,
                "CIS_GROUP",
                SearchEngineFieldHelper
                    .getTypeStrOfPredefinedField("CIS_GROUP"));
      }
      BAO.DocumentRecord().setAttribute(dr,
          "CIS_SYNCID", versionID);
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_SYNCID",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_SYNCID"));

      BAO.DocumentRecord().setAttribute(dr,
          "CIS_CREATED",
          df.format(createdTimestamp));
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_CREATED",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_CREATED"));

      BAO.DocumentRecord().setAttribute(dr,
          "CIS_MODIFIED",
          df.format(modifiedTimestamp));
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_MODIFIED",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_MODIFIED"));

      // CIS_ADDED is the time of this call, so it changes each time the record is processed again.
      BAO.DocumentRecord().setAttribute(dr,
          "CIS_ADDED", df.format(new Date()));
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_ADDED",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_ADDED"));

      // beforePersist is called only while getSeindex returns null, and CIS_ANALYSE gets whatever
      // getSeindex returns after that call.
      if (content.getSeindex() == null) {
        BAO.StandardContent().beforePersist(content);
      }

      BAO.DocumentRecord().setAttribute(dr,
          "CIS_ANALYSE",
          content.getSeindex());
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_ANALYSE",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_ANALYSE"));

      // set the tagging
      BasicTagTarget target = new ContentTagTarget(dr.getPrjID(),
          dr.getCntID(), LocaleUtils.newLocale(dr.getLangID()));
      // The registry key is built from the record's project, for example
      // "reddot.xmaps.projects.P1.searchEngineTagStorageProject" for project P1.
      String tagStorageProject = RegistryUtils.getValue("reddot.xmaps.projects." + dr.getPrjID() + "." + "searchEngineTagStorageProject");
      String tagIDs = taggingService.getIdsOfAssignedTags(session, target,tagStorageProject);
      // A null tag result becomes an empty string, so CIS_TAGINFO is set on every record.
      if (tagIDs == null) {
        tagIDs = "";
      }

      BAO.DocumentRecord().setAttribute(dr,
          "CIS_TAGINFO",
          tagIDs);
      BAO.DocumentRecord()
          .setAttributeType(
              dr,
              "CIS_TAGINFO",
              SearchEngineFieldHelper
                  .getTypeStrOfPredefinedField("CIS_TAGINFO"));

      // adds the new record
      resultList.add(dr);
    }

    // Holds the same record objects as recordsToEnrich, each now carrying the added fields.
    return resultList;
  }
  
  /**
   * private helper method to adjust the string value for the constraint
   * information to write it into the DocumentRecord.
   */
  private static String getProcessedConstraintString(StandardContent content,
      String locale, List constraintList) {
    // result stays null unless processing stops early. Two expressions e1 and e2 give
    // "<CONSTRAINT>( e1 ) AND ( e2 )</CONSTRAINT>", while a null expression or a failed
    // replacement anywhere returns "<DB_CONSTRAINT/>" and drops the parts built so far.
    String result = null;

    StringBuilder resultConstraint = new StringBuilder("<CONSTRAINT>");
    Iterator constraintIter = constraintList.iterator();
    while (constraintIter.hasNext()) {
      ExprConstraintInfo constraintInfo = (ExprConstraintInfo) constraintIter
          .next();
      String expression = constraintInfo.getExpression();
      if (expression == null) {
        // stop! A further call write no more into the string
        result = "<DB_CONSTRAINT/>";
        break;
      }

      // handles each constraint expression one at a time. An AND at
      // the end of each expression creates a combination of the
      // expression with each other
      ConstraintTranslationDatas datas = new ConstraintTranslationDatas(
          content, LocaleUtils.toLocale(locale));
      // A fresh data object and parser are made for each expression, so replacementOk reports only
      // on the expression just replaced, in this record's locale.
      InlineFunctionParser inlineFunctionParser = InlineFunctionUtils
          .createInlineFunctionParser(datas);
      String replacedExpression = inlineFunctionParser
          .replaceInlineExpression(expression);
      if (!datas.replacementOk()) {
        result = "<DB_CONSTRAINT/>";
        // stop! A further call write no more into the string
        break;
      } else {
        resultConstraint.append("( ").append(replacedExpression).append(" )");

        // the next one exists?
        if (constraintIter.hasNext()) {
          resultConstraint.append(" AND ");
        }
      }
    } // end while
    // An empty list would give "<CONSTRAINT></CONSTRAINT>"; addConstraints calls this only with a
    // non-empty list.
    resultConstraint.append("</CONSTRAINT>");

    return (result != null ? result : resultConstraint.toString());
  }

  /**
   * Creates a list of locales depending on the LocalePolicy with respect of
   * concrete locale
   * 
   * @return the locales to process
   */
  public static List<String> getAppropriateLocales(String projectID,
      StandardContent aContent, String localeDescription) {
    // With null content the policy is set to ANY and the description to "allLocales", so every
    // locale listed for the project in the registry is returned.
    LocalePolicy mode = null;

    List<String> localesToProcess = new ArrayList<String>();
    if (aContent == null) {
      mode = LocalePolicy.ANY;
      localeDescription = "allLocales";// since we do not have a content we
      // take it for granted
    } else {
      mode = SearchEngineUtils.getSearchEngineLocalePolicy(projectID, aContent);
    }
    // For ANY or DEFAULT, "allLocales" (in any case) returns the project's registry locales
    // without checking the content, and an empty registry list is logged and gives an empty
    // result. Any other description gives just that one locale, parsed and turned back into text.
    if (mode == LocalePolicy.ANY || mode == LocalePolicy.DEFAULT) {// may take
                                                                   // all
                                                                   // locales
      // from project
      if ("allLocales".equalsIgnoreCase(localeDescription)) {
        String[] projectLocales = RegistryUtils
            .getValues("reddot.xmaps.projects." + projectID + "." + "locales");
        if (!BasicStringTool.isStringArrayEmpty(projectLocales)) {

          localesToProcess.addAll(Arrays.asList(projectLocales));
        } else {
          fulltextsearchLogger.info(
              "get appropriate locales no projectLocales available");
        }

      } else {
        Locale locale = LocaleUtils.toLocale(localeDescription);
        localesToProcess.add(LocaleUtils.toString(locale));
      }
    }

    else {// may take only locales by subsistence of concrete content

      // For other policies, only locales in which the content actually has a value are returned. A
      // single requested locale with no value gives an empty list.
      ContentLocalizedValueSet lvs = BAO.StandardContent().getData(aContent);
      if ("allLocales".equalsIgnoreCase(localeDescription)) {

        Iterator iter = BAO.ContentLocalizedValueSet().getLocaleKeys(lvs)
            .iterator();
        while (iter.hasNext()) {
          Locale locale = LocaleUtils.toLocale((String) iter.next());
          if (BAO.ContentLocalizedValueSet().hasValue(lvs, locale)) {
            localesToProcess.add(LocaleUtils.toString(locale));
          }
        }

      } else {
        Locale locale = LocaleUtils.toLocale(localeDescription);
        if (BAO.ContentLocalizedValueSet().hasValue(lvs, locale)) {
          localesToProcess.add(LocaleUtils.toString(locale));
        }
      }
    }
    return localesToProcess;
  }
  /**
   * private helper method to get the MimeType from a BLOB, or - if there is no
   * BLOB - makes a similar kind of information from a type of content.
   */
  private static void getMimeTypeInformation(DocumentRecord docRecord,
      StandardContent content) {

    // set defaults
    docRecord.setBlobSize(-1);
    // These defaults, size -1 and "application/octet-stream", stay when content is null.
    docRecord.setMimeType("application/octet-stream");

    if (content != null) {
      String language = docRecord.getLangID();
      LocalePolicy policy = SearchEngineUtils.getSearchEngineLocalePolicy(
          BAO.DocumentRecord().getProjectKey(docRecord), content);
      Locale locale = LocaleUtils.newLocale(language);

      ContentData cntData = BAO.StandardContent().getNoEx(content, locale,
          policy);

      // When there is no data for this locale under the policy, the size becomes 0 and the MIME
      // type stays "application/octet-stream".
      if (cntData == null) {
        docRecord.setBlobSize(0);
      } else {
        BLOB blob = cntData.getBlob();

        docRecord.setBlobSize(BAO.BLOB().getSize(blob));
        // Content type 2 takes the BLOB's own MIME type, 0 or 1 gives "text/xml", 7 gives
        // "text/html", and any other code gives "text/plain". For example, type 5 becomes
        // "text/plain".
        if (2 == content.getType()) {
          docRecord.setMimeType(BAO.BLOB().getMimeType(blob));
        } else if (0 != content.getType()
            && 1 != content.getType()) {
          if (7 == content.getType()) {
            docRecord.setMimeType("text/html");
          } else {
            docRecord.setMimeType("text/plain");
          }
        } else {
          docRecord.setMimeType("text/xml");
        }
      }
    }
  }

}
