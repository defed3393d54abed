package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;

/**
 * Implementation of {@link de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterObjectRenderer} used for editing
 * parameter values if it is allowed.
 * 
 * The flags mandatory, changeable and visible are not editable here; they are transferred as hidden fields.
 * Parameters which are declared unchangeable are displayed as disabled input elements.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmartEditParameterObjectRenderer extends TempEditParameterObjectRenderer {

    @Override
    public void renderParameter(WebletSession session, WebFormElement parent, int index, Object value,
            boolean last) {
        if ((value instanceof WebModuleParameterObject) && (parent instanceof WebFormTable)) {
            WebFormTable table = (WebFormTable) parent;
            WebModuleParameterObject obj = (WebModuleParameterObject) value;
            // value type 3 is a boolean parameter
            boolean checkbox = obj.getValueType() == 3;

            // Passing true here emits mandatory, changeable and visible as hidden fields, because
            // this renderer has no checkboxes for those three flags.
            renderHiddenFields(session, table, obj, true, checkbox);
            // Unlike the parent class, no flag row is appended between the input row and the
            // separator.
            renderInputElement(session, table, obj, last);
            renderHorizontalRule(session, table, obj, last);
        }
    }

}
