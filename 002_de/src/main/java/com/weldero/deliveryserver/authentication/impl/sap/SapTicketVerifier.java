/*
 * Contract for checking a decoded SAP logon ticket: setTicket, then verify, then isValid, after
 * which the user, system id and client getters read the verified ticket.
 */
package com.weldero.deliveryserver.authentication.impl.sap;

import de.elvotec.common.revision.RevisionInfo;

import java.security.cert.CertificateException;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface SapTicketVerifier {
    String getSapPortalUser() throws Exception;

    String getSapSystemUser() throws Exception;

    void setTicket(String valueDecoded) throws Exception;

    void verify() throws Exception;

    boolean isValid();

    String getSystemID() throws Exception;

    String getSystemClient() throws Exception, CertificateException;
}
