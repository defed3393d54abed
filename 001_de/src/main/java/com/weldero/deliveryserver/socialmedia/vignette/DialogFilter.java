/*
 * Empty abstract base type that PermissionsFilter and SettingsFilter extend.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision="$Revision: 67466 $", name="$Name: 16.0.0.687_201612052302 $")
public abstract class DialogFilter
{
}
