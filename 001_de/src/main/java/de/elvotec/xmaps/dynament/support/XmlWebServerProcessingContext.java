/*
 * Processing context for web-server rendering: it takes its session from the context value
 * "session", exposes it as a Session or a WebletSession, and reports type 1.
 */
package de.elvotec.xmaps.dynament.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;

import java.util.List;

@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class XmlWebServerProcessingContext
                extends XmlProcessingContext
{
  protected XmlWebServerProcessingContext()
  {}

  public XmlWebServerProcessingContext(List<DynamentProcessingInformation> dynamentProcessingInformations) {
    setDynamentProcessingInformations(dynamentProcessingInformations);
  }

  public final Session getBaseSession()
  {
    return (Session)getValue("session");
  }

  public final void reportToLog()
  {
    super.reportToLog();
  }

  public WebletSession getWebletSession() {
    // The cast throws ClassCastException when the stored session is not a WebletSession.
    return (WebletSession)getBaseSession();
  }

  public int getType()
  {
    // Every instance reports the same constant type 1.
    return 1;
  }
}
