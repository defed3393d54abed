package de.elvotec.xmaps.dynament;

import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.constraints.expressions.Expression;

import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A target index: a named set of attributes (fields) of contents or users that are copied into
 * an indexed table so that target dynaments can query them.
 */
public interface TargetIndex {

    /** The kind of objects whose attributes a target index holds. */
    enum AttrType {
        /**
         * The index holds attributes of contents; contentMatchesConstraint tests contents against
         * it.
         */
        CONTENT,
        /**
         * The index holds attributes of users.
         */
        USER
    }

    /** @return true if the index is to be prepared (filled) */
    boolean prepare();

    /** @return true if the index takes part in the automatic selection of an index */
    boolean useInAutoSelect();

    /** @return the field id of the attribute, or -1 if the attribute is not in this index */
    int getFieldId(String contentAttributeName);

    /** @return the field of the attribute, or null if the attribute is not in this index */
    FieldInfo getFieldInfo(String attrPath);

    /** Prepares this index to be stored as a copy: new ids, and a new name if rename is set. */
    void prepareCopy(boolean rename);

    /**
     * May be unassigned until validate runs. prepareCopy gives a copy new ids.
     */
    int getIndexId();

    void setIndexId(int indexId);

    /**
     * The class id that validate assigns when the index has none yet.
     */
    int getTargetDaoClassId();

    /**
     * The database indexes of this target index, each with its own id starting at 1.
     */
    IteratorWrapper<IndexInfo> indexesIterator();

    /**
     * The fields (variants). attributesSize gives their number.
     */
    IteratorWrapper<FieldInfo> attributesIterator();

    int attributesSize();

    Collection<String> getAttributeNames();

    /** @return the parsed constraint that a content must meet to be in this index */
    Expression getConstraintExpression();

    /** Writes this index into the given attribute. */
    void toAttribute(Attribute attr);

    /** Reads this index from the given attribute. */
    void fromAttribute(Attribute attr);

    /**
     * Checks this index and assigns a class id and index id if it has none yet.
     *
     * @return a message describing the problem, or null if the index is valid
     */
    Message validate(CisResourceBundle rsrc, Map<Integer, Integer> usedClassIds, List<Integer> allowedClassIds,
            BitSet usedIndexIds);

    String getName();

    boolean getPrepare();

    String getItemId();

    String getAlias();

    /** @return true if the content in the given language meets the constraint of this index */
    boolean contentMatchesConstraint(StandardContent content, String languageTag);
}
