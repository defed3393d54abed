/*
 * Tree node for content directory entries that holds a database identity and a path, with a name
 * derived from the path when the node is built.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.gui.component.UIComponentBase;
import de.elvotec.util.ContentDirectoryPathSeparator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class BaseNode extends UIComponentBase {

  private static final long serialVersionUID = -9174575586698333570L;
  final DBIdent dbIdent;

  protected String path;
  protected String name;

  BaseNode(DBIdent dbIdent, String path){
    this.dbIdent = dbIdent;
    this.path = path;
    // A null path leaves name null. Because name is set only here, setPath does not change it.
    if (path != null){
      name = ContentDirectoryPathSeparator.getName(path);
    }
  }

  public DBIdent getDBIdent() {
    return dbIdent;
  }

  public String getPath() {
    return path;
  }

  public String getName() {
    return name;
  }

  public void setPath(String path){
    this.path = path;
  }
}
