/*
 * Reads tag cloud definitions from the registry subtree of the configured project, building one
 * definition per child node, and looks a definition up by its id. Each call reads the registry
 * afresh, so nothing is cached between calls.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.tagging.api.TagCloudDefinitionService;
import de.elvotec.liveserver.tagging.model.TagCloudDefinition;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagCloudDefinitionServiceImpl implements TagCloudDefinitionService {
    private DBIdent dbIdent;

    public TagCloudDefinitionServiceImpl(DBIdent dbIdent) {
        this.dbIdent = dbIdent;
    }

    @Override
    public List<TagCloudDefinition> getTagCloudDefinitions() {
        List<TagCloudDefinition> result = new ArrayList<TagCloudDefinition>();
        ParameterHandler parameterHandler = RegistryUtils.getParameterHandler(getPath(dbIdent.getProjectId()));
        // The children directly below the taggings node; each one becomes a definition read from
        // its own subtree handler.
        List<String> children = parameterHandler.getChildren("");
        for (String child : children) {
            TagCloudDefinition definition = new TagCloudDefinition();
            definition.fromParameterHandler(SubTreeParameterHandler.newInstance(parameterHandler, child));
            result.add(definition);
        }
        return result;
    }

    @Override
    public TagCloudDefinition getTagCloudDefinition(String definitionId) {
        TagCloudDefinition result = null;
        List<TagCloudDefinition> definitions = getTagCloudDefinitions();
        for (TagCloudDefinition definition : definitions) {
            if (definitionId.equals(definition.getDefinitionId())) {
                result = definition;
                break;
            }
        }
        return result;
    }

    /**
     * Builds the registry key; project id p1 gives reddot.xmaps.projects.p1.taggings.
     */
    private static String getPath(String projectId) {
        StringBuilder sb = new StringBuilder();
        sb.append("reddot.xmaps.projects").append(".").append(projectId);
        sb.append(".").append("taggings");
        return sb.toString();
    }

}
