/*
 * Rewrites portlet HTML so that links carry no working target attribute, drops the header menu
 * block, and passes the result to ResponseFilterUtils.addRenderInfo. filter walks the "a" start
 * tags of the original content with one TagHandler. It copies untouched stretches into a new
 * buffer and writes a rewritten tag wherever a non-empty target exists. In the same pass it takes
 * a cleaned portlet context parameter from the first link whose element encloses the pencil icon.
 * removeHeaderMenu then edits that buffer in place before the render info is added.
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
public class AHrefTargetFilter implements PortletResponseFilter {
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
        // Marks where copying of content resumes: text between oldPos and the next rewritten tag
        // is copied verbatim, and the tail from oldPos is appended after the loop.
        int oldPos = 0;
        // When the icon text is absent this is -1, so no link range can enclose it and
        // externalContext stays null.
        int pencilPos = content.indexOf("ico_pencil.gif");
        String externalContext = null;
        while (tagHandler.nextStartTag("a")) {
            TagHandler.Attribute attrHref = tagHandler.getTagParameters().getAttribute("href");
            TagHandler.Attribute attrTarget = tagHandler.getTagParameters().getAttribute("target");
            // Only tags with a non-empty target are rewritten; all other tags stay inside the
            // stretches of content copied later.
            if (attrTarget != null
                    && !BasicStringTool.isEmptyString(attrTarget.getValue())) {

                int pos = tagHandler.getStartPositionTag();
                buf.append(content.substring(oldPos, pos));
                oldPos = tagHandler.getEndPositionTag();

                buf.append("<");
                String tag = tagHandler.getTagText();
                // The search runs on a lowercase copy so "TARGET=" also matches, while the found
                // index is applied to the tag text as written.
                int refPos = StringUtils.toLowerCase(tag).indexOf("target=");
                if (refPos > -1) {
                    // Example: the tag text a href="x" target="_blank" becomes a href="x"
                    // xarget="_blank". The browser ignores the unknown attribute, and the rest of
                    // the tag is kept character for character; only the first match is changed.
                    buf.append(tag.substring(0, refPos)).append('x').append(tag.substring(refPos + 1)); // replace t by x
                }
                buf.append(">");
            }

            // Moves the handler past the closing tag, so getEndPositionEndTag below covers the
            // whole link element including its body.
            tagHandler.getEndTag();

            // Example: with the icon text at 500 and a link element spanning 450 to 620, this link
            // qualifies; the null test keeps only the first such link.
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
                    params.remove("returnLink");
                    externalContext = URIHelper.mapToQueryString(params);
                    externalContext = BasicStringTool.encodeToHexHex(externalContext);
                    // Adds the name back so the value is a complete name=value pair.
                    externalContext = "javax.portlet.ctx_vca=" + externalContext;
                }
            }
        }
        // If no tag was rewritten, oldPos is still 0 and this appends the whole content.
        buf.append(content.substring(oldPos));

        removeHeaderMenu(buf);

        ResponseFilterUtils.addRenderInfo(buf, session, request, externalContext == null ? "" : externalContext);
        return buf.toString();
    }

    /**
     * Delete objects link in main page.
     * 
     * @param buf StringBuilder
     */
    private void removeHeaderMenu(StringBuilder buf) {
        // A fresh handler over the rewritten text, so the positions it reports match buf as it is
        // before any removal.
        TagHandler tagHandler = new TagHandler();
        tagHandler.setContent(buf.toString());
        tagHandler.reset();

        String tagRemove = "div";
        String className = "vgn-titleBlockHeaderMenu";

        int oldPos = 0;
        int removed = 0;
        while (tagHandler.nextTag(tagRemove)) {
            TagHandler.Attribute classAttr = tagHandler.getTagParameters().getAttribute("class");
            if (classAttr != null) {
                String val = classAttr.getRawValue();
                // Compares the whole raw class value, so a div whose class lists further names is
                // kept.
                if (!BasicStringTool.isEmptyString(val) && val.equals(className)) {
                    int startPosDelete = tagHandler.getStartPositionTag();
                    tagHandler.getEndTag();
                    oldPos = tagHandler.getEndPositionEndTag();
                    // The handler still scans the text from before any removal, so its positions
                    // are shifted back by the length already removed from buf.
                    buf.replace(startPosDelete - removed, oldPos - removed, "");
                    // Example: removing a block at 100..150 sets removed to 50, so a later block
                    // found at 300..340 is deleted from buf at 250..290.
                    removed += oldPos - startPosDelete;
                }
            }
        }
    }
}
