/*
 * Passes HtmlParser events through a BasicFilter before handing them to the parent callback. Start
 * and simple tags go to filter for attribute changes; text, CDATA and comments go to
 * handleElementContent; script text goes to handleJavaScript. Open start tags are tracked as
 * currentTag plus a stack of enclosing tags, so content is filtered against the innermost open
 * element. init resets the filter, the stack and the abort flag, so it must run before any event.
 * An IOException from the filter sets the abort flag, and isAborted also asks the filter's
 * checker.
 */
package de.elvotec.portal.proxy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.DefaultHtmlParserCallBack;
import de.elvotec.idea.util.HtmlParser;
import de.elvotec.idea.util.TagHandler;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 Parser callback that passes HTML tags and contents through a {@link BasicFilter}.
 */

@RevisionInfo(
        revision = "$Revision: 67145 $",
        name     = "$Name: 16.0.0.687_201612052302 $")
public class DefaultApplicationPortalCallBack extends DefaultHtmlParserCallBack {
    private BasicFilter		filter;
    /**
     * Enclosing open tags only; currentTag itself is not on the stack.
     */
    private Deque<TagInformation> tagStack;
    private boolean 		abortedFlag;
    private TagInformation currentTag;

    @RevisionInfo(
            revision = "$Revision: 67145 $",
            name     = "$Name: 16.0.0.687_201612052302 $")
    private static class TagInformation {
        private final String name;
        private final TagHandler.Attributes attributes;

        public TagInformation(String name, TagHandler.Attributes attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public String getName() {
            return name;
        }

        public TagHandler.Attributes getAttributes() {
            return attributes;
        }
    }


    public DefaultApplicationPortalCallBack(BasicFilter filter ) {
        this.filter = filter;
    }

    public void init ( HtmlParser parser ) {
        super.init(parser);

        filter.reset();
        abortedFlag = false;
        tagStack = new ArrayDeque<>();
        currentTag = null;
    }

    public void setFilter( PortalApplicationFilter filter ) {
        this.filter = filter;
    }

    public BasicFilter getFilter() {
        return filter;
    }

    public void handleJavaScript( TagHandler.Attributes attributeSet, String text ) {
        super.handleJavaScript(attributeSet, filter.handleJavaScript(text));
    }

    /**
     * Pops the stack until an open tag of the same name is found, closing unclosed inner tags, and
     * restores the tag enclosing it. The name match is case sensitive, so an end tag differing
     * only in case from its start tag empties the stack.
     */
    public void handleEndTag(	String tag ) {
        super.handleEndTag(tag);
        filter.endTag(StringUtils.toLowerCase(tag));
        // Example: with html, body and p open, an end tag body pops body into currentTag and the
        // loop stops. The step below then pops html to become current.
        while (currentTag != null && !currentTag.getName().equals(tag)) {
            if (tagStack.isEmpty()) {
                currentTag = null;
            } else {
                currentTag = tagStack.pop();
            }
        }
        if (tagStack.isEmpty()) {
            currentTag = null;
        } else {
            currentTag = tagStack.pop();
        }
    }

    /**
     * Simple tags are filtered but not put on the stack, and startTag is not called for them.
     */
    public void handleSimpleTag(	String tag, TagHandler.Attributes attributes ) {
        handleAttributes(StringUtils.toLowerCase(tag), attributes);
        super.handleSimpleTag(tag, attributes);
    }

    public void handleStartTag(	String tag, TagHandler.Attributes attributes ) {
        if (currentTag != null) {
            tagStack.push(currentTag);
        }
        // The original case is stored, so handleEndTag compares against it; the filter sees only
        // the lower-cased name.
        currentTag = new TagInformation(tag, attributes);
        String tagLC = StringUtils.toLowerCase(tag);

        filter.startTag(tagLC);

        handleAttributes(tagLC, attributes);
        super.handleStartTag(tag, attributes);
    }

    private void handleAttributes(	String tag, TagHandler.Attributes attributes ) {
        try {
            filter.filter(tag, attributes);
        } catch ( IOException e ) {
            // The exception is printed to Console.ignore and parsing continues; only isAborted
            // reports it.
            e.printStackTrace(Console.ignore);
            abortedFlag = true;
        }
    }


    public void flush() {
        super.flush();
        // Closes the filter's report writer after the parent's flush.
        filter.flush();
    }

    public boolean isAborted() {
        return abortedFlag || filter.isAborted();
    }

    public void	handleText( String tag, TagHandler.Attributes attrs, String text ) {
        if (currentTag != null) {
            text = filter.handleElementContent(currentTag.getName(), currentTag.getAttributes(), text);
        } else {
            // With no open tag, the tag and attributes supplied by the parser are passed on.
            text = filter.handleElementContent(tag, attrs, text);
        }
        super.handleText(tag, attrs, text);
    }

    public void handleCDATA( String text ) {
        if (currentTag != null) {
            text = filter.handleElementContent(currentTag.getName(), currentTag.getAttributes(), text);
        } else {
            // Outside any open tag an empty name and null attributes are passed, so overrides of
            // handleElementContent must accept null attributes.
            text = filter.handleElementContent("", null, text);
        }
        super.handleCDATA(text);
    }

    public void handleComment( String text ) {
        if (currentTag != null) {
            text = filter.handleElementContent(currentTag.getName(), currentTag.getAttributes(), text);
        } else {
            text = filter.handleElementContent("", null, text);
        }
        // Comments are filtered twice: first as element content, then by handleComment.
        text = filter.handleComment(text);
        super.handleComment(text);
    }
}
