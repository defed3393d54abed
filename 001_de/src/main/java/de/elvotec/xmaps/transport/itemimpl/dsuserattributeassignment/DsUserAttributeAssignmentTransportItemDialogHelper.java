/*
 * Backs the transport-package dialog for a DS user attribute assignment item: it supplies the
 * dialog definition, prepares the weblet call behind the parameter button, copies the chosen
 * declaration back onto the item, localizes a blank project value and builds select-box options.
 * Before the weblet call, the edited attribute and its siblings are wrapped as assignments and
 * stored in the session under the selected-attribute key. When the result is processed, that same
 * key is removed and, if it holds an Attribute, that attribute's parameters are copied onto the
 * item. So for one session the prepare step comes before the result step.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserattributeassignment;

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

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class DsUserAttributeAssignmentTransportItemDialogHelper extends TransportItemDialogHelper {
    private static final long serialVersionUID = 1L;

    public DsUserAttributeAssignmentTransportItemDialogHelper() {
    }

    public String[][] getDialogDefinition() {
        return DsUserAttributeAssignmentTransportItemConstants.DS_ATTRIBUTE_ASSIGNMENT_ITEM_DIALOG;
    }

    /**
     * Puts the selection set into the session before the prepare action builds and returns the
     * call data; the prepare action also sets the result-in-session flag.
     */
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
        this.createSelectedAttributeSet(session, transportItemAttr);
        DsUserAttributeAssignmentWebletCallPrepareAction action = new DsUserAttributeAssignmentWebletCallPrepareAction();
        WebletCallData callData = action.execute(session);
        return callData;
    }

    /**
     * Returns the declaration's stringvalue parameter as the new value and writes fieldName, path,
     * project and connector from stringvalue, path, projectname and application. If the key is
     * absent or holds anything but an Attribute, such as the Set stored by
     * createSelectedAttributeSet, oldAttrValue comes back and nothing is written. The key is
     * removed either way, so a second call finds nothing.
     */
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp, String attrName, String oldAttrValue, Attribute transportItemAttr) {
        String result = oldAttrValue;
        Object selected = session.removeValue("de.elvotec.idea.bb.attrdecl.selected_attribute");
        Attribute declAttr = selected instanceof Attribute ? (Attribute)selected : null;
        if (declAttr != null) {
            ParameterHandler source = new AttributeParameterHandler(declAttr, AttributeConstants.Source.USER);
            ParameterHandler destination = new AttributeParameterHandler(transportItemAttr, AttributeConstants.Source.USER);
            String value = source.getParameter("stringvalue");
            result = value;
            destination.setParameter("ds_attribute_assign_fieldName", value);
            value = source.getParameter("path");
            destination.setParameter("ds_attribute_assign_path", value);
            value = source.getParameter("projectname");
            destination.setParameter("ds_attribute_assign_project", value);
            value = source.getParameter("application");
            destination.setParameter("ds_attribute_assign_connector", value);
        }

        return result;
    }

    /**
     * Option lists of this item are always split on commas, whatever name is asked for.
     */
    public String getOptionsListSeparator(WebletSession session, String name, AttributeDialogHelper dialogHelper) {
        return ",";
    }

    /**
     * Only a blank project field is replaced: when the name ends in ds_attribute_assign_project
     * and the value is empty after trimming, the resource text under hflAllProjects is shown;
     * every other value is returned unchanged.
     */
    public String getLocalizedValue(WebletSession session, String value, String fullName, Attribute editEntry) {
        if (fullName.endsWith("ds_attribute_assign_project") && value.trim().length() == 0) {
            CisResourceBundle rsrc = session.getResourceBundle();
            value = rsrc.get("hflAllProjects");
        }

        return value;
    }

    /**
     * Builds one AttributeAssignment per child of the given attribute's parent, that is the
     * attribute and its siblings, using the assignment parameter constant. Nothing is stored when
     * attr is null, has no parent or the parent is childless, so an earlier session value under
     * the key stays. Equal assignments collapse in the HashSet.
     */
    private void createSelectedAttributeSet(WebletSession session, Attribute attr) {
        Set selectedSet = null;
        if (attr != null) {
            Attribute parent = attr.getParent();
            if (parent != null && !parent.childsIsEmpty()) {
                selectedSet = new HashSet();
                Iterator iter = parent.childsIterator();

                while(iter.hasNext()) {
                    Attribute child = (Attribute)iter.next();
                    selectedSet.add(new AttributeAssignment(child, DsUserAttributeAssignmentTransportItemConstants.ASSIGNMENT_PARAMETER));
                }
            }
        }

        if (selectedSet != null) {
            session.putValue("de.elvotec.idea.bb.attrdecl.selected_attribute", (Serializable) selectedSet);
        }

    }

    /**
     * Returns rows of {key, label}: four fixed import options with localized labels at indexes 0
     * to 3, then one row per placeholder whose key and label are both its name. With placeholders
     * P1 and P2 the array has 6 rows, P1 at index 4 and P2 at 5.
     */
    public String[][] getDynamicSelectBoxContent(WebletSession session, String name, AttributeDialogHelper dialogHelper) {
        CisResourceBundle rsrc = session.getResourceBundle();
        TransportPackageHelper.getBaseInstance();
        List<String> list = TransportPackageHelper.getPlaceHolderList(dialogHelper);
        int plcSize = list.size();
        String[][] options = new String[4 + plcSize][2];
        String key = "trp-optNotExistingProjectAssignToo";
        options[0][0] = "optNotExistingProjectAssignToo";
        options[0][1] = rsrc.get(key);
        key = "trp-optOnlyExistingProjectAssign";
        options[1][0] = "optOnlyExistingProjectAssign";
        options[1][1] = rsrc.get(key);
        key = "trp-optImportWithoutLimitation";
        options[2][0] = "optImportWithoutLimitation";
        options[2][1] = rsrc.get(key);
        key = "trp-optDoNotImportDsAttributeAssignment";
        options[3][0] = "optDoNotImportDsAttributeAssignment";
        options[3][1] = rsrc.get(key);
        if (plcSize > 0) {
            Iterator<String> iter = list.iterator();
            int idx = 4;

            while(iter.hasNext()) {
                String plcName = iter.next();
                options[idx][0] = plcName;
                options[idx][1] = plcName;
                ++idx;
            }
        }

        return options;
    }

    /**
     * Tells whether plcName is stored as a category item's project assignment. With item null,
     * each child of category is checked and true is returned once any child's value matches;
     * otherwise only the child named item is checked. A null category or plcName gives false.
     */
    public boolean isPlaceHolderInUse(Attribute category, String plcName, String item) {
        boolean result = false;
        if (category != null && plcName != null) {
            Attribute catItem;
            if (item == null) {
                String value;
                // The update runs only after a non-matching child, where it yields false, so
                // result stays false unless the break is taken.
                for(Iterator iter = category.childsIterator(); iter.hasNext(); result = plcName.equals(value)) {
                    catItem = (Attribute)iter.next();
                    value = BAO.Attribute().getChildValueNoEx(catItem, "dsuserattributeassignment_project_assignment");
                    if (plcName.equals(value)) {
                        result = true;
                        break;
                    }
                }
            } else {
                catItem = BAO.Attribute().getAttributeByNameNoEx(category, item);
                if (catItem != null) {
                    String value = BAO.Attribute().getChildValueNoEx(catItem, "dsuserattributeassignment_project_assignment");
                    if (plcName.equals(value)) {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
}
