/*
 * Serializable holder for one application entry. The connection, catalog name and application name
 * are fixed by the constructor. The portal URL, description and permission are set afterwards
 * through setters.
 */
package de.elvotec.sapportal;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Stores information about single application
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SapApplication implements Serializable {
	private static final long serialVersionUID = 1L;

	private String connection;    //name of connection
	private String catalogName;
	private String applicationName;
	private String portalURL;
	private String description;
	private String permission;

	/**
	 * Only the three identity fields are set here. Portal URL, description and permission stay
	 * null until their setters run, so readers of those getters must allow for null.
	 */
	public SapApplication(String connection, String catalogName, String applicationName) {
		this.connection = connection;
		this.catalogName = catalogName;
		this.applicationName = applicationName;
	}

	public String getConnection() {
		return connection;
	}

	public String getCatalogName() {
		return catalogName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setPortalURL(String portalURL) {
		this.portalURL = portalURL;
	}

	public String getPortalURL() {
		return portalURL;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return permission;
	}
}
