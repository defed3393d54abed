/*
 * Groups a map of class names to tagged difference strings into per-patch lists. extractInfo pulls
 * the text between a pair of tags such as LOCAL or REF, stripInfo keeps the part between the first
 * and last semicolon, and sortDifferencesIntoPatches uses both to build one three-element array
 * per class. The array is filed under the patch name taken from the local info, or under
 * OTHERPATCHES, and each list is sorted by class name. stripPatchName pulls the value out of a
 * "$Name: ... $" keyword string.
 */
package de.elvotec.idea.patch;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision="$Revision: 68155 $", name="$Name: 16.0.0.687_201612052302 $")
public class PatchMngmtHelper {

  /**
   * Positions in the three-element arrays built by sortDifferencesIntoPatches.
   */
  public static int IDX_CLASSNAME = 0;
  public static int IDX_REFINFO = 1;
  public static int IDX_LOCALINFO = 2;
  
  public static String OTHERPATCHES = "OTHERPATCHES";  

  
  public static String extractInfo(String infoStr, String tag) {
    int tagLength = tag.length();
    // For "<REF>a;1;2</REF>" with tag REF this gives start 0 + 3 + 2 = 5 and end 10, so "a;1;2". A
    // missing tag makes indexOf return -1, giving start tagLength + 1 and normally an end of -1,
    // hence the empty result.
    int idxStart = infoStr.indexOf("<" + tag + ">") + tagLength + 2; //NOI18N
    int idxEnd = infoStr.indexOf("</" + tag + ">"); // NOI18N
    if (idxEnd < idxStart) { // can occur when tag does not exist
      return "";
    }
    String info = infoStr.substring(idxStart, idxEnd);
    return info;
  }
  
  
  public static Map<String, List<String[]>> sortDifferencesIntoPatches(Map<String, String> differences, String baseVersion) {
    Map<String, List<String[]>> patches = new HashMap<String, List<String[]>>();
    
    // for all different revisions
    for (Map.Entry<String, String> entry : differences.entrySet()) { 
      String classname = entry.getKey();
      String value = entry.getValue();
      String localInfo = extractInfo(value, PatchMngmtConstants.TAG_LOCAL);
      String refInfo = extractInfo(value, PatchMngmtConstants.TAG_REF);
      String patchName;
      if (!localInfo.isEmpty()) {
        // The patch name is the text after the last semicolon; local info "x.Y;123;4567;P1" yields
        // "P1", and stripInfo turns it into "123;4567".
        patchName = localInfo.substring(localInfo.lastIndexOf(';') + 1);
      }
      else {
        patchName = PatchMngmtConstants.VALUE_UNKNOWN;
      }
      String refInfoStripped = stripInfo(refInfo);
      String localInfoStripped = stripInfo(localInfo);

      String[] compositeInfo = new String[3]; 
      compositeInfo[IDX_CLASSNAME] = classname;
      compositeInfo[IDX_REFINFO] = refInfoStripped;
      compositeInfo[IDX_LOCALINFO] = localInfoStripped;
      
      // skip 'wrong' patch if need
      if (PatchMngmtConstants.VALUE_UNKNOWN.equals(patchName)
        || PatchMngmtConstants.VALUE_UNACCESSIBLE.equals(patchName)
        || PatchMngmtConstants.VALUE_UNDEFINED.equals(patchName)
        || baseVersion.equals(patchName)
        ) {
        // Entries with a placeholder name or with the base version's name are collected under
        // OTHERPATCHES, whose list is created on first use like any patch list.
        List<String[]> other = patches.get(OTHERPATCHES);
        if (other == null) {
          other = new ArrayList<String[]>();
          patches.put(OTHERPATCHES, other);
        }
        other.add(compositeInfo);
      }
      else {
        // good candidate
        List<String[]> patch = patches.get(patchName);
        if (patch == null) {
          patch = new ArrayList<String[]>();
          patches.put(patchName, patch);
        }
        patch.add(compositeInfo);
      }
    }
    // sort the patches
    Iterator<List<String[]>> patchIter = patches.values().iterator();
    while (patchIter.hasNext()) {
      List<String[]> list = patchIter.next();
      // Each list is sorted in place by natural String order of its class names.
      Collections.sort(list, (o1, o2) -> {
        String classname1 = o1[IDX_CLASSNAME];
        String classname2 = o2[IDX_CLASSNAME];
        return classname1.compareTo(classname2);
      });
    }
    return patches;
  }
  
  public static String stripInfo(String infoStr) {
    // Keeps the text between the first and last semicolon; with no semicolon, or only one, the
    // start passes the end and "" is returned.
    int idxStart = infoStr.indexOf(';') + 1;
    int idxEnd = infoStr.lastIndexOf(';');
    if (idxEnd < idxStart) { // can occur when tag does not exist
      return "";
    }
    String info = infoStr.substring(idxStart, idxEnd);
    return info;
  }

  
  public static String stripPatchName(String patchName) {
    // "$Name: " is 7 characters long. "$Name: QS_X1 $" yields "X1" once the QS_ prefix is removed,
    // and the empty keyword "$Name:  $" gives start 7 and end 7, hence NO_TAG.
    int idxStart = patchName.indexOf("$Name: ") + 7; //NOI18N
    int idxEnd = patchName.lastIndexOf(" $"); //NOI18N
    if (idxEnd < idxStart) { // can occur when tag doesnot exist
      return "";
    }
    String name = patchName.substring(idxStart, idxEnd);
    if (name.isEmpty()) {
      name = "NO_TAG";
    }
    else if (name.startsWith("QS_")) {
      name = name.substring(3);
    }
    return name;
  }

}
