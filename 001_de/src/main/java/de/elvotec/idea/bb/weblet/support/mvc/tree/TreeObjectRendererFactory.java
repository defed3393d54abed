/*
 * Chooses the TreeObjectRenderer for a session. A class name stored in the session under
 * RENDERER_SESSION_KEY is loaded and instantiated by reflection. A missing name or any failure
 * falls back to DefaultTreeObjectRenderer, and every call creates a new renderer instance.
 */
package de.elvotec.idea.bb.weblet.support.mvc.tree;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class TreeObjectRendererFactory {
  public static final String RENDERER_SESSION_KEY = "tree.renderer";

  public TreeObjectRendererFactory() {
  }

  /**
   * The named class needs an accessible no-argument constructor and must implement
   * TreeObjectRenderer. Otherwise the exception is printed to Console.ignore and the default
   * renderer is returned, as it also is when the attribute is absent or not a String.
   */
  public static TreeObjectRenderer getUserObjectRenderer(WebletSession session, Object userObject) {
    Object obj = session.getAttribute(RENDERER_SESSION_KEY);
    if(obj instanceof String) {
      String className = (String)obj;

      try {
        Class clazz = Class.forName(className);
        return (TreeObjectRenderer)clazz.newInstance();
      } catch (ClassNotFoundException e) {
        e.printStackTrace(Console.ignore);
      } catch (InstantiationException e) {
        e.printStackTrace(Console.ignore);
      } catch (IllegalAccessException e) {
        e.printStackTrace(Console.ignore);
      } catch (ClassCastException e) {
        e.printStackTrace(Console.ignore);
      }
    }

    return new DefaultTreeObjectRenderer();
  }
}
