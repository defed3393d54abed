/*
 * Read access to tag cloud definitions, either all of them as a list or a single one looked up by
 * name.
 */
package de.elvotec.liveserver.tagging.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.tagging.model.TagCloudDefinition;

import java.util.List;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public interface TagCloudDefinitionService
{
	List<TagCloudDefinition> getTagCloudDefinitions();

	TagCloudDefinition getTagCloudDefinition(String name);
}
