package de.elvotec.common.util.i18n.webcomponent;

import java.util.ArrayList;
import java.util.List;

/**
 * The texts of one or more web components, to be exported for translation.
 */
public class WCLocalisation {

	private final String name;
	/**
	 * The lists are handed out as they are; callers fill them, and their order is the export
	 * order.
	 */
	private final List<WCDialogResourceBundle> dialogResources = new ArrayList<>();
	private final List<WCTextResourceBundle> textResources = new ArrayList<>();

	public WCLocalisation(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<WCDialogResourceBundle> getDialogResources() {
		return dialogResources;
	}

	public List<WCTextResourceBundle> getTextResources() {
		return textResources;
	}
}
