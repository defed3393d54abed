package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;

/**
 * Callback class to inject a processing action in the content traversal of the <code>Website</code>
 * class.
 * 
 * @version $Revision: 61735 $ $Name: 16.0.0.687_201612052302 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
interface ContentTraversalCallback {

    /**
     * The main purpose of this method is to be implemented by classes for processing the content
     * that is accessible by the supplied method attributes.
     * 
     * @param aSession
     *            the session to work with
     * @param standardContent
     *            the standard content to process
     * @param contentGroup
     *            the content group to process
     */
    public abstract void process(Session aSession, StandardContent standardContent,
            ContentGroup contentGroup);
}
