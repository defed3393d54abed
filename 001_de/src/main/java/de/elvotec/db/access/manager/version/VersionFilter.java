package de.elvotec.db.access.manager.version;

import java.io.Serializable;

/**
 * Selects the versions of one resource (by its URN).
 */
public class VersionFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only versions of this URN are selected.
	 */
	private String urn;

	public String getUrn() {
		return urn;
	}

	public void setUrn(String urn) {
		this.urn = urn;
	}
}
