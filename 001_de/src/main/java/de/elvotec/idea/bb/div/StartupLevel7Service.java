/*
 * A startup-level service that adds nothing to DefaultService.
 */
package de.elvotec.idea.bb.div;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.DefaultService;

@RevisionInfo(revision = "$Revision: 64594 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StartupLevel7Service extends DefaultService
{

}
