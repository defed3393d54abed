/*
 * Serializable bean with a display name, description and action for a tree node's user object.
 * DefaultTreeObjectRenderer reads these three values by property name ("renderName", "action",
 * "description"), so renaming a getter changes what the tree shows.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 63101 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultTreeObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private String renderName;
    private String description;
    private String action;

    public DefaultTreeObject() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRenderName() {
        return renderName;
    }

    public void setRenderName(String name) {
        this.renderName = name;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("DefaultTreeObject ");
        sb.append(": ").append(getRenderName());
        return sb.toString();
    }

    /**
     * Equality and hashCode depend on renderName alone, so two objects with the same name but
     * different actions or descriptions count as equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof DefaultTreeObject) {
            return getRenderName().equals(((DefaultTreeObject) obj).getRenderName());
        }
        return false;
    }

    public int hashCode() {
        return renderName.hashCode() * 7;
    }
}
