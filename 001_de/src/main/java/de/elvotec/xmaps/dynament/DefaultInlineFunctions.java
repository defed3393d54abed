/*
 * Makes the liveserver inline function defaults available in this package without adding anything.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DefaultInlineFunctions extends de.elvotec.liveserver.inlinefunction.DefaultInlineFunctions {

}
