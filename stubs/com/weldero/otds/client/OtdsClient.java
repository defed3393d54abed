// Stand-in for the directory services (OTDS) web service client: it lets the program run, reports
// itself as not activated, and refuses every ticket and sign-in.
package com.weldero.otds.client;

import com.weldero.otds.OtdsException;
import com.weldero.otds.OtdsTicket;

/**
 * Client of a directory services server. No such server client is present, so every sign-in and
 * every ticket is refused.
 */
public class OtdsClient {

    private final String wsdlUrl;
    private final String resourceId;

    /**
     * @param wsdlUrl the address of the server's service description
     * @param resourceId the resource this program is registered as
     * @param authenticator the resource's authenticator (secret)
     */
    public OtdsClient(String wsdlUrl, String resourceId, byte[] authenticator) throws OtdsException {
        this.wsdlUrl = wsdlUrl;
        this.resourceId = resourceId;
    }

    /**
     * @return false: the resource is never activated by this stand-in
     */
    public boolean isActivated() {
        return false;
    }

    /** Refuses the ticket. */
    public OtdsTicket validateTicket(String ticket) throws OtdsException {
        throw refused();
    }

    /** Refuses the sign-in. */
    public String authenticateWithPassword(String username, String password, String targetResourceId)
            throws OtdsException {
        throw refused();
    }

    /** Refuses to issue a ticket. */
    public String requestTicketForResource(String ticket, String targetResourceId) throws OtdsException {
        throw refused();
    }

    private OtdsException refused() {
        return new OtdsException("Directory services sign-in is not supported (server " + wsdlUrl + ", resource "
                + resourceId + "): refused", OtdsException.ERROR_NOT_SUPPORTED);
    }
}
