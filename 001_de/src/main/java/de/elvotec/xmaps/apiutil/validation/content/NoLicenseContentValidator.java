/*
 * Delegate that CoaContentValidationServiceImpl installs when the license check fails: it keeps
 * only the type, ignores content and locale, always passes its condition and reports NOT_CHECKED.
 */
package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationConstants;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.apiutil.validation.CoaValidationResultImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RevisionInfo(
   revision = "$Revision: 1.2 $",
   name     = "$Name: 11.0.0.329_201201102318 $"
)
public class NoLicenseContentValidator implements ContentValidator {

   private String type;

   public NoLicenseContentValidator(String type) {
      this.type = type;
   }

   @Override
   public CoaValidationResult check(CoaSession session) {
      // Stays NOT_CHECKED; for the Web Compliance Manager type one FATAL entry about the missing
      // license is added, but the service copies entries only from ACCEPTED results, so that entry
      // does not reach the service's own result.
      CoaValidationConstants.ValidationResultType result = CoaValidationConstants.ValidationResultType.NOT_CHECKED;
      List<CoaValidationServiceResult> list = new ArrayList<CoaValidationServiceResult>();
      if ("Web Compliance Manager".equals(type)) {
         list.add(new CoaValidationServiceResult(type, CoaValidationServiceResult.Level.FATAL, "No valid license", 0, 0, "No valid license found for Web Compliance Manager Validation.", null));
      }

      return new CoaValidationResultImpl(result, list);
   }

   @Override
   public boolean checkCondition() {
      return true;
   }

   /**
    * Ignores both arguments, so nothing from the content is kept for check.
    */
   @Override
   public void init(CoaContent content, Locale locale) {
   }

   @Override
   public CoaContent getCoaContent() {
      return null;
   }

}
