/*
 * Holds the keys "name", "to", "from", "subject" and "message" as public string constants in a
 * final class, so that mailing code can refer to these parameter names from one place.
 */
package de.elvotec.idea.apiutil.app.util;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Class that collects useful page related constants for mailing.
 */
@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public final class MailerConstants {
	public static final String PARAMETER_MAIL_NAME = "name";
	public static final String PARAMETER_MAIL_TO = "to";
	public static final String PARAMETER_MAIL_FROM = "from";
	public static final String PARAMETER_MAIL_SUBJECT = "subject";
	public static final String PARAMETER_MAIL_MESSAGE = "message";
}
