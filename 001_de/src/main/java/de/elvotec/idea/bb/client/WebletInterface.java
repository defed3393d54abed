package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface WebletInterface {

	/** Type of weblets. */
	public enum WebletType {
		EXTERNAL, IDEA, XMAPS, INTERNAL
	}

	/**
	 * Ermittelt ob es sich um ein Idea-, X-Maps-, oder externes Weblet handelt.
	 *
	 * @return the Weblettype
	 */
	public WebletType getWebletType();

	/**
	 * Setzt den Alias des Weblets.
	 *
	 * @param alias the Id of this weblet
	 */
	public void setAlias(String alias);


	/**
	 * Initialisiert das WebletInterface.
	 */
	public void init();
}
