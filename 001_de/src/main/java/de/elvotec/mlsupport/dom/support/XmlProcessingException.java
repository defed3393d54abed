/*
 * Exception for XML processing failures, built from an error code, optionally with a message and
 * an underlying cause; each constructor passes its arguments unchanged to the matching
 * IdeaException constructor.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.IdeaException;

/**
 * Exception thrown during xml processing.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlProcessingException extends IdeaException {

  /**
   * a generated serialVersionUID
   */
  private static final long serialVersionUID = -1521527990423308815L;

  public XmlProcessingException(String aCode) {
    super(aCode);
  }

  public XmlProcessingException(String aCode, String aMessage) {
    super(aCode, aMessage);
  }

  public XmlProcessingException(String aCode, String aMessage, Throwable aDetail) {
    super(aCode, aMessage, aDetail);
  }
}
