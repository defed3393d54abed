/*
 * Hooks that travel with a display-item request: ContentDisplayItemCacheFetcher puts the one from
 * SearchArgs into the iolet request, which is why the interface is Serializable. An implementation
 * supplies a timing prefix, switches for thin creation and highlighting, and a context-mode
 * override. It also gives two handleCreation variants, one for stored content and one for a
 * dynament result item.
 */
package de.elvotec.xmaps.content.displayitem;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.TargetDynamentResultItem;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 63275 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface CreationCallback extends Serializable {
	String getRttPrefix();

	boolean supportsThinCreation();

	void handleCreation(ContentDisplayItem contentDisplayItem, Element resultElement, IoletSession session, IoletRequest request, StandardContent content,
			String constraintsResult, Document document);

	void handleCreation(ContentDisplayItem contentDisplayItem, Element resultElement, IoletSession session, IoletRequest request, Map<String, String> requestedAttributePaths, TargetDynamentResultItem resultItem, String constraintsResult, Document document);

	boolean highlightWords();

	String overrideContextMode(String contextMode);
}
