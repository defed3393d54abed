package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.idea.util.HtmlParserCallBack;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.xmaps.dynament.DynaMentConstants;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Splits the incoming text into html sections and rde:xml-sections The html sections surround rde:xml-sections.
 */
@RevisionInfo(revision = "$Revision: 1.22 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlSectionSplitCallBack implements HtmlParserCallBack {

    /**
     * Specifies which Dynaments may contain at least one Child-Dynament.
     */
    private final static Set<String> XMLDYNAMENTS = new HashSet<String>();

    static {
        // Filled once at class load; isDynamentWithXmlChildren consults it only for names other
        // than query, context and attribute.
        Collections.addAll(HtmlSectionSplitCallBack.XMLDYNAMENTS, DynaMentConstants.dynamentsWithChilds);
    }

    /**
     * Public, mutable and static, so changing it affects every instance. When false,
     * whitespace-only sections are still emitted, and flush runs even after all content has been
     * consumed.
     */
    public static boolean REMOVEEMPTYSECTIONS = true;

    private static final String HTMLSECTION_START = "<rde-html-section>";
    private static final String HTMLSECTION_END = "</rde-html-section>";

    /**
     * Rebuilt by init; holds the split result read through getContent.
     */
    private MemoryMonitorStringBuilder content;

    private boolean aborted;
    /**
     * Stack of the open dynament names inside the outermost xml dynament. inXmlDynament is true
     * exactly while this stack is non-empty.
     */
    private Stack<String> xmlDynaments;
    private boolean inXmlDynament;
    private HtmlParser htmlParser;
    /**
     * Offset in the parser content where the next unconsumed text starts. append and flush read
     * from here.
     */
    private int lastDynamentEnd;

    public MemoryMonitorStringBuilder getContent() {
        return this.content;
    }

    /**
     * Appends the html section. If the startDynament equals the end of an xml dynament etc.
     */
    private void append(boolean noHtmlSection) {

        // The parser's start and end positions span the tag that is currently being handled.
        final int startDynament = this.htmlParser.getStartPosition();
        final int endDynament = this.htmlParser.getEndPosition();

        // Text between the previous tag and this one. When the two offsets are equal, it is empty.
        final String text = this.htmlParser.getContent().substring(this.lastDynamentEnd, startDynament);

        // With REMOVEEMPTYSECTIONS set, whitespace-only gaps are dropped, but the tag itself is
        // still appended below.
        if (!HtmlSectionSplitCallBack.REMOVEEMPTYSECTIONS || text.trim().length() > 0) {
            // With noHtmlSection, the text is the body of a finished xml dynament. It goes out raw
            // so its child dynaments stay as markup.
            if (noHtmlSection || this.lastDynamentEnd >= startDynament) {
                // we are already inside xmaps html sections
                // so just append the html between the dynaments
                this.content.append(text);
            } else {
                this.content.append(HtmlSectionSplitCallBack.HTMLSECTION_START);
                // Wrapping text in CDATA, because it will contain chars like "<" which must not be transformed
                // into &lt; by xml-serialization
                this.content.append("<![CDATA[");
                this.appendCDATA(this.content, text);
                this.content.append("]]>");
                this.content.append(HtmlSectionSplitCallBack.HTMLSECTION_END);
            }
        }
        // append the dynament content
        this.content.append(this.htmlParser.getContent().substring(startDynament, endDynament));

        // Advanced only here and never moved backwards, so no text is copied twice.
        this.lastDynamentEnd = endDynament;
    }

    /**
     * Requires to write full CDATA segments: Splits possible "]]>" in the contents.
     * <p/>
     * This is necessary to avoid errors like
     * <p/>
     * <pre>
     * 
     * [Fatal Error] MP:10:21: ]]&gt; is not allowed in character content.
     * [Fatal Error] MP:10:21: Character data is not allowed on this position.
     * 
     * </pre>
     */
    private void appendCDATA(MemoryMonitorStringBuilder buffer, String text) {
        // Each "]]>" closes the current CDATA block after "]]" and reopens a new one that starts
        // with ">". For example, "a]]>b" becomes "a]]]]><![CDATA[>b". Inside the outer wrapper,
        // that parses back to "a]]>b".
        int index = text.indexOf("]]>");
        int lastPos = 0;
        while (index > -1) {
            buffer.append(text.substring(lastPos, index + 2)).
                    append("]]><![CDATA[>");

            // Skip the three characters of the match so the search resumes after it.
            lastPos = index + 3;

            index = text.indexOf("]]>", lastPos);
        }
        // The remainder after the last match, or the whole text if there was none.
        buffer.append(text.substring(lastPos));
    }

    @Override
    public void handleSimpleTag(String tag, TagHandler.Attributes attributes) {

        // Inside an xml dynament, simple tags are left in place. They are copied later as part of
        // the dynament's raw body.
        if (!this.inXmlDynament) {
            // text between dynaments
            this.append(false);
        }
    }

    /**
     * Returns the Dynament-name, without the namespace. Null, if the tag is not a dynament.
     */
    private String getDynamentName(String tagName) {
        String result = null;
        // Only tags in the rde-dm namespace count. The cut length comes from
        // BasicPFS.DYNAMENT_NAME_LENGTH, not from this literal.
        if (tagName.startsWith("rde-dm:")) {
            result = tagName.substring(BasicPFS.DYNAMENT_NAME_LENGTH + 1);
        }
        return result;
    }

    @Override
    public void flush() {

        // special case: there were no dynaments on the page
        if ((this.htmlParser.getContent() != null)
                && (!HtmlSectionSplitCallBack.REMOVEEMPTYSECTIONS || this.lastDynamentEnd < this.htmlParser.getContent().length())) {

            this.content.append(HtmlSectionSplitCallBack.HTMLSECTION_START);

            this.content.append("<![CDATA[");
            // Starts at lastDynamentEnd, so text that has already been consumed is never repeated.
            this.appendCDATA(this.content, this.htmlParser.getContent().substring(this.lastDynamentEnd));
            this.content.append("]]>");

            this.content.append(HtmlSectionSplitCallBack.HTMLSECTION_END);
        }
    }

    @Override
    public void init(HtmlParser parser) {
        // All state is reset here, so one instance can be reused for another parse after init.
        this.htmlParser = parser;
        this.htmlParser.setTagNameSpace("rde-dm");
        this.xmlDynaments = new Stack<String>();
        this.inXmlDynament = false;
        this.lastDynamentEnd = 0;
        this.content = new MemoryMonitorStringBuilder();
    }

    private boolean isDynamentWithXmlChildren(String dynamentName, TagHandler.Attributes attributes) {
        boolean result = false;
        // Precedence: query, context and attribute are decided by their attributes. All other
        // names are decided by XMLDYNAMENTS.
        if ("query".equals(dynamentName)) {
            // <rde-dm:query> is ambiguous: It may be with childs or without depending on attribute "searchable"
            // so we have to deal with it here...
            final TagHandler.Attribute attr = attributes.getAttribute("searchable");
            result = true;
            // A searchable value that parses as either positive or negative means no children. A
            // missing or unparseable value means children.
            if (attr != null && (BasicStringTool.isPositive(attr.getRawValue()) || BasicStringTool.isNegative(attr.getRawValue()))) {
                result = false;
            }
        } else if ("context".equals(dynamentName)) {
            // the same with the "context" dynament
            final TagHandler.Attribute attr = attributes.getAttribute("mode");
            // A missing mode means no children. Any mode other than "process" means children.
            if (attr != null && !"process".equals(attr.getRawValue())) {
                result = true;
            }
        } else if ("attribute".equals(dynamentName)) {
            // the same with the "attribute" dynament
            final TagHandler.Attribute attr = attributes.getAttribute("mode");
            // Only the modes "choose" and "write" have children. A missing mode or any other mode
            // does not.
            if (attr != null && ("choose".equals(attr.getRawValue()) || "write".equals(attr.getRawValue()))) {
                result = true;
            }
        } else {
            result = HtmlSectionSplitCallBack.XMLDYNAMENTS.contains(dynamentName);
        }

        return result;
    }

    @Override
    public void handleStartTag(String tag, TagHandler.Attributes attributes) {
        final String dynamentName = this.getDynamentName(tag);
        if (dynamentName != null) {
            // Only the outermost dynament flushes the preceding text. Nested ones are only
            // tracked.
            if (!this.inXmlDynament) {
                // text before dynament
                this.append(false);

                // A dynament without xml children is copied as a bare tag, and its end tag is
                // handled separately.
                if (this.isDynamentWithXmlChildren(dynamentName, attributes)) {
                    this.xmlDynaments.push(dynamentName);
                    this.inXmlDynament = true;
                }
                // else we do nothing...
            } else {
                // we are in an xml dynament, just append the dynament
                this.xmlDynaments.push(dynamentName);
            }
        }        
    }

    @Override
    public void handleEndTag(String tag) {
        final String dynamentName = this.getDynamentName(tag);
        if (dynamentName != null) {
            if (this.inXmlDynament) {
                // peek cannot run on an empty stack here, because inXmlDynament is only true while
                // the stack holds an entry.
                String expectedTagName = this.xmlDynaments.peek();
                if (!dynamentName.equals(expectedTagName)) {
                    // the end tag does not match the innermost open dynament; report it and keep the stack
                    Console.err.println("************************************");
                    Console.err.println("\"" + tag + "\" found, but \"" + expectedTagName + "\" expected!" + " A start/end pair is not complete." + " Stack:" + this.xmlDynaments);
                } else {
                    // On a mismatch nothing is popped, so the outer dynament stays open until a
                    // matching end tag arrives.
                    this.xmlDynaments.pop();
                }
                if (this.xmlDynaments.isEmpty()) {
                    this.inXmlDynament = false;
                }
                // The whole xml dynament, from its start tag up to this end tag, is appended
                // unwrapped.
                if (!this.inXmlDynament) {
                    // we've just finished an xml dynament
                    this.append(true);
                }
            } else {
                // text before dynament
                this.append(false);
            }
        }        
    }

    @Override
    public void handleCDATA(String cdata) {

    }

    @Override
    public void handleComment(String comment) {

    }

    @Override
    public void handleJavaScript(TagHandler.Attributes attributeSet, String script) {

    }

    @Override
    public void handleProcessInstruction(String processInstruction) {

    }

    @Override
    public boolean isAborted() {
        // Nothing in this class sets aborted, so this returns false.
        return this.aborted;
    }

    @Override
    public void handleDOCTYPE(String doctype) {

    }

    @Override
    public void handleDOCTYPEHtml(String doctype) {

    }

    @Override
    public void handleDOCTYPEXml(String doctype) {

    }

    @Override
    public void handleProcessingInstruction(String processInstruction) {

    }

    @Override
    public void handleText(String tag, TagHandler.Attributes attributes, String text) {

    }

}
