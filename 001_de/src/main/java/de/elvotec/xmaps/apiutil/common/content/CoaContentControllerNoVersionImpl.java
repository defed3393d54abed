/*
 * A variant of the content controller that routes every getContentController call to the
 * no-version backend controller and adds the no-version bit to the controller type flags. All
 * operations are inherited unchanged. It keeps its own shared instance, separate from the base
 * class's.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.dbaccess.helper.DBIdent;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerNoVersionImpl extends CoaContentControllerImpl {
  private static CoaContentControllerNoVersionImpl instance = new CoaContentControllerNoVersionImpl();

  protected CoaContentControllerNoVersionImpl() {
  }

  public static CoaContentController getInstance() {
    return instance;
  }

  @Override
  protected ContentController getContentController(DBIdent project) {
    return ControllerFactory.getContentControllerNoVersion(project);
  }

  @Override
  public int getControllerTypeFlags() {
    // Because the base returns 0, the result equals CONTROLLER_NOVERSION alone.
    return super.getControllerTypeFlags() | CoaContentControllerFactory.CONTROLLER_NOVERSION;
  }

}
