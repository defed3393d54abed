/*
 * Orders user groups by one text attribute (name, description or path), using a locale-aware
 * Collator fixed at construction. The constructor clamps the attribute selector into range and
 * falls back to a default locale. compare reads the chosen attribute from both groups, collates
 * them in normal or swapped order, and breaks ties by object identity.
 */
package de.elvotec.idea.bb.user.usergroups;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupComparator implements Comparator<UserGroup> {

    /**
     * Selector values accepted by the constructor; any value outside BY_NAME to BY_PATH is clamped
     * to the nearest end.
     */
    public static final int BY_NAME = 0;
    public static final int BY_DESCRIPTION = 1;
    public static final int BY_PATH = 2;

    private int sortAttribute;
    private boolean reverse;
    private Locale locale;
    private final Collator collator;

    public UserGroupComparator(int sortBy, boolean sortReversed, Locale sortLocale) {
        // Out-of-range selectors are clamped rather than rejected: sortBy -3 becomes BY_NAME,
        // sortBy 7 becomes BY_PATH.
        if (sortBy < 0) {
            sortAttribute = UserGroupComparator.BY_NAME;
        } else if (sortBy > UserGroupComparator.BY_PATH) {
            sortAttribute = UserGroupComparator.BY_PATH;
        } else {
            sortAttribute = sortBy;
        }
        reverse = sortReversed;
        // A null locale falls back to the default locale from LocaleHelper, so the collator always
        // gets a locale.
        if (sortLocale == null) {
            locale = LocaleHelper.getInstance().getDefaultLocale();
        } else {
            locale = sortLocale;
        }
        collator = Collator.getInstance(locale);
    }

    @Override
    public int compare(UserGroup firstObject, UserGroup secondObject)
            throws ClassCastException {
        String first;
        String second;
        int result;
        if (sortAttribute == UserGroupComparator.BY_NAME) {
            first = firstObject.getName();
            second = secondObject.getName();
        } else if (sortAttribute == UserGroupComparator.BY_DESCRIPTION) {
            first = firstObject.getDescription();
            second = secondObject.getDescription();
        } else {
            first = firstObject.getPath();
            second = secondObject.getPath();
        }
        // Reverse order comes from swapping the arguments, not from negating the result.
        if (reverse) {
            result = collator.compare(second, first);
        } else {
            result = collator.compare(first, second);
        }
        if (result == 0) {
            // strings are equal - compare identity hash codes, so distinct
            // objects with equal strings are not treated as the same
            result = System.identityHashCode(firstObject) - System.identityHashCode(secondObject);
        }
        return result;
    }

}
