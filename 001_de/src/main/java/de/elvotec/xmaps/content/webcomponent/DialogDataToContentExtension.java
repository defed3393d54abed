package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.util.Map;

/**
 * Describes the interface for an extension to generate the qualified AXF
 * content from dialog data
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DialogDataToContentExtension {

    /**
     * Creates the transformation context for a specific template
     *
     * @param templateName The name of the template
     * @param dialogAttr   The current dialog data attribute
     * @param context      The template context or the webcomponent context
     * @param fst          Flag for the first call of this method
     * @return The template context
     */
    Map createTemplateContext(String templateName, Attribute dialogAttr,
                              Map context, boolean fst);
}
