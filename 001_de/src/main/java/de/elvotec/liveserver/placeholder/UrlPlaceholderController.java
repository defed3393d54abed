/*
 * Supplies prepared URL placeholders for a pattern and its switches; a null result makes
 * UrlPlaceholder fall back to inline-function evaluation.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 64564 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface UrlPlaceholderController {

  PreparedUrlPlaceholder get(String urlPlaceholderPattern, String placeholderSwitches, WebletSession session, DSWebletRequest request);

}
