package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for the interface {@link CoaWritableAttributeConstraint}.<br>
 * Setters throw {@link UnsupportedOperationException}s.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaWritableAttributeConstraintWrapperReadOnly extends CoaWritableAttributeConstraintWrapper {

  /** String for {@link UnsupportedOperationException}s */
  private static final String IS_READONLY = "CoaContentConstraint is readonly";

  /**
   * Creates the wrapper for the given object.
   * 
   * @param wrapped The wrapped object
   */
  public CoaWritableAttributeConstraintWrapperReadOnly(final CoaWritableAttributeConstraint wrapped) {
    // Reads still delegate to the wrapped constraint; only the setters below are blocked.
    super(wrapped);
  }

  /**
   * {@inheritDoc}
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public void setDescription(final String description) {
    // The description setter comes from the general constraint interface and has to be blocked
    // too, or a caller could still change the wrapped object.
    throw new UnsupportedOperationException(IS_READONLY);
  }

  /**
   * {@inheritDoc}
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public void setAttributePath(final String path) {
    // Overridden without calling super, so the wrapped constraint is never touched.
    throw new UnsupportedOperationException(IS_READONLY);
  }

  /**
   * {@inheritDoc}
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public void setOperator(final int operator) {
    throw new UnsupportedOperationException(IS_READONLY);
  }

  /**
   * {@inheritDoc}
   * 
   * @throws UnsupportedOperationException
   */
  @Override
  public void setValue(final String value) {
    throw new UnsupportedOperationException(IS_READONLY);
  }
}
