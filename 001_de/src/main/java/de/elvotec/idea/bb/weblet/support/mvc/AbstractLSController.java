/*
 * Runs one request cycle. dispatch loads the model kept in the session, picks a command by the
 * value of a request parameter and lets it produce the model to show. It then strips that
 * parameter and passes the model to the view the subclass chooses in getView. Commands sit in a
 * map keyed by action value and can be added or removed at any time.
 */
package de.elvotec.idea.bb.weblet.support.mvc;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractLSController
        implements LSController, LSDispatcher {

    /* ----------------------------------------------------------------------- */
    /* attributes                                                              */
    /* ----------------------------------------------------------------------- */

    private String modelSessionKey;
    /**
     * Name of the request parameter, not a session attribute, whose value selects the command.
     */
    private String commandSessionKey;
    private Map<String, LSCommand> commandMap;

    /* ----------------------------------------------------------------------- */
    /* methods                                                                 */
    /* ----------------------------------------------------------------------- */

    public AbstractLSController(String modelSessionKey, String commandSessionKey) {
        this.modelSessionKey = modelSessionKey;
        this.commandSessionKey = commandSessionKey;
        this.commandMap = new HashMap<String, LSCommand>();
    }

    public AbstractLSController(String modelSessionKey, String commandSessionKey, Map<String, LSCommand> commandMap) {
        this.modelSessionKey = modelSessionKey;
        this.commandSessionKey = commandSessionKey;
        // The map is used as given, not copied, so addCommand and removeCommand change the
        // caller's map.
        this.commandMap = commandMap;
    }

    public void dispatch(WebletSession session, WebletRequest request, WebletResponse response, WebFormElement parent) {
        LSModel model = getModel(session);

        LSCommand cmd = getCommand(request);
        // The model is null when the session holds no LSModel under the model key; the command's
        // result goes only to the view and is not written back to the session here.
        model = cmd.execute(session, request, response, model);

        // Removed before getView and render so they see the request without the action parameter.
        request.removeParameter(this.commandSessionKey);

        LSView view = getView(request);
        view.render(session, request, response, model, parent);
    }

    /**
     * Returns the command registered for the request's action parameter, or a
     * command that leaves the model unchanged.
     */
    public LSCommand getCommand(WebletRequest request) {
        LSCommand cmd = null;
        String action = request.getParameter(this.commandSessionKey);
        if (action != null) {
            cmd = this.commandMap.get(action);
        }
        // Covers both a missing parameter and an action with no registered command.
        if (cmd == null) {
            cmd = new LSCommand() {
                public LSModel execute(WebletSession session, WebletRequest request, WebletResponse response, LSModel model) {
                    return model;
                }
            };
        }
        return cmd;
    }

    public LSModel getModel(WebletSession session) {
        Object value = session.getAttribute(modelSessionKey);
        if (value instanceof LSModel) {
            return (LSModel) value;
        }

        return null;
    }

    public String getModelSessionKey() {
        return modelSessionKey;
    }

    public String getCommandSessionKey() {
        return commandSessionKey;
    }

    public void addCommand(String action, LSCommand command) {
        // A repeated action replaces the earlier command; one stored under a null action is never
        // picked, since getCommand looks up only non-null values.
        this.commandMap.put(action, command);
    }

    public void removeCommand(String action) {
        this.commandMap.remove(action);
    }
}
