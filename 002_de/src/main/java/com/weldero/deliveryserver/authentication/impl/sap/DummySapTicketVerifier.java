/*
 * Test verifier that accepts colon-separated text in place of a real SAP ticket: verify parses the
 * text given to setTicket, and the getters return the parsed fields.
 */
package com.weldero.deliveryserver.authentication.impl.sap;

import de.elvotec.common.revision.RevisionInfo;

import java.security.cert.CertificateException;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class DummySapTicketVerifier implements SapTicketVerifier {
    private String user;
    private String ticket;
    private boolean valid;
    private String systemId;
    private String systemClient;

    public DummySapTicketVerifier() {
    }

    public String getSapPortalUser() throws Exception {
        return this.user;
    }

    public String getSapSystemUser() throws Exception {
        // The system user is the portal user with a "system-" prefix, for example "system-u1".
        return "system-" + this.user;
    }

    public void setTicket(String valueDecoded) {
        this.ticket = valueDecoded;
    }

    /**
     * Example: "dummy:u1:ABC:100:xx" gives user u1, system ABC, client 100 and valid true. The
     * same text ending in "yy" stores the fields but stays invalid. Any other number of parts
     * leaves earlier field values in place. A null ticket throws NullPointerException here.
     */
    public void verify() throws Exception {
        String[] parts = this.ticket.split("\\:");
        this.valid = false;
        if (parts.length == 5 && "dummy".equals(parts[0])) {
            this.user = parts[1];
            this.systemId = parts[2];
            this.systemClient = parts[3];
            if ("xx".equals(parts[4])) {
                this.valid = true;
            }
        }

    }

    public boolean isValid() {
        return this.valid;
    }

    public String getSystemID() throws Exception {
        return this.systemId;
    }

    public String getSystemClient() throws Exception, CertificateException {
        return this.systemClient;
    }
}
