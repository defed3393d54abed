/*
 * Adds three attribute names for search engine configurations on top of every key inherited from
 * GenericConstants.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface GenericSearchEngineConstants extends GenericConstants {

  static final String PROJECTS         = "projects";

  static final String SEARCHENGINEACTIVE = "activeStatus";

   static final String INDEXING_ALLOWED = "indexingAllowed";
}
