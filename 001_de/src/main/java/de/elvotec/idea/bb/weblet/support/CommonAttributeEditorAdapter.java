package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/** 
 * The class contains interfaces for the file attribute editor. 
 * <br> 
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface CommonAttributeEditorAdapter
{

    
    /**
     * Marks the given dialog attribute as changed
     * 
     * @param aCurrentSession the current session
     * @param aAttribute the modified dialog attribute
     */
    void setChangedFlag(WebletSession aCurrentSession, Attribute aAttribute);

}
