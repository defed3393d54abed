package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Comparator for {@link WebFormSelectOption} to sort it by attribute value or
 * display.
 *
 * @revision $Revision: 1.9 $
 * @revision $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebFormSelectComparator implements Comparator<WebFormElement> {
    /** Key to sort by (Wert) */
    public final static int BY_VALUE = 0;

    /** Key to sort by (Anzeige) */
    public final static int BY_DISPLAY = 1;

    private int sortAttribute;
    private boolean reverse;

    private Locale locale;
    private Collator collator;

    /**
     * Constructs ComparatorField for {@link WebFormSelectOption} with given direction and attribute. The attribute {@link #BY_VALUE}
     * {@link #BY_DISPLAY} to sort by value or display.
     *
     * @param sortBy attribute to sort by (0 ... value, 1 ... anzeige)
     * @param sortReversed reverse order (true ... descending, false ... ascending)
     * @param sortLocale used locale - null for default locale
     */
    public WebFormSelectComparator(int sortBy, boolean sortReversed, Locale sortLocale) {
        // Values outside 0..1 are clamped: for example, -3 becomes BY_VALUE and 7 becomes
        // BY_DISPLAY.
        if (sortBy < BY_VALUE) {
            sortAttribute = BY_VALUE;
        } else if (sortBy > BY_DISPLAY) {
            sortAttribute = BY_DISPLAY;
        } else {
            sortAttribute = sortBy;
        }
        reverse = sortReversed;

        if (sortLocale == null) {
            locale = LocaleHelper.getInstance().getDefaultLocale();
        } else {
            locale = sortLocale;
        }
        // The Collator makes the ordering locale-aware instead of following plain String.compareTo
        // order; this instance is kept and reused for every comparison.
        collator = Collator.getInstance(locale);
    }

    /**
     * @param firstObject instance of {@link WebFormElement}; must be a {@link WebFormSelectOption} when sorting by display
     * @param secondObject instance of {@link WebFormElement}; must be a {@link WebFormSelectOption} when sorting by display
     */
    @Override
    public int compare(WebFormElement firstObject, WebFormElement secondObject)
            throws ClassCastException {
        String first, second;

        if (sortAttribute == BY_VALUE) {
            // BY_VALUE works on any WebFormElement through getValue; only BY_DISPLAY needs the
            // cast.
            first = firstObject.getValue();
            second = secondObject.getValue();
        } else {
            first = ((WebFormSelectOption)firstObject).getDisplay();
            second = ((WebFormSelectOption)secondObject).getDisplay();
        }

        if (reverse) {
            // Descending order is produced by swapping the arguments, not by negating the result.
            return collator.compare(second, first);
        } else {
            return collator.compare(first, second);
        }
    }
}
