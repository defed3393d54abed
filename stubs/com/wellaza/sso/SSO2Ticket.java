// Stand-in for the SAP logon ticket (SSO2) verification library: it lets the program run, is never
// ready, and refuses every ticket.
package com.wellaza.sso;

/**
 * Verifies SAP logon tickets. No ticket library is present, so no ticket is ever accepted.
 */
public final class SSO2Ticket {

    private SSO2Ticket() {
    }

    /**
     * Initialises the ticket library; there is none, so the library stays not ready.
     */
    public static void initWellaZaSSO() {
        // nothing to initialise
    }

    /**
     * @return false: no ticket library is available
     */
    public static boolean isReady() {
        return false;
    }

    /**
     * Refuses every ticket.
     *
     * @throws Exception always, as no ticket can be verified
     */
    public static Ticket verify(String ticket) throws Exception {
        throw new Exception("SAP logon tickets are not supported: ticket refused");
    }
}
