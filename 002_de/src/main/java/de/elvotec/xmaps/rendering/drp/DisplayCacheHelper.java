package de.elvotec.xmaps.rendering.drp;

import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.content.events.ContentAction;

import java.util.Collection;
import java.util.Map;

/**
 * Writes the parts of a document request protocol as HTML for the cache display: one titled list
 * per part (included contents, user attribute conditions, portlets, XSL parameters, content
 * actions, user roles). Empty parts are left out.
 */
public final class DisplayCacheHelper {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private DisplayCacheHelper() {
    }

    /** Appends the contents included as XML and as XSL. */
    public static void appendIncludeNamesAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        // XML includes are written before XSL ones. Either list is left out when null or empty.
        appendList(buffer, rsrc, "lblIncludedContentXML", drp.getIncludedContentXML());
        appendList(buffer, rsrc, "lblIncludedContentXSL", drp.getIncludedContentXSL());
    }

    /** Appends the attribute dependencies (user attribute conditions and the other dependencies). */
    public static void appendUACsAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        // Like appendList, null or empty writes nothing, not even the title.
        if (drp.getAttributeDependencies() != null && !drp.getAttributeDependencies().isEmpty()) {
            appendTitle(buffer, rsrc, "lblAttributeDependencies");
            buffer.append("<ul>");
            for (com.weldero.deliveryserver.util.LinkedEntryList.LinkedEntry<AttributeDependency> entry : drp.getAttributeDependencies()) {
                buffer.append("<li>");
                // The dependency writes its own HTML and it is not escaped here, so
                // appendReportAsHtml must escape its text itself.
                entry.getEntry().appendReportAsHtml(buffer);
                buffer.append("</li>");
            }
            buffer.append("</ul>");
        }
    }

    /** Appends the portlets rendered. */
    public static void appendPortletDependenciesAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        appendList(buffer, rsrc, "lblPortletDependencies", drp.getPortletDependencies());
    }

    /** Appends the XSL parameters and the attributes they are read from. */
    public static void appendXslParameterAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        Map<String, XslParamData> params = drp.getXslParameter();
        if (params != null && !params.isEmpty()) {
            appendTitle(buffer, rsrc, "lblXslParameter");
            buffer.append("<ul>");
            for (Map.Entry<String, XslParamData> param : params.entrySet()) {
                // Key and name bean are both escaped. String.valueOf writes a null name bean as
                // "null".
                buffer.append("<li>").append(escape(param.getKey())).append(" = ")
                        .append(escape(String.valueOf(param.getValue().getNameBean()))).append("</li>");
            }
            buffer.append("</ul>");
        }
    }

    /** Appends the content actions recorded. */
    public static void appendContentActionsAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        Collection<ContentAction> actions = drp.getContentActions();
        appendList(buffer, rsrc, "lblContentActions", actions);
    }

    /** Appends the user roles required. */
    public static void appendUserRolesAsHtml(DocumentRequestProtocolImpl drp, StringBuilder buffer, CisResourceBundle rsrc) {
        appendList(buffer, rsrc, "lblUserRoles", drp.getUserRoles());
    }

    /**
     * A null or empty collection writes nothing, not even the title. Each item goes through
     * String.valueOf, so a null item shows as "null".
     */
    private static void appendList(StringBuilder buffer, CisResourceBundle rsrc, String titleKey, Collection<?> items) {
        if (items != null && !items.isEmpty()) {
            appendTitle(buffer, rsrc, titleKey);
            buffer.append("<ul>");
            for (Object item : items) {
                buffer.append("<li>").append(escape(String.valueOf(item))).append("</li>");
            }
            buffer.append("</ul>");
        }
    }

    private static void appendTitle(StringBuilder buffer, CisResourceBundle rsrc, String titleKey) {
        // Without a resource bundle the key itself is shown, e.g. "lblUserRoles".
        buffer.append("<b>").append(escape(rsrc == null ? titleKey : rsrc.get(titleKey))).append("</b>");
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities made by the later replacements are not escaped
        // again: "a<b & c" becomes "a&lt;b &amp; c". A null text throws NullPointerException.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
