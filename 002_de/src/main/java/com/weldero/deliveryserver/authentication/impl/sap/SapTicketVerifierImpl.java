/*
 * Verifier that delegates verification of the decoded ticket text to SSO2Ticket and reads user,
 * system id and client from the ticket it returns.
 */
package com.weldero.deliveryserver.authentication.impl.sap;

import com.wellaza.sso.SSO2Ticket;
import com.wellaza.sso.Ticket;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class SapTicketVerifierImpl implements SapTicketVerifier {
    private String valueDecoded;
    /**
     * Null until verify succeeds; every getter dereferences it, so calling one before a successful
     * verify throws NullPointerException.
     */
    private Ticket ticket;

    public SapTicketVerifierImpl() {
    }

    public String getSystemClient() throws Exception {
        return this.ticket.getSapClientID();
    }

    public String getSystemID() throws Exception {
        return this.ticket.getSapSystemID();
    }

    public String getSapPortalUser() throws Exception {
        return this.ticket.getSapPortalUser();
    }

    public String getSapSystemUser() throws Exception {
        return this.ticket.getSapSystemUser();
    }

    /**
     * Valid means verify has returned a ticket; if SSO2Ticket.verify throws, the field keeps its
     * previous value.
     */
    public boolean isValid() {
        return this.ticket != null;
    }

    /**
     * Only stores the text; nothing is checked until verify runs.
     */
    public void setTicket(String valueDecoded) throws Exception {
        this.valueDecoded = valueDecoded;
    }

    /**
     * Verification and parsing are done by SSO2Ticket. SapSsoAuthentication calls its initWellaZaSSO
     * during config.
     */
    public void verify() throws Exception {
        this.ticket = SSO2Ticket.verify(this.valueDecoded);
    }
}
