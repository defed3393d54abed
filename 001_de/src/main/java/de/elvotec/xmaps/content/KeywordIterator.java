package de.elvotec.xmaps.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks over the keywords of a content import, given as one text such as
 * <tt>title:Home, meta.author:"Smith, John"</tt>: the keywords are separated by the keyword
 * separator, name and value by the name-value separator. A part enclosed in one of the value
 * delimiter characters is taken as it is (separators included) and the delimiters are dropped.
 * Names keep the hierarchy separator as written; the caller maps it to attribute paths.
 */
public class KeywordIterator {

    private final List<String[]> entries = new ArrayList<String[]>();
    /**
     * -1 means next() has not been called yet; getName or getValue before it throws.
     */
    private int position = -1;

    /**
     * @param keywords the keywords text
     * @param keywordSeparator separates the keywords
     * @param nameValueSeparator separates name and value of a keyword
     * @param hierarchySeparator separates the levels of a name (kept in the names)
     * @param valueDelimiters the characters that enclose literal parts, may be empty
     */
    public KeywordIterator(String keywords, char keywordSeparator, char nameValueSeparator, char hierarchySeparator,
            String valueDelimiters) {
        String delimiters = valueDelimiters == null ? "" : valueDelimiters;
        StringBuilder name = new StringBuilder();
        StringBuilder value = new StringBuilder();
        boolean inValue = false;
        // 0 marks that no delimited part is open.
        char openDelimiter = 0;
        String text = keywords == null ? "" : keywords;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            StringBuilder current = inValue ? value : name;
            // Inside delimiters everything is literal until the same character closes it. An
            // unclosed delimiter takes the rest of the text.
            if (openDelimiter != 0) {
                if (c == openDelimiter) {
                    openDelimiter = 0;
                } else {
                    current.append(c);
                }
            } else if (delimiters.indexOf(c) >= 0) {
                openDelimiter = c;
            } else if (c == keywordSeparator) {
                add(name, value);
                name.setLength(0);
                value.setLength(0);
                inValue = false;
            } else if (c == nameValueSeparator && !inValue) {
                inValue = true;
            } else {
                current.append(c);
            }
        }
        // The last keyword has no separator after it.
        add(name, value);
    }

    private void add(StringBuilder name, StringBuilder value) {
        // Both parts are trimmed after the delimiters are dropped, so quoted edge spaces are lost.
        // An entry with an empty name, as in ", ,x:1", is skipped. "flag" alone gives the value
        // "".
        String n = name.toString().trim();
        if (!n.isEmpty()) {
            entries.add(new String[] { n, value.toString().trim() });
        }
    }

    /**
     * @return true if there is a keyword after the current one
     */
    public boolean hasNext() {
        return position + 1 < entries.size();
    }

    /**
     * Moves to the next keyword.
     */
    public void next() {
        position++;
    }

    /**
     * @return the name of the current keyword
     */
    public String getName() {
        return entries.get(position)[0];
    }

    /**
     * @return the value of the current keyword, "" if it has none
     */
    public String getValue() {
        return entries.get(position)[1];
    }
}
