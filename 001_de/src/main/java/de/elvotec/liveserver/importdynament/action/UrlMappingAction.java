package de.elvotec.liveserver.importdynament.action;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The <code>urlMapping</code> of an imported content: the source paths that are mapped to the
 * content, the guid of the mapping, the target weblet (null for the default "xchg") and the active
 * flag (null when not given, which means active).
 */
public class UrlMappingAction {

    /**
     * Keeps insertion order and drops duplicates: a path added twice stays once, at its first
     * position.
     */
    private final Set<String> pathsFrom = new LinkedHashSet<String>();
    private String guid;
    private String weblet;
    /**
     * Boxed so that "not given" (null, meaning active) can be told from an explicit false.
     */
    private Boolean active;

    /**
     * @return the live set of source paths, in the order they were added
     */
    public Set<String> getPathsFrom() {
        return pathsFrom;
    }

    public void addPathFrom(String path) {
        this.pathsFrom.add(path);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getWeblet() {
        return weblet;
    }

    public void setWeblet(String weblet) {
        this.weblet = weblet;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        return "UrlMappingAction[guid=" + guid + ", paths=" + pathsFrom + ", weblet=" + weblet + ", active=" + active + "]";
    }
}
