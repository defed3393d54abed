/*
 * Empty package-private abstract class that carries only revision metadata and declares no
 * members.
 */
package de.elvotec.idea.log;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.18 $",
              name = "$Name: 11.0.0.329_201201102318 $")
abstract class LogFormatWeblet
{
}
