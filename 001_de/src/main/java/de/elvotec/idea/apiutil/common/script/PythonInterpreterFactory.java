package de.elvotec.idea.apiutil.common.script;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import org.python.util.PythonInterpreter;

/**
 * The PythonInterpreterFactory class creates a new interpreter on every call.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PythonInterpreterFactory {

    private static Logger not_specifiedLogger = LoggerFactory.getLogger(LoggerConstants.NOT_SPECIFIED);

    /**
     * Returns a new interpreter. The creation is synchronized on the
     * PythonInterpreter class.
     *
     * @return the new interpreter
     */
    public static PythonInterpreter getInstance() {
        PythonInterpreter result;
        // Construction holds the PythonInterpreter class lock, so concurrent callers build
        // interpreters one at a time; each call still returns its own new interpreter.
        synchronized (PythonInterpreter.class) {
            result = new PythonInterpreter();
            // Logged inside the lock so the trace line belongs to the instance just created; at
            // trace level only.
            not_specifiedLogger.trace("PythonInterpreterFactory getInstance={}", new Object[]{result.toString()});
        }
        return result;
    }
}
