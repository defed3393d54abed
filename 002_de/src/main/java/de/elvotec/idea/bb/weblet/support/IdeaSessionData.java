package de.elvotec.idea.bb.weblet.support;

import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.message.MessageWebletParam;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The data of the administration screens of a weblet session: the web forms, the message weblet
 * parameters and the stack of URLs to go back to. Implemented by {@link IdeaSessionDataImpl}.
 */
public interface IdeaSessionData {

	/**
	 * Keys of the screen contexts kept in the session.
	 */
	enum Context {
		/**
		 * Each constant keys one slot; setContext replaces what the slot held.
		 */
		MENU
	}

	void clear();

	void setWebForm(WebForm aWebForm);

	WebForm getWebForm();

	/**
	 * pushWebForm, popWebForm and peekWebForm work a stack. Peek leaves the top form in place, pop
	 * takes it off.
	 */
	void pushWebForm(WebForm aWebForm);

	WebForm popWebForm();

	WebForm peekWebForm();

	void putMessageWebletParam(MessageWebletParam param);

	MessageWebletParam getMessageWebletParam();

	void popMessageWebletParam();

	void removeMessageWebletParam();

	/**
	 * Every overload pushes one URL, built from weblet name, action and query in the longer forms.
	 * popUrl and peekUrl hand out the last one pushed.
	 */
	void pushUrl(String anUrl);

	void pushUrl(String webletName, String actionString);

	void pushUrl(String webletName, String actionString, String[] query);

	void pushUrl(String webletName, String actionString, String[][] query);

	void pushUrl(String webletName, String actionString, Map<String, Serializable> query);

	String popUrl();

	String peekUrl();

	int size();

	/**
	 * @return the default value of a session value name, or null
	 */
	<T extends Serializable> T makeDefaultValue(String aName);

	void setContext(Context context, Object object);

	<T> T getContext(Context context);

	void checkDialogData(DSWebletRequest request);

	void setProjectAdminList(String projects);

	List<String> getProjectAdminList();

	boolean isProjectAdminRole();

	boolean isSecurityIncident();

	void setSecurityIncident(boolean securityIncident);
}
