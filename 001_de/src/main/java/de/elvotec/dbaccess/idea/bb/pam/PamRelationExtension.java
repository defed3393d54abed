package de.elvotec.dbaccess.idea.bb.pam;

import javax.jdo.PersistenceManager;

/**
 * Hooks the persistence layer calls back into for PAM relations. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface PamRelationExtension
{
	/**
	 * The answer may differ per PersistenceManager, so callers pass the one their query runs on.
	 */
	boolean isMysql(PersistenceManager pm);
}
