/*
 * Builds a tree of named request nodes, each with its own text, key/value parameters and ordered
 * children, and renders that tree as an XML string. Every mutator first calls isEditable, which
 * climbs to the root and uses the inherited flag there, so locking the root freezes the whole
 * tree, including text written through the inherited out writer. addChild links each new node to
 * the root, not to the node it was added to. toXmlString recurses through the children and wraps
 * only the root in a node element.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.connector.ConnectorParamException;
import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryMonitorStringBuilder;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

@RevisionInfo(revision = "$Revision: 64739 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentRequestImpl extends DynamentRequest implements ConnectorParam {

	private static final long serialVersionUID = -4802749346155078551L;
	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private static Pattern parameterPattern = null;

	static {
		try {
			// Matches name='value' or name="value" pairs with optional leading whitespace; the
			// name is everything up to the equals sign, and the value cannot contain either quote
			// character. If compiling throws, the trace goes to Console.ignore and the field stays
			// null.
			parameterPattern = new Perl5Compiler().compile("\\s*([^\\=]+)=[\\'\\\"]([^\\'\\\"]*)[\\'\\\"]",
					32768);
		} catch (MalformedPatternException ex) {
			ex.printStackTrace(Console.ignore);

		}
	}

	/**
	 * Children in the order they were added; getContent renders them in this order after the
	 * node's own text.
	 */
	private Collection<DynamentRequestImpl> childs = new ArrayList<DynamentRequestImpl>();
	/**
	 * Holds the node's own text, filled both by setContent and by writes to out.
	 */
	private CharArrayWriter contentWriter = new CharArrayWriter();

	private String name;
	private Map<String, String> parameters = new HashMap<String, String>();
	private DynamentRequestImpl parent;
	private CoaSession session;
	private IoletRequest ioletRequest;

	private String project;

	public DynamentRequestImpl(CoaSession session) {
		this(session, null, null);
	}

	public DynamentRequestImpl(CoaSession session, DynamentRequestImpl parent, String name) {
		this.session = session;
		this.parent = parent;
		this.name = name;
		// Writes to the inherited out writer land in contentWriter, but ProtectedWriter rejects
		// them with an IOException once the tree is no longer editable.
		out = new PrintWriter(new ProtectedWriter(this, contentWriter));
	}

	public DynamentRequestImpl getParent4Child() {
		// A root returns itself and any other node returns its parent. When nodes are built only
		// through addChild, that parent is the root, so a child added under a child still points
		// at the root, which isEditable and the root-only wrapper rely on.
		return parent == null ? this : parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.api.common.connector.DynamentRequest#addChild(java.lang.
	 * String)
	 */
	public DynamentRequest addChild(String name) throws ConnectorParamException {
		// Editability is checked before the name, so a locked tree reports -5002 even for an empty
		// name.
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		if (name == null || name.trim().length() == 0)
			throw new ConnectorParamException(session, -5001, 2, "empty name");
		DynamentRequestImpl result = new DynamentRequestImpl(session, getParent4Child(), name);
		childs.add(result);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.api.common.connector.DynamentRequest#addChild(java.lang.
	 * String, java.lang.String)
	 */
	public DynamentRequest addChild(String name, String content) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		if (name == null || name.trim().length() == 0)
			throw new ConnectorParamException(session, -5001, 2, "empty name");
		DynamentRequest result = addChild(name);
		// setContent runs on the new child, so it replaces rather than appends, and null content
		// leaves the child empty.
		result.setContent(content);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.api.common.connector.DynamentRequest#addChild(java.lang.
	 * String, java.lang.String, java.lang.String)
	 */
	public DynamentRequest addChild(String name, String content, String parameters) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		if (name == null || name.trim().length() == 0)
			throw new ConnectorParamException(session, -5001, 2, "empty name");
		DynamentRequest result = addChild(name, content);
		// addParameters parses the string, so only quoted name/value pairs are taken and any other
		// text is skipped.
		result.addParameters(parameters);
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.api.common.connector.DynamentRequest#addParameter(java.lang
	 * .String, java.lang.String)
	 */
	public void addParameter(String name, String value) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		if (name == null || name.trim().length() == 0)
			throw new ConnectorParamException(session, -5001, 2, "empty name");
		// A repeated name overwrites the earlier value; a null value is stored and later rendered
		// as the text null.
		parameters.put(name, value);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.idea.apiutil.common.connector.ConnectorParam#addParameters
	 * (java.lang.String)
	 */
	@Override
	public void addParameters(String parameters) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		Perl5Matcher match = new Perl5Matcher();
		PatternMatcherInput input = new PatternMatcherInput(parameters);
		// Each match advances the input past the pair, so for a='1' b="x y" the loop adds a=1 and
		// then b=x y, each through addParameter with its own checks.
		while (match.contains(input, parameterPattern)) {
			MatchResult result = match.getMatch();
			addParameter(result.group(1), result.group(2));
		}
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.api.common.connector.DynamentRequest#isEditable()
	 */
	@Override
	public boolean isEditable() {
		// Recurses up the parent chain; only a node without a parent consults the inherited flag.
		return parent != null ? parent.isEditable() : super.isEditable();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.api.common.connector.DynamentRequest#setContent(java.lang
	 * .String)
	 */
	@Override
	public void setContent(String content) throws ConnectorParamException {
		if (!isEditable()) {
			throw new ConnectorParamException(session, -5002, 1, null);
		}
		// Resetting discards earlier text, including anything written through out, so this
		// replaces the content; children are kept.
		contentWriter.reset();
		if (content == null)
			return;
		try {
			contentWriter.write(content);
		} catch (IOException ex) {
			logLogger.info("", ex);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.api.common.connector.DynamentRequest#setIoletRequest(de.elvotec
	 * .api.app.io.IoletRequest)
	 */
	@Override
	public void setIoletRequest(IoletRequest request) {
		this.ioletRequest = request;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.api.common.connector.DynamentRequest#setResult(de.elvotec.api
	 * .common.connector.DynamentResult)
	 */
	public void setResult(DynamentResult result) {
		this.result = result;
	}

	private String getContent() {
		MemoryMonitorStringBuilder result = new MemoryMonitorStringBuilder(contentWriter.toString());
		// Own text comes first and each child's XML follows in insertion order; children have a
		// parent, so their toXmlString adds no node wrapper.
		for (Iterator<DynamentRequestImpl> iter = childs.iterator(); iter.hasNext();) {
			DynamentRequestImpl param = iter.next();
			result.append(param.toXmlString());
		}
		return result.internString();
	}

	private String getParametersAsString() {
		String result = "";
		Iterator<Map.Entry<String, String>> iter = parameters.entrySet().iterator();
		if (iter.hasNext()) {
			MemoryMonitorStringBuilder buffer = new MemoryMonitorStringBuilder();
			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				// Values are escaped for use inside the attribute; map iteration order decides
				// attribute order.
				StringBuilder value = new StringBuilder();
				BasicStringTool.replaceBasicEntities(String.valueOf(entry.getValue()), value, true);
				buffer.append(" ").append(entry.getKey()).append("=\"").append(
						value.toString()).append("\"");
			}
			result = buffer.toString();
		}
		return result;
	}

	/**
	 * Stores a pair without the editability and empty-name checks of addParameter; it is reachable
	 * only inside this package.
	 */
	void internalAddParameter(String name, String value) {
		parameters.put(name, value);
	}

	void setName(String name) {
		this.name = name;
	}

	String toXmlString() {
		String content = getContent();
		// For a node named a with parameter k=v and no text or children this yields <a k="v"/>;
		// with text t it yields <a k="v">t</a>.
		if (content == null || content.length() == 0) {
			content = "<" + name + getParametersAsString() + "/>";
		} else {
			content = "<" + name + getParametersAsString() + ">" + content + "</" + name + ">";
		}
		if (parent == null) {
			// Only the root is wrapped, so a root r holding one empty child c renders as
			// <node><r><c/></r></node>.
			content = "<node>" + content + "</node>";
		}
		return content;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.elvotec.api.common.connector.DynamentRequest#getIoletRequest()
	 */
	public IoletRequest getIoletRequest() {
		return ioletRequest;
	}

	/**
	 * @return the name of the linked project
	 */
	public String getProject() {
		return project;
	}

	/**
	 * Sets the project.
	 * 
	 * @param project
	 */
	public void setProject(String project) {
		this.project = project;
	}

}
