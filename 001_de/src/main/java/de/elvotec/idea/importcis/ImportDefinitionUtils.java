/*
 * Helpers for import definitions: one formats a timestamp in the session's GUI locale, and one
 * shortens a semicolon-separated filter list so that entries already covered by a wildcard entry
 * drop out.
 */
package de.elvotec.idea.importcis;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class ImportDefinitionUtils {

    public static String getDate(WebletSession session, long time) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM, DateFormat.MEDIUM, session.getGuiLocale());
        // A time of zero means no date and yields an empty string rather than the epoch.
        if (time == 0) {
            return "";
        } else {
            return dateFormat.format(new Date(time));
        }
    }


    /*
    * Filter file extensions. Remove entries covered by a wildcard entry
    * of the same prefix, e.g. remove "html" from "htm*;html".
    */
    public static String orderFilter(String inputFilter, boolean extensionFilter) {
        // Without both a separator and a wildcard nothing can be covered, so the trimmed input is
        // returned as is, including any leading dot.
        if (inputFilter.indexOf(';') == -1 || inputFilter.indexOf('*') == -1) {
            return inputFilter.trim();
        }

        String result = "";
        List<String> arrayList = new ArrayList<String>();
        List<String> wildcards = new ArrayList<String>();

        StringTokenizer strTok = new StringTokenizer(inputFilter, ";");
        while (strTok.hasMoreTokens()) {
            String token = strTok.nextToken().trim();
            // For extension filters a leading dot is dropped, e.g. ".htm*" becomes "htm*"; a lone
            // "." is kept.
            if (extensionFilter && token.length() > 1 && token.charAt(0) == '.') {
                token = token.substring(1);
            }
            int idx = token.lastIndexOf('*');
            if (idx > -1) {
                // The wildcard prefix is the text before the last star, so "htm*" gives "htm" and
                // "*" gives the empty prefix.
                wildcards.add(token.substring(0, idx));
            }
            arrayList.add(token);
        }

        if (wildcards.size() > 0) {
            Iterator wildcardsIter = wildcards.iterator();
            while (wildcardsIter.hasNext()) {
                String wild = (String) wildcardsIter.next();
                ListIterator iter = arrayList.listIterator();
                while (iter.hasNext()) {
                    String suffix = (String) iter.next();
                    if (suffix.startsWith(wild)) {
                        // Only the exact wildcard entry survives its own prefix; e.g. for
                        // "htm*;html;txt" the prefix "htm" removes "html", giving "htm*;txt",
                        // while a "*" entry removes every entry except "*".
                        if (!suffix.equals(wild + "*")) {
                            iter.remove();
                        }
                    }
                }
            }

            boolean first = true;
            StringBuilder newFilter = new StringBuilder();
            Iterator iter = arrayList.iterator();
            while (iter.hasNext()) {
                String suffix = (String) iter.next();
                if (!first) {
                    newFilter.append(";");
                }
                newFilter.append(suffix);
                first = false;
            }

            result = newFilter.toString();
        }

        return result;

    }
}
