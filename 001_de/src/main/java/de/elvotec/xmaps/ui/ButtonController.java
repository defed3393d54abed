/*
 * Represents a parameter button; its constructor passes the control type string
 * "cis-param-button", which createController also maps to this class.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ButtonController extends ItemController {

	public ButtonController(final String id) {
		super(id, "cis-param-button");
	}

}
