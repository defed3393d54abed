package de.elvotec.idea.bb.client;

import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * The settings of the administration frameset, read by the run level 5 static initialize service
 * at start and again on reconfiguration: "reddot.idea.frameset.webletinfo" tells whether the
 * frameset pages name the weblet and action that built them (the help tool tip information).
 */
public final class IdeaFrameSetAction {

	private static final String SYSPROP_WEBLETINFO = "reddot.idea.frameset.webletinfo";

	/**
	 * Volatile, so a value set by reconfig on one thread is seen at once by others.
	 */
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
		// Without the setting this is "false". BasicStringTool.isPositive decides which texts
		// count as true.
		writeWebletInfo = BasicStringTool.isPositive(context.getProperty(SYSPROP_WEBLETINFO, "false"));
	}

}
