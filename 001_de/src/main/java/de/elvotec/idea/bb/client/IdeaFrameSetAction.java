package de.elvotec.idea.bb.client;

import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletResponse;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.IOException;

/**
 * The framework actions of the administration frameset that every idea weblet answers alike:
 * the frameset a web form is shown in loads each of its frames with the action
 * "frame/&lt;name&gt;" and rebuilds itself with "change/frameset" (see {@link WebFormImpl}). The
 * pages are built from the web form stored in the session. With the setting
 * "reddot.idea.frameset.webletinfo" the pages name the weblet and action that built them in their
 * head (the help tool tip information).
 */
public final class IdeaFrameSetAction {

	/** the action that rebuilds the whole frameset */
	public static final String ACTION_CHANGE_FRAMESET = "change/frameset";

	/** the first part of the actions that load one frame */
	public static final String ACTION_FRAME = "frame/";

	private static final String SYSPROP_WEBLETINFO = "reddot.idea.frameset.webletinfo";

	private static volatile boolean writeWebletInfo;

	private IdeaFrameSetAction() {
	}

	/**
	 * Reads the settings.
	 */
	public static void config(ServiceConfigContext context) {
		internConfig(context);
	}

	/**
	 * Reads the settings again; they can change at runtime.
	 */
	public static void reconfig(ServiceConfiguration context) {
		internConfig(context);
	}

	private static void internConfig(ServiceConfiguration context) {
		writeWebletInfo = BasicStringTool.isPositive(context.getProperty(SYSPROP_WEBLETINFO, "false"));
	}

	/**
	 * @return whether the action is one of the frameset ("change/frameset" or "frame/...")
	 */
	public static boolean isFrameSetAction(String action) {
		return action != null && (ACTION_CHANGE_FRAMESET.equals(action) || action.startsWith(ACTION_FRAME));
	}

	/**
	 * Prints the page the frameset action of the request asks for, built from the web form of the
	 * session.
	 *
	 * @param webletName the alias of the weblet the frameset belongs to
	 * @return false if the request is no frameset action or names a frame the form does not build
	 *         (e.g. a preview frame, which the weblet builds itself), so nothing was printed
	 */
	public static boolean execute(WebletSession session, DSWebletRequest request, DSWebletResponse response, String webletName)
			throws IOException {
		String action = request.getQueryRemainder();
		if (action != null && action.startsWith("/")) {
			action = action.substring(1);
		}
		if (!isFrameSetAction(action)) {
			return false;
		}
		WebForm form = session.getIdeaSessionData().getWebForm();
		if (!(form instanceof WebFormImpl)) {
			return false;
		}
		WebFormImpl webForm = (WebFormImpl) form;
		String webletInfo = writeWebletInfo ? webletName + " " + action : null;

		String page;
		if (ACTION_CHANGE_FRAMESET.equals(action)) {
			page = webForm.getFrameset(webletInfo, webletName);
		} else {
			page = getFrame(webForm, request, action.substring(ACTION_FRAME.length()), webletName, webletInfo);
		}
		if (page == null) {
			return false;
		}
		response.printHtmlString(page);
		return true;
	}

	private static String getFrame(WebFormImpl webForm, DSWebletRequest request, String frame, String webletName,
			String webletInfo) {
		String result;
		switch (frame) {
			case "header":
				result = webForm.getHeaderFrame(webletName, webletInfo);
				break;
			case "section":
				result = webForm.getSectionFrame(webletInfo);
				break;
			case "navigation":
				result = webForm.getNavigationFrame(request, null, webletInfo);
				break;
			case "separator":
				result = webForm.getSeparatorFrame(webletInfo);
				break;
			case "desktop":
				result = webForm.getDesktopFrame(webletInfo);
				break;
			case "buttons":
				result = webForm.getButtonsFrame(webletInfo);
				break;
			case "status":
				result = webForm.getStatusFrame(webletInfo);
				break;
			case "control":
				result = webForm.getControlFrame();
				break;
			case "empty":
				result = webForm.getEmptyFrame();
				break;
			default:
				result = null;
				break;
		}
		return result;
	}

}
