/*
 * Fills a metainfo element from a search hit's attributes: each mode-map entry not set to "none"
 * becomes a child element carrying the attribute value and its mode. A highlighting child is added
 * whenever the hit has that attribute.
 */
package de.elvotec.xmaps.content.displayitem;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 64763 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentDisplayItemHelper {

	private ContentDisplayItemHelper() {

	}

	public static void createMetaDataElements(final DocumentRecord currentHit, final Element metaInfoElement, String subTagMetaInfo, Map<String, String> metainfoMap) {
		Element result = metaInfoElement;

		// With a sub-tag other than empty or "notag", children go under that named child of
		// metaInfoElement instead of into it directly.
		if (!StringUtils.isEmptyString(subTagMetaInfo) && !"notag".equals(subTagMetaInfo)) {
			result = DOMHelper.getChildElementByName(metaInfoElement, subTagMetaInfo);
		}

		Iterator<Entry<String, String>> i = metainfoMap.entrySet().iterator();
		while (i.hasNext()) {
			Entry<String, String> entry = i.next();
			// "dc:title" becomes "dc_title", and that name is used both to read the hit attribute
			// and as the element name.
			String nodename = entry.getKey().replace(':', '_');
			String mode = entry.getValue();

			if ("none".equals(mode)) {
				continue;
			}

			String value = DocumentRecordUtils.getAttribute(currentHit, nodename);
			// Elements are created through metaInfoElement but appended to result, which can be
			// its sub-tag child.
			Element newElem = StringTool.createInfoElementChild(metaInfoElement, nodename, value, mode, /* escapeXml */true);
			newElem.setAttribute("mode", mode);
			result.appendChild(newElem);
		}

		// highlighting is always added in xml mode
		String highlightingValue = DocumentRecordUtils.getAttribute(currentHit, "highlighting");
		if (highlightingValue != null) {
			String mode = "xml";
			Element newElem = StringTool.createInfoElementChild(metaInfoElement, "highlighting", highlightingValue, mode, /* escapeXml */true);
			newElem.setAttribute("mode", mode);
			result.appendChild(newElem);
		}
	}
}
