package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares two {@link String} arrays by comparing the <Code>String</Code> element at a specified index. The comparator
 * supports sorting array elements for the specified index in ascending or descending order.
 */
@RevisionInfo(revision = "$Revision: 68155 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ArrayComparator
implements Comparator<String[]> {
    // ********************************************************************************************************
    // Private Attributes for local Usage
    //

    /**
     * Tells the comparator which sorting order to use. The sort order is ascending is <Code>true</Code> and
     * descending if <Code>false</Code>.
     */
    private final boolean ascending;



    /**
     * Stores the locale for the array elements at <Code>index</Code>.
     */
    private final Locale locale;



    /**
     * Array index of the element which is used to compare the method parameters.
     */
    private final int index;


    /**
     * Creates a new instance of this class.
     *
     * @param aOrderAsc
     *            tells the comparator which sorting order to use. The sort order is ascending is <Code>true</Code>
     *            and descending if <Code>false</Code>.
     * @param aLocale
     *            specifies the locale of the compared array elements or <Code>null</Code>. If
     *            this parameter is <Code>null</Code> then the default locale of the {@link LocaleHelper}
     *            is used.
     * @param aIndex of the element which will be used to compare passed arrays.
     */
    public ArrayComparator(final boolean aOrderAsc, final Locale aLocale, final int aIndex) {
        // A null locale falls back to the default locale of LocaleHelper.
        super();
        this.ascending = aOrderAsc;
        this.index = aIndex;
        if (aLocale == null) {
            this.locale = LocaleHelper.getInstance().getDefaultLocale();
        } else {
            this.locale = aLocale;
        }
    }



    /**
     * Compares its two String arrays entries for order. Returns a negative integer, zero, or a positive integer as
     * the first argument is less than, equal to, or greater than the second.
     *
     * @param firstObject {@inheritDoc}
     * @param secondObject {@inheritDoc}
     * @return {@inheritDoc}
     * @throws NullPointerException if any of the arguments is null.
     */
    @Override
    public int compare(final String[] firstObject, final String[] secondObject) {
        // Both arrays must be longer than index, otherwise ArrayIndexOutOfBoundsException is
        // thrown.
        final String first = firstObject[this.index];
        final String second = secondObject[this.index];

        int result;

        // Null elements always sort before non-null ones, whatever the sort order.
        if (first == null)  {
            if (second == null) {
                result = 0;
            } else {
                result = -1;
            }

        } else if (second == null) {
            result = 1;

        } else {
            // A locale-sensitive Collator is fetched on every call rather than cached.
            final Collator collator = Collator.getInstance(this.locale);

            // Descending order is obtained by swapping the arguments, not by negating the result.
            if (this.ascending) {
                result = collator.compare(first, second);

            } else {
                result = collator.compare(second, first);

            }
        }

        return result;

    }

}
