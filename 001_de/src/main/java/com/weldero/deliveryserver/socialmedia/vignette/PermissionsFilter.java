/*
 * Empty subtype of DialogFilter that adds no fields or behavior.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 67466 $", name="$Name: 16.0.0.687_201612052302 $")
public class PermissionsFilter extends DialogFilter
{
}
