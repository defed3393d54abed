package de.elvotec.liveserver.importdynament.action;

import java.io.Serializable;

/**
 * A target whose tag assignments were written during an import: the content (by name), optionally
 * a snippet of it (guid) and the language variant. Value type, equal when all parts are equal, so
 * that an import can record each target once.
 */
public class TagAssignmentTarget implements Serializable {
    /**
     * Kept fixed so that serialized targets stay readable as long as the fields do not change.
     */
    private static final long serialVersionUID = 1L;

    private final String contentName;
    private final String guid;
    private final String variant;

    public TagAssignmentTarget(String contentName, String guid, String variant) {
        this.contentName = contentName;
        this.guid = guid;
        this.variant = variant;
    }

    public String getContentName() {
        return contentName;
    }

    /**
     * @return the guid of the content snippet, null for the whole content
     */
    public String getGuid() {
        return guid;
    }

    public String getVariant() {
        return variant;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TagAssignmentTarget)) {
            return false;
        }
        TagAssignmentTarget other = (TagAssignmentTarget) obj;
        return equal(contentName, other.contentName) && equal(guid, other.guid) && equal(variant, other.variant);
    }

    /**
     * Equality that allows null: two null parts are equal, null and a value are not.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Built from the same three parts as equals, so equal targets get equal hashes; a null
        // part counts as 0.
        int result = contentName == null ? 0 : contentName.hashCode();
        result = result * 31 + (guid == null ? 0 : guid.hashCode());
        return result * 31 + (variant == null ? 0 : variant.hashCode());
    }

    @Override
    public String toString() {
        return "TagAssignmentTarget[" + contentName + (guid == null ? "" : "#" + guid) + (variant == null ? "" : ", " + variant) + "]";
    }
}
