/*
 * Runs the dialog for a transport item that points at a DS user field assignment.
 * prepareParamButtonAction stores a set of assignments, one for each child of the item attribute's
 * parent, in the session under the key "de.elvotec.idea.bb.attrdecl.selected_attribute", then
 * returns the weblet call data. processParamButtonResult later removes that same key and, if an
 * Attribute is now there, copies four of its user parameters onto the item attribute. So the two
 * calls share one session slot and must run in that order. The select box lists four fixed import
 * options followed by the placeholder names, and isPlaceHolderInUse compares a placeholder name
 * with the project assignment values of the category's items.
 */
package de.elvotec.xmaps.transport.itemimpl.dsuserfieldassignment;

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

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DsUserFieldAssignmentTransportItemDialogHelper extends TransportItemDialogHelper {

    private static final long serialVersionUID = 1;

    @Override
    public String[][] getDialogDefinition() {
        return DsUserFieldAssignmentTransportItemConstants.DS_FIELD_ASSIGNMENT_ITEM_DIALOG;
    }

    @Override
    public WebletCallData prepareParamButtonAction(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName, Attribute transportItemAttr, Map requestParams, Map requestParamsOfReturnUrl) {
        // Fills the session slot first so the attributes weblet started by the returned call data
        // can read the assignments. A fresh prepare action is created on each call because it
        // keeps the session in a field.
        createSelectedAttributeSet(session, transportItemAttr);
        return new DsUserFieldAssignmentWebletCallPrepareAction().execute(session);
    }

    @Override
    public String processParamButtonResult(WebletSession session, DSWebletRequest req, WebletResponse resp,
            String attrName,
            String oldAttrValue, Attribute transportItemAttr) {
        String result = oldAttrValue;
        // Removing the key empties the slot, so a later call cannot pick up a stale choice. If the
        // slot still holds the Set written by createSelectedAttributeSet, the instanceof check
        // yields null and oldAttrValue is returned unchanged.
        Object selected = session.removeValue("de.elvotec.idea.bb.attrdecl.selected_attribute");
        Attribute declAttr = selected instanceof Attribute ? (Attribute) selected : null;
        if (declAttr != null) {
            ParameterHandler source = new AttributeParameterHandler(declAttr,
                    AttributeConstants.Source.USER);
            ParameterHandler destination = new AttributeParameterHandler(transportItemAttr,
                    AttributeConstants.Source.USER);

            // The field name ("stringvalue") becomes both the returned dialog value and
            // ds_field_assign_fieldName. Path, project name and application are copied as well,
            // and the application is stored as the connector.
            String value = source.getParameter("stringvalue");
            result = value;
            destination.setParameter("ds_field_assign_fieldName", value);
            value = source.getParameter("path");
            destination.setParameter("ds_field_assign_path", value);
            value = source.getParameter("projectname");
            destination.setParameter("ds_field_assign_project", value);
            value = source.getParameter("application");
            destination.setParameter("ds_field_assign_connector", value);
        }
        return result;
    }

    @Override
    public String getOptionsListSeparator(WebletSession session, String attrname,
            AttributeDialogHelper dialogHelper) {
        // Options lists for this item are split on commas.
        return ",";
    }

    @Override
    public String getLocalizedValue(WebletSession session, String value, String attrname, Attribute transportAttr) {
        String result = value;
        // Only values of the project attribute that are empty or whitespace-only are replaced. For
        // example, "  " is shown as the localized text for the resource key hflAllProjects, while
        // any other value is shown as it is.
        if (attrname.endsWith("ds_field_assign_project")
                && value.trim().length() == 0) {
            CisResourceBundle rsrc = session.getResourceBundle();
            result = rsrc.get("hflAllProjects");
        }
        return result;
    }

    /**
     * Writes nothing when attr is null, has no parent, or the parent has no children. In those
     * cases whatever was already under the session key stays there.
     */
    private void createSelectedAttributeSet(WebletSession session, Attribute attr) {
        Set<AttributeAssignment> selectedSet = null;

        if (attr != null) {
            Attribute parent = attr.getParent();
            if (parent != null && !parent.childsIsEmpty()) {
                selectedSet = new HashSet<>();
                Iterator<Attribute> iter = parent.childsIterator();
                while (iter.hasNext()) {
                    Attribute child = iter.next();
                    // Every child of the parent is wrapped with the same ASSIGNMENT_PARAMETER, and
                    // the HashSet drops duplicates by their own equality rules.
                    selectedSet.add(new AttributeAssignment(child,
                            DsUserFieldAssignmentTransportItemConstants.ASSIGNMENT_PARAMETER));
                }
            }
        }
        if (selectedSet != null) {
            session.putValue("de.elvotec.idea.bb.attrdecl.selected_attribute", (Serializable) selectedSet);
        }
    }

    @Override
    public String[][] getDynamicSelectBoxContent(WebletSession session, String attrName,
            AttributeDialogHelper dialogHelper) {
        CisResourceBundle rsrc = session.getResourceBundle();

        TransportPackageHelper.getBaseInstance();
        List<String> list = TransportPackageHelper.getPlaceHolderList(dialogHelper);
        int plcSize = list.size();

        // There is one row per option, where column 0 is the stored key and column 1 the label.
        // With two placeholders the array has 6 rows.
        String[][] options = new String[4 + plcSize][2];
        options[0][0] = "optNotExistingProjectAssignToo"; //$NON-NLS-1$
        // The labels of the fixed options come from the resource bundle under the option key
        // prefixed with "trp-".
        options[0][1] = rsrc.get("trp-" + options[0][0]); //$NON-NLS-1$
        options[1][0] = "optOnlyExistingProjectAssign"; //$NON-NLS-1$
        options[1][1] = rsrc.get("trp-" + options[1][0]); //$NON-NLS-1$
        options[2][0] = "optImportWithoutLimitation";
        options[2][1] = rsrc.get("trp-" + options[2][0]); //$NON-NLS-1$
        options[3][0] = "optDoNotImportDsFieldAssignment";
        options[3][1] = rsrc.get("trp-" + options[3][0]); //$NON-NLS-1$

        if (plcSize > 0) {
            Iterator<String> iter = list.iterator();
            // Placeholders start right after the four fixed rows. A placeholder name is used as
            // both key and label, so with placeholders A and B, rows 4 and 5 are {A,A} and {B,B}.
            int idx = 4;
            while (iter.hasNext()) {
                String plcName = iter.next();
                options[idx][0] = plcName;
                options[idx][1] = plcName;
                idx++;
            }
        }
        return options;
    }

    @Override
    public boolean isPlaceHolderInUse(Attribute category, String plcName, String item) {
        boolean result = false;
        if (category != null && plcName != null) {
            // With no item given, the loop scans every child of the category and stops at the
            // first one whose project assignment equals plcName.
            if (item == null) {
                Iterator<Attribute> iter = category.childsIterator();
                while (iter.hasNext()) {
                    String value = BAO.Attribute().getChildValueNoEx(iter.next(),
                            "dsuserfieldassignment_project_assignment");
                    if (plcName.equals(value)) {
                        result = true;
                        break;
                    }
                }
            } else {
                // With an item given, only that named child of the category is checked.
                Attribute catItem = BAO.Attribute().getAttributeByNameNoEx(category, item);
                if (catItem != null) {
                    String value = BAO.Attribute().getChildValueNoEx(catItem,
                            "dsuserfieldassignment_project_assignment");
                    if (plcName.equals(value)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
