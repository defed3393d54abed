/*
 * Orders DiffObject rows for display, either by content id or by one of two difference flags,
 * using a locale-aware Collator on the chosen strings. In the flag modes, rows whose flag differs
 * are split into two groups first. Within a group, rows are ordered by project id, then web
 * component id, then content id, or by content id alone when neither row has a project id. The
 * reverse flag flips every outcome, including the group order and the placement of rows without a
 * project id.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.locale.LocaleHelper;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DiffObjectComparator implements Comparator<DiffObject>
{
    /**
     * Values accepted for sortBy; each one selects a branch of compare.
     */
    public final static int BY_CNT_ID = 0;
    public final static int BY_CODE_2 = 1;
    public final static int BY_CODE_3 = 2;
    
    private boolean reverse;
    private int sortAttribute;
    private Locale locale;
    
    public DiffObjectComparator(int sortBy, boolean sortReversed, Locale sortLocale)
    {
        sortAttribute = sortBy;
        reverse = sortReversed;
        // A null locale falls back to the application default from LocaleHelper.
        if (sortLocale == null)
        {
            locale = LocaleHelper.getInstance().getDefaultLocale();
        } else
        {
            locale = sortLocale;
        }
    }
    
    @Override
    public int compare(DiffObject firstObject, DiffObject secondObject) throws ClassCastException
    {
        String first = null;
        String second = null;
        
        boolean compareName = false;
        boolean compareProject = false;
        
        switch (sortAttribute)
        {
            case BY_CNT_ID:
                // Content ids go straight to the collator at the end.
                first = firstObject.getContentID();
                second = secondObject.getContentID();
                break;
            case BY_CODE_2: // group the content or WebComponents according to status and compare them by name or Project_ID
                boolean firstCode_2 = firstObject.isDiffCode_2();
                boolean secondCode_2 = secondObject.isDiffCode_2();
                if (firstCode_2 == secondCode_2)
                {
                    // If either object has a project id the id path is taken; objects without a
                    // project id are placed after those that have one.
                    if (firstObject.getPrjID() != null || secondObject.getPrjID() != null)
                    {
                        compareProject = true;
                    } else
                    {
                        compareName = true;
                    }
                } else
                {
                    // For rows with different flags, unreversed, the row whose code_1 differs from
                    // code_2 comes first (-1); reversed, it comes last.
                    if (reverse)
                    {
                        if (firstCode_2)
                        {
                            return 1;
                        } else
                        {
                            return -1;
                        }
                    } else
                    {
                        if (firstCode_2)
                        {
                            return -1;
                        } else
                        {
                            return 1;
                        }
                    }
                }
                break;
            case BY_CODE_3: // group the content and WebComponents according to status and compare them by name or Project_ID
                boolean firstCode_3 = firstObject.isDiffCode_3();
                boolean secondCode_3 = secondObject.isDiffCode_3();
                if (firstCode_3 == secondCode_3)
                {
                    if (firstObject.getPrjID() != null || secondObject.getPrjID() != null)
                    {
                        compareProject = true;
                    } else
                    {
                        compareName = true;
                    }
                } else
                {
                    if (reverse)
                    {
                        if (firstCode_3)
                        {
                            return 1;
                        } else
                        {
                            return -1;
                        }
                    } else
                    {
                        if (firstCode_3)
                        {
                            return -1;
                        } else
                        {
                            return 1;
                        }
                    }
                }
                break;
        }
        
        if (compareProject)
        {
            // compare Project and WebComponent Id
            first = firstObject.getPrjID();
            second = secondObject.getPrjID();
            // Only one id can be null here, since this path needs at least one project id.
            // Unreversed, a null first id gives 1, placing the first row after the second;
            // reversed, it gives -1.
            if (first == null || second == null)
            {
                return ((first == null) != reverse) ? 1 : -1;
            }
            // Equality is tested with compareTo, but unequal ids are ordered by the collator
            // below, so locale rules decide their order.
            if (first.compareTo(second) == 0)
            {
                first = firstObject.getWcID();
                second = secondObject.getWcID();
                // Equal project and web component ids fall through to the content id; otherwise
                // the web component ids are the strings compared.
                if (first.compareTo(second) == 0)
                {
                    compareName = true;
                }
            }
        }
        if (compareName)
        {
            first = firstObject.getContentID();
            second = secondObject.getContentID();
        }
        
        // A new Collator is obtained for each comparison. With reverse the arguments are swapped,
        // e.g. "a" against "b" gives a negative result unreversed and a positive one reversed.
        Collator collator = Collator.getInstance(locale);
        if (reverse)
        {
            return collator.compare(second, first);
        } else
        {
            return collator.compare(first, second);
        }
    }
}
