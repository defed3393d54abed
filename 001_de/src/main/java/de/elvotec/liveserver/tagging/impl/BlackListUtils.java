package de.elvotec.liveserver.tagging.impl;

import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.XPathHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads blacklists: a content whose XML lists the names as <code>tags/tag-name</code> elements.
 */
public final class BlackListUtils {

    /**
     * Utility class with static methods only, so it has no instances.
     */
    private BlackListUtils() {
    }

    /**
     * @return the blacklist of the content; empty if the content can't be read
     */
    public static Blacklist initBlacklist(String project, String content) {
        Blacklist result = new Blacklist();
        Document doc = TaggingConfigurationUtils.getDocument(project, content);
        if (doc != null) {
            // The path is relative to the root element, so the root's own name is not checked;
            // only its "tags" children are searched.
            NodeList names = XPathHelper.selectNodeList(doc.getDocumentElement(), "tags/tag-name");
            if (names != null) {
                for (int i = 0; i < names.getLength(); i++) {
                    String name = DOMHelper.getTextValuesFromElement((Element) names.item(i), true);
                    // Blank or whitespace-only names are skipped. Blacklist.addTagName trims and
                    // lower-cases the others.
                    if (name != null && !name.trim().isEmpty()) {
                        result.addTagName(name);
                    }
                }
            }
        }
        return result;
    }
}
