/*
 * Declares one shared string constant, a copy prefix, for content directory controller code.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentDirectoryControllerConstants {

  public static final String COPY_PREFIX = "copyOf_";

}
