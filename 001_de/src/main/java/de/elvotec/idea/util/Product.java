/*
 * Removes whitespace from a string by joining the tokens that StringTokenizer finds.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.StringTokenizer;

/**
 * Object: Produkt <br>
 */

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Product {

    /* Entferne alle Leerzeichen aus einer Eingabeliste */
    public static String getNOWHITESPACE(String  withSpaces) {
        StringBuilder result = new StringBuilder();
        // The default delimiters are space, tab, newline, carriage return and form feed. For
        // example, "a b\tc" becomes "abc", and other Unicode spaces are kept.
        StringTokenizer    wsHelper   = new StringTokenizer(withSpaces);
        while(wsHelper.hasMoreTokens() )
        {
            result.append(wsHelper.nextToken() );
        }
        return result.toString();
    }
}
