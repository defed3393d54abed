/*
 * Builds the rows for a single-item selection dialog that lists attribute formatting rules, each
 * row holding the rule name, language, description and rule level. getSelectableItems reads the
 * system-level rules first. If the session holds a project id, it then reads that project's rules.
 * addRulesToList appends each group sorted by name. The dialog's choice is kept through
 * setSelectedItem and getSelectedItem.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attrdecl.AttributeFormatRulesUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.SingleItemSelectionData;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Supports the selection UI for attribute formatting rules.
 *
 */
@RevisionInfo(revision = "$Revision: 1.11 $",
                name = "$Name: 11.0.0.329_201201102318 $")
public class RuleSelectionData implements SingleItemSelectionData {
    /**
     * Used only in getSelectableItems, which logs and swallows any failure so the dialog still
     * gets the rows collected before the error.
     */
    private static Logger trackLogger = LoggerFactory.getLogger(BasicLoggerConstants.TRACK);
    private static final long serialVersionUID = 5157930081906894778L;
    /**
     * Stays null until setSelectedItem is called.
     */
    private String selectedItem;

    /** {@inheritDoc} */
    public String getListTitle() {
        return "AttrRules-winTitleList";
    }

    /** {@inheritDoc} */
    public String getDialogTitle() {
        return "wctSelectRule";
    }

    /** {@inheritDoc}
     */
    public String[] getColumnHeaders() {
        // The four headers line up with the row layout built in addRulesToList: 0 name, 1
        // language, 2 description, 3 level.
        return new String[] { "lblName", "lblLanguage", "lblDescription", "lblRuleLevel" };
    }

    /** {@inheritDoc} */
    public String[][] getSelectableItems(Requestor requestor) {
        List<String[]> ruleList = new ArrayList<String[]>();

        try {
            // If the requestor is not a Session, the ClassCastException is caught below and an
            // empty array is returned.
            Session session = (Session)requestor;
            // The null argument goes with the system level label given to these rows; the project
            // read below passes the project id instead.
            Attribute rulesAttr = AttributeFormatRulesUtils.readFormatAndValidateRules(session, null);
            CisResourceBundle rsrc = session.getResourceBundle();
            // System rows get a localized label as their level, while project rows get the raw
            // project id.
            addRulesToList(ruleList, rulesAttr, rsrc.get("lblRuleLevelSystem"));

            // A null value means no project rules are listed, only system rules.
            String prjId = (String)session.getValue("xmaps.project.id");

            if (prjId != null) {
                rulesAttr = AttributeFormatRulesUtils.readFormatAndValidateRules(session, prjId);
                addRulesToList(ruleList, rulesAttr, prjId);
            }
        } catch (Exception e) {
            // If only the project read fails, the system rows already in ruleList are still
            // returned.
            trackLogger.log("Unexpected exeption while getting rules from database", e, new Object[0]);
        }

        // The inner arrays allocated here are replaced one by one with the list's own length-4
        // rows.
        String[][] result = new String[ruleList.size()][4];

        for (int i = 0; i < result.length; i++) {
            String[] entry = ruleList.get(i);
            result[i] = entry;
        }

        return result;
    }

    /**
     * Sorts only within one call, so the system and project groups each stay contiguous. For
     * children named "b" then "a", rows a and b are appended after any existing rows. Two children
     * with the same name keep only the later one. A name present at both levels yields two rows.
     */
    private void addRulesToList(List<String[]> ruleList, Attribute rulesAttr, String level) {
        SortedMap<String, String[]> sortedMap = new TreeMap<String, String[]>();

        for (Iterator iter = BAO.Attribute().getChildIterator(rulesAttr); iter.hasNext();) {
            Attribute currentAttr = (Attribute)iter.next();
            String[] entry = new String[4];

            // ruleName
            entry[0] = currentAttr.getName();

            // language
            Attribute languageAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "language");
            // A rule without a language child shows an empty string rather than null.
            String language = getAttributeValue(languageAttr);
            entry[1] = language;

            // description
            Attribute descAttr = BAO.Attribute().getChildByNameNoEx(currentAttr, "description");
            entry[2] = getAttributeValue(descAttr);

            // rule level
            entry[3] = level;

            sortedMap.put(entry[0], entry);
        }

        for (Map.Entry<String, String[]> entry : sortedMap.entrySet()) {
            String[] entryValue = entry.getValue();
            ruleList.add(entryValue);
        }
    }

    /**
     * Returns "" for an absent attribute, otherwise whatever BAO reports as its value.
     */
    private String getAttributeValue(Attribute attr) {
        String result = null;

        if (attr == null) {
            result = "";
        } else {
            result = BAO.Attribute().getValue(attr);
        }

        return result;
    }

    /** {@inheritDoc} */
    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
    }

    /** {@inheritDoc} */
    public String getSelectedItem() {
        return selectedItem;
    }

    /** {@inheritDoc} */
    public String getHelpId() {
        return "RMW0003L";
    }

}
