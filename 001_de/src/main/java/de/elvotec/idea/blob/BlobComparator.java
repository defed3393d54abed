package de.elvotec.idea.blob;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator for BLOB's.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class BlobComparator implements Comparator<BLOB> {

    /**
     * Sort column codes; the constructor maps any other value to BY_NAME.
     */
    public static final int BY_NAME = 0;
    public static final int BY_DESCRIPTION = 1;
    public static final int BY_MIME = 2;

    /**
     * Indicator for the sort column.
     */
    private int sortAttribute;

    /**
     * Indicates, if sort direction is normal or reversed.
     */
    private boolean reverse;

    private Locale locale;

    /**
     * Constructor.
     * @param sortBy Sort column
     * @param sortReversed Normal or reversed sort order
     * @param sortLocale Locale for the collator, the default locale if null
     */
    public BlobComparator(int sortBy, boolean sortReversed, Locale sortLocale) {
        // Unknown codes fall back to BY_NAME, so compare() only ever sees one of the three
        // columns.
        if (sortBy == BY_NAME) {
            sortAttribute = BY_NAME;
        } else if (sortBy == BY_DESCRIPTION) {
            sortAttribute = BY_DESCRIPTION;
        } else if (sortBy == BY_MIME) {
            sortAttribute = BY_MIME;
        }else {
            sortAttribute = BY_NAME;
        }
        this.reverse = sortReversed;
        // A null locale means the default locale from LocaleHelper.
        if (sortLocale == null) {
            this.locale = LocaleHelper.getInstance().getDefaultLocale();
        } else {
            this.locale = sortLocale;
        }
    }

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     * @param firstObject First object to compare
     * @param secondObject Second object to compare
     * @throws ClassCastException if the objects are not of the type
     * {@link BLOB}.
     */
    @Override
    public int compare(BLOB firstObject, BLOB secondObject) throws ClassCastException {
        String first;
        String second;
        if (sortAttribute == BY_NAME) {
            first = firstObject.getName();
            second = secondObject.getName();
        } else if (sortAttribute == BY_DESCRIPTION) {
            first = firstObject.getDescription();
            second = secondObject.getDescription();
        } else { // sortAttribute == BY_MIME
            // The MIME type is looked up through BAO on every comparison, so sorting by MIME costs
            // two lookups per compare.
            first = BAO.BLOB().getMimeType(firstObject);
            second = BAO.BLOB().getMimeType(secondObject);
        }
        // Comparison is locale-sensitive, so the order follows the collator's rules rather than
        // the raw character codes.
        Collator collator = Collator.getInstance(locale);
        // Reversal swaps the arguments instead of negating the result, which stays correct even
        // for a result of Integer.MIN_VALUE.
        if (reverse) {
            return collator.compare(second, first);
        } else {
            return collator.compare(first, second);
        }
    }
}
