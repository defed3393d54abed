/*
 * Chooses the renderer SimpleParameterView uses from a class name a session may store under
 * RENDERER_SESSION_KEY. Each call creates a new instance; when no usable class name is stored, it
 * returns a renderer that draws nothing.
 */
package de.elvotec.idea.bb.weblet.support.mvc.param;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.log.Console;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleParameterObjectRendererFactory {

    /* ----------------------------------------------------------------------- */
    /* attributes                                                              */
    /* ----------------------------------------------------------------------- */

    public static final String RENDERER_SESSION_KEY = "simple.param.renderer";

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public static SimpleParameterObjectRenderer getRenderer(WebletSession session, Object userObject) {
        Object obj = session.getAttribute(RENDERER_SESSION_KEY);
        // Only a String value counts; a missing attribute or a value of any other type goes
        // straight to the no-op renderer.
        if (obj instanceof String) {
            String className = (String) obj;

            try {
                Class clazz = Class.forName(className);
                // Needs an accessible no-argument constructor; a class that does not implement the
                // interface fails this cast and is caught below.
                return (SimpleParameterObjectRenderer) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                // Load and instantiation failures are only printed to Console.ignore and fall
                // through to the no-op renderer, so a bad class name shows up as parameters that
                // render nothing.
                e.printStackTrace(Console.ignore);
            } catch (InstantiationException e) {
                e.printStackTrace(Console.ignore);
            } catch (IllegalAccessException e) {
                e.printStackTrace(Console.ignore);
            } catch (ClassCastException e) {
                e.printStackTrace(Console.ignore);
            }
        }

        return new SimpleParameterObjectRenderer(){
            public void beforeRenderParameter(WebletSession session, WebFormElement parent, int count) {}
            public void afterRenderParameter(WebletSession session, WebFormElement parent, int count) {}
            public void renderParameter(WebletSession session, WebFormElement parent, int count, Object fieldObj, boolean last) {}
        };
    }
}
