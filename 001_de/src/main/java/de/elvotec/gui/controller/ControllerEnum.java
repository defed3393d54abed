/*
 * Maps each controller key to the fully qualified name of its implementation class, which
 * ControllerFactory loads by reflection; CONTENTDIRECTORY is the one constant.
 */
package de.elvotec.gui.controller;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public enum ControllerEnum {
  CONTENTDIRECTORY("de.elvotec.gui.controller.project.content.ContentDirectoryControllerImpl");

  private String className;

  ControllerEnum(String className) {
    this.className = className;
  }

  public String getClassName() {
    return className;
  }
}
