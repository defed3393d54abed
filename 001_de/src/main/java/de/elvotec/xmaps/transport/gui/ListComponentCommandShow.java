/*
 * Handles the show command by returning the model unchanged, so the list is rendered again from
 * its current state.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSCommand;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentCommandShow implements LSCommand {

  public static final String NAME = "ShowList";

  @Override
  public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
    return model;
  }

}
