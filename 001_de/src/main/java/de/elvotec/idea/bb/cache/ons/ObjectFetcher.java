package de.elvotec.idea.bb.cache.ons;

import de.elvotec.common.revision.RevisionInfo;

/**
 * The superclass of objects plugged to the cache to provide an alternate way
 * to fetch object hierarchies by key and options.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

public abstract class ObjectFetcher {
  
  /**
   * Fetches an object which is may be unavailable in the object net segment (mostly content).
   * 
   * @param  context  The full context, as held in the object net segment, with relevant parameters from
   *                  the pending request and environmental information
   * @return The fetched object (or a CoaCacheEntry that contains it)
   */   
  public abstract Object fetchObject( ObjectFetchingContext context );

}
