/*
 * Creation callback for tagging dynaments that leaves item creation as it is: both handleCreation
 * variants are empty, thin creation and highlighting are off, and the context mode is returned as
 * given. Only its "TaggingDM" timing prefix sets it apart.
 */
package de.elvotec.xmaps.content.displayitem;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.TargetDynamentResultItem;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 63275 $")
public class TaggingDynamentCreationCallback implements CreationCallback {

    /**
     * CreationCallback is Serializable and instances travel as request parameters, so this id must
     * stay fixed for serialized callbacks to stay readable.
     */
    private static final long serialVersionUID = -6873763424372503168L;
    private static final String TRANSACTION_READING_POINT = "TaggingDM";

    /* (non-Javadoc)
     * @see de.elvotec.xmaps.content.displayitem.CreationCallback#getRttPrefix()
     */
    @Override
    public String getRttPrefix() {
        return TRANSACTION_READING_POINT;
    }

    @Override
    public void handleCreation(ContentDisplayItem contentDisplayItem, Element resultElement, IoletSession session,
            IoletRequest request, StandardContent content, String constraintsResult, Document document) {
        // dummy
    }

    @Override
    public void handleCreation(ContentDisplayItem contentDisplayItem, Element resultElement, IoletSession session,
            IoletRequest request, Map<String, String> requestedAttributePaths, TargetDynamentResultItem resultItem,
            String constraintsResult, Document document) {
        // dummy
    }

    @Override
    public boolean supportsThinCreation() {
        return false;
    }

    @Override
    public boolean highlightWords() {
        // tag documents are not highlighted
        return false;
    }

    @Override
    public String overrideContextMode(String contextMode) {
        // Returns the mode unchanged; null in gives null out.
        return contextMode;
    }

}
