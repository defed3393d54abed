/*
 * Declares a checker that is bound through init to an application instance, parser, session and
 * response. It then answers boolean tests for a URL, a connection's headers, a tag's attributes
 * and a content string; each test can throw IOException. isAborted reports a flag of the checker.
 */
package de.elvotec.portal.app;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;

import java.io.IOException;
import java.net.HttpURLConnection;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public interface RequestChecker {
  void init(IPortalApplicationInstance applicationInstance, InlineFunctionParser inlineFunctionParser, Session session, WebletResponse response);

  boolean testUrl(String url) throws IOException;

  boolean testHeader(HttpURLConnection connection) throws IOException;

  boolean testTagValue(String tagName, TagHandler.Attributes attributes) throws IOException;

  boolean testContent(String content) throws IOException;

  boolean isAborted();
}
