/*
 * Serializable value holder for the device, operating system and browser, along with a parameter
 * handler for further properties. Instances are built through newInstance.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 64974 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BrowserProperties implements Serializable {

	private static final long	serialVersionUID	= 1L;
	private String				userAgent;
	private String				device;
	private String				browser;
	private String				browserVersion;
	private String				os;
	private String				osVersion;
	/**
	 * Starts as an empty handler but is always replaced by the handler passed to newInstance.
	 */
	private ParameterHandler	properties			= new MapParameterHandler();
	/**
	 * Shared placeholder whose every string field is the text "null", backed by an empty handler.
	 */
	public static final BrowserProperties NULL = newInstance("null", "null", "null", "null", "null", "null", new MapParameterHandler());

	/**
	 * os and osVersion come before browser and browserVersion in the arguments, unlike the field
	 * order, so callers must pass them in this order.
	 */
	public static BrowserProperties newInstance(String userAgent, String device, String os, String osVersion, String browser,
			String browserVersion, ParameterHandler properties) {
		BrowserProperties result = new BrowserProperties();
		result.userAgent = userAgent;
		result.device = device;
		result.os = os;
		result.osVersion = osVersion;
		result.browser = browser;
		result.browserVersion = browserVersion;
		result.properties = properties;
		return result;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public String getBrowser() {
		return browser;
	}

	public String getOs() {
		return os;
	}

	public String getDevice() {
		return device;
	}

	public String getBrowserVersion() {
		return browserVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public ParameterHandler getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		// Leaves out the user agent and the properties handler.
		return "Browser{" + "device=" + device + ", browser=" + browser + ", browserVersion=" + browserVersion + ", os=" + os
				+ ", osVersion=" + osVersion + '}';
	}
}
