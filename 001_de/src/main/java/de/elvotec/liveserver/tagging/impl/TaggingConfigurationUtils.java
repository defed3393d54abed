package de.elvotec.liveserver.tagging.impl;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.CoaContentControllerFactoryInternal;

import org.w3c.dom.Document;

/**
 * Helpers of the tagging configurations.
 */
public final class TaggingConfigurationUtils {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.TAGGING);

    private TaggingConfigurationUtils() {
    }

    /**
     * Reads the XML of a released content that holds part of a tagging configuration (suggestion
     * list, blacklist), in the content's default locale.
     *
     * @return the document, or null if project or content are empty or the content can't be read
     */
    public static Document getDocument(String project, String content) {
        // An empty project or content name means the part isn't configured. It returns null at
        // once, with no read and no warning.
        if (project == null || project.isEmpty() || content == null || content.isEmpty()) {
            return null;
        }
        Document result = null;
        // Any failure while reading or parsing is caught and logged. Callers only ever see a
        // document or null and need just a null check.
        try {
            CoaContent coaContent = CoaContentControllerFactoryInternal.getCoaContentController().readCoaContent(null, project, content, 1);
            if (coaContent != null) {
                CoaContentData data = coaContent.getCoaContentData(null, "any", false);
                if (data != null && data.getText() != null) {
                    result = DOMHelper.parse(data.getText());
                }
            }
        } catch (Exception e) {
            logger.warn("can't read tagging content " + project + "/" + content, e);
        }
        // Also reached when the content exists but has no text or data, and after the exception
        // above, which then gives two warnings.
        if (result == null) {
            logger.warn("tagging content not found: {}/{}", project, content);
        }
        return result;
    }
}
