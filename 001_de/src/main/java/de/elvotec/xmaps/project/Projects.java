/*
 * Holds configured Project objects keyed by String in a MapStoreEntry; the constructor only passes
 * the given map to the superclass and adds no behavior.
 */
package de.elvotec.xmaps.project;

import com.weldero.deliveryserver.configuration.model.MapStoreEntry;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

/**
 * This map store keeps all configured projects.
 * @see Project
 */
@RevisionInfo(
        revision = "$Revision: 65568 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class Projects extends MapStoreEntry<String, Project>
{

    public Projects(Map<String, Project> data)
    {
        super(data);
    }

}
