package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.logging.model.LoggerConfiguration;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

/**
 * This is a comparator for logger configurations
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class LoggerConfigurationComparator implements Comparator<LoggerConfiguration> {

    /**
     * Constant for compare the log levels
     */
    public static final int BY_LEVEL = 0;
    /**
     * Constant for compare the names of the displayed loggings
     */
    public static final int BY_DISPLAY_NAME = 1;
    /**
     * Constant for compare the names of the loggings
     */
    public static final int BY_NAME = 2;

    /**
     * Constant for compare the activation state of the loggings
     */
    public static final int BY_ACTIVE = 3;
    // number of the attribute which should be sorted
    private int sortAttribute;
    // should be reversed sorting?
    private boolean reverse;
    // locale for sorting the Strings
    private Locale locale;

    // set with all internal names which needs a name resolution
    private Set internalName;
    /**
     * Looks up display names for the loggers listed in internalName.
     */
    private CisResourceBundle rsrc;

    // collator for comparing strings in right order
    private Collator collator;

    /**
     * Constructor with parameter for the sort attribute and the reverse option
     *
     * @param sortBy         number of the attribute which should be sorted
     * @param sortReversed   should be reversed sorting
     * @param sortLocale     the locale for sorting the strings
     * @param aInternalName  set with all internal names which needs a name resolution
     * @param aRsrc          for resolve the name of the logger
     */
    public LoggerConfigurationComparator(int sortBy, boolean sortReversed, Locale sortLocale, Set aInternalName, CisResourceBundle aRsrc) {
        // check the borders of sortBy
        if (sortBy < BY_LEVEL) {
            // A sortBy below the range is clamped to BY_LEVEL, so the comparator never receives an
            // unknown attribute.
            sortAttribute = BY_LEVEL;
        } else if (sortBy > BY_ACTIVE) {
            // A sortBy above the range is clamped to BY_ACTIVE.
            sortAttribute = BY_ACTIVE;
        }else {
            sortAttribute = sortBy;
        }

        // Stored as given; compare calls contains on it, so it must not be null once display names
        // are needed.
        internalName = aInternalName;
        rsrc = aRsrc;

        // The reversed order is applied inside compare, so callers must not reverse the comparator
        // a second time.
        reverse = sortReversed;
        // if no locale is delivered,
        if (sortLocale == null) {
            // get the local from locale helper
            locale = LocaleHelper.getInstance().getDefaultLocale();
        } else {
            // else copy sortLocale
            locale = sortLocale;
        }

        // initialize a new collator
        collator = Collator.getInstance(locale);
    }

    /**
     * method for comparing two logger configurations
     *
     * @param firstObject  first object which should be compared
     * @param secondObject second object which should be compared
     * @return State, if first level is lesser than second (-1), both level
     *         are equal (0) or first level is greater than second (1).
     * @throws java.lang.ClassCastException if one of the objects is not a logger configuration
     */
    @Override
    public int compare(LoggerConfiguration firstObject, LoggerConfiguration secondObject) throws ClassCastException {

        // strings which should be compared
        String first = null;
        // With BY_NAME the loop sets both strings; for every other attribute they stay null until
        // the display-name step fills them.
        String second = null;
        // should be compared by name?
        boolean compareName = false;

        // should be sorted by level
        if (sortAttribute == BY_LEVEL) {
            // A missing level counts as -1, so it sorts before every real level (ordinal 0 and up)
            // in ascending order.
            int firstInt = -1;
            int secondInt = -1;
            // get level of first object
            if (firstObject.getLevel() != null) {
                // The order follows the declaration order of the level enum, not its numeric
                // priority.
                firstInt = firstObject.getLevel().ordinal();
            }
            // get level of second object
            if (secondObject.getLevel() != null) {
                secondInt = secondObject.getLevel().ordinal();
            }

            // if both levels are equal
            if (firstInt == secondInt) {
                // When the levels tie, the display name breaks the tie so the order is stable.
                compareName = true;
            }
            // if sort should be reversed && first integer lesser than
            // second return 1 (exactly it is greater)
            else if (reverse) {
                // Reversed order puts higher levels first.
                if (firstInt < secondInt) {
                    return 1;
                }
                // if sort should be reversed && first integer greater than
                // second return -1 (exactly it is lesser)
                else if (firstInt > secondInt) {
                    return -1;
                }
            } else {
                // sort should NOT be reversed && first integer greater than
                // second return 1
                if (firstInt > secondInt) {
                    return 1;
                }
                // sort should NOT be reversed && first integer lesser than
                // second return -1
                else if (firstInt < secondInt) {
                    return -1;
                }
            }
        } else if (sortAttribute == BY_NAME) {
            // BY_NAME compares raw logger names and never resolves display names.
            first = firstObject.getLoggerId().getName();
            second = secondObject.getLoggerId().getName();
        } else if (sortAttribute == BY_ACTIVE) {
            // Tied active states fall through to a display-name comparison.
            boolean firstB = firstObject.isActive();
            boolean secondB = secondObject.isActive();
            // if both activation stats are equal
            if (firstB == secondB) {
                compareName = true;
            }
            // reversed sort puts active loggings last
            else if (reverse) {
                // Reversed order puts inactive loggers first.
                if (secondB) {
                    return -1;
                } else if (firstB) {
                    return 1;
                }
            } else {
                // Ascending order puts active loggers first.
                if (firstB) {
                    return -1;
                } else if (secondB) {
                    return 1;
                }
            }
        }

        // if sort by display name is needed
        if (sortAttribute == BY_DISPLAY_NAME || compareName) {
            // initialize strings with name of loggers
            first = firstObject.getLoggerId().getName();
            // Names that are not in internalName are compared as they are.
            second = secondObject.getLoggerId().getName();

            // needs the name of the first logger a resolution?
            if (internalName.contains(first)) {
                // get resource bundle
                first = rsrc.get(LogHelper.getDisplayName(first));
            }
            // needs the name of the second logger a resolution?
            if (internalName.contains(second)) {
                // get resource bundle
                second = rsrc.get(LogHelper.getDisplayName(second));
            }
        }

        // is the sort reverse?
        if (reverse) {
            // compare on reverse order
            return collator.compare(second, first);
        } else {
            // compare on ascending order
            return collator.compare(first, second);
        }
    }
}
