package de.elvotec.liveserver.tagging.db;

import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.liveserver.tagging.impl.TagFilter;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.db.TagCount;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the tags of the tagging database.
 */
public interface TagManager {

    /**
     * @return the tag with the name, or null
     */
    Tag readByName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, ManagerCallback callback);

    /**
     * @return the tag with the id, or null
     */
    Tag readTagById(DBIdent dbIdent, TransactionHandler parentHandler, long tagId, ManagerCallback callback);

    /**
     * @return the tags the filter selects
     */
    Collection<Tag> readByFilter(DBIdent dbIdent, TransactionHandler parentHandler, TagFilter tagFilter, ManagerCallback callback);

    /**
     * @return the number of assignments of each tag the filter selects, of the tagging configuration
     *         and, if given, of the target
     */
    Collection<TagCount> countByFilter(DBIdent dbIdent, TransactionHandler parentHandler, String configurationProject,
            String configurationName, TagFilter tagFilter, TagTarget tagTarget, ManagerCallback callback);

    /**
     * @param idFix true to keep the id the tag has
     */
    void insertTag(DBIdent dbIdent, TransactionHandler parentHandler, Tag tag, ManagerCallback callback, boolean idFix);

    /**
     * Unlike insertTag, this takes no idFix flag.
     */
    void updateTag(DBIdent dbIdent, TransactionHandler parentHandler, Tag tag, ManagerCallback callback);

    /**
     * @param withAssignments true to delete the assignments of the tag as well
     */
    void deleteByName(DBIdent dbIdent, TransactionHandler parentHandler, String tagName, boolean withAssignments, ManagerCallback callback);

    /**
     * @param allowMerge true to merge into an existing tag of the new name
     * @return true if the tag was renamed
     */
    boolean renameTag(DBIdent dbIdent, TransactionHandler parentHandler, String oldName, String newName, boolean allowMerge,
            ManagerCallback callback);

    /**
     * @return at most maxTags tags whose names start with tagName, of the given rubrics
     */
    List<Tag> suggestTags(DBIdent dbIdent, TransactionHandler parentHandler, TaggingConfiguration taggingConfiguration, String tagName,
            Set<String> rubrics, int maxTags, String variant, boolean suggestionListOnly, ManagerCallback callback);
}
