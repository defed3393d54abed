package de.elvotec.liveserver.tagging.impl.db;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.tagging.TagAssignment;

/**
 * Identity of a tag assignment: its database and its database id; it keeps the assignment it was made
 * for.
 */
public class TagAssignmentOid extends ObjectIdentityImpl<TagAssignment> {
    private static final long serialVersionUID = 1L;

    /**
     * transient: not serialized. After deserialization it is null, and only the database id key
     * identifies the assignment.
     */
    private transient TagAssignment referencedObject;

    public TagAssignmentOid(DBIdent dbIdent, Object key) {
        super(dbIdent, key, key);
    }

    public static TagAssignmentOid newInstance(DBIdent dbIdent, TagAssignment assignment) {
        // A null assignment gives an identity with a null key and no referenced object.
        TagAssignmentOid result = new TagAssignmentOid(dbIdent, assignment == null ? null : assignment.getDatabaseId());
        result.referencedObject = assignment;
        return result;
    }

    /**
     * @return the assignment this identity was made for, or null after serialization
     */
    public TagAssignment getReferencedObject() {
        return referencedObject;
    }
}
