/*
 * Provides static helpers for the import: two that read and store preview content in the object
 * naming service under a key built from the session, project and content, and one that applies a
 * list of tag assignment elements to a content through an ImportTaggingProcessor. Both preview
 * methods use the same naming service, so content bound by bindPreviewContent can be returned
 * later by fetchPreviewContent for the same session and project wherever the two key builders
 * produce the same key.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.tagging.TagParameterValue;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.List;

import org.w3c.dom.Element;

@RevisionInfo(
    revision = "$Revision: 62798 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ImportContentHelper {

	private static final Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

	/**
	 * Returns the bound object only when it is a StandardContent; a null lookup result or an
	 * object of another type yields resultContent instead, which may itself be null.
	 */
	public static StandardContent fetchPreviewContent(Session session,
			String prjID, String contentName, StandardContent resultContent) {

		final ObjectNamingService ons = ObjectNamingService.getInstance();
		final String key = ObjectNamingKeyUtils.getContentPreviewStructuredKey(session, contentName, prjID);
		final StandardContent content;
		final Object obj = ons.lookup(key);
		if (obj instanceof StandardContent) {
			content = (StandardContent) obj;
		} else {
			content = resultContent;
		}

		return content;
	}

	public static void bindPreviewContent(Session session, String prjID, StandardContent content) {
		final ObjectNamingService ons = ObjectNamingService.getInstance();
		final String key = ObjectNamingKeyUtils.getContentPreviewStructuredKey(session, content, prjID);
		ons.bindPreviewContent(session, key, content);

	}

	public static void handleTagAssignments(ImportProcessingContext importContext,
			List<Element> tagAssignments, String projectId, String contentName, ContentImportDefinition importDefinition,
			IoletSession session) {
		// A single try block covers the whole loop, so the first exception is logged as critical,
		// the remaining elements are not processed, and nothing is rethrown to the caller.
		try {
			ImportTaggingProcessor importTaggingProcessor = new ImportTaggingProcessor(importContext.getSession(),
					importContext);
			for (Element tagAssignmentElement : tagAssignments) {
				// Each element is handled according to its mode attribute. Add writes
				// overwrite=false and set writes overwrite=true onto the element, then both assign
				// tags. The three delete modes unassign tags and leave the element unchanged. Any
				// other mode is skipped.
				String mode = tagAssignmentElement.getAttribute("mode");

				if (TagParameterValue.ADD.getParamValue().equals(mode)) {
					tagAssignmentElement.setAttribute("overwrite", "false");
					importTaggingProcessor.process(TaggingMode.ASSIGNTAGS, tagAssignmentElement, projectId, contentName,
							LocaleUtils.toLocale(importDefinition.getLocaleString(), null));
				} else if (TagParameterValue.SET.getParamValue().equals(mode)) {
					tagAssignmentElement.setAttribute("overwrite", "true");
					importTaggingProcessor.process(TaggingMode.ASSIGNTAGS, tagAssignmentElement, projectId, contentName,
							LocaleUtils.toLocale(importDefinition.getLocaleString(), null));
				} else if (TagParameterValue.DELETE.getParamValue().equals(mode)) {
					importTaggingProcessor.process(TaggingMode.UNASSIGNTAGS, tagAssignmentElement, projectId, contentName,
							LocaleUtils.toLocale(importDefinition.getLocaleString(), null));
				} else if (TagParameterValue.DELETE_ALL.getParamValue().equals(mode)) {
					importTaggingProcessor.process(TaggingMode.UNASSIGNTAGS, tagAssignmentElement, projectId, contentName,
							LocaleUtils.toLocale(importDefinition.getLocaleString(), null));
				} else if (TagParameterValue.DELETE_TYPES.getParamValue().equals(mode)) {
					importTaggingProcessor.process(TaggingMode.UNASSIGNTAGS, tagAssignmentElement, projectId, contentName,
							LocaleUtils.toLocale(importDefinition.getLocaleString(), null));
				}
			}
		} catch (final Exception e) {
			contentLogger.critical("", e, new Object[0]);
		}
	}

}
