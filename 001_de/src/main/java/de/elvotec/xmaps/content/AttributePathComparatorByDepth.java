/*
 * Orders attribute paths so that those with more dots, meaning deeper nesting, come first, and
 * paths of equal depth in natural string order.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

import org.apache.commons.lang.StringUtils;

/**
 * Comparator to compare attribute paths by their depth, deeper paths first.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributePathComparatorByDepth implements Comparator<String> {
   
   public int compare(String path0, String path1) {
      // Counts dots in the second path minus the first; for example, "a.b.c" against "a.b" gives 1
      // - 2 = -1, so "a.b.c" sorts first.
      int result = StringUtils.countMatches(path1, ".") - StringUtils.countMatches(path0, ".");
      if (result == 0) {
         result = path0.compareTo(path1);
      }
      return result;
   }
}
