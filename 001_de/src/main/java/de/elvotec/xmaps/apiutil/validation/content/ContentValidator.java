/*
 * Contract CoaContentValidationServiceImpl delegates to: init receives content and locale first,
 * then checkCondition and check run, and getCoaContent supplies the content for the pre-check
 * comparison.
 */
package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

@RevisionInfo(
   revision = "$Revision: 1.4 $",
   name     = "$Name: 11.0.0.329_201201102318 $"
)
public interface ContentValidator {

   public void init(final CoaContent content, final Locale locale);

   public boolean checkCondition();

   public CoaValidationResult check(final CoaSession session);

   public CoaContent getCoaContent();
}
