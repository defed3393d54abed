/*
 * Holds serializable state for choosing user groups for a permission constraint. It keeps a
 * committed filter and a temporary filter, a show-filter flag, the constraint itself, the selected
 * group names, a temporary selection, and the map of available groups. The constructor creates a
 * fresh PERMISSION constraint and empty selections. selectedGroup is a TreeSet, so its names stay
 * sorted and unique, while tempSelectedGroup is a list that keeps order and allows duplicates.
 * Getters return the live collections, so callers change the state through them.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraintBao;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.constraints.ConstraintConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserConstraintContext implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MAX_RESULT = 50;

    /**
     * Starts as null, unlike tempFilter, which starts empty.
     */
    private String filter;

    /**
     * setTempFilter stores '' for any input that BasicStringTool.isEmptyString reports as empty.
     */
    private String tempFilter;

    private boolean  showFilter;
   
    private UserPermissionConstraint userPermissionConstraint ;

    /**
     * Has no setter and is changed only through the set returned by getSelectedGroup.
     */
    private Set<String> selectedGroup;
    private List<String> tempSelectedGroup;
    
    private Map<String,UserGroup> groups;


    /**
     * init runs first and the collections are created afterwards. The given groups map is kept by
     * reference.
     */
    public UserConstraintContext(final Map<String,UserGroup> groups) {
        init();
        this.selectedGroup = new TreeSet<String>();
        this.tempSelectedGroup = new ArrayList<String>();
        this.groups = groups;
    }
    
    private void init(){
        this.userPermissionConstraint = (UserPermissionConstraint)UserPermissionConstraintBao.newConstraint(ConstraintConstants.ConstraintType.PERMISSION);
        this.filter = null;
        this.tempFilter = "";
        this.showFilter = false;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }

    public void setTempFilter(String tempFilter) {
        if (BasicStringTool.isEmptyString(tempFilter)) {
            this.tempFilter = "";
        }
        else {
            this.tempFilter = tempFilter;
        }
    }

    public String getTempFilter() {
        return tempFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public boolean isShowFilter() {
        return showFilter;
    }

    public List<String> getTempSelectedGroup() {
        return tempSelectedGroup;
    }

    public void setTempSelectedGroup(List<String> tempSelectedGroup) {
        this.tempSelectedGroup = tempSelectedGroup;
    }

    public void setGroups(Map<String,UserGroup> groups) {
        this.groups = groups;
    }

    public Map<String,UserGroup> getGroups() {
        return groups;
    }

    public Set<String> getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * Prints the whole groups map and constraint, so the output can be long.
     */
    @Override
    public String toString() {

        return "UserConstraintContext{" + "filter=" + filter + ", tempFilter=" + tempFilter + ", showFilter=" + showFilter
               + ", userPermissionConstraint=" + userPermissionConstraint + ", selectedGroup=" + selectedGroup
               + ", tempSelectedGroup=" + tempSelectedGroup + ", groups=" + groups + '}';
    }

    public UserPermissionConstraint getUserPermissionConstraint() {
        return userPermissionConstraint;
    }

    public void setUserPermissionConstraint(UserPermissionConstraint userPermissionConstraint) {
        this.userPermissionConstraint = userPermissionConstraint;
    }

}
