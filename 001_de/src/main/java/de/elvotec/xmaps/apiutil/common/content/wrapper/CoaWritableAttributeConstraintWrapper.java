package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Wrapper for the interface {@link CoaWritableAttributeConstraint}.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaWritableAttributeConstraintWrapper extends CoaContentConstraintWrapper implements CoaWritableAttributeConstraint {

  /**
   * The wrapped {@link CoaWritableAttributeConstraint}
   */
  private final CoaWritableAttributeConstraint wrapped;

  /**
   * Prepares a wrapper for the given {@code CoaWritableAttributeConstraint}.<br>
   * 
   * @param wrapped The wrapped {@link CoaWritableAttributeConstraint}
   */
  public CoaWritableAttributeConstraintWrapper(final CoaWritableAttributeConstraint wrapped) {
    // The same object goes to the superclass so the shared constraint getters and setters delegate
    // to it as well; a null here fails only on first use.
    super(wrapped);
    // Kept under its own type because the superclass reference only sees the general constraint
    // interface.
    this.wrapped = wrapped;
  }

  /**
   * {@inheritDoc}
   */
  public String getAttributePath() {
    return wrapped.getAttributePath();
  }

  /**
   * {@inheritDoc}
   */
  public int getOperator() {
    return wrapped.getOperator();
  }

  /**
   * {@inheritDoc}
   */
  public String getValue() {
    return wrapped.getValue();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setAttributePath(final String path) {
    // Writes go straight through, so changes are visible to every other holder of the wrapped
    // constraint.
    wrapped.setAttributePath(path);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setOperator(final int operator) {
    wrapped.setOperator(operator);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setValue(final String value) {
    wrapped.setValue(value);
  }

}
