package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Class for sorting a two-dim. array<br>
 * uses: ArrayComparator <br>
 * Example-Usage: SortArray.sort(array, true, Locale.ENGLISH, 1);<br>
 * 
 * Sorts the rows of a two-dimensional String-array, ordered by the entry at the given index.
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 68155 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SortArray {
   /**
    * Sorts the rows in place by the entry at the given column index, ascending or descending, with
    * the given locale.
    */
   public static void sort(String[][] array, boolean aSortAsc, Locale locale, int index) {
      Comparator<String[]> comparator = new ArrayComparator(aSortAsc, locale, index);
      Arrays.sort(array, comparator);
   }
}
