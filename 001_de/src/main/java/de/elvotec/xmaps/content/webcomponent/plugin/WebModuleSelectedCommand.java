package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.LSCommand;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterModel;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeModel;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeNode;
import de.elvotec.xmaps.content.webcomponent.Parameter;
import de.elvotec.xmaps.content.webcomponent.WebComponentTreeObject;

import java.util.Map;

/**
 * Command, das bei Auswahl eines Web-Moduls die Parameter der Web-Komponente
 * ins Parameter-model fuellt.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleSelectedCommand implements LSCommand {
  /**
   * Id for this command.
   */
  public static final String ID = "btWebModuleSelected";

  /**
   * Session attribute name under which the model of the selected web module is stored.
   */
  private String modelSessionKey;


  /**
   * Initializes a new instance of this object with the default session key for the parameter model.
   */
  public WebModuleSelectedCommand() {
    super();
    this.modelSessionKey = "simple.parameter.model";
  }

  /**
   * Initializes a new instance of this object with a custom session key for the parameter model.
   * @param modelSessionKey the custom session key for the parameter model.
   */
  public WebModuleSelectedCommand(String modelSessionKey) {
    super();
    this.modelSessionKey = modelSessionKey;
  }

  /**
   * Selects the requested tree node and stores the parameter model of the selected web module in the session.
   * @param session The current session object used to retrieve and store attributes.
   * @param request The current request object used to retrieve data passed by the client.
   * @param response The current response object.
   * @param model The current model object.
   * @return the parameter model of the selected web module, or the given model if no node was selected
   */
  @Override
  public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
    // Laedt die gewaehlte ID und uebertraegt sie in lokale Variable fuer die weitere Verarbeitung
    String nodeId = request.getParameter("tree.node.id");
    // Without a node id the tree and session stay untouched, and the given model is returned
    // unchanged.
    if (nodeId != null) {
      // The tree model must already be stored in the session; a missing one fails on the next
      // line.
      TreeModel tree = (TreeModel) session.getAttribute("tree.model");
      TreeNode node = tree.findNode(nodeId);

      if (node != null) {
        tree.selectLeafNode(node);

        // Uebertragt das gewaehlte Objekt ins Session-model um es als rendering-hilfe zu nutzen
        session.setAttribute(WebModuleSelectedCommand.ID, node.getId());

        // The parent node's user object is cast to WebComponentTreeObject, so a web module node
        // must always sit below a web component node.
        TreeNode parent = (TreeNode) node.getParent();
        if (parent != null) {
          WebComponentTreeObject parentObj = (WebComponentTreeObject) parent.getUserObject();

          String project = parentObj.getProject();
          session.setAttribute("xwebcompplugin.model.map.project", project);

          String component = parentObj.getName();
          session.setAttribute("btWebComponentSelected", component);
        }

        // Runs only for a node that was found, so an unknown id also returns the given model.
        model = switchOrInitModelState(session, node);
      }
    }

    return model;
  }

  /**
   * Bildet das parameter-model auf Basis der WebModule-Parameter,
   * wenn es sich um erste Anfrage handelt oder wechselt auf existierenden Model,
   * wenn vorhandener Web-Modul selektiert wurde
   * @param session the websession object
   * @param node the currently selected node of WebModule type
   * @return the model of parameters for the currently selected WebModule
   */
  private LSModel switchOrInitModelState(WebletSession session, TreeNode node) {
    // The node id serves as the key of the web module in the cached model map.
    String webModuleName = node.getId();

    // The map keeps one model per web module for the whole session, so values already entered
    // survive switching between modules.
    WebModuleParameterModel paramModel = (WebModuleParameterModel) session.getAttribute("xwebcompplugin.model.map");
    if (paramModel == null) {
      paramModel = new WebModuleParameterModel();
    }

    // A model that was built before is reused; otherwise a new one is built from the component's
    // parameters.
    SimpleParameterModel selectedModel = paramModel.getParametrizedWebModule(webModuleName);
    SimpleParameterModel result = null;
    if (selectedModel != null) {
      result = selectedModel;
    } else {
      Map<String, Parameter> map = WebComponentPluginHelper.getParametersForWebComponent(session, node);
      result = WebComponentPluginHelper.getParameterModel(session, map);
    }

    session.setAttribute(this.modelSessionKey, result);
    // The model is stored under its key every time, including when it was just taken from the map.
    paramModel.addParametrizedWebModule(webModuleName, result);
    // The map is put back into the session, because on the first call it exists only as a local
    // object.
    session.setAttribute("xwebcompplugin.model.map", paramModel);

    return result;
  }

}
