/*
 * Reads one attribute rule from the child values of an Attribute node and tests whether another
 * Attribute node's declaration matches it. The constructor turns the comma-separated project and
 * connector lists into trimmed sets. contentDeclEquals then runs four checks in order: value,
 * path, projects and connectors. It stops at the first check that fails. An empty project or
 * connector list on the compared node counts as a match.
 */
package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Title: AttributeAssignment
 * Description: Provides data access and contains parts of the logic of the attribute ruleset.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeAssignment implements Serializable, AttributeRulesConstants {

    private static final long serialVersionUID = 2326543786647763658L;

    private String path;
    private String stringValue;

    /**
     * Filled from the project child through buildSetFromString. It is empty when that value is
     * null.
     */
    private Set<String> projectNameSet;

    /**
     * Connector names, filled from the child that the bean's getIndexing names. checkConnectors
     * compares against this set.
     */
    private Set<String> indexingSet;

    /**
     * Uses the same child names that the check methods below read directly.
     */
    public AttributeAssignment(Attribute attr) {
        this(attr, new AttributeAssignmentBean("projectname", "path", "stringvalue", "application"));
    }

    /**
     * With a null attr, path and stringValue stay null and both sets are immutable empty sets.
     * checkField and checkPath can then never match.
     */
    public AttributeAssignment(Attribute attr, AttributeAssignmentBean parameterNames) {

        if (attr != null) {
            projectNameSet = buildSetFromString(BAO.Attribute().getChildValueNoEx(attr, parameterNames.getProject()));
            path = BAO.Attribute().getChildValueNoEx(attr, parameterNames.getPath());
            /**
             * Assumed to be String to start with
             */
            stringValue = BAO.Attribute().getChildValueNoEx(attr, parameterNames.getValue());
            indexingSet = buildSetFromString(BAO.Attribute().getChildValueNoEx(attr, parameterNames.getIndexing()));
        } else {
            projectNameSet = Collections.emptySet();
            indexingSet = Collections.emptySet();
        }
    }

    /**
     * StringTokenizer skips empty tokens and the set removes duplicates, so "a, b,,a" becomes
     * {"a","b"}. Null input yields an empty, mutable set.
     */
    private Set<String> buildSetFromString(String values) {
        Set<String> result = new HashSet<>();
        if (values != null) {
            StringTokenizer st = new StringTokenizer(values, ",");
            while (st.hasMoreTokens()) {
                String currentProject = st.nextToken().trim();
                result.add(currentProject);
            }
        }
        return result;
    }

    public String getPath() {
        return path;
    }

    public String getEngineField() {
        return stringValue;
    }

    public Set<String> getProjectSet() {
        return projectNameSet;
    }

    public Set<String> getIndexingSet() {
        return indexingSet;
    }

    /**
     * Same result as contentDeclEquals.
     */
    public boolean contentDeclExists(Attribute attr) {
        boolean result = contentDeclEquals(attr);
        return result;
    }

    /**
     * Is called to compare two content declarations
     */
    public boolean contentDeclEquals(Attribute attr) {
        // Each later check runs only if the earlier ones passed. A null attr returns false.
        boolean result = false;

        if (attr != null) {
            result = checkField(attr);
            if (result) {
                result = checkPath(attr);
                if (result) {
                    result = checkProjects(attr);
                    if (result) {
                        result = checkConnectors(attr);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Always reads the fixed child "stringvalue", whatever bean names the constructor was given.
     */
    private boolean checkField(Attribute attr) {
        boolean result = false;
        String attrField = BAO.Attribute().getChildValueNoEx(attr, "stringvalue");
        if (attrField != null) {
            // A null own stringValue never matches, because equals(null) is false.
            if (attrField.equals(stringValue)) {
                result = true;
            }
        }
        return result;
    }

    private boolean checkPath(Attribute attr) {
        boolean result = false;
        String attrPath = BAO.Attribute().getChildValueNoEx(attr, "path");
        if (attrPath != null) {
            // A null own path never matches, because equals(null) is false.
            if (attrPath.equals(path)) {
                result = true;
            }
        }
        return result;
    }

    private boolean checkProjects(Attribute attr) {
        boolean result = false;
        String projects = BAO.Attribute().getChildValueNoEx(attr, "projectname");
        if (BasicStringTool.isEmptyString(projects)) {
            //Empty means all projects
            return true;
        }
        // One shared name is enough. For example, "p1,p2" against {"p2"} returns true, while
        // against {"p3"} it returns false.
        Set<String> projectSet = buildSetFromString(projects);
        for (String prjName : projectSet) {
            if (projectNameSet.contains(prjName)) {
                return true;
            }
        }
        return result;
    }

    private boolean checkConnectors(Attribute attr) {
        boolean result = false;
        String apps = BAO.Attribute().getChildValueNoEx(attr, "application");
        if (BasicStringTool.isEmptyString(apps)) {
            //Empty means all connectors
            return true;
        }
        // Matches if any one listed connector is in indexingSet. For example, "x,y" against {"y"}
        // returns true.
        Set<String> indexing = buildSetFromString(apps);
        for (String appName : indexing) {
            if (indexingSet.contains(appName)) {
                return true;
            }
        }
        return result;
    }

}
