package de.elvotec.liveserver.importdynament.impl;

import de.elvotec.liveserver.importdynament.action.RemoteObjectAction;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.model.StringURN;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The remote object of an import dynament: parameter name/values in reading order, the unique
 * parameter names and the language variant flag.
 */
public class RemoteObjectActionImpl implements RemoteObjectAction {

    private final Map<String, String> nameValues = new LinkedHashMap<String, String>();
    private final Set<String> uniques = new LinkedHashSet<String>();
    private boolean languageVariantIndependent;

    /**
     * Sets a parameter; a unique one also becomes part of the identity of the remote object.
     */
    public void addParameter(String name, String value, boolean unique) {
        // A repeated name overwrites the value but keeps its first position; once unique, a name
        // stays unique even if added again as not unique.
        nameValues.put(name, value);
        if (unique) {
            uniques.add(name);
        }
    }

    public Map<String, String> getNameValues() {
        return nameValues;
    }

    public Set<String> getUniques() {
        return uniques;
    }

    public boolean isLanguageVariantIndependent() {
        return languageVariantIndependent;
    }

    public void setLanguageVariantIndependent(boolean languageVariantIndependent) {
        this.languageVariantIndependent = languageVariantIndependent;
    }

    /**
     * The name is <code>remoteobject/project/variant</code> followed by <code>/name=value</code> of
     * every unique parameter that is not excluded, sorted by name, so that equal objects get equal
     * names whatever the order of the parameters.
     */
    public URN createUrn(String project, String variant, String[] excludedUniques) {
        // A null exclusion array excludes nothing.
        List<String> excluded = excludedUniques == null ? Arrays.<String>asList() : Arrays.asList(excludedUniques);
        StringBuilder id = new StringBuilder("remoteobject/").append(project).append('/').append(variant);
        // Sorted copy of the uniques, so the name does not depend on the order the parameters were
        // added. E.g. project p, variant all, uniques id=7 and a=x give
        // remoteobject/p/all/a=x/id=7.
        for (String name : new TreeSet<String>(uniques)) {
            if (!excluded.contains(name)) {
                // A null value appears as the text "null" in the name.
                id.append('/').append(name).append('=').append(nameValues.get(name));
            }
        }
        return new StringURN(id.toString());
    }

    @Override
    public String toString() {
        return "RemoteObjectAction[" + nameValues + ", uniques=" + uniques + ", languageVariantIndependent=" + languageVariantIndependent + "]";
    }
}
