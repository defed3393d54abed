/*
 * Contract for a confirmation step: nextId supplies the next ContentId to handle, and setResult
 * receives that id with a count, its ParameterHandler and DocumentRequestProtocol.
 */
package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ConfirmationCallback {
  ContentId nextId();
  void setResult(ContentId contentId, int count, ParameterHandler parameterHandler, DocumentRequestProtocol drpInfo);
}
