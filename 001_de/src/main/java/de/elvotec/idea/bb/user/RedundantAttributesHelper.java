/*
 * Singleton that deletes the attribute targets of an owner whose alias matches, removing each from
 * the owner's target collection and from persistence. One overload only deletes. The other first
 * reads the field values of each matching target, in the order the TargetIndex lists its fields,
 * and returns them; multivalue fields are gathered across all matches into arrays.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.PersistenceUtils;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RedundantAttributesHelper {

    private static final RedundantAttributesHelper INSTANCE = new RedundantAttributesHelper();

    private RedundantAttributesHelper() {
    }

    public static RedundantAttributesHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Removes attributes with given alias
     * @param fo {@link FAttrOwner}
     * @param alias alias of the attributes to delete
     */
    public void deleteAttribute(FAttrOwner fo, String alias) {
        Iterator<FAttrTarget> iterator = fo.targetIterator();
        while (iterator.hasNext()) {
            FAttrTarget attr = iterator.next();
            if (alias.equals(BAO.FAttrTarget().getAlias(attr))) {
                // Removing through the iterator keeps the walk over the owner's targets valid and
                // drops the target from the owner before PersistenceUtils deletes it.
                iterator.remove();
                PersistenceUtils.delete(attr);
            }
        }
    }

    /**
     * Removes attributes matching TargetIndex and returns values
     * @param fo {@link FAttrOwner}
     * @param index {@link TargetIndex}, matched by alias
     * @return array of values, in same order as theirs fieldInfos are placed in TargetIndex
     */
    public Object[] deleteAttribute(FAttrOwner fo, TargetIndex index) {
        // Stays null when no target matches, so callers get null rather than an empty array.
        Object[] result = null;
        Iterator<FAttrTarget> iterator = fo.targetIterator();
        while (iterator.hasNext()) {
            FAttrTarget attr = iterator.next();
            if (index.getAlias().equals(BAO.FAttrTarget().getAlias(attr))) {
                if (result == null) {
                    // Allocated on the first match, with one slot per field of the index.
                    result = new Object[index.attributesSize()];
                }
                // pos follows the field order of the index, so slot n always belongs to the n-th
                // field.
                int pos = 0;
                for (FieldInfo fieldInfo: index.attributesIterator()) {
                    // A multivalue field collects one entry per matching target in a list, so two
                    // matches with strings a and b give [a, b]. A single-value field is
                    // overwritten on each match, so the last match wins.
                    if (fieldInfo.isMultivalue()) {
                        if (result[pos] == null) {
                            result[pos] = new ArrayList<String>();
                        }
                        // type 0 holds string values, all others long values
                        if (fieldInfo.getType() == 0) {
                            String value = BAO.FAttrTarget().getStringValue(attr, fieldInfo.getFieldId());
                            //noinspection unchecked
                            ((List<String>)result[pos]).add(value);
                        } else {
                            long value = BAO.FAttrTarget().getLongValue(attr, fieldInfo.getFieldId());
                            //noinspection unchecked
                            ((List<Long>)result[pos]).add(value);
                            
                        }
                    } else {
                        if (fieldInfo.getType() == 0) {
                            result[pos] = BAO.FAttrTarget().getStringValue(attr, fieldInfo.getFieldId());
                        } else {
                            result[pos] = BAO.FAttrTarget().getLongValue(attr, fieldInfo.getFieldId());
                        }
                    }
                    pos++;
                }
                
                iterator.remove();
                PersistenceUtils.delete(attr);
            }
        }
        // Converts each multivalue list to a String[] or a Long[] by field type. Multivalue slots
        // then hold arrays, while single-value slots keep a String or a boxed Long.
        if (result != null) {
            int pos = 0;
            for (FieldInfo fieldInfo: index.attributesIterator()) {
                if (fieldInfo.isMultivalue()) {
                    if (fieldInfo.getType() == 0) {
                        //noinspection unchecked
                        result[pos] = ((List<String>)result[pos]).toArray(new String[((List<String>)result[pos]).size()]);
                    } else {
                        //noinspection unchecked
                        result[pos] = ((List<Long>)result[pos]).toArray(new Long[((List<Long>)result[pos]).size()]);
                    }
                }
                pos++;
            }
        }
        return result;
    }
}
