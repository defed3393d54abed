package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.common.revision.RevisionInfo;

/**
 * {@inheritDoc}<br> Interface used by the internal methods
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InternalCoaContentPage extends CoaContentPage {

  /**
   * Returns this {@code InternalCoaContentPage} without wrapper's
   * 
   * @return this {@code InternalCoaContentPage} without wrapper's
   */
  public CoaContentPage getWrappedCoaContentPage();

}
