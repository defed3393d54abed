/*
 * Holds shared string constants for the i18n code: short keys for texts in generated XML
 * documents, two property names, and the pieces of the default resource file path. The class has
 * no methods and no state beyond these fields.
 */
package de.elvotec.idea.util.i18n;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.4 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ResourceBundleConstants {
	// keys used in generated xml documents
	public static final String WINDOW_CAPTION_TEXT = "wct";
	public static final String WINDOW_INFO_TEXT = "wit";
	public static final String GROUP_CAPTION_TEXT = "gct";
	public static final String TABULATOR_TEXT = "tat";
	public static final String TABULATOR_INFO_TEXT = "tit";
	public static final String HORIZONTAL_FIELD_LABEL = "hfl";
	public static final String VERTICAL_FIELD_LABEL = "vfl";
	public static final String BUTTON_TOOLTIP_TEXT = "btt";
	public static final String BUTTON_TEXT = "but";
	public static final String GROUP_TABLE_CAPTION_TEXT = "gtc";
	public static final String MENU_ITEM_TEXT = "mit";
	public static final String POPUP_MESSAGE_TEXT = "pmt";
	public static final String REPORT_MESSAGE_TEXT = "rmt";

	public static final String GLOBAL_RESOURCEBUNDLE_UNIQUE_PROPERTY_NAME = "de.elvotec.idea.util.resourcebundle";
	public static final String REDDOT_DEBUG_SHOWKEYS = "reddot.debug.showkeys";

	/**
	 * Joined with defaultResourceFilePathName this gives
	 * /de/elvotec/idea/util/i18n/resource.properties, the same file CisResourceBundle loads for
	 * English from its own package.
	 */
	public static String _properties = ".properties";
	public static String defaultResourceFilePathName = "/de/elvotec/idea/util/i18n/resource";
}
