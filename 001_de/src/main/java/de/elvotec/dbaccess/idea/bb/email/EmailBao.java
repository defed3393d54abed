/*
 * Builds a new Email with sender, subject and body set, stamping its creation time with
 * System.currentTimeMillis().
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link Email}.
 */
public class EmailBao extends BAOBase
{
	public Email newEmail(String from, String subject, String body)
	{
		Email result = new EmailImpl();
		result.setFrom(from);
		result.setSubject(subject);
		result.setBody(body);
		result.setCreationTime(System.currentTimeMillis());
		return result;
	}
}
