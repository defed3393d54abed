/*
 * Splits an HTML string into sections with HtmlParser and HtmlSectionSplitCallBack, then wraps the
 * callback's output in an rde-html root element carrying the namespace declarations, measuring the
 * work as a timing transaction.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.TextContentDataExtension;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.xmaps.content.HtmlSectionSplitCallBack;

@RevisionInfo(revision = "$Revision: 64739 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TextContentDataExtensionImpl extends TextDataExtensionImpl implements
        TextContentDataExtension {
    @Override
    public String split(String html) {
        String result = "";

        // Opened before parsing and ended in the finally block, so the transaction closes even
        // when parsing throws.
        final ResponseTimeTransaction rtt =
                ResponseTimer.beginTransaction("TextContentDataExtensionImpl.split", "split html");

        try {
            final HtmlSectionSplitCallBack callback = new HtmlSectionSplitCallBack();
            final HtmlParser htmlParser = new HtmlParser();
            htmlParser.parse(html, callback);
            // The closing tag is appended and the opening tag inserted at position 0, so the
            // parsed sections sit inside one rde-html element.
            result =
                    callback.getContent().append("</rde-html>")
                            .insert(0, "<rde-html " + DOMHelper.getRdeNamespacesString() + " >")
                            .internString();
        }
        finally {
            ResponseTimer.endTransaction(rtt);
        }
        return result;
    }
}
