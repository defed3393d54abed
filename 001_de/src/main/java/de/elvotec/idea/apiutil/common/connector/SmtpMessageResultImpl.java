/*
 * An SMTP message result that can also carry a DocumentRequestProtocol. The protocol is set and
 * read only through the setter and getter here, and it stays null until it is set.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.SmtpMessageResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

@RevisionInfo(revision = "$Revision: 62605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpMessageResultImpl extends SmtpMessageResult implements DRPHolder {

  private static final long serialVersionUID = -5039444085502966588L;
  /**
   * Kept apart from the inherited result data.
   */
  private DocumentRequestProtocol documentRequestProtocol;

  @Override
  public DocumentRequestProtocol getDocumentRequestProtocol() {
    return documentRequestProtocol;
  }

  @Override
  public DocumentRequestProtocol forceDocumentRequestProtocol(Object owner) {
    // TODO Not Supported!
    return null;
  }

  @Override
  public void setDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
    this.documentRequestProtocol = documentRequestProtocol;
  }
}
