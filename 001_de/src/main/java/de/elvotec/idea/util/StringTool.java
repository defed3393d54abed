/*
 * Static and instance string helpers built on BasicStringTool: padding, truncation, wildcard
 * matching, CDATA extraction and reinsertion, masking of query parameter values, and building DOM
 * elements from text in several modes. Instance methods read the inherited value field, and
 * several of them replace it in place, so a StringTool carries state from one call to the next.
 * extractCDATASections followed later by insertCADATASections moves CDATA content out through
 * numbered markers in that value and back again. Several static wrappers delegate to
 * underscore-prefixed helpers and write trace entries, cut to 80 characters, only when the
 * not-specified logger has trace enabled.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(
        revision = "$Revision: 68750 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class StringTool extends BasicStringTool {
    /**
     * Gets an info entry with the exception whenever an XML parse attempt in
     * createInfoElementChild fails.
     */
    private static Logger logLogger;
    /**
     * Traces the full value before and after entity replacement in parseEntities.
     */
    private static Logger contentLogger;
    /**
     * Every trace check and _newLogEntry call goes through this logger, so enabling its trace
     * level turns on the input/result entries of the wrapper methods.
     */
    private static Logger not_specifiedLogger;
    public static final char LINEFEED = '\n';
    public static final char CARRIAGE_RETURN = '\r';

    public StringTool() {
    }

    public StringTool(String aValue) {
        super(aValue);
    }

    public void setValue(String aValue) {
        this.value = aValue;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public static String rstrip(String aString) {
        // The trace check comes first so the message strings are built only when tracing is on.
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.rstrip", aString);
        }

        String returnString = _rstrip(aString);
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.rstrip=", returnString);
        }

        return returnString;
    }

    public static String charChain(char aChar, int aWidth) {
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.charChain", aChar + ", " + aWidth);
        }

        String returnString = _charChain(aChar, aWidth);
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.charChain=", returnString);
        }

        return returnString;
    }

    /**
     * Pads on the left with spaces up to aWidth; a string already at least aWidth long comes back
     * unchanged. For example, "ab" with width 5 gives "   ab". Unlike ljust, it writes no trace
     * entry.
     */
    public static String rjust(String aString, int aWidth) {
        String returnString;
        if (aString.length() < aWidth) {
            returnString = charChain(" ", aWidth - aString.length()) + aString;
        } else {
            returnString = aString;
        }

        return returnString;
    }

    public static String ljust(String aString, int aWidth) {
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.ljust", aString + ", " + aWidth);
        }

        String returnString;
        // The length is checked here and again inside _ljust, so _ljust is only reached when
        // padding is needed; "ab" with width 5 becomes "ab   ".
        if (aString.length() < aWidth) {
            returnString = _ljust(aString, aWidth);
        } else {
            returnString = aString;
        }

        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.ljust=", returnString);
        }

        return returnString;
    }

    private static String _ljust(String aString, int aWidth) {
        if (aString.length() >= aWidth) {
            return aString;
        } else {
            return aString + charChain(" ", aWidth - aString.length());
        }
    }

    public static String capitalize(String aString) {
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.capitalize", aString);
        }

        String returnString = _capitalize(aString);
        if (not_specifiedLogger.isTraceEnabled()) {
            _newLogEntry("str.capitalize=", returnString);
        }

        return returnString;
    }

    // Replaces the "rde-node-extract-<n>;" markers with the n-th entry of the given list.
    public String insertCADATASections(List list) {
        if (this.value != null && list != null) {
            if (not_specifiedLogger.isTraceEnabled()) {
                _newLogEntry("str.insertCADATASections len=", Integer.toString(list.size()));
            }

            int index = this.value.indexOf("rde-node-extract-");
            if (index != -1) {
                int lastIndex = 0;

                StringBuilder buffer;
                // Each search resumes at lastIndex, just past the previous marker's ';', so text
                // between markers is copied once.
                for(buffer = new StringBuilder(); index != -1; index = this.value.indexOf("rde-node-extract-", lastIndex)) {
                    buffer.append(this.value.substring(lastIndex, index));
                    int keyEnd = this.value.indexOf(59, index + 1);
                    if (keyEnd != -1) {
                        String listPosition = this.value.substring(index + "rde-node-extract-".length(), keyEnd);
                        // Example: value "a rde-node-extract-1; b" with list ["x","y"] becomes "a
                        // y b".
                        String text = (String)list.get(Integer.parseInt(listPosition));
                        if (text != null) {
                            buffer.append(text);
                        }

                        lastIndex = keyEnd + 1;
                    } else {
                        // A marker with no later ';' ends the scan, and everything from that
                        // marker on is copied unchanged by the append below.
                        lastIndex = index;
                        break;
                    }
                }

                buffer.append(this.value.substring(lastIndex));
                this.value = buffer.toString();
            }

            return this.value;
        } else {
            return null;
        }
    }

    // Moves the contents of CDATA sections into the list and leaves "rde-node-extract-<n>;" markers in their place.
    public List<String> extractCDATASections(String cdataMode, List<String> extract) {
        if (this.value != null && !"render".equals(cdataMode)) {
            if (not_specifiedLogger.isTraceEnabled()) {
                _newLogEntry("str.extractCDATASection len=", Integer.toString(this.value.length()));
            }

            int lcdataBegin = "<![CDATA[".length();
            int begin = this.value.indexOf("<![CDATA[");
            if (begin == -1) {
                return null;
            } else {
                int end = 0;
                int cdataNo = 9999;
                int len = this.value.length();
                if (extract == null) {
                    extract = new ArrayList<>();
                }

                StringBuilder sb;
                for(sb = new StringBuilder(); begin >= 0; begin = this.value.indexOf("<![CDATA[", end)) {
                    // The copy runs through the end of the opener, so "<![CDATA[" stays in front
                    // of the marker; the closer is copied at the start of the next chunk.
                    sb.append(this.value.substring(end, begin + lcdataBegin));
                    end = this.value.indexOf("]]>", begin + 1);
                    // An unclosed section runs to the end of the value, so the whole tail goes
                    // into the list and nothing is appended after the last marker.
                    if (end == -1) {
                        end = this.value.length();
                    }

                    cdataNo = extract.size();
                    // Example: "x<![CDATA[a<b]]>y" with an empty list leaves the value
                    // "x<![CDATA[rde-node-extract-0;]]>y" and the list ["a<b"].
                    extract.add(this.value.substring(begin + lcdataBegin, end));
                    String key = "rde-node-extract-" + cdataNo + ';';
                    sb.append(key);
                }

                if (end < len) {
                    sb.append(this.value.substring(end, len));
                }

                this.value = sb.toString();
                if (not_specifiedLogger.isTraceEnabled()) {
                    _newLogEntry("str.extractCDATA sections=", Integer.toString(cdataNo - 9999));
                }

                return extract;
            }
        } else {
            return null;
        }
    }

    /**
     * The pattern and both lengths are stored in fields that matchSubStr reads, so each call
     * overwrites the state of the previous one. The whole value must match. '*' stands for a run
     * of characters, '?' for any one character, "[a-z]" for a range and "[abc]" for a set.
     */
    public boolean matches(String aPattern) {
        this.pattern = aPattern;
        this.patternLength = this.pattern.length();
        this.valueLength = this.value.length();
        return this.matchSubStr(0, 0) == 2;
    }

    public boolean matchesIgnoreCase(String aPattern) {
        // Matches a lowercased copy against the lowercased pattern, so this instance's value and
        // pattern fields are left as they were.
        StringTool icMatch = new StringTool(toLowerCase(this.toString()));
        return icMatch.matches(toLowerCase(aPattern));
    }

    // Wildcard matching; status 1 = no match, 2 = match, 3 = still undecided.
    private int matchSubStr(int s, int p) {
        int status;
        if (this.patternLength == 0) {
            status = 2;
        } else {
            status = 3;

            do {
                if (s >= this.valueLength && p >= this.patternLength) {
                    status = 2;
                } else if (p >= this.patternLength) {
                    status = 1;
                } else if (s >= this.valueLength) {
                    status = 1;
                } else if (this.pattern.charAt(p) == '*') {
                    if (p != this.patternLength - 1) {
                        do {
                            status = this.matchSubStr(s++, p + 1);
                        } while(status != 2 && s < this.valueLength);
                    } else {
                        status = 2;
                    }
                } else if (this.pattern.charAt(p) == '[') {
                    // The range form is recognised by '-' two characters after the '[' and ']'
                    // four characters after it; it consumes five pattern characters and one value
                    // character.
                    if (this.pattern.charAt(p + 2) == '-' && this.pattern.charAt(p + 4) == ']') {
                        if (this.pattern.charAt(p + 1) > this.value.charAt(s) || this.pattern.charAt(p + 3) < this.value.charAt(s)) {
                            status = 1;
                        }

                        ++s;
                        p += 5;
                    } else if (this.pattern.indexOf(93, p) > 1) {
                        if (this.pattern.substring(p + 1, this.pattern.indexOf(93, p)).indexOf(this.value.charAt(s)) == -1) {
                            status = 1;
                        }

                        ++s;
                        p = this.pattern.indexOf(93, p) + 1;
                    } else if (this.pattern.charAt(p) != this.value.charAt(s)) {
                        status = 1;
                    } else {
                        ++s;
                        ++p;
                    }
                } else if (this.pattern.charAt(p) != this.value.charAt(s) && this.pattern.charAt(p) != '?') {
                    status = 1;
                } else {
                    ++s;
                    ++p;
                }
            } while(status == 3);
        }

        return status;
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null string.
     */
    public static boolean stringEquality(String A, String B) {
        if (A == null) {
            return B == null;
        } else {
            return B == null ? false : A.equals(B);
        }
    }

    private static void _newLogEntry(String aMessageAttribute, String aMessageValue) {
        // Each part longer than 80 characters is cut to its first 80 before it is traced.
        not_specifiedLogger.trace("{}{}", new Object[]{aMessageAttribute != null && aMessageAttribute.length() > 80 ? aMessageAttribute.substring(0, 80) : aMessageAttribute, aMessageValue != null && aMessageValue.length() > 80 ? aMessageValue.substring(0, 80) : aMessageValue});
    }

    public void parseEntities() {
        // Null or empty values are skipped. Otherwise ContentTextFilterImpl replaces the entities,
        // and contentLogger traces the complete source and result without the 80-character cut.
        if (this.value != null && this.value.length() != 0) {
            contentLogger.trace("StringTool parse entities Source={}", new Object[]{this.value});
            this.value = parseEntities(this.value);
            contentLogger.trace("StringTool parse entities Result={}", new Object[]{this.value});
        }
    }

    private static String parseEntities(String value) {
        ContentTextFilterImpl filter = new ContentTextFilterImpl();
        return filter.replaceEntities(value);
    }

    public static String getPath(String path) {
        // Returns everything before the last '.', or "" when there is none; "a.b.c" gives "a.b".
        int posPt = path.lastIndexOf(46);
        return posPt != -1 ? path.substring(0, posPt) : "";
    }

    public static List<String> linesToArrayList(String text) {
        return BasicStringTool.linesToList(text);
    }

    public static String truncateWithDots(String aString, int aSize) {
        return truncate(aString, aSize, "...");
    }

    /**
     * Strings no longer than aSize come back unchanged. Longer ones are cut to aSize characters
     * with the postfix added, so the result can exceed aSize; truncateWithDots("abcdef", 3) gives
     * "abc...".
     */
    public static String truncate(String aString, int aSize, String aPostFix) {
        String result = aString;
        int length = aString.length();
        int size = aSize < length ? aSize : length;
        if (size < length) {
            result = aString.substring(0, size) + aPostFix;
        }

        return result;
    }

    public static String reverse(String aValue) {
        if (aValue == null) {
            return null;
        } else {
            StringBuilder buffer = new StringBuilder(aValue);
            return buffer.reverse().toString();
        }
    }

    public void replace(String from, String to) {
        this.value = replace(this.value, from, to, true);
    }

    public String append(String text) {
        // Plain string concatenation, so a null value becomes the text "null" followed by text.
        this.value += text;
        return this.value;
    }

    /**
     * Parts are tokens with '?', '&' and '=' as separate entries, so a name=value pair is three
     * consecutive entries. This requires three tokens from currentIndex and "=" in the middle.
     */
    private static boolean parameterValueValidPair(String[] parts, int currentIndex) {
        if (currentIndex + 2 >= parts.length) {
            return false;
        } else {
            return !parts[currentIndex].contains("?&=") && parts[currentIndex + 1].equals("=") && !parts[currentIndex + 2].contains("?&=");
        }
    }

    // Masks the values of parameters whose names end with one of the filter strings.
    public static String replaceWithAsterisks(String toReplaceIn) {
        Collection<String> names = getFilterStrings();
        StringBuilder buff = new StringBuilder(toReplaceIn.length());
        StringTokenizer toker = new StringTokenizer(toReplaceIn, "?&=", true);
        String[] parts = new String[toker.countTokens()];

        int count;
        for(count = 0; toker.hasMoreTokens(); parts[count++] = toker.nextToken()) {
            ;
        }

        count = 0;

        scanParts:
        while(true) {
            // Steps count over every token and leaves both loops through the labeled break once
            // all tokens are scanned; when a name matches, only its value token is overwritten.
            while(true) {
                if (count >= parts.length) {
                    break scanParts;
                }

                if (parameterValueValidPair(parts, count)) {
                    Iterator iterator = names.iterator();

                    while(iterator.hasNext()) {
                        String name = (String)iterator.next();
                        if (toLowerCase(parts[count].trim()).endsWith(toLowerCase(name))) {
                            parts[count + 2] = "*****";
                            break;
                        }
                    }
                }

                ++count;
            }
        }

        for(count = 0; count < parts.length; ++count) {
            buff.append(parts[count]);
        }

        String part = buff.toString();
        return part;
    }

    /**
     * Captures the printStackTrace output of th, including causes, as one string.
     */
    public static String convertStackTrace(Throwable th) {
        StringWriter sw = new StringWriter();
        PrintWriter buff = new PrintWriter(sw);
        th.printStackTrace(buff);
        return sw.toString();
    }

    public static String preserveWhitespaceInHTML(String line, int tabSpace) {
        // Each tab becomes tabSpace copies of the space sequence, with 4 used when tabSpace is
        // zero or negative; every other character is copied as is.
        int tabReplace = tabSpace <= 0 ? 4 : tabSpace;
        StringBuilder tab = new StringBuilder();

        for(int t = 0; t < tabReplace; ++t) {
            tab.append("\uf777&").append("nbsp;");
        }

        String tabStop = tab.toString();
        StringBuilder buff = new StringBuilder();

        for(int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c == ' ') {
                buff.append("\uf777&").append("nbsp;");
            } else if (c == '\t') {
                buff.append(tabStop);
            } else {
                buff.append(c);
            }
        }

        return buff.toString();
    }

    public static Element appendInfoElementChild(Element resultElement, String nodename, String value, String mode) {
        // Returns the parent element, not the new child, so callers can chain further appends onto
        // the same parent.
        return appendInfoElementChild(resultElement, nodename, value, mode, true);
    }

    public static Element appendInfoElementChild(Element resultElement, String nodename, String value, String mode, boolean resolveEntities) {
        Element newElem = createInfoElementChild(resultElement, nodename, value, mode, resolveEntities);
        resultElement.appendChild(newElem);
        return resultElement;
    }

    public static Element createInfoElementChild(Node documentOrElement, String nodename, String value, String mode) {
        return createInfoElementChild(documentOrElement, nodename, value, mode, true);
    }

    /**
     * Builds an element named nodename from value according to mode; a null or empty value gives
     * an empty element. In "xml" mode, text without '<' becomes a text node, and markup is parsed
     * inside a wrapper. If parsing fails, parsePlainText is tried, and if that also fails a CDATA
     * section is used. "controlled" escapes illegal XML characters and then uses CDATA, "cdata"
     * wraps the value in a CDATA section, and any other mode gives a text node.
     */
    public static Element createInfoElementChild(Node documentOrElement, String nodename, String value, String mode, boolean resolveEntities) {
        Document document;
        if (documentOrElement instanceof Document) {
            document = (Document)documentOrElement;
        } else {
            // When given an element, all new nodes are created from its owner document after it
            // passes through decorateNullHandler.
            document = NullHandlerDocumentWrapper.decorateNullHandler(documentOrElement.getOwnerDocument());
        }

        Element createdElement = null;
        boolean done = false;
        if (value != null && value.length() != 0) {
            if ("xml".equals(mode)) {
                try {
                    int idxStartTag = value.indexOf(60);
                    if (idxStartTag < 0) {
                        createdElement = DOMHelper.createElementWithTextNode(document, nodename, value);
                    } else {
                        StringBuilder textBuffer = new StringBuilder();
                        // Wrapping gives the fragment a single root, so text with several
                        // top-level elements or surrounding text still parses; "a<b/>c" for node
                        // "x" parses as <x>a<b/>c</x>.
                        textBuffer.append("<");
                        textBuffer.append(nodename);
                        textBuffer.append(">");
                        textBuffer.append(value);
                        textBuffer.append("</");
                        textBuffer.append(nodename);
                        textBuffer.append(">");
                        Document doc = XmlDocumentStringHandler.createDocument(textBuffer.toString(), false);
                        Element textRootElement = doc.getDocumentElement();
                        // The parsed root belongs to the temporary document, so a new element is
                        // created in the target document and the parsed children are handed to
                        // DOMHelper.appendChildren.
                        Element renamedElement = DOMHelper.createElementNS(document, nodename);
                        DOMHelper.appendChildren(renamedElement, textRootElement.getChildNodes());
                        DOMHelper.resolveEntityReferences(renamedElement, textRootElement);
                        createdElement = renamedElement;
                    }

                    done = true;
                } catch (Exception ex) {
                    logLogger.info("", ex, new Object[0]);
                    // Switching to "cdata" makes the later block emit a CDATA section if the
                    // plain-text attempt fails as well.
                    mode = "cdata";
                }

                if (!done) {
                    try {
                        createdElement = DOMHelper.createElementNS(document, nodename);
                        DOMHelper.parsePlainText(createdElement, value);
                        done = true;
                    } catch (Exception ex) {
                        logLogger.info("", ex, new Object[0]);
                        mode = "cdata";
                    }
                }
            }

            if (!done) {
                if ("controlled".equals(mode)) {
                    // Escaping comes before the CDATA wrap so the section content holds only
                    // characters XML allows.
                    value = escapeIllegalXmlChars(value);
                    mode = "cdata";
                }

                if ("cdata".equals(mode)) {
                    Element contextNode = DOMHelper.createElementNS(document, nodename);
                    contextNode.appendChild(document.createCDATASection(value));
                    createdElement = contextNode;
                } else {
                    if (resolveEntities) {
                        // Only the text-node branch replaces entities; CDATA content keeps them
                        // literally.
                        value = parseEntities(value);
                    }

                    createdElement = DOMHelper.createElementWithTextNode(document, nodename, value);
                }
            }
        } else {
            Element contextNode = DOMHelper.createElementNS(document, nodename);
            createdElement = contextNode;
        }

        return createdElement;
    }

    /**
     * Splits on any character in sep, trims each token, and drops the first and last character of
     * tokens that start with a quote. StringTokenizer skips empty tokens between adjacent
     * separators. For example, "a, 'b c'" with sep "," gives ["a", "b c"].
     */
    public static String[] parseParameterList(String line, String sep) {
        List<String> results = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(line, sep);

        while(tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (!token.startsWith("\"") && !token.startsWith("'")) {
                results.add(token);
            } else {
                token = token.substring(1, token.length() - 1);
                results.add(token);
            }
        }

        return results.toArray(new String[results.size()]);
    }

    public static String trimAndTrimDelimiters(String text) {
        // The text must contain a non-whitespace character, because charAt(0) is read after
        // trimming.
        String sb = text.trim();
        int len = sb.length();
        char firstChar = sb.charAt(0);
        char lastChar = sb.charAt(len - 1);
        String delimiters = "\"'";
        int lenDelim = delimiters.length();

        for(int i = 0; i < lenDelim; ++i) {
            char delim = delimiters.charAt(i);
            // Only one pair of matching quotes is removed, so "\"x\"" gives x and "'x\"" stays as
            // it is.
            if (delim == firstChar && delim == lastChar) {
                return sb.substring(1, len - 1);
            }
        }

        return sb;
    }

    /**
     * Returns the id from the first "SID-" up to the next separator. If there is none, an "XID-"
     * id is returned with its leading 'X' replaced by 'S', so "x XID-42/y" gives "SID-42". Returns
     * null when the text is null or neither prefix occurs.
     */
    public static String getSidFromString(String text) {
        String result = null;
        if (text != null) {
            int begin = text.indexOf("SID-");
            if (begin != -1) {
                int end = getNextWhitespaceOrSeparator(text, begin);
                result = text.substring(begin, end);
            } else {
                begin = text.indexOf("XID-");
                if (begin != -1) {
                    int end = getNextWhitespaceOrSeparator(text, begin);
                    result = "S" + text.substring(begin + 1, end);
                }
            }
        }

        return result;
    }

    private static int getNextWhitespaceOrSeparator(String text, int beginIndex) {
        // Without a separator the id runs to the end of the text. For example, "SID-abc" gives
        // "SID-abc".
        int result = text.length();

        // The scan starts after beginIndex, so the first character of the prefix can never end the
        // id.
        for(int i = beginIndex + 1; i < result; ++i) {
            char c = text.charAt(i);
            if (c == '/' || c == '"' || c == '&' || c == ',' || c == ';' || Character.isWhitespace(c)) {
                result = i;
                break;
            }
        }

        return result;
    }

    public static String removeWhitespacesAndDelimiters(String text) {
        if (text == null) {
            return null;
        } else {
            StringBuilder result = new StringBuilder(text.length());

            for(int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                // Drops whitespace and the characters / " ' , ; which differs from
                // getNextWhitespaceOrSeparator in removing the single quote and keeping '&'.
                if (c != '/' && c != '"' && c != '\'' && c != ',' && c != ';' && !Character.isWhitespace(c)) {
                    result.append(c);
                }
            }

            return result.toString();
        }
    }

    public static boolean checkURLNameConstraints(String urlName, int maxLength) {
        // A null name and a name longer than maxLength are rejected; a maxLength of zero or less
        // means there is no length limit.
        if (urlName != null && (maxLength <= 0 || urlName.length() <= maxLength)) {
            if (urlName.length() == 0) {
                return false;
            } else {
                String cmp = URIHelper.encode(urlName);
                // The name passes only if URIHelper.encode leaves it unchanged and it contains no
                // '*'.
                return cmp.equals(urlName) && urlName.indexOf(42) == -1;
            }
        } else {
            return false;
        }
    }

    public static boolean checkURLNameConstraints(String urlName) {
        // Uses the default limit of 127 characters.
        return checkURLNameConstraints(urlName, 127);
    }

    public static boolean isValidIntegerValueSet(String valueSet) {
        // Null or empty counts as valid. Otherwise each ';'-separated token must be a number or a
        // range "a..b". The loop returns true when the tokens run out and false at the first
        // invalid one, so "1;3..5" is valid and "1;x" is not.
        if (valueSet != null && valueSet.length() != 0) {
            StringTokenizer seperatorTokenizer = new StringTokenizer(valueSet, ";");

            do {
                if (!seperatorTokenizer.hasMoreTokens()) {
                    return true;
                }
            } while(isValidIntegerValueSetToken(seperatorTokenizer.nextToken()));

            return false;
        } else {
            return true;
        }
    }

    private static boolean isValidIntegerValueSetToken(String token) {
        // Splits at the first "..", and both sides must parse as numbers.
        int index = token.indexOf("..");
        if (index == -1) {
            return isNumber(token);
        } else {
            String no1 = token.substring(0, index);
            String no2 = token.substring(index + 2);
            return isNumber(no1) && isNumber(no2);
        }
    }

    private static boolean isNumber(String token) {
        boolean result = true;

        try {
            // Validity means Double.parseDouble accepts the token; on failure the stack trace goes
            // to Console.ignore and the result is false.
            Double.parseDouble(token);
        } catch (NumberFormatException e) {
            e.printStackTrace(Console.ignore);
            result = false;
        }

        return result;
    }

    static {
        // Initialised once when the class loads, before any static method here can reach the trace
        // checks.
        logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
        contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
        not_specifiedLogger = LoggerFactory.getLogger(LoggerConstants.NOT_SPECIFIED);
    }
}
