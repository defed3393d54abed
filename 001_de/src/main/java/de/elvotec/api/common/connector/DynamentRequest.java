package de.elvotec.api.common.connector;

import de.elvotec.idea.apiutil.common.connector.DynamentRequestImpl;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.app.io.IoletRequest;

import java.io.PrintWriter;

/**
 * The request of the dynament connector: the content of a dynament with its parameters and
 * children.
 */
public abstract class DynamentRequest extends ConnectorParam {

	private static final long serialVersionUID = 1L;

	/** the writer of the content of the dynament */
	protected transient PrintWriter out;

	/**
	 * @return a new, empty request for the session
	 */
	public static DynamentRequest createInstance(CoaSession session) {
		// Always creates the same implementation class for the given session.
		return new DynamentRequestImpl(session);
	}

	/**
	 * Each addChild variant returns a DynamentRequest, so further calls can be made on the result.
	 */
	public abstract DynamentRequest addChild(String name) throws ConnectorParamException;

	public abstract DynamentRequest addChild(String name, String content) throws ConnectorParamException;

	public abstract DynamentRequest addChild(String name, String content, String parameters) throws ConnectorParamException;

	/**
	 * ConnectorParamException is a RuntimeException, so the throws clauses here do not force
	 * callers to catch it.
	 */
	public abstract void addParameter(String name, String value) throws ConnectorParamException;

	public abstract void addParameters(String parameters) throws ConnectorParamException;

	public abstract String getParameter(String name);

	public abstract void setContent(String content) throws ConnectorParamException;

	public abstract void setIoletRequest(IoletRequest request);

	public abstract void setResult(DynamentResult result);

	public abstract IoletRequest getIoletRequest();

	public abstract String getProject();

	public abstract void setProject(String project);
}
