/*
 * Keeps an ordered list of FieldsData entries that describe a dialog, one per field, and converts
 * between that list and a table of seven-string rows. Rows come in through the constructor,
 * addDialogDefinition, insertBefore or replaceItem, and the private setFieldsData wraps them.
 * Entries are found by their id for removal, replacement and single-field edits.
 * getDialogDefinition turns the list back into a table and caches it, and
 * getCurrentDialogDefinition rebuilds that table from the list as it is now. Static helpers parse
 * one comma-separated row and print a whole table.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamicDialogDefinition {
    /**
     * Width of every row in the table form; it matches the seven members of FieldsData and the
     * positions 0 to 6 of MemberFieldData.
     */
    public static final int FIELDSIZE = 7;
    private String name;
    private List<FieldsData> attrList;
    /**
     * Built lazily by getDialogDefinition; null means not yet built.
     */
    private String[][] dialogDefinition;

    public DynamicDialogDefinition(String aName) {
        name = aName;
        attrList = new ArrayList<>();
        dialogDefinition = null;
    }

    public DynamicDialogDefinition(String aName, String[][] aDialogDefinition) {
        name = aName;
        attrList = new ArrayList<>();
        dialogDefinition = null;
        // A null table leaves the list empty.
        setFieldsData(attrList, aDialogDefinition);
    }

    public DynamicDialogDefinition() {
        this(null);
    }

    public void addFieldsData(FieldsData fieldsData) {
        attrList.add(fieldsData);
    }

    public String getName() {
        return name;
    }

    public List<FieldsData> getDialogDefinitionList() {
        return attrList;
    }

    /**
     * Returns true as soon as one entry's id equals itemName; itemName must not be null, while
     * entries with a null id simply never match.
     */
    public boolean containsData(String itemName) {
        boolean result = false;

        for (Iterator iterator = attrList.iterator(); iterator.hasNext(); ) {
            FieldsData fd = (FieldsData) iterator.next();
            if (itemName.equals(fd.getId())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps every entry whose id differs, so all entries with that id are dropped, and swaps in
     * the new list. A null name leaves the list untouched.
     */
    public void removeItem(String itemName) {
        if (itemName != null) {
            List<FieldsData> list = new ArrayList<>();
            for (Iterator iterator = attrList.iterator(); iterator.hasNext(); ) {
                FieldsData fd = (FieldsData) iterator.next();
                if (itemName.equals(fd.getId()))
                    continue;
                list.add(fd);
            }
            attrList = list;
        }
    }

    /**
     * Each matching entry is replaced in place by all rows of the table, so two matches insert the
     * rows twice; a null table just removes the matches.
     */
    public void replaceItem(String itemName, String[][] aDialogDefinition) {
        List<FieldsData> list = new ArrayList<>();
        FieldsData fd;
        for (Iterator iterator = attrList.iterator(); iterator.hasNext(); ) {
            fd = (FieldsData) iterator.next();
            if (itemName.equals(fd.getId()))
                setFieldsData(list, aDialogDefinition);
            else list.add(fd);
        }
        attrList = list;
    }

    public void replaceItem(String itemName, DynamicDialogDefinition dialogDefinition) {
        if (itemName != null) {
            Iterator iterator = attrList.iterator();
            FieldsData fd;
            do {
                if (!iterator.hasNext())
                    break;
                fd = (FieldsData) iterator.next();
                if (itemName.equals(fd.getId())) {
                    // only the first matching item is replaced
                    int index = attrList.indexOf(fd);
                    attrList.remove(index);
                    // The other definition's FieldsData objects are added by reference, so later
                    // field edits through either definition change both.
                    attrList.addAll(index, dialogDefinition.getDialogDefinitionList());
                    return;
                }
            } while (true);
        }
    }

    /**
     * Applies the change to every entry with that id, not only the first.
     */
    public void replaceFieldValue(String itemName, FieldsData.MemberFieldData fieldPos, String newValue) {
        if (itemName != null) {
            for (Iterator iterator = attrList.iterator(); iterator.hasNext(); ) {
                FieldsData fd = (FieldsData) iterator.next();
                if (itemName.equals(fd.getId())) replaceFieldValue(fd, fieldPos, newValue);
            }
        }
    }

    /**
     * itemPos is a list index from 0 to size-1; anything else makes List.get throw.
     */
    public void replaceFieldValue(int itemPos, FieldsData.MemberFieldData fieldPos, String newValue) {
        FieldsData fd = attrList.get(itemPos);
        replaceFieldValue(fd, fieldPos, newValue);
    }

    /**
     * Picks the setter for the chosen member; the seven cases cover every MemberFieldData value.
     */
    private void replaceFieldValue(FieldsData fd, FieldsData.MemberFieldData fieldPos, String newValue) {
        switch (fieldPos) {

            case ID: {
                fd.setID(newValue);
                break;
            }
            case ATTR_NAME: {
                fd.setAttrName(newValue);
                break;
            }
            case CONTROL_TYPE: {
                fd.setControlType(newValue);
                break;
            }
            case DISPLAY_TYPE: {
                fd.setDisplayType(newValue);
                break;
            }

            case DEFAULT_VALUE: {
                fd.setDefaultValue(newValue);
                break;
            }
            case SECONDARY_LABEL: {
                fd.setSecondaryLabel(newValue);
                break;
            }
            case TABULATOR_KEY: {
                fd.setTabulatorKey(newValue);
                break;
            }

        }
    }

    /**
     * Finds the first entry with that id and inserts the new rows right before it; with no match
     * nothing is added.
     */
    public void insertBefore(String itemName, String[][] dialogDef) {
        int index = -1;
        for (int i = 0; i < attrList.size(); i++) {
            FieldsData currentData = attrList.get(i);
            if (itemName.equals(currentData.getId())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            // Rows go in from last to first at the same index so they keep their given order:
            // inserting r0, r1 at index 2 puts r1 at 2, then r0 at 2, which moves r1 to 3.
            for (int i = dialogDef.length - 1; i >= 0; --i) {
                FieldsData newData = new FieldsData(dialogDef[i]);
                attrList.add(index, newData);
            }
        }
    }

    public void addDialogDefinition(String[][] aDialogDefinition) {
        setFieldsData(attrList, aDialogDefinition);
    }

    public void addDialogDefinition(DynamicDialogDefinition dialogDefinition) {
        // Appends the other definition's entries by reference, as in replaceItem.
        attrList.addAll(dialogDefinition.getDialogDefinitionList());
    }

    public void setFieldsData(String id, String attr_name, String control_type, String display_type,
                              String default_value, String secondary_label,
                              String tabulator_key) {
        attrList.add(new FieldsData(id, attr_name, control_type, display_type,
          default_value, secondary_label, tabulator_key));
    }

    public void setFieldsData(String id, String attr_name, String control_type) {
        attrList.add(new FieldsData(id, attr_name, control_type));
    }

    public void setFieldsData(String id, String attr_name, String control_type,
                              String tabulator_key) {
        // Leaves display type, default value and secondary label null, unlike the three-argument
        // form, whose FieldsData constructor fills in a display type.
        setFieldsData(id, attr_name, control_type, null, null, null, tabulator_key);
    }

    public void setFieldsData(String id, String control_type) {
        attrList.add(new FieldsData(id, control_type));
    }

    /**
     * Wraps each row in a new FieldsData appended to list; a null table adds nothing, and each row
     * needs at least seven entries.
     */
    private static void setFieldsData(List<FieldsData> list, String[][] aDialogDefinition) {
        if (aDialogDefinition != null) {
            int size = aDialogDefinition.length;
            for (int i = 0; i < size; i++) {
                list.add(new FieldsData(aDialogDefinition[i]));
            }
        }
    }

    /**
     * Builds the table once from the list, one FIELDSIZE row per entry in list order, and returns
     * that same array on later calls even after the list has changed.
     */
    public String[][] getDialogDefinition() {
        if (dialogDefinition == null) {
            int i = 0;
            int size = attrList.size();
            dialogDefinition = new String[size][FIELDSIZE];
            for (Iterator iterator = attrList.iterator(); iterator.hasNext(); ) {
                FieldsData fd = (FieldsData) iterator.next();
                fd.fillFieldsParameter(dialogDefinition[i]);
                ++i;
            }

        }
        return dialogDefinition;
    }

    public String[][] getCurrentDialogDefinition() {
        // Clearing the cache forces a rebuild from the current list.
        dialogDefinition = null;
        String[][] result = getDialogDefinition();
        return result;
    }

    /**
     * Splits on commas into a fresh seven-slot row; the literal token "null" becomes a null, and
     * slots with no token stay null. Example: "a,null,b" gives a, null, b and four nulls.
     * StringTokenizer skips empty tokens, so "a,,b" puts a and b in slots 0 and 1. Null input
     * returns null.
     */
    public static String[] getRowDefinitionFromString(String rowDefinition) {
        String[] result = null;

        if (rowDefinition != null) {
            int idx = 0;
            StringTokenizer token;
            String val;
            result = new String[FIELDSIZE];
            token = new StringTokenizer(rowDefinition, ",");
            while (token.hasMoreTokens()) {
                val = token.nextToken();
                if (val.equals("null")) result[idx] = null;
                else
                    result[idx] = val;
                ++idx;
            }
        }
        return result;
    }

    /**
     * Prints each row as "{ v0, v1, ..., v6 }," followed by a newline, with null values written as
     * "null"; a null table gives an empty string.
     */
    public static String getDialogDefinitionReport(String[][] reportDialog) {
        StringBuilder buffer = new StringBuilder();
        if (reportDialog != null) {
            int size = reportDialog.length;
            for (int i = 0; i < size; i++) {
                buffer.append("{ ");
                for (int j = 0; j < FIELDSIZE; j++) {
                    buffer.append(reportDialog[i][j]);
                    if (j < FIELDSIZE - 1) {
                        buffer.append(", ");
                    } else {
                        buffer.append(" ");
                    }
                }
                buffer.append("},\n");
            }
        }
        return buffer.toString();
    }
}
