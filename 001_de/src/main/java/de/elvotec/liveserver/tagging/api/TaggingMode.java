package de.elvotec.liveserver.tagging.api;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public enum TaggingMode
{

	/**
	 * UNSPECIFIED is the first constant, so its ordinal is 0; adding constants before it changes
	 * every ordinal.
	 */
	UNSPECIFIED,
	/**
	 * Assign tags for one target.
	 */
	ASSIGNTAGS,
	UNASSIGNTAGS,
	
	GETASSIGNEDTAGS,
	/**
	 * Show target objects.
	 */
	GETTARGETS,
	/**
	 * Create, update, remove tags.
	 */
	DEFINETAGS,
	/**
	 * Remove tags.
	 */
	DELETETAGS,

	GETTAGS,
	/**
	 * Lookup tags from search string.
	 */
	SUGGESTTAGS,
	/**
	 * Modes with no Javadoc are named only; their behaviour is defined by the code that handles
	 * them.
	 */
	RENAMETAG,
	GETCONSOLIDATEDDATA,
	CONSOLIDATEDATA,
	DELETECONSOLIDATEDDATA,
	GETASSIGNMENTS
}
