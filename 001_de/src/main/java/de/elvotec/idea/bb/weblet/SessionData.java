package de.elvotec.idea.bb.weblet;

import de.elvotec.idea.bb.weblet.support.AttributeDialogData;

import java.util.HashMap;

/**
 * The data the attribute dialogs keep in a session: the dialog being edited, the URL to return
 * to, the locales shown side by side and further named values.
 */
public class SessionData extends HashMap<String, Object> {

	/**
	 * The map entries hold the further named values; the typed fields below are separate from
	 * them.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as fields, not map entries, so map methods such as get, keySet or clear neither see nor
	 * reset them.
	 */
	private AttributeDialogData dialogData;
	private String dialogUrl;
	private boolean dialogDisable;
	/**
	 * Both locales stay null until set, which the getters report as the default locale.
	 */
	private String dialogLocale_1;
	private String dialogLocale_2;

	public AttributeDialogData getDialogData() {
		return dialogData;
	}

	public void setDialogData(AttributeDialogData dialogData) {
		this.dialogData = dialogData;
	}

	public String getDialogUrl() {
		return dialogUrl;
	}

	public void setDialogUrl(String dialogUrl) {
		this.dialogUrl = dialogUrl;
	}

	/**
	 * @return whether only the localisable fields of the dialog may be edited
	 */
	public boolean isDialogDisable() {
		return dialogDisable;
	}

	public void setDialogDisable(boolean dialogDisable) {
		this.dialogDisable = dialogDisable;
	}

	/**
	 * @return the first locale shown when localising, null for the default
	 */
	public String getDialogLocale_1() {
		return dialogLocale_1;
	}

	public void setDialogLocale_1(String dialogLocale_1) {
		this.dialogLocale_1 = dialogLocale_1;
	}

	/**
	 * @return the second locale shown when localising, null for the default
	 */
	public String getDialogLocale_2() {
		return dialogLocale_2;
	}

	public void setDialogLocale_2(String dialogLocale_2) {
		this.dialogLocale_2 = dialogLocale_2;
	}
}
