/*
 * Tracks which child items of one attribute are selected in a transport GUI, and turns the
 * selected ones into import entries of the form "name/itemNo". Each child path maps to "yes" or
 * "no", and every child starts at "yes". The attribute's own flag is set from its items by
 * updateCheckedAfterClose, and invalidChecked reports whether any item disagrees with that flag.
 * Item numbers come from the supplied itemMap, then noDataMap, or are cut from the item path.
 * updateFromTransportGroup unchecks items whose transport groups are all deselected.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ItemGuiAttribute {

    private String archiveName;
    private String name;
    private String path;
    private boolean isChecked;
    private boolean displayItems;
    /**
     * Child attribute path to "yes" or "no"; all methods here write only these two strings, so
     * values are never null.
     */
    private Map<String, String> items;
    /**
     * Item path to item number; setToImportList looks here first and may receive null.
     */
    private Map<String, String> itemMap;
    /**
     * Fallback item path to item number; may be null, which every reader checks.
     */
    private Map<String, String> noDataMap;


    public ItemGuiAttribute(Attribute attr, Map<String, String> itemMap, Map<String, String> itemNoDataMap, String archiveName) {
        this.archiveName = archiveName;
        this.itemMap = itemMap;
        this.noDataMap = itemNoDataMap;
        init(attr);
    }

    /**
     * Duplicate child paths collapse into one entry; a childless attribute leaves the map empty.
     */
    private void init(Attribute attr) {
        this.name = attr.getName();
        this.path = attr.getPath();
        this.isChecked = true;
        this.displayItems = false;
        items = new HashMap<String, String>();
        Iterator<Attribute> iter = attr.childsIterator();
        while (iter.hasNext()) {
            Attribute item = iter.next();
            items.put(item.getPath(), "yes");
        }
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setDisplayItems(boolean aDisplayItems) {
        displayItems = aDisplayItems;
    }

    public boolean isDisplayItems() {
        return displayItems;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean aChecked) {
        isChecked = aChecked;
    }

    public boolean isItemChecked(String itemPath) {
        return StringTool.isPositive(items.get(itemPath));
    }

    /**
     * With a list, keys in it become "yes" and all others "no", e.g. items {a,b} with list [a]
     * gives a=yes, b=no; with a null list every key takes itemChecked. Only existing keys are
     * rewritten, so putting values during the key iteration changes no structure.
     */
    public void setAllItemCheckedTo(boolean itemChecked, List<String> list) {
        Set<String> keySet = items.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            if (list != null) {
                if (list.contains(key)) {
                    items.put(key, "yes");
                } else {
                    items.put(key, "no");
                }
            } else {
                items.put(key, itemChecked ? "yes" : "no");
            }
        }
    }

    /**
     * Unlike the bulk setter, this can add a key that was not a child.
     */
    public void setItemCheckedTo(String key, boolean itemChecked) {
        items.put(key, itemChecked ? "yes" : "no");
    }

    /**
     * Returns true at the first item whose value differs from the attribute flag as "yes"/"no",
     * e.g. checked with {a=yes,b=no} gives true; an empty map gives false.
     */
    public boolean invalidChecked() {
        boolean result = false;
        String val = isChecked ? "yes" : "no";
        Set<String> keySet = items.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = items.get(key);

            if (!val.equals(value)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * If all item values equal the first one, the attribute flag takes that value, e.g.
     * {a=no,b=no} unchecks it; mixed values or an empty map leave the flag unchanged.
     */
    public void updateCheckedAfterClose() {
        displayItems = false;
        boolean isFirst = false;
        String first = null;

        Set<String> keySet = items.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = items.get(key);

            if (!isFirst) {
                first = value;
                isFirst = true;
            }

            if (!first.equals(value)) {
                first = null;
                break;
            }

        }

        if (first != null) {
            isChecked = StringTool.isPositive(first);
        }
    }

    public String getNoDataItemNumber(String noDataPath) {
        String result = null;
        if (noDataMap != null) {
            result = noDataMap.get(noDataPath);
        }
        return result;
    }

    /**
     * For each checked item, adds "name/itemNo" using itemMap and falls back to noDataMap when
     * itemMap is null or has no entry; items found in neither are skipped, and nothing is
     * deduplicated.
     */
    public void setToImportList(List<String> importList) {
        if (!items.isEmpty()) {
            Set<String> keySet = items.keySet();
            Iterator<String> iter = keySet.iterator();
            while (iter.hasNext()) {
                String item = iter.next();
                if (StringTool.isPositive(items.get(item))) {
                    String itemNo = null;
                    if (itemMap != null) {
                        itemNo = itemMap.get(item);
                    if (itemNo != null) {
                        importList.add(getSelectedItem(itemNo));
                    }
                }
                if( itemNo==null && noDataMap != null) {
                  itemNo = noDataMap.get(item);
                  if (itemNo != null) {
                    importList.add(getSelectedItem(itemNo));
                }
              }
            }
        }
    }
    }

    /**
     * Item numbers here come from the path itself, e.g. attribute path "a/b" and item "a/b/7" give
     * "name/7"; each item path must be longer than the attribute path plus one separator character
     * or substring throws.
     */
    public void setToImportItemList(List<String> importList) {
        if (!items.isEmpty()) {
            for( Map.Entry<String, String> entry : items.entrySet() ) {
                if (StringTool.isPositive(entry.getValue())) {
                    String itemNo = getItem(entry.getKey());
                    importList.add(getSelectedItem(itemNo));
                }
            }
        }
    }

    private String getItem(String path) {
        int size = this.path.length();
        String result = path.substring(size + 1);
        return result;
    }

    private String getSelectedItem(String itemNo) {
        return name + "/" + itemNo;
    }

    /**
     * Each item is looked up through the owner of attr by its path; this only ever sets items to
     * "no" and never re-checks them.
     */
    public void updateFromTransportGroup(Attribute attr, Set<String> deselectedGroups) {
        Set<String> keySet = items.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String itemPath = iter.next();
            Attribute itemAttr = attr.getOwner().attributesGet(itemPath);
            if (checkGroups(itemAttr, deselectedGroups)) {
                items.put(itemPath, "no");
            }
        }
    }

    /**
     * True only when the deselected set is non-empty and the item has at least one group, all of
     * them deselected, e.g. groups {A,B} with deselected {A} gives false, with {A,B,C} true.
     */
    private boolean checkGroups(Attribute attr, Set<String> deselectedGroups) {
        boolean result = false;
        if (deselectedGroups != null && !deselectedGroups.isEmpty()) {
            Set<String> set = getItemGroups(attr);
            if (set != null && !set.isEmpty() && deselectedGroups.containsAll(set)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Splits the child value "transport_groups" on ";", trims and drops empty tokens, e.g. " A; B
     * ;" gives {A,B}; returns null when there is no value.
     */
    private Set<String> getItemGroups(Attribute attr) {
        Set<String> groups = null;
        String value = BAO.Attribute().getChildValueNoEx(attr, "transport_groups");
        if (value != null) {
            groups = new HashSet<String>();
            StringTokenizer tokenizer = new StringTokenizer(value, ";");
            while (tokenizer.hasMoreTokens()) {
                String val = tokenizer.nextToken().trim();
                if (!BasicStringTool.isEmptyString(val)) {
                    groups.add(val);
                }
            }
        }
        return groups;
    }

}
