/*
 * Drives the dialog of the search-engine attribute transport item: it supplies the dialog layout,
 * the project-assignment select box options and the display text for an empty project. It also
 * opens an attribute-selection weblet from a parameter button. Before that call, the assignments
 * of the edited attribute and its siblings are stored in the session under the selected-attribute
 * key. On return, the chosen declaration attribute is taken from the same key and its string
 * value, path, project name and application are copied into the transport item attribute.
 * Placeholder checks compare names with the search_engine_project_assignment child of category
 * items.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.attrdecl.AttributeAssignment;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.WebletCallData;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RevisionInfo ( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEnginesAttrTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1L;

    @Override
    public String[][] getDialogDefinition() {
        // Returns the same static array on every call, so all callers share one instance.
        return SearchEnginesAttrTransportItemConstants.SEARCH_ENG_ATTRIBUTE_ITEM_DIALOG;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
        // The sibling assignments must be in the session before the call data is built, because
        // both steps use the session that the weblet call runs with.
        createSelectedAttributeSet(session, transportItemAttr);
        return new SelectSearchEnginesAttrWebletCallPrepareAction().execute(session);
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
        String result = oldAttrValue;
        // removeValue both reads and clears the key. If the weblet stored no Attribute there, for
        // example because the Set from createSelectedAttributeSet is still present, declAttr is
        // null and oldAttrValue is returned unchanged.
        Object selected = session.removeValue("de.elvotec.idea.bb.attrdecl.selected_attribute");
        Attribute declAttr = selected instanceof Attribute ? (Attribute) selected : null;
        if (declAttr != null) {
            ParameterHandler declHandler = new AttributeParameterHandler(declAttr, AttributeConstants.Source.USER);
            ParameterHandler tpHandler = new AttributeParameterHandler(transportItemAttr, AttributeConstants.Source.USER);
            // The declaration's string value becomes both the field name parameter and the
            // returned display value; path, project and application are copied without affecting
            // the result.
            String value = declHandler.getParameter("stringvalue");
            tpHandler.setParameter("attr_assign_fieldName", value);
            result = value;
            value = declHandler.getParameter("path");
            tpHandler.setParameter("attr_assign_path", value);
            value = declHandler.getParameter("projectname");
            tpHandler.setParameter("attr_assign_project", value);
            value = declHandler.getParameter("application");
            tpHandler.setParameter("attr_assign_connector", value);
        }
        return result;
    }

    @Override
    public String getOptionsListSeparator(WebletSession session, String name, AttributeDialogHelper dialogHelper) {
        return ",";
    }

    @Override
    public String getLocalizedValue(WebletSession session, String value, String fullName, Attribute editEntry) {
        // An empty project assignment is shown with the bundle text under hflAllProjects instead
        // of as a blank.
        if (fullName.endsWith("attr_assign_project") && BasicStringTool.isEmptyString(value)) {
            CisResourceBundle rsrc = session.getResourceBundle();
            value = rsrc.get("hflAllProjects");
        }
        return value;
    }

    // Builds one assignment per child of attr's parent, which covers attr itself and its siblings,
    // each using the shared assignment parameter. When attr is null, has no parent, or the parent
    // has no children, nothing is stored and any earlier session value under the key stays.
    private void createSelectedAttributeSet(WebletSession session, Attribute attr) {
        Set<AttributeAssignment> selectedSet = null;
        if (attr != null) {
            Attribute parent = attr.getParent();
            if (parent != null && !parent.childsIsEmpty()) {
                selectedSet = new HashSet<AttributeAssignment>();
                Attribute child;
                for (Iterator<Attribute> iter = parent.childsIterator(); iter.hasNext();) {
                    child = iter.next();
                    selectedSet.add(new AttributeAssignment(child, SearchEnginesAttrTransportItemConstants.ASSIGNMENT_PARAMETER));
                }
            }
        }
        if (selectedSet != null) {
            session.putValue("de.elvotec.idea.bb.attrdecl.selected_attribute", (Serializable) selectedSet);
        }

    }
    
    @Override
    public String[][] getDynamicSelectBoxContent(WebletSession session, String name, AttributeDialogHelper dialogHelper) {
        // Builds rows as value and label pairs: four fixed import options with localized labels
        // come first, then one row per placeholder, with the name used as both value and label.
        // For example, two placeholders give a 6-row array with the placeholders in rows 4 and 5.
        CisResourceBundle rsrc = session.getResourceBundle();
        List list = TransportPackageHelper.getBaseInstance().getPlaceHolderList(dialogHelper);
        int plcSize = list.size();
        String[][] options = new String[4 + plcSize][2];
        options[0][0] = "optNotExistingProjectAssignToo";
        options[0][1] = rsrc.get("trp-optNotExistingProjectAssignToo");
        options[1][0] = "optOnlyExistingProjectAssign";
        options[1][1] = rsrc.get("trp-optOnlyExistingProjectAssign");
        options[2][0] = "optImportWithoutLimitation";
        options[2][1] = rsrc.get("trp-optImportWithoutLimitation");
        options[3][0] = "optDoNotImportEngAttr";
        options[3][1] = rsrc.get("trp-optDoNotImportEngAttr");
        if (plcSize > 0) {
            String plcName;
            int idx = 4;
            for (Iterator<String> iter = list.iterator(); iter.hasNext(); idx++) {
                plcName = iter.next();
                options[idx][0] = plcName;
                options[idx][1] = plcName;
            }
        }
        return options;
    }

    @Override
    public boolean isPlaceHolderInUse(Attribute category, String plcName, String item) {
        boolean result = false;
        if (category != null && plcName != null) {
            String value;
            if (item != null) {
                Attribute catItem = BAO.Attribute().getAttributeByNameNoEx(category, item);
                if (catItem != null) {
                    value = BAO.Attribute().getChildValueNoEx(catItem, "search_engine_project_assignment");
                    // equals returns false for a null value, so items without a project assignment
                    // never match.
                    if (plcName.equals(value)) {
                        result = true;
                    }
                }
            } else {
                Attribute catItem;
                for (Iterator<Attribute> iter = category.childsIterator(); iter.hasNext();) {
                    catItem = iter.next();
                    value = BAO.Attribute().getChildValueNoEx(catItem, "search_engine_project_assignment");
                    if (plcName.equals(value)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

}
