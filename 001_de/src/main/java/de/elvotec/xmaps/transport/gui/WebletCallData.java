/*
 * Holds a weblet alias, a method name and a flag telling whether a return URL is created, all set
 * in the constructor and only read afterwards.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebletCallData {

	private String alias;
	private String method;
	private boolean createReturnUrl;

	public WebletCallData(String alias, String method, boolean createReturnUrl) {
		this.alias = alias;
		this.method = method;
		this.createReturnUrl = createReturnUrl;
	}

	public String getMethod() {
		return method;
	}

	public String getAlias() {
		return alias;
	}

	public boolean getCreateReturnUrl() {
		return createReturnUrl;
	}
}
