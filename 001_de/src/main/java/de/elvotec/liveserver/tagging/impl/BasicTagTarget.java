/*
 * Holds a serializable description of a tag target with final fields and converts it to and from
 * the database TagTarget. fromTagTarget maps the stored type string to a TagTargetType and builds
 * a ContentTagTarget or ContentSnippetTagTarget for those two types, and a plain BasicTagTarget
 * otherwise. toTagTarget writes the six fields into a new TagTargetImpl, storing the owner type as
 * its enum ordinal.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.tagging.TagTargetImpl;
import de.elvotec.liveserver.tagging.TaggingConstants;

import java.io.Serializable;

/**
 * The object a tag is assigned to: its type, project, owner (e.g. the content), the kind of the
 * owner, a guid (e.g. of a snippet) and a variant (e.g. the language).
 */
public class BasicTagTarget implements Serializable {
    private static final long serialVersionUID = 1L;

    private final TaggingConstants.TagTargetType type;
    private final String project;
    private final String owner;
    private final TaggingConstants.TagTargetOwnerType ownerType;
    private final String guid;
    private final String variant;

    /**
     * No argument is checked, so any field may be null.
     */
    public BasicTagTarget(TaggingConstants.TagTargetType type, String project, String owner,
            TaggingConstants.TagTargetOwnerType ownerType, String guid, String variant) {
        this.type = type;
        this.project = project;
        this.owner = owner;
        this.ownerType = ownerType;
        this.guid = guid;
        this.variant = variant;
    }

    /**
     * @return the target of a database tag target (a content or content snippet target for these types)
     */
    public static BasicTagTarget fromTagTarget(TagTarget tagTarget) {
        // Owner types are stored as ordinals; an ordinal outside 0..length-1, such as the -1 that
        // toTagTarget writes for a null owner type, maps back to null instead of indexing out of
        // bounds.
        TaggingConstants.TagTargetOwnerType[] ownerTypes = TaggingConstants.TagTargetOwnerType.values();
        int ownerType = tagTarget.getOwnerType();
        TaggingConstants.TagTargetType type = TaggingConstants.TagTargetType.get(tagTarget.getType());
        // For content and snippet targets the stored owner type is not read: their constructors
        // always set CONTENT, and the variant string is turned into a Locale and back.
        if (type == TaggingConstants.TagTargetType.CONTENT) {
            return new ContentTagTarget(tagTarget.getProject(), tagTarget.getOwner(), LocaleUtils.toLocale(tagTarget.getVariant()));
        }
        if (type == TaggingConstants.TagTargetType.CONTENT_SNIPPET) {
            return new ContentSnippetTagTarget(tagTarget.getProject(), tagTarget.getOwner(), LocaleUtils.toLocale(tagTarget.getVariant()),
                    tagTarget.getGuid());
        }
        return new BasicTagTarget(TaggingConstants.TagTargetType.get(tagTarget.getType()), tagTarget.getProject(), tagTarget.getOwner(),
                ownerType >= 0 && ownerType < ownerTypes.length ? ownerTypes[ownerType] : null, tagTarget.getGuid(), tagTarget.getVariant());
    }

    /**
     * @return a new database tag target with the values of this target
     */
    public TagTarget toTagTarget() {
        TagTarget result = new TagTargetImpl();
        result.setType(type == null ? null : type.toString());
        result.setProject(project);
        result.setOwner(owner);
        // -1 stands for a missing owner type, and fromTagTarget turns it back into null.
        result.setOwnerType(ownerType == null ? -1 : ownerType.ordinal());
        result.setGuid(guid);
        result.setVariant(variant);
        return result;
    }

    public TaggingConstants.TagTargetType getType() {
        return type;
    }

    public String getProject() {
        return project;
    }

    public String getOwner() {
        return owner;
    }

    public TaggingConstants.TagTargetOwnerType getOwnerType() {
        return ownerType;
    }

    public String getGuid() {
        return guid;
    }

    public String getVariant() {
        return variant;
    }

    @Override
    public String toString() {
        // Fields are joined by ':' and null fields print as "null", so a target without a guid
        // shows "null" in the fourth place.
        return type + ":" + project + ":" + owner + ":" + guid + ":" + variant;
    }
}
