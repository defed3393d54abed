package de.elvotec.webservice.contentclassservice;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.VersionInfoReply;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote contract of the content class service. Replies carry a return code from
 * ContentClassValidateConstants, with 0 for success; a null or empty key to validateContentClass
 * selects the default schema.
 */
@RevisionInfo( revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $" )
public interface ContentClassService extends Remote {

    /**
     * Returns version information about the service providing this interface.
     * @return VersionInfoReply
     * @exception RemoteException
     */
    public VersionInfoReply getServiceVersion() throws RemoteException;
    
    /**
     * Validates the given content class against the XML schema registered
     * under the given key, or against the default schema if no key is given.
     * 
     * @param partsContent String
     * @param key String
     * @return ContentClassValidationReply
     * @throws RemoteException
     */
    public ContentClassValidationReply validateContentClass( String partsContent, String key ) throws RemoteException;
    
    /**
     * Registers an XML schema under the given key; an empty schema removes the key.
     * 
     * @param key String
     * @param xmlSchema String
     * @throws RemoteException
     */
    public void setXmlSchema( String key, String xmlSchema ) throws RemoteException;
    
    /**
     * Returns the default XML-Schema which is currently active for the content class service.
     * 
     * @return ContentClassXmlSchemaReply
     * @throws RemoteException
     */
    public ContentClassXmlSchemaReply getDefaultXmlSchema() throws RemoteException;
    
}
