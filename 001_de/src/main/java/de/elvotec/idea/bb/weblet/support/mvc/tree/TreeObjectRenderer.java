/*
 * Defines the callbacks a tree renderer implements. Each receives the weblet session, the request,
 * a TreeNode and the web form element being written to, and TreeObjectRendererFactory supplies the
 * implementation.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public interface TreeObjectRenderer {
  void beforeRenderTree(WebletSession session, WebletRequest request, TreeNode node, WebFormElement element);

  void afterRenderTree(WebletSession session, WebletRequest request, TreeNode node, WebFormElement element);

  void renderNode(WebletSession session, WebletRequest request, TreeNode node, WebFormElement element);
}
