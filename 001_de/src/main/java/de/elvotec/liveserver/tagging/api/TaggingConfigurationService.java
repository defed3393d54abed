/*
 * Looks up tagging configurations, one by tag name or all as a list; two methods take a
 * searchRefCache flag, and one list overload takes none.
 */
package de.elvotec.liveserver.tagging.api;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;

import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface TaggingConfigurationService
{

	TaggingConfiguration getTaggingConfiguration(String tagName, boolean searchRefCache);
	List<TaggingConfiguration> getTaggingConfigurations(boolean searchRefCache);
	List<TaggingConfiguration> getTaggingConfigurations();
	
}
