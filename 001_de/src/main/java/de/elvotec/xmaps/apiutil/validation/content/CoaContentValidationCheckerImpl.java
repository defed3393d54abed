package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.validation.CoaValidationService;
import de.elvotec.api.validation.content.CoaContentValidationChecker;
import de.elvotec.api.validation.content.CoaContentValidationService;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.apiutil.validation.CoaValidationCheckerImpl;

import java.util.Locale;

/**
 * Performs validation checks and collects the result of all included {@link de.elvotec.api.validation.CoaValidationService CoaValidationServices}.
 * This implementation works on {@link de.elvotec.api.validation.content.CoaContentValidationService CoaContentValidationServices}, so the {@link de.elvotec.api.common.content.CoaContent
 * CoaContent} to be validated is shared between the {@link de.elvotec.api.validation.content.CoaContentValidationService CoaContentValidationServices}.
 *
 */
@RevisionInfo(
   revision = "$Revision: 1.3 $",
   name     = "$Name: 11.0.0.329_201201102318 $"
)
public class CoaContentValidationCheckerImpl extends CoaValidationCheckerImpl implements CoaContentValidationChecker {

   /**
    * Content and locale are stored once and handed to every content validation service before it
    * runs, so all services check the same content.
    */
   private CoaContent       coaContent;
   private Locale           locale;

   @Override
   public void setCoaContent(CoaContent coaContent, Locale locale) {
      this.coaContent = coaContent;
      this.locale = locale;
   }

   /**
    * Every service run by this checker must be a CoaContentValidationService, otherwise the cast
    * throws ClassCastException. The content set last is passed to init, so setCoaContent has to be
    * called before checking.
    */
   @Override
   protected void preCheck(final CoaValidationService service) {
      super.preCheck(service);
      final CoaContentValidationService contentService = (CoaContentValidationService) service;
      contentService.init(coaContent, locale);
   }
}
