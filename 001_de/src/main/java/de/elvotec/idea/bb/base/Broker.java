/*
 * Holds only three public string constants, each with a value equal to its own name; the class has
 * no state and no methods.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class Broker
{
	public static final String REQUEST_FROM_WEBSERVER = "REQUEST_FROM_WEBSERVER"; //$NON-NLS-1$
	public static final String REQUEST_SYNCHRONIZED = "REQUEST_SYNCHRONIZED"; //$NON-NLS-1$

	public static final String REQUEST_SESSIONGUIDSTRING = "REQUEST_SESSIONGUIDSTRING"; //$NON-NLS-1$

}
