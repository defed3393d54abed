package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

/**
 * Marker for a node in the content directory list; the node type tells a caller which view
 * interface the component also implements.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentDirectoryNode extends UIComponent {

	/**
	 * {@link UIComponent} is instance of {@link ContentView}. 
	 */
	int NODETYPE_CONTENT = 1;
	
	/**
	 * {@link UIComponent} is instance of {@link ContentGroupView}. 
	 */
	int NODETYPE_CONTENT_GROUP = 2;
	
	
	
	/**
	 * Returns the node type of this node.
	 * @return The node type (see NODETYPE_...-Constants).
	 */
	int getNodeType();
}
