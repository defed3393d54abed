package com.wellaza.sso;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Abstraction of the SAP Logon/Assertion/SSO2 ticket payload.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Ticket implements Serializable {

	/**
	 * Changing this value makes previously serialized tickets fail to deserialize.
	 */
	private static final long serialVersionUID = 6591383032032112901L;

	/** SAP system user the ticket identifies. */
	private String sapSystemUser;

	/** SAP system ID. */
	private String sapSystemID;

	/** SAP client ID. */
	private String sapClientID;

	/** Portal user the ticket identifies. */
	private String sapPortalUser;

	/** Authentication scheme used for generating the ticket. */
	private String authenticationScheme;

	/** Time period the ticket is valid in the SAP system. */
	private int ticketValidity;

	/**
	 * Creates a new ticket object from the specified raw ticket data.
	 *
	 * @param rawTicketData
	 *            the raw SAP ticket data
	 */
	public Ticket(Object[] rawTicketData) {

		if (rawTicketData == null) {

			// Only a null array is rejected here; an array shorter than seven elements fails below
			// with ArrayIndexOutOfBoundsException instead of this message.
			throw new RuntimeException("none or insufficient raw data");
		}

		/* The first field contains the SAP system user. */
		sapSystemUser = (String) rawTicketData[0];

		/* The second field contains the system ID. */
		sapSystemID = (String) rawTicketData[1];

		/* The third field contains the client ID. */
		sapClientID = (String) rawTicketData[2];

		/* Field four contains the portal user. */
		sapPortalUser = (String) rawTicketData[4];

		/* Field five contains the authentication scheme. */
		authenticationScheme = (String) rawTicketData[5];

		/* Field six contains the validity period of the ticket. */
		ticketValidity = Integer.parseInt((String) rawTicketData[6]);

	}

	@Override
	public String toString() {

		return "Ticket" + "(sapSystemUser=" + getSapSystemUser() + ", sapSystemID=" + getSapSystemID()
				+ ", sapClientID=" + getSapClientID() + ", sapPortalUser=" + getSapPortalUser()
				+ ", authenticationScheme=" + getAuthenticationScheme() + ", ticketValidity=" + getTicketValidity()
				+ ")";

	}

	/**
	 * @return SAP system user the ticket identifies.
	 */
	public String getSapSystemUser() {

		return sapSystemUser;

	}

	/**
	 * @return SAP system ID.
	 */
	public String getSapSystemID() {

		return sapSystemID;

	}

	/**
	 * @return SAP client ID.
	 */
	public String getSapClientID() {

		return sapClientID;

	}

	/**
	 * @return Portal user the ticket identifies.
	 */
	public String getSapPortalUser() {

		return sapPortalUser;

	}

	/**
	 * @return Authentication scheme used for generating the ticket.
	 */
	public String getAuthenticationScheme() {

		return authenticationScheme;

	}

	/**
	 * @return Time period the ticket is valid in the SAP system.
	 */
	public int getTicketValidity() {

		return ticketValidity;

	}

}
