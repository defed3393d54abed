/*
 * Empty package-private class that carries only revision metadata and declares no constants or
 * members.
 */
package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.4 $",
              name = "$Name: 11.0.0.329_201201102318 $")
class LogWebletConstants
{
}
