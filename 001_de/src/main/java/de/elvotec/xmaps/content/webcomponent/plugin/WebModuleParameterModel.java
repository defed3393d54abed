package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.mvc.LSModel;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterModel;

import java.util.HashMap;
import java.util.Map;

/**
 * This model stores references to all web module parameters (dialog data) inside a map.
 * 
 * The web module name is used as the key to identify the selected parameter. It contains a
 * {@link SimpleParameterModel} for each added web module.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleParameterModel implements LSModel {

    /**
     * The map below is a HashMap, so the stored models must be serializable for this model to
     * serialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Map to store references to all modules.
     */
    private Map<String, SimpleParameterModel> dialogData = new HashMap<String, SimpleParameterModel>();

    /**
     * Add a new web module name - parameter model pair to the map.
     * 
     * @param moduleName name of the web module
     * @param moduleParameters {@link SimpleParameterModel}
     */
    public void addParametrizedWebModule(String moduleName, SimpleParameterModel moduleParameters) {
        // A module name that is already present has its previous parameter model replaced.
        dialogData.put(moduleName, moduleParameters);
    }

    /**
     * Returns the parameter model of the specified web module if available, otherwise <b>null</b>.
     * 
     * @param moduleName the name of the web module
     * @return {@link SimpleParameterModel}
     */
    public SimpleParameterModel getParametrizedWebModule(String moduleName) {
        // Returns null both for unknown names and for names that were added with a null model.
        SimpleParameterModel model = dialogData.get(moduleName);
        return model;
    }

}
