/*
 * Picks a delegate ContentValidator from the configured type, gated by a license check, and
 * forwards content setup, the pre-check and validation to it. newInstance builds the service and
 * runs the session init, so the delegate exists before the checker's preCheck calls
 * init(CoaContent, Locale), which must in turn run before checkCondition reads the delegate's
 * content. check keeps the delegate's results only when it returned ACCEPTED, narrows them with
 * the results-filter entries, and rejects the content if any kept result also matches a
 * results-total entry.
 */
package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationConstants;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.api.validation.content.CoaContentValidationService;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.validation.CoaValidationResultImpl;
import de.elvotec.xmaps.apiutil.validation.CoaValidationServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RevisionInfo(
   revision = "$Revision: 1.13 $",
   name     = "$Name: 11.0.0.329_201201102318 $"
)
public class CoaContentValidationServiceImpl extends CoaValidationServiceImpl implements CoaContentValidationService {

   private static Logger       validationserviceLogger = LoggerFactory.getLogger(BasicLoggerConstants.VALIDATIONSERVICE);

   /**
    * Source of every setting used here: the type is read once in init, while the pre-check content
    * type and the filter entries are read again on each call.
    */
   private ParameterHandler    parameterHandler;

   /**
    * Set in init(CoaSession) only for the Web Compliance Manager type, to the real validator or,
    * without a license, to NoLicenseContentValidator; any other type leaves it null.
    */
   private ContentValidator    contentValidator;

   /**
    * Runs the session init right after construction, so callers get a service whose delegate is
    * already chosen.
    */
   public static CoaContentValidationServiceImpl newInstance(CoaSession session, String name, ParameterHandler parameterHandler) {
      final CoaContentValidationServiceImpl result = new CoaContentValidationServiceImpl(name, parameterHandler);
      result.init(session);
      return result;
   }

   private CoaContentValidationServiceImpl(String name, ParameterHandler parameterHandler) {
      super("CoaContentValidationService", name);

      this.parameterHandler = parameterHandler;
   }

   /**
    * Only the Web Compliance Manager type needs the WCMV license module, checked at the current
    * time; every other type passes.
    */
   private boolean checkLicense(String type) {
      boolean result = true;
      if ("Web Compliance Manager".equals(type)) {
         result = ServerLicenses.getInstance().hasLicenseModule("WCMV", System.currentTimeMillis());
      }
      return result;
   }

   private void init(CoaSession session) {
      contentValidator = null;

      String type = parameterHandler.getParameter(ContentValidationServiceConstants.CVS_TYPE);
      // Appends ':' and the configured type to the type set through the base class constructor.
      setType(getType() + ":" + type);
      if (checkLicense(type)) {
         if ("Web Compliance Manager".equals(type)) {
            contentValidator = WCMValidationService.newInstance(session, parameterHandler);
         }
      } else {
         contentValidator = new NoLicenseContentValidator(type);
         validationserviceLogger.warn("No valid license found for Web Compliance Manager Validation.");
      }
   }

   @Override
   public void init(CoaContent coaContent, Locale locale) {
      contentValidator.init(coaContent, locale);
   }

   @Override
   public boolean checkCondition() {
      boolean result = false;

      // The toInt default -1 lets every content type through; for example a value of 7 calls the
      // delegate only for content of type 7 and returns false for content of type 0.
      int contentType = BasicStringTool.toInt(parameterHandler.getParameter(ContentValidationServiceConstants.CVS_PRECHECK_CONTENTTYPE), -1);
      if (contentType == -1 || contentType == contentValidator.getCoaContent().getContentType()) {
         result = contentValidator.checkCondition();
      }
      return result;
   }

   @Override
   public CoaValidationResult check(CoaSession session) {
      // Starts as NOT_CHECKED with no entries and stays so unless the delegate returns ACCEPTED,
      // so a NOT_CHECKED or REJECTED delegate result contributes nothing.
      CoaValidationResultImpl result = new CoaValidationResultImpl(CoaValidationConstants.ValidationResultType.NOT_CHECKED, new ArrayList<CoaValidationServiceResult>());

      CoaValidationResult checkResult = contentValidator.check(session);
      if (checkResult.getResultType() == CoaValidationConstants.ValidationResultType.ACCEPTED) {
         // With defaultAll true, no results-filter children keeps every delegate result.
         List<CoaValidationServiceResult> filtered = filter(ContentValidationServiceConstants.CVS_RESULTS_FILTER_SUB, checkResult, true);
         result.getServiceResults().addAll(filtered);

         // With defaultAll false, no results-total children matches nothing, so the content is
         // ACCEPTED; any match rejects it.
         List<CoaValidationServiceResult> totalResult = filter(ContentValidationServiceConstants.CVS_RESULTS_TOTAL_SUB, result, false);
         if (totalResult.isEmpty()) {
            result.setValidationResultType(CoaValidationConstants.ValidationResultType.ACCEPTED);
         } else {
            result.setValidationResultType(CoaValidationConstants.ValidationResultType.REJECTED);
         }
      }
      return result;
   }

   /**
    * Collects results matching any child entry under filterPath; with no children it returns all
    * results when defaultAll is set and an empty list otherwise.
    */
   private List<CoaValidationServiceResult> filter(final String filterPath, CoaValidationResult checkResult, boolean defaultAll) {
      List<CoaValidationServiceResult> result = new ArrayList<CoaValidationServiceResult>();

      RegExHelper regExHelper = new RegExHelper(RegExHelper.Type.GLOB, false);

      List<String> children = parameterHandler.getChildren(filterPath);
      if (children.isEmpty()) {
         if (defaultAll) {
            result.addAll(checkResult.getServiceResults());
         }
      } else {
         // Filters form the outer loop, so a result that matches two filter entries is added
         // twice.
         for (String filter : children) {
            for (CoaValidationServiceResult validationResult : checkResult.getServiceResults()) {
               CoaValidationServiceResult.Level level = validationResult.getLevel();

               // Keys are built as path, child and leaf, for example
               // results-filter.f1.result-filter-level; a level that yields null from EnumHelper
               // matches every level.
               CoaValidationServiceResult.Level filterLevel = EnumHelper.valueOf(CoaValidationServiceResult.Level.class, parameterHandler.getParameter(filterPath + "." + filter + "." + ContentValidationServiceConstants.CVS_RESULT_FILTER_LEVEL),
                  null);
               if (filterLevel == null || level == filterLevel) {
                  String id = validationResult.getId();

                  String filterId = parameterHandler.getParameter(filterPath + "." + filter + "." + ContentValidationServiceConstants.CVS_RESULT_FILTER_ID);
                  // An empty id pattern matches every id; otherwise the id is tested with the
                  // GLOB-mode RegExHelper.
                  if (BasicStringTool.isEmptyString(filterId) || regExHelper.contains(filterId, id, false)) {
                     result.add(validationResult);
                  }
               }
            }
         }
      }

      return result;
   }
}
