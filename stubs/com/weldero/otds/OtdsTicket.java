// Stand-in for a ticket of the directory services (OTDS) client; the stand-in client never issues one.
package com.weldero.otds;

/**
 * A validated directory services ticket: the credential it was issued for and its encoded form.
 */
public class OtdsTicket {

    /** The user a ticket was issued for. */
    public static class Credential {

        private final String username;

        public Credential(String username) {
            this.username = username;
        }

        public String getUsername() {
            return username;
        }
    }

    private final Credential credential;
    private final String encoded;

    public OtdsTicket(Credential credential, String encoded) {
        this.credential = credential;
        this.encoded = encoded;
    }

    public Credential getCredential() {
        return credential;
    }

    public String getEncoded() {
        return encoded;
    }
}
