package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * Serializable, so any field added to an implementation must be serializable as well.
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 63248 $")
public interface TransportPackage extends Serializable {

	/**
	 * Callers should check this before trusting the other getters.
	 */
	boolean isCorrupt();

	/**
	 * Get all export definitions iterator in a specific order, no null value in the collection;
	 * empty, if no definitions exist
	 *
	 * @return defintion iterator, not null
	 */
	ListOrderedMap getAllTransportItems();

	/**
	 * Name, description, login and precondition carry no null rule here.
	 */
	String getName();

	String getDescription();

	String getUserLogin();

	String getPrecondition();

}
