/*
 * Wraps a nested DocumentRequestProtocol that was collected for a named process context. Its
 * report writes the context name in bold and then lets each nested dependency write its own entry
 * inside a list. Nested dependencies of this same type therefore recurse to any depth.
 */
package de.elvotec.xmaps.rendering.drp;

import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.i18n.CisResourceBundle;

/**
 *    Holds depedencies required for rendering process of content
 *    in a process context, collected in a nested DocumentRequestProtocol.
 */
@RevisionInfo(revision = "$Revision: 62598 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContextDynamentProcessModeDepedency extends AttributeDependency {
    private static final long serialVersionUID = -7404486862945828030L;
    private final DocumentRequestProtocol documentRequestProtocol;
    private final String context;

    /**
     * Both values are stored as given. The protocol must be non-null before appendReportAsHtml is
     * called.
     */
    public ContextDynamentProcessModeDepedency(DocumentRequestProtocol documentRequestProtocol, String context) {
        super(DependencyType.PROCESS);
        this.documentRequestProtocol = documentRequestProtocol;
        this.context = context;
    }

    public String getContext() {
        return context;
    }


    public DocumentRequestProtocol getDocumentRequestProtocol() {
        return documentRequestProtocol;
    }

    @Override
    public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
        buffer.append("\uf777<").append("B").append("\uf777>").append("context=").append(context).append("\uf777<").append("/B").append("\uf777>");
        buffer.append("\uf777<").append("p").append("\uf777<").append("/B").append("\uf777>");
        buffer.append("\uf777<").append("UL").append("\uf777>");

        // Walks the nested protocol's linked dependency entries in list order. Each item's content
        // comes from that dependency's own appendReportAsHtml, with the same resource bundle
        // passed on.
        for (LinkedEntryList.LinkedEntry<AttributeDependency> linkedEntry : documentRequestProtocol.getAttributeDependencies()) {
            AttributeDependency attributeDependency = linkedEntry.getEntry();
            buffer.append("\uf777<").append("li").append("\uf777>");
            attributeDependency.appendReportAsHtml(buffer, rsrc);            
        }
        buffer.append("\uf777<").append("/ul").append("\uf777>");
    }

    @Override
    public String toString() {
        // A short form that shows only the context name, not the nested dependencies.
        return "modeProcess:" + context;
    }
}
