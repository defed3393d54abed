package de.elvotec.xmaps.searchengine.verity;

import de.elvotec.common.revision.RevisionInfo;

/**
 * RDLS-Verity exception.
 * 
 * 
 * @version $Revision: 1.6 $ $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class VerityException extends RDLSVerityException {

  /**
   * Unique Number.
   */
  private static final long serialVersionUID = -4567182309889722732L;

  /**
   * Empty constructor.
   */
  public VerityException() {
    // Plain exception with no message.
    super();
  }

  /**
   * Constructor with message.
   *
   * @param s message
   */
  public VerityException(final String s) {
    // Hands the message to the parent exception.
    super(s);
  }
}
