/*
 * Controller for password fields with control type cis-password. Its only stored setting is the
 * required flag, which is written under 'controller' and read back by the base class.
 */
package de.elvotec.xmaps.ui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;

@RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PasswordController extends ItemController {

	public PasswordController(String id) {
		super(id, "cis-password");
	}

	public void updateUiProperty(UiProperty uiProperty) {
		super.updateUiProperty(uiProperty);
		// Only a true flag is applied; a false one does not clear an earlier required setting.
		if (uiProperty.required) {
			setRequiredValue();
		}
	}

	protected void setControlParameter(Attribute attr) {
		Attribute controlAttr = BAO.Attribute().forceAttributePath(attr, "controller");
		if (uiProperty.required) {
			Attribute child = BAO.Attribute().forceAttributePath(controlAttr, "required_value");
			child.setValue("true");
		}
	}

	protected boolean validControlParameter() {
		// Gates setControlParameter, so no 'controller' child is written unless the field is
		// required.
		return uiProperty.required;
	}

	public Message validItem(Attribute attr, CisResourceBundle rsrc) {
		Message message = null;

		return message;
	}
}
