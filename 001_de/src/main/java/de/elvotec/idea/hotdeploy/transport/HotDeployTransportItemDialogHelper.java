/*
 * Supplies the hot-deployment dialog layout and its select-button behaviour to the generic
 * transport item dialog. The layout comes from HotDeployTransportItemConstants.DIALOG_DATA. The
 * select button opens a selection dialog preloaded with the current alias, and a second action
 * hands the picked value back.
 */
package de.elvotec.idea.hotdeploy.transport;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class HotDeployTransportItemDialogHelper extends TransportItemDialogHelper {

  /**
   * Single shared instance, reachable only through getInstance because the constructor is private.
   */
  private final static HotDeployTransportItemDialogHelper instance = new HotDeployTransportItemDialogHelper();
  private static final long serialVersionUID = 1L;

  private HotDeployTransportItemDialogHelper() {
  }

  @Override
  public String[][] getDialogDefinition() {
    return HotDeployTransportItemConstants.DIALOG_DATA;
  }

  public static HotDeployTransportItemDialogHelper getInstance() {
    return instance;
  }

  /**
   * Looks up the HotDeployAlias child of the transport item attribute and passes its current value
   * as the preselection, so the selection dialog starts from the alias already stored.
   */
  @Override
  public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
    Attribute oldAlias = BAO.Attribute().getAttributeByNameNoEx(transportItemAttr,
        HotDeployTransportItemConstants.HOTDEPLOY_ALIAS);
    String oldSelected = BAO.Attribute().get(oldAlias);
    return new HotDeploySelectDialogPrepareHelperAction().execute(session, oldSelected);
  }

  /**
   * Delegates to a separate action that takes the choice from the request; the previous attribute
   * value is passed along with it.
   */
  @Override
  public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
    return new HotDeploySelectDialogProcessHelperAction().execute(session, req, oldAttrValue);
  }

}
