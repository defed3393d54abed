/*
 * Controller for multi-line text fields with control type cis-textbox that stores a required flag.
 * On validation it reports an empty value when the field is required and editable.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

@RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TextAreaController extends ItemController {

	public TextAreaController(String id) {
		super(id, "cis-textbox");
	}

	protected void setControlParameter(Attribute attr) {
		Attribute controlAttr = BAO.Attribute().forceAttributePath(attr, "controller");

		if (uiProperty.required) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "required_value");
			child.setValue("true");
		}
	}

	public void initFromAttribute(Attribute attr) {
		super.initFromAttribute(attr);
		Attribute controlAttr = BAO.Attribute().getChildByNameNoEx(attr, "controller");

		if (controlAttr != null) {
			String value = BAO.Attribute().getChildValueNoEx(controlAttr, "required_value");
			if (value != null) {
				uiProperty.required = BasicStringTool.isPositive(value);
			}
		}
	}

	protected boolean validControlParameter() {
		// A read-only field also passes this check, which creates a 'controller' child with no
		// entries, since setControlParameter writes only the required flag.
		return uiProperty.readOnly || uiProperty.required;
	}

	public Message validItem(Attribute attr, CisResourceBundle rsrc) {
		Message message = null;

		if (!uiProperty.readOnly) {
			// The entered value is looked up as the child of attr named by this field's id.
			String value = BAO.Attribute().getChildValueNoEx(attr, id);

			// Only required fields fail here, with the pmtEmptyValue text; optional fields accept
			// any value.
			if (uiProperty.required && BasicStringTool.isEmptyString(value)) {
				message = new Message(2, 0, "GUW0003F", rsrc.get("pmtEmptyValue"));
			}
		}

		return message;
	}
}
