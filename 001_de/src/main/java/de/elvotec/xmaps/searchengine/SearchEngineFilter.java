package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

/**
 * This class is a <B>utility class</B> containing different static method
 * concerning the text block for content block search implementation
 */
@SuppressWarnings({"JavaDoc", "HardCodedStringLiteral"})
@RevisionInfo(revision = "$Revision: 64345 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchEngineFilter implements SearchEngineConstants {


    private SearchEngineFilter() {
        // hide constructor
    }

    private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

    /**
     * no special parsing mode
     */
    private static final int MODE_NONE = 0;

    /**
     * parsing tag mode
     */
    private static final int MODE_TAGOPEN = 1;

    /**
     * parsing comment mode
     */
    private static final int MODE_COMMENT = 2;

    /**
     * parsing CDATA
     */
    private static final int MODE_CDATA = 4;

    /**
     * special indicating different mode parsing for comment and CDATA
     */
    private static final int MODE_RESERVED = 6;

    /**
     * parsing entity mode
     */
    private static final int MODE_ENTITY = 8;

    /**
     * CDATA start characters
     */
    private static final String PATTERN_CDATA = "![CDATA[";

    /**
     * CDATA end characters
     */
    private static final String PATTERN_CDATA_END = "]]>";


    /**
     * comment start characters
     */
    private static final String PATTERN_COMMENT = "!--";

    /**
     * comment end characters
     */
    private static final String PATTERN_COMMENT_END = "-->";

    /**
     * length of the end characters of comment and CDATA
     */
    private static final int RESERVED_END_LENGTH = PATTERN_CDATA_END.length();

    /**
     * header for Simple XML
     */
    private static final String XML_HEADER = "<?xml version=\"1.0\"?>\n";

    /**
     * Set of tag names, that have to be removed from the text block
     */
    private static final Collection<String> REMOVEDYNAMENTS = new HashSet<>(Arrays.asList("rde-dm:constraint",
        "rde-dm:include",
        "rde-dm:portlet"));

    /**
     * Mapping Table for entity references and characters
     */
    private static Map<String, Integer> entityMap = Collections.emptyMap();

    /**
     * Mapping Table from special character to entity references and vice versa
     */
    private static Map<String, String> mapOfReservedEntities = Collections.emptyMap();

    /**
     * Initialize mapping table for character entity references
     *
     * @param context the service configuration context
     */
    public static void config(ServiceConfigContext context) {
        File entityFile = new File(FileNames.getWritableArea(),
            context.getProperty("reddot.xmaps.xml.doctype.file", FileNames.XMLDOCUMENTTYPE_DEFAULTPATH));
        init(entityFile);
    }

    /**
     * Initializes the mapping table from entityfile (DTD)
     *
     * @param entityFile file name of the entity mapping table
     */
    public static void init(File entityFile) {
        // A DTD line counts only if one of its tokens is exactly "<!ENTITY" and another starts
        // with "\"&#"; every other token overwrites the entity name, so the last such token wins.
        final String entitystring = "<!ENTITY";

        // Reserved XML characters and their named entities always map to an escaped form, so
        // decoding never turns markup characters back into raw text.
        Map<String, String> map = new HashMap<>();
        map.put("&amp;", "&amp;");
        map.put("&", "&#38;");
        map.put("&lt;", "&lt;");
        map.put("<", "&#60;");
        map.put("&gt;", "&gt;");
        map.put(">", "&#62;");
        map.put("&quot;", "&quot;");
        map.put("\"", "&#34;");
        map.put("&apos;", "&apos;");
        map.put("'", "&#39;");

        // Both tables are replaced even when reading the file fails, so a failed init leaves an
        // empty entity table and the fixed reserved table.
        mapOfReservedEntities = Collections.unmodifiableMap(map);
        entityMap = new HashMap<>();

        String line;
        BufferedReader reader = null;
        try {

            reader = new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(entityFile), "UTF-8"));
            line = ReadLineLimiter.readLine(reader,-1);
            while (line != null) {
                boolean containsEntity = false;

                String entityRefName = null;
                String value = null;

                StringTokenizer st = new StringTokenizer(line, " \n\r\t");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();
                    if (token.equals(entitystring)) {
                        containsEntity = true;
                    } else if (token.startsWith("\"&#")) {
                        value = token;
                    } else {
                        entityRefName = token;
                    }

                }

                if ((value != null) && containsEntity) {
                    // Strips the leading quote, ampersand and hash up to the first semicolon, e.g.
                    // "\"&#160;\">" gives "160"; a token without a semicolon throws and ends the
                    // whole load.
                    value = value.substring(3, value.indexOf(59));
                    Integer charCode = Integer.parseInt(value);
                    entityMap.put("&" + entityRefName + ';', charCode);
                }
                line = ReadLineLimiter.readLine(reader,-1);
            }
            reader.close();
        } catch (Exception ex) {
            fulltextsearchLogger.error("*** init entity mapping table Error while reading file {}", ex, entityFile);
            // Entries read before the failure stay in the table.
            return;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    /**
     * Handles a {@code String} and replace entity by characters
     *
     * @param aDocument the source for filtering
     * @return the result String with replaced entity by characters
     */
    public static String replaceEntities(String aDocument) {
        // Walks the text as tokens split on & ; < >, with the delimiters returned as tokens, so
        // each delimiter arrives as a single-character token.
        StringBuilder result = new StringBuilder();
        StringBuilder stringToProcess = new StringBuilder();

        String anEntityRef = null;

        char tokenStartsWith;
        String tokenizerString = "&;<>";
        StringTokenizer st = new StringTokenizer(aDocument, tokenizerString, true);

        String token;
        // Modes are bit values; comment and CDATA share the MODE_RESERVED mask so a '<' inside
        // them does not start a new tag.
        int mode = MODE_NONE;
        char ch;

        while (st.hasMoreTokens()) {
            token = st.nextToken();
            tokenStartsWith = token.charAt(0);

            switch (tokenStartsWith) {
                case '&':
                    if (mode == MODE_NONE) {
                        mode = MODE_ENTITY;
                        stringToProcess = new StringBuilder("&"); // restart
                        // collect
                        // String
                    } else if (mode == MODE_ENTITY) {
                        // A second '&' before ';' flushes the unfinished reference unchanged and
                        // starts collecting a new one.
                        fulltextsearchLogger.info("replaceEntities Problems while parsing, cannot treat double occurence of &amp;");

                        result.append(stringToProcess);
                        stringToProcess = new StringBuilder("&"); // restart
                        // collect
                        // String
                    } else {
                        // Inside a tag, comment or CDATA an '&' is copied as is.
                        result.append(tokenStartsWith);
                    }
                    continue;

                case ';':
                    if (mode == MODE_ENTITY) {
                        mode = MODE_NONE;
                        anEntityRef = stringToProcess.append(tokenStartsWith).toString();

                        // A reserved entity such as "&amp;" stays encoded rather than being
                        // decoded.
                        String reservedEntity = mapOfReservedEntities.get(anEntityRef);
                        if (reservedEntity != null) {
                            result.append(reservedEntity);
                            stringToProcess = new StringBuilder(); // renew
                            // collected
                            // String
                        } else {
                            // Unknown named entities become '?'.
                            ch = '?';
                            Integer anEntityCode = entityMap.get(anEntityRef);
                            if (anEntityCode != null) {
                                ch = (char) anEntityCode.intValue();
                            }
                            // entity is not in this list, treat as unicode
                            // values
                            else if (anEntityRef.charAt(1) == '#') {
                                int unicode = BasicStringTool.getNumberFromEntity(anEntityRef);
                                // A numeric reference that yields 0 also becomes '?'; values above
                                // 0xFFFF are cut to a char.
                                ch = unicode == 0 ? '?' : (char) unicode;
                            }

                            // A decoded character that is itself reserved is written back as its
                            // numeric entity, e.g. "&#60;" stays "&#60;".
                            reservedEntity = mapOfReservedEntities.get(Character.toString(ch));
                            if (reservedEntity != null) {
                                result.append(reservedEntity);
                            } else {
                                result.append(ch);
                            }

                            stringToProcess = new StringBuilder(); // renew
                            // collected
                            // String
                        }
                    } else {
                        result.append(tokenStartsWith);
                    }
                    continue;

                case '<':
                    if (mode == MODE_ENTITY) {
                        fulltextsearchLogger.info("replaceEntities Problems while parsing, cannot treat a special occurence of &amp; - < is not allowed within entity reference");
                        result.append(stringToProcess);
                        mode = MODE_NONE;
                    }
                    result.append(tokenStartsWith);
                    // Only outside comment and CDATA does '<' switch to tag mode.
                    if ((mode & MODE_RESERVED) == 0) {
                        mode = 1;
                    }
                    continue;

                case '>':
                    if (mode == MODE_ENTITY) {
                        fulltextsearchLogger.info("replaceEntities Problems while parsing, cannot treat a special occurence of &amp; - > is not allowed within entity reference");
                        result.append(stringToProcess);
                        mode = MODE_NONE;
                    }

                    result.append(tokenStartsWith);

                    try {
                        // Looks at the last three written characters to detect "-->" or "]]>"; a
                        // result shorter than three throws and is ignored.
                        String endOfResult = result.substring(result.length() - RESERVED_END_LENGTH);
                        if ((mode == MODE_COMMENT) && PATTERN_COMMENT_END.equals(endOfResult)) {
                            mode = MODE_NONE;
                        }
                        if ((mode == MODE_CDATA) && PATTERN_CDATA_END.equals(endOfResult)) {
                            mode = MODE_NONE;
                        }

                    } catch (IndexOutOfBoundsException iobEx) {
                        // We do nothing here
                        iobEx.printStackTrace(Console.ignore);
                    }
                    continue;

                default:
                    if (mode == MODE_ENTITY) {
                        stringToProcess.append(token);
                    }
                    // switch for XML syntax
                    else {
                        result.append(token);

                        // The token right after '<' decides whether this is a comment, CDATA or an
                        // ordinary tag; ordinary tags drop back to MODE_NONE at once.
                        if (mode == MODE_TAGOPEN) {
                            if (token.startsWith(PATTERN_COMMENT)) {
                                mode = MODE_COMMENT;
                            } else if (token.startsWith(PATTERN_CDATA)) {
                                mode = MODE_CDATA;
                            } else {
                                mode = MODE_NONE;
                            }
                        }
                    }
                    break;
            }

        }

        // parsing ended in a special mode, append the text still collected
        if (mode != MODE_NONE) {
            // An unterminated entity is written out undecoded; in other modes the buffer is empty.
            result.append(stringToProcess);
        }

        return result.toString();
    }

    /**
     * Extracts all sections containing searchable regions. If none could be found, the original document gets returned
     *
     * @param aDocument Document that should be parsed
     * @param docType   The document type for encapsulation of the searchable regions (html or any other if none could be
     *                  found)
     * @param strict    currently not evaluated
     * @return extracted sections as {@code String}
     */
    public static String extractSearchableRegions(String aDocument, String docType, boolean strict) {
        // With no searchable regions the input is returned unchanged.
        String result = aDocument;
        TagHandler handler = new TagHandler();
        handler.setContent(aDocument);
        handler.reset();
        SearchableRegionsIterator iterator = new SearchableRegionsIterator(handler);
        if (iterator.hasNext() || iterator.containsSearchableRegions()) {
            StringBuilder resultBuffer = new StringBuilder();
            String tagValue;

            // "html" in any case gives an HTML wrapper; any other value is used as the root
            // element name of an XML document.
            if (docType.equalsIgnoreCase("html")) {
                resultBuffer.append("<html><body>");
            } else {
                resultBuffer.append(XML_HEADER);
                resultBuffer.append('<').append(docType).append(">\n");
            }

            while (iterator.hasNext()) {
                tagValue = iterator.nextRegion();
                // Each region is wrapped in its own searchable query element.
                resultBuffer.append("<rde-dm:query searchable=\"true\">\n");
                resultBuffer.append(tagValue);
                resultBuffer.append("</rde-dm:query>\n");
            }

            if (docType.equalsIgnoreCase("html")) {
                resultBuffer.append("</body></html>");
            } else {
                resultBuffer.append("</").append(docType).append(">\n");
            }

            result = resultBuffer.toString();
        }
        return result;
    }

    /**
     * Removes the rde- tags from the content. Constraint, include and portlet tags are removed together with
     * everything up to their end tag.
     *
     * @param content content string
     * @return the content string after removing the tags
     */
    public static String removeCISDynamentTags(String content) {
        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(content);
        tagHandler.reset();
        // Only tags in the "rde-" namespace are visited.
        tagHandler.setTagNameSpace("rde-");
        StringBuilder processed = new StringBuilder();
        int lastPosition = 0;
        while (tagHandler.nextTag(null)) {
            processed.append(content.substring(lastPosition, tagHandler.getStartPositionTag()));
            if (tagHandler.getTagType() == TagHandler.TagType.START) {
                if (REMOVEDYNAMENTS.contains(tagHandler.getTagName())) {
                    // The namespace filter is lifted while searching for the end tag and restored
                    // afterwards for the next scan.
                    tagHandler.setTagNameSpace(null);
                    // Without an end tag, lastPosition stays put, so the start tag itself remains
                    // in the output.
                    if (tagHandler.getEndTag()) {  // skip up to the end tag, if one was found
                        lastPosition = tagHandler.getEndPositionEndTag();
                    }
                    tagHandler.setTagNameSpace("rde-");
                } else {
                    // Other rde- tags are dropped but their content is kept.
                    lastPosition = tagHandler.getEndPositionTag();
                }
            } else {
                lastPosition = tagHandler.getEndPositionTag();
            }
        }
        // Copies the text after the last handled tag.
        processed.append(content.substring(lastPosition));
        return processed.toString();
    }

}
