package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.ws.WebServiceConnectorConstants;
import de.elvotec.idea.ws.WebServiceTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;
import org.apache.axis.wsdl.gen.Parser;

/**
 * This class contains all configuration data for a webservice connector as defined within the RedDot attribute tree.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceConnectorData extends ConnectorData implements WebServiceConnectorConstants {


	@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
	public static class PerMethodConfig {
		String encapsulation;
		boolean replaceEntities;
	}

	private static final long serialVersionUID = 6161839659456553089L;

	private static Logger webservicesLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

	/**
	 * Alias of connector
	 */
	private String alias;

	/**
	 * Parser to replace the inline functions in the wg text scheme.
	 */
	private InlineFunctionParser parser;

	/**
	 * URL of the WSDL
	 */
	private String wsdlURL;

	/**
	 * the user name for loading the WSDL
	 */
	private String wsdlUser;

	/**
	 * the password for loading the WSDL
	 */
	private Password wsdlPassword;

	/**
	 * name of the web service to call <br>
	 * needed because a wsdl may contain several services
	 */
	private String serviceName;

	/**
	 * name of the port to call <br>
	 * needed because a wsdl may contain several service-ports
	 */
	private String portName;

	/**
	 * The endpoint for the web service to call (mandatory)
	 */
	private String targetEndpointURL;

	/**
	 * the user name to login to web service
	 */
	private String targetUser;

	/**
	 * the password to login to web service
	 */
	private Password targetPassword;

	/**
	 * the transport (mandatory)
	 */
	private String transport;

	/**
	 * default web service style
	 */
	private String defaultOperationStyle;

	/**
	 * the default timeout
	 */
	private Integer defaultTimeout;

	/**
	 * List of namespaces where prefixes can be used in different use cases, e.g. XPATH.
	 */
	private Map<String, String> namespaces = new TreeMap<String, String>();

	/**
	 * map of prepared SOAP-envelopes
	 */
	private Map<String, String> envelopeMap = new TreeMap<String, String>();

	/**
	 * Config map of reflected operations. <br>
	 * The map contains signatures with maps. <br>
	 * The second level map contains an attribute name as key and an array of two strings as value.
	 * The first String is the XPath expression, the second String is the source.
	 */
	private Map<String, Map<String, String[]>> reflectionMaps = new TreeMap<String, Map<String, String[]>>();

	/**
	 * includes the operation signatures for every method owned by this connector: <br>
	 * - operation-name (key) + List of signatures <br>
	 * Signatures with different parameters will be grouped.
	 */
	private Map<String, List<String>> operation2signatureMap = new TreeMap<String, List<String>>();

	/**
	 * Encapsulation format
	 */
	private String encapsulationFormat = null;

	/**
	 * Encapsulation format per method
	 * <li>Signature as key
	 * <li>PerMethodConfig as value
	 */
	private Map<String, PerMethodConfig> perMethodConfigMap = new TreeMap<String, PerMethodConfig>();


	/**
	 * @return List of namespaces where prefixes can be used in different use cases, e.g. XPATH.
	 */
	public Map<String, String> getNamespaces() {
		return namespaces;
	}

	/**
	 * Setter for List of namespaces where prefixes can be used in different use cases, e.g. XPATH.
	 */
	public void setNamespaces(Map<String, String> namespaces) {
		this.namespaces = namespaces;
	}

	/**
	 * @return the default operation style
	 */
	public String getDefaultOperationStyle() {
		return defaultOperationStyle;
	}

	/**
	 * @param defaultOperationStyle
	 *            the default operation style to set
	 */
	public void setDefaultOperationStyle(String defaultOperationStyle) {
		this.defaultOperationStyle = defaultOperationStyle;
	}

	/**
	 * @return the default timeout
	 */
	public Integer getDefaultTimeout() {
		return defaultTimeout;
	}

	/**
	 * @param defaultTimeout
	 *            the default timeout to set
	 */
	public void setDefaultTimeout(Integer defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}

	/**
	 * @return the port name
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * @param portName
	 *            the port name to set
	 */
	public void setPortName(String portName) {
		this.portName = portName;
	}

	/**
	 * @return the service name
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName
	 *            the service name to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the target endpoint URL
	 */
	public String getTargetEndpointURL() {
		return targetEndpointURL;
	}

	/**
	 * @param targetEndpointURL
	 *            the target endpoint URL to set
	 */
	public void setTargetEndpointURL(String targetEndpointURL) {
		this.targetEndpointURL = targetEndpointURL;
	}

	/**
	 * @return the target password
	 */
	public Password getTargetPassword() {
		return targetPassword;
	}

	/**
	 * @param targetPassword
	 *            the target password to set
	 */
	public void setTargetPassword(Password targetPassword) {
		this.targetPassword = targetPassword;
	}

	/**
	 * @return the target user
	 */
	public String getTargetUser() {
		return targetUser;
	}

	/**
	 * @param targetUser
	 *            the target user to set
	 */
	public void setTargetUser(String targetUser) {
		this.targetUser = targetUser;
	}

	/**
	 * @return the transport
	 */
	public String getTransport() {
		return transport;
	}

	/**
	 * @param transport
	 *            the transport to set
	 */
	public void setTransport(String transport) {
		this.transport = transport;
	}

	/**
	 * @return the WSDL password
	 */
	public Password getWsdlPassword() {
		return wsdlPassword;
	}

	/**
	 * @param wsdlPassword
	 *            the WSDL password to set
	 */
	public void setWsdlPassword(Password wsdlPassword) {
		this.wsdlPassword = wsdlPassword;
	}

	/**
	 * @return the WSDL URL
	 */
	public String getWsdlURL() {
		return wsdlURL;
	}

	/**
	 * @param wsdlURL
	 *            the WSDL URL to set
	 */
	public void setWsdlURL(String wsdlURL) {
		this.wsdlURL = wsdlURL;
	}

	/**
	 * @return the WSDL user
	 */
	public String getWsdlUser() {
		return wsdlUser;
	}

	/**
	 * @param wsdlUser
	 *            the WSDL user to set
	 */
	public void setWsdlUser(String wsdlUser) {
		this.wsdlUser = wsdlUser;
	}

	/**
	 * Looks up a stored prepared envelope by its name.
	 *
	 * @param name
	 *            The name of the prepared envelope.
	 * @return the found envelope or <code>null</code> if no one was found.
	 */
	public String getEnvelopeForOperation(final String name) {
		return envelopeMap.get(name);
	}

	/**
	 * Constructor<br>
	 * Internal use only.
	 *
	 * @param session
	 *            the session
	 * @param alias
	 *            the name of the config
	 * @param attr
	 *            atribute of the config
	 * @param handler
	 *            for reading data
	 */
	private WebServiceConnectorData(final Session session, final String alias, final Attribute attr, final ParameterHandler handler) {

		// The superclass gets the attribute's constraints before any field is read, so the active
		// check below runs against an already initialised base.
		super(session, attr.getConstraints());

		// The connector is refused unless "ws-active" reads as positive; a missing attribute
		// counts as "false", so an unset flag disables the connector.
		if (!BasicStringTool.isPositive(getAttributeString(attr, "ws-active", "false"))) {
			throw new ConnectorServiceFactoryException(session, -998, 2, null);
		}

		// The parser is built once per connector and keeps the alias; every later call to
		// replacePlaceHolders reuses it.
		parser = WebServiceConnectorHelper.createInlineFunctionParser(session, alias);

		this.alias = alias;
		this.wsdlURL = handler.getParameter("ws-wsdl.ws-url");
		this.wsdlUser = handler.getParameter("ws-wsdl.ws-user");
		// Passwords are read as raw attributes rather than through the handler, then wrapped in
		// Password.
		this.wsdlPassword = new Password(getAttribute(attr, "ws-wsdl.ws-password"));
		this.serviceName = handler.getParameter("ws-service.ws-name");
		this.portName = handler.getParameter("ws-service.ws-portname");
		this.targetEndpointURL = handler.getParameter("ws-service.ws-wsdlsoap.ws-target.ws-url");
		this.targetUser = handler.getParameter("ws-service.ws-wsdlsoap.ws-target.ws-user");
		this.targetPassword = new Password(getAttribute(attr, "ws-service.ws-wsdlsoap.ws-target.ws-password"));
		this.transport = handler.getParameter("ws-service.ws-wsdlsoap.ws-binding.ws-transport");
		this.defaultOperationStyle = handler.getParameter("ws-service.ws-wsdlsoap.ws-binding.ws-style");
		// A missing or non-numeric "ws-timeout" falls back to 10.
		this.defaultTimeout = StringUtils.toInt(handler.getParameter("ws-timeout"), 10);
	}

	/**
	 * Creates the data class with the settings for this webservice.
	 *
	 * @param session
	 *            RedDot session<br>
	 * @param alias
	 *            the name of the config
	 * @param attr
	 *            data tree
	 * @return config
	 */
	public static WebServiceConnectorData newInstance(final CoaSession session, final String alias, final Attribute attr) {
		SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
		WebServiceConnectorData result = newInstance(sessionHelper.getRealSession(session), alias, attr);
		return result;
	}

	/**
	 * Creates the data class with the settings for this webservice and validates it.
	 *
	 * @param session
	 *            RedDot session<br>
	 * @param alias
	 *            the name of the config
	 * @param attr
	 *            data tree
	 * @return config
	 */
	public static WebServiceConnectorData newInstance(final Session session, final String alias, final Attribute attr) {
		// Only USER-sourced attribute values are read by this handler.
		final ParameterHandler handler = new AttributeParameterHandler(attr, AttributeConstants.Source.USER);

		WebServiceConnectorData result = new WebServiceConnectorData(session, alias, attr, handler);

		// Validation runs before any list is read, so a connector without endpoint or transport
		// fails before envelopes, reflections or namespaces are parsed.
		result.checkAttributes(session);
		result.readPreparedEnvelopes(handler);
		result.readReflectionOperations(handler);

		// Envelopes and reflections go into the operation map first; attachment entries are added
		// after and only appended when their signature is new.
		result.readAttachmentEncapsulation(handler);
		result.readNamespaces(attr);

		return result;
	}

	/**
	 * Each prepared envelope is stored by name; a failing child is logged and skipped, so one bad
	 * entry does not stop the rest.
	 */
	private void readPreparedEnvelopes(final ParameterHandler handler) {
		// prepared envelopes
		for (final String child : handler.getChildren("ws-prepEnvelopes")) {
			try {
				final ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "ws-prepEnvelopes." + child);
				final String name = childHandler.getParameter("ws-name");
				final String envelope = childHandler.getParameter("ws-envelope");
				// Entries missing either name or envelope are ignored entirely.
				if (name != null && envelope != null) {
					envelopeMap.put(name, envelope);

					// extract webservice operation from envelope
					String headerStart = "<!-- SOAP-Envelope:";
					String headerEnd = " -->\n";
					// An envelope can carry a header such as "<!-- SOAP-Envelope: op(int) -->"
					// followed by a newline; the trimmed text between marker and " -->\n" is the
					// signature. Without that exact ending, including the newline, the envelope is
					// stored but not linked to any operation.
					int SOAP_OperationIndex = envelope.indexOf(headerStart);
					String operationSignature = null;
					if (SOAP_OperationIndex != -1) {
						int SOAP_OperationIndex_end = envelope.indexOf(headerEnd, SOAP_OperationIndex);
						if (SOAP_OperationIndex_end != -1) {
							operationSignature = envelope.substring(SOAP_OperationIndex + headerStart.length(), SOAP_OperationIndex_end).trim();
							// Here the envelope name, not an operation name derived from the
							// signature, is used as the grouping key.
							addToOperationMap(name, operationSignature);
						}
					}
				}
			}
			catch (final Exception ex) {
				webservicesLogger.info("readPreparedEnvelopes ex0", ex);
			}
		}
	}


	/**
	 * Reads namespaces from two places; user-defined ones are put last, so they override a WSDL
	 * prefix with the same name.
	 */
	private void readNamespaces(final Attribute attr) {
		// namespaces as "prefix=uri" lines
		String wsdlNS = getAttributeString(attr, "ws-namespaces.wsdl-ns");
		if (wsdlNS != null) {
			int start = 0;
			int separator0 = -1;
			int separator1 = -1;
			// Parses "prefix=uri" lines, e.g. "a=urn:x\nb=urn:y" gives a->urn:x and b->urn:y. The
			// loop stops after the first line without a newline or when no further '=' is found; a
			// line lacking '=' makes the next '=' pull its text into that name.
			do {
				separator0 = wsdlNS.indexOf('=', start);
				if (separator0 != -1) {
					String name = wsdlNS.substring(start, separator0).trim();
					separator1 = wsdlNS.indexOf('\n', separator0);
					String uri;
					if (separator1 != -1) {
						uri = wsdlNS.substring(separator0 + 1, separator1).trim();
						start = separator1 + 1;
					}
					else {
						uri = wsdlNS.substring(separator0 + 1, wsdlNS.length()).trim();
						start = wsdlNS.length();
					}
					// Both values come from substring and are never null here, so empty prefixes
					// or URIs are stored as well.
					if (name != null && uri != null) {
						namespaces.put(name, uri);
					}
				}
			}
			while (separator0 != -1 && separator1 != -1);
		}
		// user defined namespaces
		Attribute ns = getAttribute(attr, "ws-namespaces.user-ns");
		if (ns != null) {

			Iterator<Attribute> items = BAO.Attribute().getChildIterator(ns);
			if (items != null) {
				while (items.hasNext()) {
					final Attribute method = items.next();
					try {
						String name = BAO.Attribute().get(BAO.Attribute().getChildByNameNoEx(method, "ws-ns-name"));
						String uri = BAO.Attribute().get(BAO.Attribute().getChildByNameNoEx(method, "ws-ns-url"));
						if (name != null && uri != null) {
							namespaces.put(name, uri);
						}
					}
					catch (final Exception ex) {
						webservicesLogger.info("readNamespaces ex0", ex);
					}
				}
			}
		}
	}

	/**
	 * Builds signature -> (attribute -> {xpath, source}); entries missing any of the four values
	 * are skipped, and a later entry for the same attribute replaces an earlier one.
	 */
	private void readReflectionOperations(final ParameterHandler handler) {
		// genericTree for reflected operations
		for (final String child : handler.getChildren("ws-reflections")) {
			final ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "ws-reflections." + child);
			try {
				final String signature = childHandler.getParameter("ws-operation");
				if (signature == null) {
					continue;
				}
				final String operation = makeWSDLOperation(signature);

				final String attribute = childHandler.getParameter("ws-attribute");
				final String path = childHandler.getParameter("ws-xpath");
				final String source = childHandler.getParameter("ws-source");
				if (attribute == null || path == null || source == null) {
					continue;
				}

				Map<String, String[]> resultMap = reflectionMaps.get(signature);
				if (resultMap == null) {
					resultMap = new TreeMap<String, String[]>();
					reflectionMaps.put(signature, resultMap);
					// A signature is registered under its operation only when its first reflection
					// map is created, so each is added once.
					addToOperationMap(operation, signature);
				}
				final String[] twoValues = { path, source };
				resultMap.put(attribute, twoValues);

			}
			catch (final Exception ex) {
				webservicesLogger.info("WebServiceConnectorData.readReflectionOperations", ex);
			}
		}
	}

	/**
	 * Store the signature in the operationMap. The signatures with same operation name will be grouped.
	 */
	private void addToOperationMap(String operation, String signature) {
		List<String> operationsWithSameName = operation2signatureMap.get(operation);
		if (operationsWithSameName == null) {
			operationsWithSameName = new ArrayList<String>();
			operation2signatureMap.put(operation, operationsWithSameName);
		}
		if (!operationsWithSameName.contains(signature)) {
			operationsWithSameName.add(signature);
		}
	}

	/**
	 * Per-method settings are read only when a global encapsulation format is set; otherwise the
	 * map stays empty.
	 */
	private void readAttachmentEncapsulation(final ParameterHandler handler) {
		this.encapsulationFormat = handler.getParameter("ws-att-encap-format");
		if (StringUtils.isEmptyString(encapsulationFormat)) {
			return;
		}

		for (final String child : handler.getChildren("ws-oplist")) {
			final ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "ws-oplist." + child);
			try {
				final String signature = childHandler.getParameter("ws-method");
				if (signature == null) {
					continue;
				}
				final PerMethodConfig pmCfg = new PerMethodConfig();

				final String encapFormat = childHandler.getParameter("ws-att-encap-format");
				// A method is left out unless it has both its own format and a replace-entities
				// flag.
				if (encapFormat == null) {
					continue;
				}
				pmCfg.encapsulation = encapFormat;

				final String replaceEntities = childHandler.getParameter("ws-replace-entities");
				if (replaceEntities == null) {
					continue;
				}
				pmCfg.replaceEntities = BasicStringTool.isPositive(replaceEntities);

				perMethodConfigMap.put(signature, pmCfg);

				String operation = makeWSDLOperation(signature);
				addToOperationMap(operation, signature);

			}
			catch (final Exception ex) {
				webservicesLogger.info("WebServiceConnectorData.readAttachmentEncapsulation", ex);
			}
		}
	}

	/**
	 * Removes any arguments from an operation or signature
	 */
	private String makeWSDLOperation(String operation) {
		int paramStart = operation.indexOf('(');
		if (paramStart != -1) {
			// When a space is found the substring starts right after it, so the return type and the
			// space are dropped and callers get "getX" in that case.
			int nameStart = operation.lastIndexOf(' ', paramStart) + 1;
			if (nameStart == -1)
				nameStart = 0;
			operation = operation.substring(nameStart, paramStart);
		}
		return operation;
	}


	/**
	 * Validates the mandatory settings.
	 */
	protected void checkAttributes(final Session session) {

		if (StringUtils.isEmptyString(targetEndpointURL)) {
			throw new ConnectorServiceFactoryException(session, -1004, 2,
					"targetEndpointURL");
		}
		if (StringUtils.isEmptyString(transport)) {
			throw new ConnectorServiceFactoryException(session, -1004, 2,
					"transport");
		}
	}

	@Override
	public String toString() {
		return "WebServiceConnectorData;" + getAlias();
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Parser getParser() throws ServiceException {
		// The WSDL URL is passed through the inline-function parser first, so placeholders like
		// the context root are resolved before loading.
		return WebServiceTool.getWsdl(replacePlaceHolders(wsdlURL), false, wsdlUser, wsdlPassword);
	}

	public Service getService() throws ServiceException {
		// serviceName is parsed by QName.valueOf, so a "{namespace}local" form selects a
		// namespaced service.
		return new Service(getParser(), QName.valueOf(serviceName));
	}

	public String getEncapsulationFormat() {
		return encapsulationFormat;
	}

	public Map<String, PerMethodConfig> getPerMethodConfigMap() {
		return perMethodConfigMap;
	}

	/**
	 * Returns null for an operation that has no registered signature.
	 */
	public List<String> getSignatures4OperationName(String operation) {
		return operation2signatureMap.get(operation);
	}

	public Map<String, String[]> getReflectionMapForSignature(String signature) {
		return reflectionMaps.get(signature);
	}

	public String replacePlaceHolders(String text) {
		return parser.replaceInlineExpression(text);
	}
}
