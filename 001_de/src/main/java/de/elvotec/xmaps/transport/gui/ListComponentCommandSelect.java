/*
 * Handles the select command by storing the request's selected-value parameter in the list model
 * and returning that same model for rendering.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSCommand;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;

/*
The currently selected item is stored in model.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ListComponentCommandSelect implements LSCommand {

  /**
   * Sent as the command parameter by the selectable-cell links built in the view.
   */
  public static final String NAME = "SelectListItem";

  @Override
  public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
    // The cast requires the model to be a ListComponentModel.
    ListComponentModel listModel = (ListComponentModel) model;
    String selectedValue = request.getParameter(ListComponentConstants.PARAM_SELECTED_VALUE);
    listModel.setSelectedValue(selectedValue);

    return model;
  }

}
