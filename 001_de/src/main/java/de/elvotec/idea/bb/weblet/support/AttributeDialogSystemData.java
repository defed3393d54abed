package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.message.Message;

/** 
 * The AttributeDialogueSystemData-class provides the helper methods for editing attributes of the system
 * configuration stored in the registry. <br>
 * <br>
 */
@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDialogSystemData extends AttributeDialogData
{
    /** Version identification */
    private static final long serialVersionUID = -3957880012443307199L;
    
    /** Name of the generic internal attribute */
    public static final String INTERNAL_ATTRIBUTE_PREFIX = "de_elvotec_idea_bb_weblet_support_AttributeDialogueSystemData_";

    /** The path used as prefix for the system configuration */
    protected String rootPath = null;

    /** The name of the data inside the root element*/
    protected String rootName = null;

    /** The domain of the system configuration */
    protected String rootDomain = null;

    /** Current session */
    protected WebletSession currentSession = null;

    /**
     * Set the path to the attribute. The path is used as prefix and part of keys to store and read configuration
     * data from the registry.
     * 
     * @param aPath path of the attribute
     */
    public AttributeDialogSystemData(final String aPath)
    {
        super();
        rootPath = aPath;
    }

    /**
     * Initialisiert die Klasse mit Hilfe der aufgenommenen Parameter.
     * 
     * @param aCurrentSession current session of the actual invocation (required)
     * @return this initialised instance
     */
    public AttributeDialogSystemData init(final WebletSession aCurrentSession)
    {
        if (rootPath != null)
        {
            // For "a.b.c", rootDomain becomes "a.b" and rootName "c"; without a dot both stay
            // null.
            int sepIndex = rootPath.lastIndexOf('.');
            if (sepIndex != -1)
            {
                rootName = rootPath.substring(sepIndex + 1);
                rootDomain = rootPath.substring(0, sepIndex);
            }
        }

        Attributes sysConfig = getSystemConfiguration(aCurrentSession);
        // A missing entry yields a new empty attribute named rootName.
        Attribute rootAttribute = BAO.Attributes().getNamedAttribute(sysConfig, rootPath);
        if (rootAttribute != null)
        {
            // Replicate attribute, temporary changes aren't be saved to the database
            rootAttribute = DBReplicationVisitor.defaultReplicateWithId(rootAttribute);
        }
        else
        {
            // Create a new empty root attribute
            rootAttribute = BAO.Attribute().newAttribute(rootName);
        }
        // Place the root attribute under its domain in a temporary container and clean that up
        Attributes r = BAO.Attributes().newAttributes();
        // The copy is placed under rootDomain in a temporary container, giving it a parent path,
        // and the container is then cleaned up.
        BAO.Attributes().forceAttribute(r, rootDomain, rootAttribute);
        BAO.Attributes().cleanup(r);

        // And set the found or newly created attribute as root attribute
        setAttribute(rootAttribute);

        // Store the actual session with the data
        currentSession = aCurrentSession;
        return this;
    }

    /**
     * Remove an attribute from root-attribute
     * 
     * @param aEntry Attribute that has to be removed from root-attribute
     * @return <code>true</code> if the attribute has been removed from root-attribute otherwise <code>false</code>.
     * @throws Exception
     */
    @Override
    public boolean removeEntry(final Attribute aEntry) throws Exception
    {
        RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
        // The registry entry is deleted before the in-memory child; if the deletion throws, the
        // child stays.
        registryService.deleteAttribute(rootPath, aEntry.getName());
        
        return super.removeEntry(aEntry);
    }
    
    /**
     * Stores the modified attribute to the registry.
     * 
     * @param aCurrentSession  The current session
     * @param aAttribute       The modified attribute
     * @throws Exception 
     */
    @Override
    public Message storeAttribute(WebletSession aCurrentSession, Attribute aAttribute) throws Exception
    {
        Message message = super.storeAttribute(aCurrentSession, aAttribute);
        if (message == null)
        {
            // A replica is written so the registry gets its own object; the edited attribute is
            // then cleaned up.
            Attribute saveAttr = DBReplicationVisitor.defaultReplicateWithId(aAttribute);
            // The registry key is the path of the parent, which storeEntry set by appending to the
            // root.
            String path = BAO.Attribute().getPath(aAttribute.getParent());
            RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
            registryService.setAttribute(path, saveAttr);
            BAO.Attribute().cleanup(aAttribute);
        }
        
        return message;
    }

    /**
     * Return the attrtibute storing the full system configuration
     * 
     * @param aCurrentSession current session of the actual invocation
     * @return attr system configuration containing the domain entry
     */
    protected Attributes getSystemConfiguration(final WebletSession aCurrentSession)
    {
        Attributes sysConfig = RegistryUtils.getAttributes();
        return sysConfig;
    }
    
    /**
     * Resolve the path to the attribute as given on construction.
     * 
     * @return {@link String} Path to the root attribute
     */
    @Override
    public String getPath()
    {
        // Returns the constructor path rather than deriving it from the attribute tree.
        return rootPath;
    }
}
