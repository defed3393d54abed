package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.Serializable;
import java.util.Collections;

/** 
 * The AttributeDialogueData-class provides the helper methods for attribute editing. <br>
 * <br>
 */
@RevisionInfo(revision = "$Revision: 64484 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDialogData implements Serializable
{
    /** Version identification */
    private static final long serialVersionUID = 2772307646186609674L;

    /** Name of the generic internal attribute */
    public static final String INTERNAL_ATTRIBUTE_PREFIX = "de_elvotec_idea_bb_weblet_support_AttributeDialogueData_";

    /** The root attribute of the editing structure */
    protected Attribute rootAttr = null;

    /** The attribute currently being edited */
    protected Attribute editAttr = null;

    /**
     * empty default constructor
     */
    public AttributeDialogData()
    {
    }

    /**
     * Constructor Sets the attribute as root element of the whole editing structure.
     * 
     * @param aRoot The root element of the editing structure
     */
    public AttributeDialogData(final Attribute aRoot)
    {
        setAttribute(aRoot);
    }

    /**
     * Sets the attribute as root element of the whole editing structure. Resets all local attribute
     * parameters.
     * 
     * @param aRoot The root element of the editing structure
     */
    public final void setAttribute(final Attribute aRoot)
    {
        rootAttr = aRoot;
        editAttr = null;
    }

    /**
     * Resolve the name of the root attribute
     * 
     * @return {@link String} the name of the root attribute
     */
    public String getName()
    {
        return (rootAttr != null) ? rootAttr.getName() : null;
    }

    /**
     * Resolve the path to the root attribute.
     * 
     * @return {@link String} Path to the root attribute
     */
    public String getPath()
    {
        return (rootAttr != null) ? BAO.Attribute().getPath(rootAttr) : null;
    }

    /**
     * Creates an in-memory iterator containing all "entries" (i.e. child attributes) of the root
     * atribute.
     * 
     * @return {@link IteratorWrapper} entries (i.e. child attributes) of the root atribute
     * @see #getEntryByName(String)
     */
    public IteratorWrapper<Attribute> getEntryIterator()
    {
        IteratorWrapper<Attribute> result = new IteratorWrapper<Attribute>(Collections.<Attribute>emptyList().iterator());
        if(rootAttr != null)
        {
            result = BAO.Attribute().getChildIterator(rootAttr);
        }
        return result;
    }

    /**
     * Returns the child attribute with the given name.
     * 
     * @param aAttrName Name of the child attribute
     * @return {@link Attribute} Child attribute with name <code>aAttrName</code> if exists. Returns
     *  	   <code>null</code> if such an attribute doesn't exist or attribute name equals to <code>null</code>.
     * @see #getEntryIterator()
     */
    public Attribute getEntryByName(final String aAttrName)
    {
        if (aAttrName == null)
        {
            return null;
        }

        // The entry being edited may be a replica that is not in the child list, so it wins over
        // the stored child of the same name.
        if (editAttr != null && aAttrName.equals(editAttr.getName()))
        {
            return editAttr;
        }
        // With no root attribute this lookup is passed a null parent.
        return BAO.Attribute().getChildByNameNoEx(rootAttr, aAttrName);
    }

    /**
     * Remove an attribute from root-attribute
     * 
     * @param aEntry {@link Attribute} Attribute that has to be removed from root-attribute 
     * @return <code>true</code> if the attribute has been removed from root-attribute 
     *  	   otherwise <code>false</code>.
     * @throws Exception
     */
    public boolean removeEntry(final Attribute aEntry) throws Exception
    {
        // Identity comparison: only the exact edit object clears the edit state, and this branch
        // reports true whatever removeChild returns.
        if (aEntry == editAttr)
        {
            editAttr = null;
            BAO.Attribute().removeChild(rootAttr, aEntry);
            return true;
        }
        else
        {
            final boolean removed = BAO.Attribute().removeChild(rootAttr, aEntry);
            return removed;
        }
    }

    /**
     * Adds the child attribute to the list of child entry attributes
     * 
     * @param aEntry attribute to be added
     * @return <code>true</code> if the attribute has been appended <code>false</code> otherwise
     */
    public boolean addEntry(final Attribute aEntry)
    {
        return BAO.Attribute().appendChild(rootAttr, aEntry);
    }

    /**
     * Resets all stored attribute parameters.
     */
    public void reset()
    {
        editAttr = null;
    }

    /**
     * Sets the attribute to be the current edit attribute
     * 
     * @param aEntry Attribute to be the current edit one
     */
    public void setEditEntry(final Attribute aEntry)
    {
        editAttr = aEntry;
    }

    /**
     * Sets the attribute with the given key as current edit attribute
     * 
     * @param aId Id of the attribute (name of the attribute).
     * @return the sub entry attribute with the key <code>aId</code> if existing, null otherwise
     */
    public Attribute setEditEntry(final String aId)
    {
        final Attribute entry = getEntryByName(aId);
        if (entry != null)
        {
            setEditEntry(entry);
        }
        return entry;
    }

    /**
     * Search for the attribute with the given key and if existing replaces it with a defensive copy
     * of that attribute and sets the copy as the current edit attribute.
     * 
     * @param aId {@link String} Name of the attribute
     * @return {@link Attribute} The sub entry attribute with the given key <code>aId</code> if
     * 			existing, <code>null</code> otherwise
     */
    public Attribute setEditEntryAndReplicate(final String aId)
    {
        Attribute entry = getEntryByName(aId);
        if (entry != null)
        {
            // The replica, not the stored child, becomes the edit entry, so changes stay off the
            // stored child until storeEntry appends it.
            entry = DBReplicationVisitor.defaultReplicateWithId(entry);
        }
        // A missing name clears the edit entry here, unlike setEditEntry(String), which leaves it
        // unchanged.
        setEditEntry(entry);
        return entry;
    }

    /**
     * Return the current edit attribute
     * 
     * @return the current edit attribute
     */
    public Attribute getEditEntry()
    {
        return editAttr;
    }

    /**
     * Returns the parameter handler for the current edit entry
     * 
     * @return the parameter handler for the current edit entry
     */
    public ParameterHandler getEditParameterHandler()
    {
        return new AttributeParameterHandler(getEditEntry(), AttributeConstants.Source.REGISTRY);
    }

    /**
     * Stores a child attribute, replacing an existing child of the same name if allowed
     * 
     * @param aEntry attribute to be stored
     * @param aOverwrite flag indicating whether an existing child attribute of the same name may be overwritten
     * @param aCurrentSession the current session
     * @return an error message if a child of that name exists and may not be overwritten, otherwise the result
     *  	   of {@link #storeAttribute(WebletSession, Attribute)}
     */
    public Message storeEntry(final Attribute aEntry, final boolean aOverwrite,
                              final WebletSession aCurrentSession)
        throws Exception
    {
        // Check for double
        Attribute checkEntry = BAO.Attribute().getChildByNameNoEx(rootAttr, aEntry.getName());
        // A child with the same name is either rejected with message ATT3013E or removed before
        // the new entry is appended.
        if (checkEntry != null)
        {
            if (!aOverwrite)
            {
                CisResourceBundle rsrc = aCurrentSession.getResourceBundle();
                StringTool str = new StringTool(rsrc.get("ATT3013E"));
                str.replace("{name}", aEntry.getName());
                return new Message(2, 0, "ATT3013E", str.toString());
            }
            else
            {
               BAO.Attribute().removeChild(rootAttr, checkEntry);
            }
        }

        BAO.Attribute().appendChild(rootAttr, aEntry);

        // Once appended, the stored entry is no longer the pending edit, so the edit state is
        // reset.
        if (aEntry == editAttr)
        {
            editAttr = null;
        }
        
        // The base storeAttribute returns null, which subclasses read as success.
        return storeAttribute(aCurrentSession, aEntry);
    }
    
    /**
     * Stores the modified attribute to the configuration or registry.                
     * 
     * This method implements nothing. It should be overwritten in the child classes.
     * 
     * @param aCurrentSession  The current session
     * @param aAttribute       The modified attribute
     * @throws Exception 
     */
    public Message storeAttribute(WebletSession aCurrentSession, Attribute aAttribute) throws Exception
    {
    	// Returning null means no error; subclasses call this first and persist only on null.
    	return null;
    }

    /**
     * Return the root attribute
     * 
     * @return {@link Attribute} the root attribute
     */
    public Attribute toAttribute()
    {
        return rootAttr;
    }

    /**
     * Returns the String expression of the element.
     * 
     * @see java.lang.Object#toString ()
     */
    @Override
    public String toString()
    {
        final String title = "AttributeData";
        return rootAttr != null ? title + ":" + getPath() : title;
    }
}
