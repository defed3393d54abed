/*
 * Serializable holder for one social media menu entry. Its oid, type and name are fixed at
 * construction and have no setters, while the action, action name, folder and the current and last
 * edit URLs are set afterwards through setters.
 */
package com.weldero.deliveryserver.socialmedia;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SCMediaMenuContext implements Serializable {
	/**
	 * Kept fixed so that stored instances still deserialize after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	
	private String oid;
	private String type;
	private String name;
	private String folder;
	private String action;
	private String action_name;
	private String editUrl;
	private String lastEditUrl;

	/**
	 * The identity fields have no setters; to change them, create a new instance.
	 */
	public SCMediaMenuContext(String oid, String type, String name) {
		this.oid = oid;
		this.type = type;
		this.name = name;
	}

	public String getOid() {
		return oid;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getAction() {
		return action;
	}

	/**
	 * The setter and getter use camel case but store the value in the field action_name.
	 */
	public void setActionName(String action_name) {
		this.action_name = action_name;
	}

	public String getActionName() {
		return action_name;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	public void setEditUrl(String editUrl) {
		this.editUrl = editUrl;
	}
	
	public String getEditUrl() {
		return editUrl;
	}

	/**
	 * Stored separately from editUrl, so both the current and the previous edit target are kept.
	 */
	public void setLastEditUrl(String lastEditUrl) {
		this.lastEditUrl = lastEditUrl;
	}

	public String getLastEditUrl() {
		return lastEditUrl;
	}

}
