package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link Recipient}: a recipient is an e-mail address or a user query whose users
 * get the mail.
 */
public class RecipientBao extends BAOBase
{
	/** Recipient types. */
	public static final String TYPE_TO = "to";

	/**
	 * A String argument picks this overload at compile time. A String typed as Object goes to the
	 * query overload instead.
	 */
	public Recipient newRecipient(String emailAddress)
	{
		Recipient result = new RecipientImpl();
		result.setEmailAddress(emailAddress);
		result.setType(TYPE_TO);
		return result;
	}

	/**
	 * @param query the user query, kept in its string form
	 */
	public Recipient newRecipient(Object query)
	{
		Recipient result = new RecipientImpl();
		// Only the toString form is kept. A null query stays null, and the address is left unset.
		result.setEmailAddressQuery(query == null ? null : query.toString());
		result.setType(TYPE_TO);
		return result;
	}
}
