/*
 * Serializable map-based parameter handler that adds nothing to MapParameterHandler beyond its own
 * type.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.MapParameterHandler;

@RevisionInfo(revision = "$Revision: 64974 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AdvancedClientProperties extends MapParameterHandler {
	private static final long serialVersionUID = 1L;
}
