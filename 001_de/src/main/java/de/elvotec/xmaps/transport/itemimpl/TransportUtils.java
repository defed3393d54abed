/*
 * Static helpers for the transport package import dialog that work on session values stored under
 * the session_xtrpackage keys. Placeholder use is decided per selected import item: each
 * category/item string is resolved through its category's dialog helper. Project placeholders in
 * use become ProjectDBProperties entries marked for project creation.
 * preparePlaceHolderMapForProject merges these with the project map already in the session. Other
 * helpers read the archive name and get or set the external transport item list.
 */
package de.elvotec.xmaps.transport.itemimpl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemFactory;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.ItemGuiAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RevisionInfo ( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransportUtils {

    // Private constructor; the class offers only static methods.
    private TransportUtils() {
        super();
    }

    // Splits categoryItem at its first slash, so "pages/home" gives category pages and item home.
    // It then looks up transportItemCategories.pages under editAttr and asks that category's
    // dialog helper. A null categoryItem or one without a slash yields false.
    public static boolean isPlaceHolderInUse(Attribute editAttr, String categoryItem, String plcName) {
        boolean result = false;
        if(categoryItem != null){
            int idx = categoryItem.indexOf("/");
            if(idx > -1){
                String categoryName = categoryItem.substring(0, idx);
                String item = categoryItem.substring(idx + 1);
                if(categoryName != null && item != null) {
                    Attribute category = BAO.Attribute().getAttributeByNameNoEx(editAttr, "transportItemCategories." + categoryName);
                    result = TransportItemFactory.getInstance().getTransportItem(categoryName).getDialogHelper().isPlaceHolderInUse(category, plcName, item);
                }
            }
        }
        return result;
    }

    // Always returns a map, empty when no project placeholder is in use. It is keyed by
    // placeholder name, and each value has type project and createProject set to true.
    public static Map<String, ProjectDBProperties> getPlaceHolderProject(WebletSession session, AttributeDialogHelper dialogHelper) {
        Map<String, ProjectDBProperties> hlcProject = new HashMap<>();
        String key;
        ProjectDBProperties dbProp;
        Map<String, String> map = getPlaceHolderMapInUse(session, dialogHelper, "project");
        if(map != null && !map.isEmpty()){
            Set<String> set = map.keySet();
            for (Iterator<String> iter = set.iterator(); iter.hasNext();) {
               key = iter.next();
               dbProp = new ProjectDBProperties();
               dbProp.setPlaceHolder(key);
               dbProp.setPlaceHolderType("project");
               dbProp.setCreateProject(true);
               hlcProject.put(key, dbProp);
            }
        }
        return hlcProject;
    }

    // Returns null when no placeholders are defined. Otherwise it returns a map, possibly empty,
    // from placeholder name to type for those used by at least one import item. A null typ
    // disables the type filter.
    private static Map<String, String> getPlaceHolderMapInUse(WebletSession session, AttributeDialogHelper dialogHelper, String typ) {
        Map<String, String> tempMap = null;
        Map<String, String> map = TransportPackageHelper.getPlaceHolderMap(dialogHelper);
        if(map != null && !map.isEmpty()){
            tempMap = new HashMap<>();
            Attribute editAttr = dialogHelper.getEditAttribute();
            List<String> importItems = getImportItems(session);
            if(importItems != null && !importItems.isEmpty()){
                String plcName, type, categoryItem;
                for (Iterator<String> iter1 = importItems.iterator(); iter1.hasNext();) {
                    categoryItem = iter1.next();
                    for(Map.Entry<String, String> entry : map.entrySet()) {
                        plcName = entry.getKey();
                        type = entry.getValue();
                        if(typ != null && !typ.equals(type)){
                            continue;
                        }
                        if (isPlaceHolderInUse(editAttr, categoryItem, plcName)){
                            tempMap.put(plcName, type);
                        }
                    }
                }
            }
        }
        return tempMap;
    }
    // Returns null when no active items are in the session; otherwise it returns the list that
    // each item fills through setToImportItemList.
    private static List<String> getImportItems(WebletSession session){
        List<String> result = null;
        Map<String, ItemGuiAttribute> activeItem = (Map<String, ItemGuiAttribute>) session.getValue("session_xtrpackage_item");
        if(activeItem != null && !activeItem.isEmpty()){
            result = new ArrayList<>();
            ItemGuiAttribute itemAttr;
            for(Map.Entry<String, ItemGuiAttribute> entry : activeItem.entrySet()){
                itemAttr = entry.getValue();
                itemAttr.setToImportItemList(result);
            }
        }
        return result;
    }

    // Existing session entries are kept if they have no placeholder, or if their placeholder is in
    // hlcProject, in which case the type is reset to project. Entries with any other placeholder
    // are dropped. Unmatched placeholders are then added under their own name. For example, a
    // session map {A with plc1, B without placeholder} and placeholders {plc1, plc2} give {A, B,
    // plc2}. An empty result leaves the session value untouched.
    public static void preparePlaceHolderMapForProject(WebletSession session, Map<String, ProjectDBProperties > hlcProject) {
        Map<String, ProjectDBProperties > projectMap =  (Map<String, ProjectDBProperties>) session.getValue("session_xtrpackage_project");
        Map<String, ProjectDBProperties > projectMapTemp = new TreeMap<>();
        if(hlcProject != null && !hlcProject.isEmpty()){
            String key;
            ProjectDBProperties dbProp;
            String plcName;
            if(projectMap == null){
                projectMap = new HashMap<>();
            }
            for(Map.Entry<String, ProjectDBProperties> entry : projectMap.entrySet()) {
                key = entry.getKey();
                dbProp = entry.getValue();
                plcName = dbProp.getPlaceHolder();
                if(plcName != null){
                    if(hlcProject.containsKey(plcName)){
                        dbProp.setPlaceHolderType("project");
                        projectMapTemp.put(key, dbProp);
                        // Removing matched placeholders leaves only unmatched ones for putAll
                        // below; this also changes the caller's map.
                        hlcProject.remove(plcName);
                    }
                } else {
                    projectMapTemp.put(key, dbProp);
                }
            }
            if(!hlcProject.isEmpty()){
                projectMapTemp.putAll(hlcProject);
            }
        }
        if(!projectMapTemp.isEmpty()){
            session.putValue("session_xtrpackage_project", (java.io.Serializable) projectMapTemp);
        }
    }

    // Returns the first non-null archive name in the map's iteration order, or null.
    public static String getPackageName(WebletSession session) {
        String result = null;
        Map<String, ItemGuiAttribute> activeItem = (Map<String, ItemGuiAttribute>) session.getValue("session_xtrpackage_item");
        if(activeItem != null && !activeItem.isEmpty()){
            for (Iterator<Map.Entry<String, ItemGuiAttribute>> iterator = activeItem.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, ItemGuiAttribute> entry = iterator.next();
                String key = entry.getKey();
                ItemGuiAttribute itemAttr = entry.getValue();
                result = itemAttr.getArchiveName();
                if(result != null){
                    break;
                }
            }
        }
        return result;
    }

    public static List<TransportItem> getExternTransportItemList(WebletSession session) {
        // Returns null when no list has been stored yet.
        return (List<TransportItem>) session.getValue("session_xtrpackage_extern_transport_item");
    }
    
    public static void setExternTransportItemList(WebletSession session, List<TransportItem> list){
        // A null list is ignored, so the previously stored list stays in the session.
        if(list != null){
            session.putValue("session_xtrpackage_extern_transport_item", (java.io.Serializable) list);
        }
    }

}
