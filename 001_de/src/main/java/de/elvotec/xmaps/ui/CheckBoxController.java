/*
 * Represents a checkbox item; its constructor passes the control type string "cis-checkbox", which
 * getUiProperties assigns to boolean bean properties.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CheckBoxController extends ItemController {

	public CheckBoxController(final String id) {
		super(id, "cis-checkbox");
	}
}
