package de.elvotec.db.access.manager;

/**
 * One page of the identities a list operation found; the manager turns pages forward and back.
 *
 * @param <O> the identity type
 */
public interface Page<O> extends Iterable<O>, java.io.Serializable {

	/**
	 * @return true if there are results after this page
	 */
	boolean moreDown();

	/**
	 * @return true if there are results before this page
	 */
	boolean moreUp();
}
