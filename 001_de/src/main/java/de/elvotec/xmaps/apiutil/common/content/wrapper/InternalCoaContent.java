package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

/**
 * {@inheritDoc}<br> Interface used by the internal methods
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InternalCoaContent extends CoaContent {

  /**
   * Sets the parameter handler factory to be used.
   * 
   * @param factory the parameter handler factory to be used
   */
  public void setParameterHandlerFactory(CoaContentImpl.ParameterHandlerFactory factory);

  /**
   * Returns this {@code InternalCoaContent} without wrappers.
   * 
   * @return this {@code InternalCoaContent} without wrappers
   */
  public CoaContentImpl getWrappedCoaContent();

  /**
   * Returns the underlying standard content.
   * 
   * @return the underlying standard content
   */
  public StandardContent getRealContent();

  /**
   * Returns the session of this content.
   * 
   * @return the session
   */
  public CoaSession getSession();
}
