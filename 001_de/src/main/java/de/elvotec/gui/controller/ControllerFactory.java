/*
 * Resolves controller singletons by ControllerEnum. getSingletonClass loads the class named by the
 * enum constant through ReflectionHelper, and the inherited lookup returns the instance. The
 * static accessors go through INSTANCE, which only init assigns, so init must run before
 * getController or getContentDirectoryController is called.
 */
package de.elvotec.gui.controller;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.gui.controller.project.content.ContentDirectoryController;
import de.elvotec.util.SingletonFactory;
import de.elvotec.util.discovery.ServiceInitContext;

/**
 * Store for controlling instances. For accessing methods of the interface ContentDirectoryController, please,
 * use static method getContentDirectoryController().
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ControllerFactory extends SingletonFactory<ControllerEnum, ContentDirectoryController> {


  private static ControllerFactory INSTANCE;
  public static ContentDirectoryController getController(ControllerEnum controllerId) {
    return INSTANCE.lookup(controllerId);
  }

  public void init(ServiceInitContext initcontext) {
    // INSTANCE is assigned only after the superclass init has returned.
    super.init(initcontext);
    INSTANCE = this;
  }

  @Override
  protected Class<ContentDirectoryController> getSingletonClass(ControllerEnum key) throws Exception {
    Class<ContentDirectoryController> result = null;
    ControllerEnum controllerEnum = key;
    // The raw cast lets the loaded class stand as Class<ContentDirectoryController> without a
    // checked conversion.
    result = (Class) ReflectionHelper.forName("ControllerFactory.getSingletonClass", controllerEnum.getClassName());
    return result;
  }

  public static ContentDirectoryController getContentDirectoryController(){
    return getController(ControllerEnum.CONTENTDIRECTORY);
  }

}
