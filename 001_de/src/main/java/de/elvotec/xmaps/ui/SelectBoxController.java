/*
 * Controller for list-type fields whose control type is given by the caller; it adds an option
 * list of name/value pairs. Each pair is stored as a child of 'option_list', named by the
 * hex-encoded option name and holding the hex-encoded value, both encoded with NAMEMASK.
 * initFromAttribute decodes them back into UiProperty.optionListIntern in child order.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 66798 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectBoxController extends ItemController {

	/**
	 * Passed to every encodeToHexHex call here, so all names and values written by this class use
	 * the same mask.
	 */
	private static final BitSet NAMEMASK = new BitSet();

	static {
		NAMEMASK.set(32);
		NAMEMASK.set(46);
	}

	public SelectBoxController(String id, String type) {
		super(id, type);

	}

	public Attribute getDefinitionAttribute(String attrName) {
		Attribute attr = BAO.Attribute().newAttribute(attrName, uiProperty.control_type);
		Attribute defAttr = BAO.Attribute().forceAttributePath(attr, "definition");
		defAttr.setValue(getFieldsData().toString());
		// Writes the list when either representation is set. The base controller hooks are not
		// called, so no 'controller' child is produced.
		if (uiProperty.optionListIntern != null || uiProperty.optionList != null) {
			setOptionListParameter(attr);
		}
		return attr;
	}

	private void setOptionListParameter(Attribute attr) {
		Attribute optionListAttr = BAO.Attribute().forceAttributePath(attr, "option_list");
		String[][] optionList = uiProperty.getOptionListIntern();
		// Row i supplies column 0 as the child name and column 1 as that child's value.
		for (int i = 0, len = optionList.length; i < len; i++) {
			Attribute child = BAO.Attribute().forceAttributePath(optionListAttr, StringUtils.encodeToHexHex(optionList[i][0], NAMEMASK));
			child.setValue(StringUtils.encodeToHexHex(optionList[i][1], NAMEMASK));
		}
	}

	/********************************************************************************************************************
	 ** Public Helper
	 */
	public void initFromAttribute(Attribute attr) {
		super.initFromAttribute(attr);

		Attribute optionListAttr = BAO.Attribute().getChildByNameNoEx(attr, "option_list");
		if (optionListAttr != null) {
			int size = optionListAttr.childsSize();
			// Rows are filled in iterator order, one per child. An empty 'option_list' yields an
			// empty array rather than keeping the previous list.
			String[][] optionList = new String[size][2];
			int idx = 0;
			Iterator<Attribute> iter = BAO.Attribute().getChildIterator(optionListAttr);
			while (iter.hasNext()) {
				Attribute child = iter.next();
				optionList[idx][0] = StringUtils.decodeFromHexHex(child.getName());
				optionList[idx++][1] = StringUtils.decodeFromHexHex(child.getValue());
			}
			uiProperty.optionListIntern = optionList;
		}
	}

	public void updateUiProperty(UiProperty uiProperty) {
		super.updateUiProperty(uiProperty);

		// Both lists are copied only when the incoming object has an optionList; an incoming
		// internal list on its own is ignored.
		if (uiProperty.optionList != null) {
			setOptionList(uiProperty.getOptionList());
			setOptionListIntern(uiProperty.getOptionListIntern());
		}
	}

	public void setOptionList(List optionList) {
		uiProperty.optionList = optionList;
	}

	public void setOptionListIntern(String[][] optionListIntern) {
		uiProperty.optionListIntern = optionListIntern;
	}
}
