/*
 * Declares an empty final class carrying only a revision annotation.
 */
package de.elvotec.xmaps.weblet.weblets;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.6 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public final class XslRequestHeaderWeblet 
{
}
