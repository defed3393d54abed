/*
 * Rewrites portlet HTML so that links carry no working target attribute, removes two kinds of
 * control lists and the go-back paragraph, then adds render info. filter makes one pass over the
 * "a" start tags of the original content. Unchanged text is copied into a new buffer, and a
 * rewritten tag is written wherever a non-empty target exists. The pass also captures a cleaned
 * portlet context parameter from the first link enclosing the pencil icon. removeHeaderMenu and
 * then removeGoBack each re-read the current buffer with their own TagHandler and delete matching
 * elements in place. The buffer then goes to ResponseFilterUtils.addRenderInfo together with the
 * captured context.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.portlet.PortletResponseFilter;

import java.util.Map;

/**
 * Removes unwanted attributes in "a" tags like target.
 *
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AHrefTargetFilter81 implements PortletResponseFilter {
    /**
     * Filter method, performing the replacement work.
     *
     * {@inheritDoc}
     */
    @Override
    public String filter(String content, Session session, WebletRequest request) {

        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(content);
        tagHandler.reset();

        // disable target attributes of links
        StringBuilder buf = new StringBuilder(content.length());
        // End of the last region of content already handled; the text from here to the next
        // rewritten tag is copied unchanged.
        int oldPos = 0;
        // Is -1 when the icon text is missing, so the enclosure test below never holds and no
        // context is captured.
        int pencilPos = content.indexOf("ico_pencil.gif");
        String externalContext = null;
        while (tagHandler.nextStartTag("a")) {
            TagHandler.Attribute attrHref = tagHandler.getTagParameters().getAttribute("href");
            TagHandler.Attribute attrTarget = tagHandler.getTagParameters().getAttribute("target");
            // Tags without a target, or with an empty one, are left for the verbatim copy.
            if (attrTarget != null
                    && !BasicStringTool.isEmptyString(attrTarget.getValue())) {

                int pos = tagHandler.getStartPositionTag();
                buf.append(content.substring(oldPos, pos));
                oldPos = tagHandler.getEndPositionTag();

                buf.append("<");
                String tag = tagHandler.getTagText();
                // The lowercase copy lets "Target=" match as well; the index is then used on the
                // tag text as written.
                int refPos = StringUtils.toLowerCase(tag).indexOf("target=");
                if (refPos > -1) {
                    // Example: a href="p" target="_top" becomes a href="p" xarget="_top", which
                    // browsers ignore; only the first match changes.
                    buf.append(tag.substring(0, refPos)).append('x').append(tag.substring(refPos + 1)); // replace t by x
                }
                buf.append(">");
            }

            // Advances to the closing tag, so the end position used below spans the whole link
            // element.
            tagHandler.getEndTag();

            // Example: icon text at 800 inside a link spanning 760..900 qualifies; once
            // externalContext is set, later links are not examined.
            if (externalContext == null && pencilPos > tagHandler.getStartPositionStartTag()
                    && pencilPos < tagHandler.getEndPositionEndTag()
                    && attrHref != null && !BasicStringTool.isEmptyString(attrHref.getValue())) {
                String href = attrHref.getRawValue();
                int pos = href.indexOf("javax.portlet.ctx_vca=");
                if (pos != -1) {
                    // remove returnLink
                    externalContext = href.substring(pos + "javax.portlet.ctx_vca=".length());
                    externalContext = BasicStringTool.decodeFromHexHex(externalContext);
                    Map<String, String[]> params = URIHelper.queryStringToMap(externalContext);
                    // Only the returnLink entry is dropped; all other parameters are encoded again
                    // unchanged.
                    params.remove("returnLink");
                    externalContext = URIHelper.mapToQueryString(params);
                    externalContext = BasicStringTool.encodeToHexHex(externalContext);
                    externalContext = "javax.portlet.ctx_vca=" + externalContext;
                }
            }
        }
        // Appends what follows the last rewritten tag, or the whole content if none was rewritten.
        buf.append(content.substring(oldPos));

        removeHeaderMenu(buf);
        // Runs after the lists are gone and builds its handler from the current buf, so the
        // positions it starts with match that text.
        removeGoBack(buf);

        // An empty string is passed when no enclosing link with the parameter was found.
        ResponseFilterUtils.addRenderInfo(buf, session, request, externalContext == null ? "" : externalContext);
        return buf.toString();
    }

    /**
     * Delete objects link in main page.
     * 
     * @param buf StringBuilder
     */
    private void removeHeaderMenu(StringBuilder buf) {
        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(buf.toString());
        tagHandler.reset();

        String tagRemove = "ul";
        // A ul is removed only if its raw class value equals one of these two names exactly.
        String[] classNames = new String[]{"otsc-control-buttons", "otsc-social-management-controls"};
        int removed = 0;

        int oldPos = 0;
        while (tagHandler.nextTag(tagRemove)) {
            TagHandler.Attribute classAttr = tagHandler.getTagParameters().getAttribute("class");
            if (classAttr != null) {
                String val = classAttr.getRawValue();
                if (!BasicStringTool.isEmptyString(val) && (val.equals(classNames[0]) || val.equals(classNames[1]))) {
                    int startPosDelete = tagHandler.getStartPositionTag();
                    tagHandler.getEndTag();
                    oldPos = tagHandler.getEndPositionEndTag();
                    // The handler scans the text from before any removal, so positions are moved
                    // back by the length already removed from buf.
                    buf.replace(startPosDelete - removed, oldPos - removed, "");
                    // Example: after a list at 40..90 is removed (removed = 50), a list found at
                    // 200..260 is deleted from buf at 150..210.
                    removed += oldPos - startPosDelete;
                }
            }
        }
    }

    /**
     * Delete the go back link.
     * 
     * @param buf StringBuilder
     */
    private void removeGoBack(StringBuilder buf) {
        // The handler reads buf after the control lists have been removed.
        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(buf.toString());
        tagHandler.reset();

        String tagRemove = "p";
        String className = "link-goback";

        int oldPos = 0;
        while (tagHandler.nextTag(tagRemove)) {
            TagHandler.Attribute classAttr = tagHandler.getTagParameters().getAttribute("class");
            if (classAttr != null) {
                String val = classAttr.getRawValue();
                // Requires the exact class value "link-goback"; a paragraph with extra class names
                // stays.
                if (!BasicStringTool.isEmptyString(val) && val.equals(className)) {
                    int startPosDelete = tagHandler.getStartPositionTag();
                    tagHandler.getEndTag();
                    // End of the closing p tag, so the deleted span covers the paragraph and
                    // everything inside it.
                    oldPos = tagHandler.getEndPositionEndTag();
                    // Positions come from the text before deletion, so only the
                    // first removal is exactly aligned.
                    buf.replace(startPosDelete, oldPos, "");
                }
            }
        }
    }
}
