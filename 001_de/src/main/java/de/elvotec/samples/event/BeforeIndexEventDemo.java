/*
 * Logs every entry of the parameter map passed to beforeIndexEvent, then takes the "content" and
 * "contentData" objects from it and prints the content name and text. For a content named
 * testContent.html it replaces the text with a fixed paragraph.
 */
package de.elvotec.samples.event;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.util.Map;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.2 $")
public class BeforeIndexEventDemo {

	/**
	 * This is the method that gets called by the installed listener.
	 * 
	 * @param paramMap a map with references to objects.
	 */
	public void beforeIndexEvent(final Map<Object, Object> paramMap) {

		for (Map.Entry<Object, Object> entry : paramMap.entrySet()) {
			Console.out.println("BeforeIndexEventDemo.beforeIndexEvent paramMap key:'" + entry.getKey() + "' value:'" + entry.getValue() + "'");
		}

		// extract objects from paramMap
		CoaContent coaContent = (CoaContent)paramMap.get("content");
		// Both keys are cast without checks, so the map must hold a CoaContent under "content" and
		// a CoaContentData under "contentData".
		CoaContentData coaContentData = (CoaContentData)paramMap.get("contentData");
		Console.out.println("BeforeIndexEventDemo.beforeIndexEvent content: '" + coaContent.getName() + "'");
		Console.out.println("BeforeIndexEventDemo.beforeIndexEvent contentData:" + coaContentData.getText());

		if ("testContent.html".equals(coaContent.getName())) {
			Console.out.println("BeforeIndexEventDemo.beforeIndexEvent testContent.html - new content: <p>neuer text</p>");
			// The new text is set on the object taken from the map, so any holder of that same
			// object sees it; nothing is put back into the map.
			coaContentData.setText("<p>neuer text</p>");
		}
	}
}
