package de.elvotec.dbsupport.oajdo.helper.dialog;

import de.elvotec.idea.lsrepository.LsdbInstance;

/**
 * A database instance in a {@link LsRepositoryOajdo} repository.
 */
public class OajdoLsdbInstance extends LsdbInstance {
	/**
	 * Keep this value unchanged while serialized instances must still be readable.
	 */
	private static final long serialVersionUID = 1L;

	public OajdoLsdbInstance() {
		super();
	}
}
