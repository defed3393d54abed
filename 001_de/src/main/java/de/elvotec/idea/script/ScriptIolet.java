package de.elvotec.idea.script;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.script.PythonInterpreterFactory;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;
import org.w3c.dom.Node;

/**
 * The script iolet (alias ISCRIPT): runs a Python script, the inline script of parameter "content"
 * or else the content named by the request value in project "prjid" (final version; with
 * "allow_draft" = yes the draft first). Each request parameter "python_&lt;name&gt;" is the script
 * variable &lt;name&gt; and comes back as response parameter &lt;name&gt; with the value the script
 * left; "request" is the weblet request of parameter "paramWebletRequest" (answered back in the
 * same parameter), "session" the iolet session when parameter "session" is YES. The answer is the
 * script's variable "result" (text or DOM node); a failing script answers null with the error in
 * response parameter "pythonError", a missing script the message {@link ScriptConstants#ERRORCODE_NOSCRIPT}.
 */
public class ScriptIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private static final String PREFIX = "python_";

	private static final String RESULT = "result";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	public IoletResponse doExecutePythonScript(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getValue();
		String projectId = request.getParameter("prjid");
		String script = request.getParameter("content");
		// Inline content wins; a null or blank "content" counts as missing, and the script is then
		// read from the project.
		if (script == null || script.trim().length() == 0) {
			script = readScript(session, projectId, name, "yes".equalsIgnoreCase(request.getParameter("allow_draft")),
					request.getParameter(PREFIX + "locale"));
		}
		// Neither inline nor stored script: answer with the error message before any interpreter
		// is taken.
		if (script == null) {
			return new IoletResponseImpl(new Message(2, 0, ScriptConstants.ERRORCODE_NOSCRIPT, "no script: " + projectId + ":" + name));
		}

		IoletResponse response = new IoletResponseImpl();
		PythonInterpreter interpreter = PythonInterpreterFactory.getInstance();
		try {
			Map<String, Serializable> variables = request.getPrefixedValues(PREFIX);
			// Without python_ parameters the map is empty, so the binding and answering loops
			// below still run.
			if (variables == null) {
				variables = new HashMap<String, Serializable>();
			}
			for (Map.Entry<String, Serializable> variable : variables.entrySet()) {
				interpreter.set(variable.getKey(), variable.getValue());
			}
			Serializable webletRequest = request.getParameter(ScriptConstants.PARAM_WEBLET_REQUEST);
			// "request" is always bound, as null when the parameter is absent, so a script may
			// refer to it.
			interpreter.set("request", webletRequest);
			// The session is handed to the script only on an explicit yes (any case).
			if ("yes".equalsIgnoreCase(request.getParameter("session"))) {
				interpreter.set("session", session);
			}
			// Any PyException from here on skips all answering steps below, so a failed script
			// returns none of its variables.
			interpreter.exec(script);

			// Only names passed in come back; variables the script creates itself are not
			// answered.
			for (String variable : variables.keySet()) {
				response.setParameter(variable, toSerializable(interpreter.get(variable)));
			}
			response.setParameter(ScriptConstants.PARAM_WEBLET_REQUEST, webletRequest);
			PyObject result = interpreter.get(RESULT);
			// A result that is a DOM node goes in as node value; anything else, including a
			// missing result, goes through toSerializable.
			Object value = result == null ? null : result.__tojava__(Object.class);
			if (value instanceof Node) {
				IoletUtils.setNodeValue(response, (Node) value);
			} else {
				response.setValue(toSerializable(result));
			}
		} catch (PyException ex) {
			logLogger.info("ScriptIolet: script {}:{} failed", ex, projectId, name);
			response.setParameter(ScriptConstants.RESPONSE_PARAM_ERROR, new Message(2, 0, "", ex.toString()));
		} finally {
			// Runs on success and on failure alike.
			interpreter.cleanup();
		}
		return response;
	}

	/**
	 * @return the text of the script content, null when there is none
	 */
	private static String readScript(IoletSession session, String projectId, String name, boolean allowDraft, Locale locale) {
		// Without project or name there is nothing to read.
		if (projectId == null || name == null) {
			return null;
		}
		StandardContent content = ControllerFactory.getContentController(projectId).readContent(session, name,
				allowDraft ? ContentStatus.DRAFTPRIORITY : ContentStatus.FINALONLY);
		if (content == null) {
			return null;
		}
		// The data for the given locale first; without a locale, or without data for it, the
		// content's first data; with no data at all, null is passed on.
		ContentData data = locale == null ? null : BAO.StandardContent().getNoEx(content, locale);
		if (data == null) {
			Iterator<ContentData> all = BAO.StandardContent().dataIterator(content);
			data = all.hasNext() ? all.next() : null;
		}
		return ContentUtilities.getContentDataAsString(data, content.getType());
	}

	/**
	 * Python text is answered as String, a dictionary as map; other values as the Java object they
	 * stand for.
	 */
	private static Serializable toSerializable(PyObject object) {
		// Python None is answered as null, like a missing variable.
		if (object == null || object == org.python.core.Py.None) {
			return null;
		}
		Object value = object.__tojava__(Object.class);
		if (value instanceof Map<?, ?>) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Keys become text by String.valueOf and values by toString, so nested values are
				// flattened: {1: [2]} becomes {"1": "[2]"}.
				map.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : entry.getValue().toString());
			}
			return (Serializable) map;
		}
		// A value still wrapped as a PyObject falls back to its text below.
		if (value instanceof Serializable && !(value instanceof PyObject)) {
			return (Serializable) value;
		}
		return object.toString();
	}
}
