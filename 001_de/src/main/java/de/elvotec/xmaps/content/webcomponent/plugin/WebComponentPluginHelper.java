package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.declaration.validation.StandardActionHelperBasedValidator;
import de.elvotec.idea.bb.declaration.validation.Validator;
import de.elvotec.idea.bb.declaration.validation.ValidatorFactory;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterModel;
import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterObject;
import de.elvotec.idea.bb.weblet.support.mvc.tree.DefaultTreeObject;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeModel;
import de.elvotec.idea.bb.weblet.support.mvc.tree.TreeNode;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.uuid.UUIDFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.webcomponent.Parameter;
import de.elvotec.xmaps.content.webcomponent.WebComponentController;
import de.elvotec.xmaps.content.webcomponent.WebComponentTreeObject;
import de.elvotec.xmaps.content.webcomponent.WebModuleData;
import de.elvotec.xmaps.content.webcomponent.WebModuleTreeObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Standard utilities for the web component plugin XWebCompPlugin and all its compontents
 *
 */
@RevisionInfo(
		revision = "$Revision: 68914 $", 
		name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentPluginHelper {

	private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/** String for the version control system. */
	public static final String XMLCREATORVERSION = "$Revision: 68914 $";

	/**
	 *
	 * Reads all available projects
	 *
	 * @param session
	 *            the current WebletSession
	 * @return array of project names
	 */
	@SuppressWarnings("unchecked")
	public static String[] getAllProjects(WebletSession session) {

		try {
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.WS_INFOSERVICE, "GetProjectNames", null);
			IoletResponse response = session.executeIoletRequest(request);
			Object[] names = (Object[]) response.getParameter("result");
			if (names != null) {
				String[] projects = new String[names.length];
				for (int i = 0; i < names.length; i++) {
					projects[i] = (String) names[i];
				}
				return projects;
			}
		} catch (Exception e) {
			// Any failure, including a missing service or a non-String entry, gives an empty
			// project list, and the error is logged only at info level.
			logLogger.info("", e);
		}
		return new String[0];
	}

	/**
	 *
	 * Reads all web components for an project from the database
	 *
	 * @param session
	 *            the current WebletSession
	 * @param project
	 *            project to read the web components
	 * @return list of web components of this projects
	 */
	public static List<WebComponentTreeObject> getWebComponents(WebletSession session, String project) {
		List<WebComponentTreeObject> list = new ArrayList<>();

		Attribute projectComponentsAttr = WebComponentController.getDialogDataFromDb(session, project);

		Iterator<Attribute> iter = BAO.Attribute().getChildIterator(projectComponentsAttr);
		while (iter.hasNext()) {
			Attribute compRootAttr = iter.next();
			WebComponentTreeObject componentData = WebComponentTreeObject.newInstance(compRootAttr);
			componentData.setProject(project);
			list.add(componentData);
		}

		return list;
	}

	/**
	 *
	 * Reads a single web component from the database
	 *
	 * @param session
	 *            the current WebletSession
	 * @param project
	 *            project of the web component
	 * @param name
	 *            name of the web component
	 * @return the web component based on the identified project and name
	 */
	public static WebComponentTreeObject getWebComponent(WebletSession session, String project, String name) {
		WebComponentTreeObject target = null;
		Attribute projectComponentsAttr = WebComponentController.getDialogDataFromDb(session, project);

		Iterator iter = BAO.Attribute().getChildIterator(projectComponentsAttr);
		while (iter.hasNext()) {
			Attribute compRootAttr = (Attribute) iter.next();
			WebComponentTreeObject componentData = WebComponentTreeObject.newInstance(compRootAttr);
			// The first component whose name matches exactly is returned. The result is null when
			// none matches, and getName must not be null.
			if (componentData.getName().equals(name)) {
				componentData.setProject(project);
				target = componentData;
				break;
			}
		}
		return target;
	}

	/**
	 *
	 * Load all web components from all projects on this Content Management Server instance
	 *
	 * @param session
	 *            the current WebletSession
	 * @return a Map with all web components with key project:name
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, WebComponentTreeObject> getAllWebComponents(WebletSession session) {

		// The component map is built once and shared through the ObjectNamingService under a fixed
		// key. Every later call in any session gets the same map, so projects and components added
		// afterwards do not appear until that binding is replaced.
		Map<String, WebComponentTreeObject> map = (Map<String, WebComponentTreeObject>) ObjectNamingService.getInstance()
				.lookup("cps.web.component.ons.key");

		if (map == null) {

			// Second lookup under the service monitor, so that two threads which both missed the
			// first lookup do not both build and bind a map. The first, unsynchronised lookup
			// keeps the common cached case free of locking.
			synchronized (ObjectNamingService.getInstance().getMonitor()) {

				map = (Map<String, WebComponentTreeObject>) ObjectNamingService.getInstance()
						.lookup("cps.web.component.ons.key");

				if (map == null) {
					// ListOrderedMap keeps insertion order. Because entries are put in render-name
					// order, iterating the map gives components sorted by render name across all
					// projects.
					map = new ListOrderedMap();

					// get all projects on the Content Management Server
					String[] projects = WebComponentPluginHelper.getAllProjects(session);

					// load web components for all projects in the list
					List<WebComponentTreeObject> globalList = new ArrayList<>();
					for (int j = 0; j < projects.length; j++) {
						globalList.addAll(WebComponentPluginHelper.getWebComponents(session, projects[j]));
					}

					// sort the list with all components of all projects in
					// ascending order
					Collections.sort(globalList, (o1, o2) -> o1.getRenderName().compareTo(o2.getRenderName()));
					
					// write the sorted list into the map in the format
					// project:name
					for (WebComponentTreeObject element : globalList) {
						// Keys have the form project:name, for example "shop:search". If two
						// entries share a key, the later element replaces the value and the map
						// does not grow.
						String key = element.getProject() + ":" + element.getName();
						map.put(key, element);
					}

					ObjectNamingService.getInstance().bind("cps.web.component.ons.key", map);
				}
			}
		}

		return map;
	};

	/**
	 * Create a tree model with all web components as root, sub components and
	 * modules of the component
	 *
	 * @param session
	 *            The current WebletSession
	 * @return the created tree model
	 */
	public static TreeModel createTreeModel(WebletSession session) {
		DefaultTreeObject rootObject = new DefaultTreeObject();

		CisResourceBundle bundle = session.getResourceBundle();
		String rootTitle = bundle.get("hfl_XWCP_webComponent");
		rootObject.setRenderName(rootTitle);
		TreeNode rootNode = new TreeNode("root", rootObject);

		Map<String, WebComponentTreeObject> map = WebComponentPluginHelper.getAllWebComponents(session);
		for (Entry<String, WebComponentTreeObject> entry : map.entrySet()) {
			String key = entry.getKey();

			// token[0] is the text before the first ':', which is the project only as long as the
			// project name itself has no colon. The component part is taken from the object rather
			// than from the key.
			String[] token = key.split(":");

			WebComponentTreeObject obj = entry.getValue();
			String cmpName = token[0] + ":" + obj.getName();
			// Tree node ids are "project:component", and module nodes extend them to
			// "project:component:module". The session attribute used for the selection below must
			// use the same form.
			TreeNode node = new TreeNode(cmpName, obj);

			Map<String, WebModuleTreeObject> modules = obj.getWebModules();
			// Components without any module are left out of the tree, but their modules loop still
			// runs on a detached node.
			if (modules.size() > 0) {
				rootNode.add(node);
			}
			for (WebModuleTreeObject data : modules.values()) {

				TreeNode moduleNode = new TreeNode(cmpName + ":" + data.getName(), data);
				node.add(moduleNode);

			}
		}

		TreeModel tree = new TreeModel(rootNode);

		// Select the previously selected web module, if any
		String selectedWebModule = (String) session.getAttribute("btWebModuleSelected");
		if (selectedWebModule != null) {
			// The stored id is the full "project:component:module" path. getSelectedWebModule
			// keeps only the text after the last ':'.
			tree.selectNodes(selectedWebModule);
		}
		return tree;
	}

	/**
	 * Returns all available parameters of the selected web component when
	 * changing the selection in the jstree
	 *
	 * @param session
	 *            the current WebletSession
	 * @param node
	 *            the selected node in the tree
	 * @return Map of parameter names to Parameter objects
	 */
	public static Map<String, Parameter> getParametersForWebComponent(WebletSession session, TreeNode node) {
		Map<String, Parameter> map = new ListOrderedMap();
		Object userObject = node.getUserObject();
		if (userObject instanceof WebModuleTreeObject) {
			WebModuleTreeObject moduleData = (WebModuleTreeObject) userObject;
			// The module or component map is returned directly, so changes made by the caller
			// affect that object. Other node types give a new empty map.
			map = moduleData.getParameters();
		} else if (userObject instanceof WebComponentTreeObject) {
			WebComponentTreeObject moduleData = (WebComponentTreeObject) userObject;
			map = moduleData.getParameters();
		}
		return map;
	}

	/**
	 * Get all parameters for the web module from the database and store these
	 * parameters in a SimpleParameterModel for the Echt renderer
	 *
	 * @param session
	 *            the current WebletSession
	 * @param source
	 *            parameters of the dialog
	 * @return filled SimpleParameterModel for the Echt renderer
	 */
	public static SimpleParameterModel getParameterModel(WebletSession session, Map<String, Parameter> source) {
		String cmsLanguage = getCMSLanguageId(session);

		SimpleParameterModel model = new SimpleParameterModel();
		for (Entry<String, Parameter> entry : source.entrySet()) {

			String name = entry.getKey();
			Parameter param = entry.getValue();

			WebModuleParameterObject o = new WebModuleParameterObject();
			o.setValueType(param.getValueType());
			o.setValueExpression(param.getValueExpression());
			o.setName(param.getName());
			o.setLocalisedName(param.getLocalisedName(cmsLanguage));

			o.setDescription(param.getDescription());
			o.setLocalisedDescription(param.getLocalisedDescription(cmsLanguage));
			o.setDefaultValue(param.getDefaultValue());
			// Every parameter starts out visible, optional and changeable. Stored flags are
			// applied later, in mergeSimpleParameterModelWithCurrent.
			o.setVisible(true);
			o.setMandatory(false);
			o.setChangeable(true);
			model.addParameter(name, o);
		}

		return model;
	}

	/**
	 * Get all parameters for the web module from the database and store these
	 * parameters in a SimpleParameterModel for the Echt renderer
	 *
	 * @param session
	 *            the current WebletSession
	 * @param node
	 *            current selected component in the dialog
	 * @return filled SimpleParameterModel for the Echt renderer
	 */
	public static SimpleParameterModel getParameterModelForWebComponent(WebletSession session, TreeNode node) {
		String cmsLanguage = getCMSLanguageId(session);

		SimpleParameterModel model = new SimpleParameterModel();
		Object userObject = node.getUserObject();
		// Only module nodes give parameters. Any other node gives an empty model.
		if (userObject instanceof WebModuleTreeObject) {

			WebModuleTreeObject moduleData = (WebModuleTreeObject) userObject;
			Map<String, Parameter> source = moduleData.getParameters();
			for (Entry<String, Parameter> entry : source.entrySet()) {

				String name = entry.getKey();
				Parameter param = entry.getValue();

				WebModuleParameterObject o = new WebModuleParameterObject();
				o.setValueType(param.getValueType());
				o.setValueExpression(param.getValueExpression());
				o.setName(param.getName());
				o.setLocalisedName(param.getLocalisedName(cmsLanguage));

				o.setDescription(param.getDescription());
				o.setLocalisedDescription(param.getLocalisedDescription(cmsLanguage));

				o.setDefaultValue(param.getDefaultValue());

				o.setVisible(true);
				o.setMandatory(false);
				o.setChangeable(true);
				model.addParameter(name, o);

			}

		}

		return model;
	}

	/**
	 * Create the plugin XML for output generation
	 *
	 * @param session
	 *            the current WebletSession
	 * @param encoding
	 *            response encoding
	 * @param readyForPublication
	 *            if the create XML is ready for publication
	 * @return The XML data
	 */
	public static String createXML(
			WebletSession session,
			String encoding,
			boolean readyForPublication,
			String projectName) {

		String xmlVersion = "1.0";

		Object obj = session.getAttribute("xwebcompplugin.model");

		String xml = "";
		SimpleParameterModel model = (SimpleParameterModel) obj;

		String componentName = WebComponentPluginHelper.getSelectedWebComponent(session);
		String moduleName = WebComponentPluginHelper.getSelectedWebModule(session);

		// Nothing is built unless both a component and a module are selected in the session. In
		// that case an empty string is returned.
		if (componentName != null && moduleName != null) {
			Document doc = DOMHelper.newDocument();
			final String NAMESPACE1 = "http://www.elvotec.de";
			Element root = doc.createElementNS(NAMESPACE1, "placeholder");
			// The default namespace must be declared explicitly as an attribute, because the
			// pretty printer writes the namespace only if it appears as an xmlns attribute.
			root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", NAMESPACE1);
			root.setAttribute("version", xmlVersion);
			doc.appendChild(root);

			// creating the response part
			Element response = doc.createElement("response");
			response.appendChild(WebComponentPluginHelper.createParameterElement(doc,
					"publication-enabled",
					Boolean.toString(readyForPublication)));
			response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "rdeSessionID", session.getId()));
			response.appendChild(
					WebComponentPluginHelper.createParameterElement(
							doc,
							"rdeLogin",
							session.getSessionUserData().getUser().getLogin()));
			response.appendChild(
					WebComponentPluginHelper.createParameterElement(
							doc,
							"rdeVersion",
							"Version " + BuildProperties.getVersion()));
			response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "xmlVersion", xmlVersion));
			response.appendChild(
					WebComponentPluginHelper.createParameterElement(
							doc,
							"xmlCreatorVersion",
							WebComponentPluginHelper.XMLCREATORVERSION));
			root.appendChild(response);

			// creating the preview part
			Element preview = doc.createElement("preview");

			// The preview markup is URI-encoded before it goes into the CDATA section, so no "]]>"
			// sequence or raw markup can end up inside it.
			CDATASection cdata = doc.createCDATASection(
					WebComponentPluginHelper.createPreviewContent(componentName, moduleName, encoding));
			preview.appendChild(cdata);
			root.appendChild(preview);

			// creating the page output part
			Element generate = doc.createElement("publish");

			final String NAMESPACE2 = "http://www.elvotec.de/rde/ns/dm";
			Element webComponent = doc.createElementNS(NAMESPACE2, "webcomponent");
			webComponent.setPrefix("rde-dm");
			webComponent.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:rde-dm", NAMESPACE2);
			webComponent.setAttribute("component", componentName);
			webComponent.setAttribute("module", moduleName);
			if (projectName != null) {
				// The escaped project name is also what getWebComponentAttributesFromXML returns,
				// and that method does not decode it.
				projectName = encodeUnallowedChars(projectName);
				webComponent.setAttribute("project", projectName);
			}

			// add a UUID for dynamic elements
			UUIDFactory uuidFactory = Startup.getDiscoverSingleton().get(UUIDFactory.class);
			String uuid = uuidFactory.nextUUID();
			webComponent.setAttribute("instance", uuid);

			// add all parameters for dynamic elements
			if (model != null) {
				Set<String> parameters = model.getParameterNames();
				Iterator<String> i = parameters.iterator();
				while (i.hasNext()) {
					String name = i.next();
					// The model in the session must hold only WebModuleParameterObject values, or
					// this cast fails.
					WebModuleParameterObject o = (WebModuleParameterObject) model.getParameterValue(name);

					Element e = WebComponentPluginHelper
							.createParameterElementForDynament(doc, o.getName(), o.getValue());
					webComponent.appendChild(e);
				}
			}
			generate.appendChild(webComponent);
			root.appendChild(generate);

			// creating the config part
			Element config = doc.createElement("config");
			root.appendChild(config);

			// add the plugin config
			Element pluginConfig = doc.createElement("plugin-config");
			config.appendChild(pluginConfig);

			if (model != null) {
				Set<String> parameters = model.getParameterNames();
				Iterator<String> i = parameters.iterator();

				while (i.hasNext()) {
					String name = i.next();
					WebModuleParameterObject o = (WebModuleParameterObject) model.getParameterValue(name);

					Element e = WebComponentPluginHelper.createParameterElement(doc, o);
					pluginConfig.appendChild(e);
				}
			}

			// print the formatted XML
			xml = DOMHelper.prettyPrint(doc, encoding);

		}
		return xml;
	}

	/**
	 * Returns the content which will be rendered on client side with the
	 * element name of the default module to be called.
	 *
	 * @param componentName
	 *            name of the component
	 * @param moduleName
	 *            name of the module
	 * @param encoding
	 *            response encoding
	 * @return string which represents the content
	 */
	private static String createPreviewContent(String componentName, String moduleName, String encoding) {
		StringBuilder buf = new StringBuilder();
		buf.append("<div class=\"liveserver-element\" element-name=\"")
				.append(componentName)
				.append("-")
				.append(moduleName)
				.append("\">")
				.append("</div>");

		return WebComponentPluginHelper.encode(buf.toString(), encoding);
	}

	/**
	 * A helper method which creates a parameter element element with two
	 * attributes : name and value where name and value are the given String
	 * parameters
	 *
	 * @param doc
	 *            the document factory object
	 * @param name
	 *            name of the element
	 * @param value
	 *            value of the element
	 *
	 * @return the parameter element
	 */
	public static Element createParameterElement(Document doc, String name, String value) {
		Element element = doc.createElement("param");
		element.setAttribute("name", WebComponentPluginHelper.encodeUnallowedChars(name));
		element.setAttribute("value", WebComponentPluginHelper.encodeUnallowedChars(value));
		return element;
	}

	/**
	 * A helper method which creates a dynament parameter element with the
	 * attribute name and the value as text content, where name and value are
	 * the given String parameters
	 *
	 * @param doc
	 *            the document factory object
	 * @param name
	 *            name of the element
	 * @param value
	 *            value of the element
	 *
	 * @return the parameter element
	 */
	private static Element createParameterElementForDynament(Document doc, String name, String value) {

		final String NAMESPACE2 = "http://www.elvotec.de/rde/ns/dm";
		Element element = doc.createElementNS(NAMESPACE2, "param");
		element.setPrefix("rde-dm");
		element.setAttribute("name", WebComponentPluginHelper.encodeUnallowedChars(name));

		// Value
		Node text = doc.createTextNode(WebComponentPluginHelper.encodeUnallowedChars(value));
		element.appendChild(text);

		return element;
	}

	/**
	 * Create a parameter element from a given parameter object
	 *
	 * @param doc
	 *            the document factory object
	 * @param obj
	 *            WebModuleParameterObject to read data from
	 *
	 * @return the parameter element
	 */
	private static Element createParameterElement(Document doc, WebModuleParameterObject obj) {
		Element element = doc.createElement("param");
		element.setAttribute("name", WebComponentPluginHelper.encodeUnallowedChars(obj.getName()));
		element.setAttribute("value", WebComponentPluginHelper.encodeUnallowedChars(obj.getValue()));
		element.setAttribute("mandatory", Boolean.toString(obj.isMandatory()));
		element.setAttribute("changeable", Boolean.toString(obj.isChangeable()));
		element.setAttribute("visible", Boolean.toString(obj.isVisible()));

		// The description goes into CDATA already escaped, and createParameterObject decodes it
		// again when reading.
		element.appendChild(doc.createCDATASection(WebComponentPluginHelper.encodeUnallowedChars(obj.getDescription())));

		return element;
	}

	/**
	 * Create a WebModuleParameterObject from a given node (if the node is an
	 * element)
	 *
	 * @param node
	 *            node to read data from
	 *
	 * @return the WebModuleParameterObject
	 */
	private static WebModuleParameterObject createParameterObject(Node node) {

		WebModuleParameterObject o = null;
		if (node instanceof Element) {

			Element element = (Element) node;
			o = new WebModuleParameterObject();
			// getAttribute returns an empty string, not null, for a missing attribute. So the null
			// checks in this method never fail, and a missing boolean attribute reads as false.
			String name = element.getAttribute("name");
			name = WebComponentPluginHelper.decodeUnallowedChars(name);
			if (name != null) {
				o.setName(name);
				o.setLocalisedName(name);
			}
			String value = element.getAttribute("value");
			value = WebComponentPluginHelper.decodeUnallowedChars(value);

			o.setValue(value);
			o.setDefaultValue(value);

			String desc = DOMHelper.getTextValueFromElement(element);
			if (desc != null) {
				desc = WebComponentPluginHelper.decodeUnallowedChars(desc);
				o.setDescription(desc);
				o.setLocalisedDescription(desc);
			}

			String bool = element.getAttribute("mandatory");
			if (bool != null) {
				o.setMandatory(Boolean.valueOf(bool).booleanValue());
			}
			bool = element.getAttribute("changeable");
			if (bool != null) {
				o.setChangeable(Boolean.valueOf(bool).booleanValue());
			}
			bool = element.getAttribute("visible");
			if (bool != null) {
				o.setVisible(Boolean.valueOf(bool).booleanValue());
			}
		}
		return o;
	}

	/**
	 * Parse the web request for all parameters (that previous on the jsp side
	 * changed) and store it into a SimpleParameterModel
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read the parameters from
	 * @return SimpleParameterModel with all parameters for the model
	 */
	public static SimpleParameterModel getSimpleParameterModelFromRequest(WebletSession session,
			WebletRequest request) {
		SimpleParameterModel model = null;

		String[] values = request.getParameterValues("simple.param.names");

		if (values != null) {
			model = new SimpleParameterModel();
			for (int i = 0; i < values.length; i++) {

				WebModuleParameterObject obj = new WebModuleParameterObject();
				String name = values[i];

				obj.setName(name);
				String localisedName = request.getParameter(TempEditParameterObjectRenderer.getLocalisedName(obj));
				obj.setLocalisedName(localisedName);
				String sValueType = request.getParameter(TempEditParameterObjectRenderer.getValueTypeName(obj));
				// A missing or non-numeric value-type field makes parseInt throw
				// NumberFormatException. That exception is not caught here.
				int valueType = Integer.parseInt(sValueType);
				obj.setValueType(valueType);
				String valueExpression = request
						.getParameter(
								TempEditParameterObjectRenderer.getValueExpressionName(obj));
				obj.setValueExpression(valueExpression);
				String inputName = request.getParameter(TempEditParameterObjectRenderer.getInputName(obj));

				// checkboxes may cause that the parameter is null. This is the
				// case if the checkbox is not selected
				if (inputName == null && valueType == 3) {
					inputName = "false";

					// processing the parameter value
				} else if (inputName != null) {
					// Values from the request are stored entity-escaped and trimmed, in the same
					// form createXML writes them.
					inputName = WebComponentPluginHelper.encodeUnallowedChars(inputName);
				}

				obj.setValue(inputName);
				obj.setDefaultValue(inputName);
				String description = request
						.getParameter(TempEditParameterObjectRenderer.getDescriptionName(obj));

				if (description != null && description.length() > 0) {
					description = WebComponentPluginHelper.encodeUnallowedChars(description);
				}
				obj.setDescription(description);
				String localisedDescription = request
						.getParameter(
								TempEditParameterObjectRenderer.getLocalisedDescriptionName(obj));

				obj.setLocalisedDescription(localisedDescription);

				// checkboxes may be creating null for the values
				String bool = request.getParameter(TempEditParameterObjectRenderer.getMandatoryName(obj));
				// Only the exact string "true" sets a flag. An absent field leaves the default set
				// by WebModuleParameterObject.
				if ("true".equals(bool)) {
					obj.setMandatory(true);
				}
				bool = request.getParameter(TempEditParameterObjectRenderer.getChangeableName(obj));
				if ("true".equals(bool)) {
					obj.setChangeable(true);
				}
				bool = request.getParameter(TempEditParameterObjectRenderer.getVisibleName(obj));
				if ("true".equals(bool)) {
					obj.setVisible(true);
				}

				bool = request
						.getParameter(TempEditParameterObjectRenderer.getDeprecatedName(obj));
				if ("true".equals(bool)) {
					obj.setDeprecated(true);
				}

				// The object is added before validation. It stays in the model even when it turns
				// out invalid, and only its valid flag records the result.
				model.addParameter(name, obj);

				boolean valid = true;
				// An empty mandatory value is an error only when the user can both see and change
				// it. Otherwise the type validator decides.
				if (obj.isMandatory() && (obj.getValue() == null || obj.getValue().length() < 1) && obj
						.isChangeable() && obj
								.isVisible()) {
					valid = false;
				}
				if (valid) {
					Validator validator = ValidatorFactory
							.getValidator(StandardActionHelperBasedValidator.class.getName());
					valid = validator.validate(obj.getValueType(), obj.getValueExpression(), obj.getValue());
				}
				obj.setValid(valid);

			}

		}

		return model;
	}

	/**
	 * Checks all singe parameter objects if they are valid
	 *
	 * @param model
	 *            SimpleParameterModel to check
	 * @return <code>true</code> if all values are valid otherwise
	 *         <code>false</code>
	 */
	public static boolean validateModel(SimpleParameterModel model) {

		Set<String> names = model.getParameterNames();
		// A null name set counts as invalid. An empty set counts as valid, because the loop never
		// runs.
		if (names == null) {
			return false;
		}
		Iterator<String> i = names.iterator();
		while (i.hasNext()) {
			String name = i.next();
			SimpleParameterObject obj = model.getParameterValue(name);
			if (!obj.isValid()) {
				return false;
			}

		}

		return true;
	}

	/**
	 * Get the parameter names from the database to create a
	 * SimpleParameterModel for the Echt renderer
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param attributes
	 *            Attribute of the current object
	 * @return SimpleParameterModel with all parameters for the model
	 */
	public static SimpleParameterModel getSimpleParameterModelFromDb(
			WebletSession session,
			WebletRequest request,
			String[] attributes) {
		String cmsLanguage = getCMSLanguageId(session);

		SimpleParameterModel model = null;

		// Expects at least three entries in the order component, module, project, as returned by
		// getWebComponentAttributesFromXML. Returns null when the component is not found.
		String webcomponent = attributes[0];
		String webmodule = attributes[1];
		String project = attributes[2];

		WebComponentTreeObject obj = getWebComponent(session, project, webcomponent);
		if (obj != null) {

			model = new SimpleParameterModel();

			// A module that no longer exists in the component gives no parameters.
			WebModuleData data = obj.getWebModule(webmodule);
			Map<String, Parameter> source = data != null ? data.getParameters() : Collections.emptyMap();

			for (Entry<String, Parameter> entry : source.entrySet()) {
				String name = entry.getKey();
				Parameter param = entry.getValue();

				WebModuleParameterObject o = new WebModuleParameterObject();
				o.setName(param.getName());
				o.setLocalisedName(param.getLocalisedName(cmsLanguage));
				o.setDescription(param.getDescription());
				o.setLocalisedDescription(param.getLocalisedDescription(cmsLanguage));
				o.setDefaultValue(param.getDefaultValue());
				o.setValueType(param.getValueType());
				o.setValueExpression(param.getValueExpression());

				o.setVisible(true);
				o.setMandatory(false);
				o.setChangeable(true);
				model.addParameter(name, o);

			}

		}

		return model;
	}

	/**
	 * Replace the default values for the parameters that already exists check if
	 * the current parameters from the xml still exists
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param requestModel
	 *            SimpleParameterModel from the current selected module
	 * @param attributes
	 *            Attribute of the current object
	 * @return SimpleParameterModel with all parameters for the model
	 */
	public static SimpleParameterModel mergeSimpleParameterModelWithCurrent(
			WebletSession session, WebletRequest request,
			SimpleParameterModel requestModel,
			String[] attributes) {

		// The fresh model comes from the database, and values saved in the element are laid over
		// it. Without the component, every saved parameter is kept as deprecated.
		SimpleParameterModel model = getSimpleParameterModelFromDb(session, request, attributes);
		if (model == null) {
			model = new SimpleParameterModel();
		}

		// now check of old parameters that do not exist anymore
		Set<String> parameterNames = requestModel.getParameterNames();
		Iterator<String> i = parameterNames.iterator();
		while (i.hasNext()) {
			String name = i.next();

			WebModuleParameterObject requestObj = (WebModuleParameterObject) requestModel.getParameterValue(name);

			WebModuleParameterObject obj = (WebModuleParameterObject) model.getParameterValue(name);
			// A parameter that is saved in the element but no longer defined in the database is
			// kept and marked deprecated. It gets value type 1 and an empty expression, so its old
			// value is preserved.
			if (obj == null) {
				requestObj.setDeprecated(true);
				requestObj.setValueType(1);
				requestObj.setValueExpression("");
				model.addParameter(name, requestObj);
			} else {
				// The database supplies type, expression and localised texts. Everything the user
				// set comes from the saved element.
				obj.setChangeable(requestObj.isChangeable());
				obj.setDefaultValue(requestObj.getDefaultValue());
				obj.setMandatory(requestObj.isMandatory());
				obj.setName(requestObj.getName());
				obj.setValid(requestObj.isValid());
				obj.setValue(requestObj.getValue());
				obj.setVisible(requestObj.isVisible());
				model.addParameter(name, obj);
			}

		}

		return model;
	}

	/**
	 * Read the current SimpleParameterModel from the xml
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param xml
	 *            xml in the element
	 * @return SimpleParameterModel with all parameters for the model
	 * @throws InvalidElementXMLException
	 *             if no valid xml was given
	 */
	public static SimpleParameterModel getSimpleParameterModelFromXML(WebletSession session,
			WebletRequest request,
			String xml) throws InvalidElementXMLException {

		SimpleParameterModel model = new SimpleParameterModel();

		if (xml != null && xml.length() > 0) {

			try {
				DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, true);
				// Rejects any DOCTYPE, so the parsed XML cannot declare or pull in external
				// entities.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder builder = factory.newDocumentBuilder();

				// the xml is filled for the first time --> read the data
				// from the xml
				Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

				// A missing config or plugin-config element shows up as a NullPointerException,
				// which the catch below turns into InvalidElementXMLException.
				Element config = DOMHelper.getChildElementByName(doc.getDocumentElement(), "config");

				Element configPlugin = DOMHelper.getChildElementByName(config, "plugin-config");
				NodeList parameterElements = configPlugin.getChildNodes();
				for (int i = 0; i < parameterElements.getLength(); i++) {
					Node node = parameterElements.item(i);
					// Whitespace text nodes between the param elements give null and are skipped.
					WebModuleParameterObject o = WebComponentPluginHelper.createParameterObject(node);
					if (o != null) {
						// Parameters are keyed by their decoded name. A later element with the
						// same name replaces an earlier one.
						model.addParameter(o.getName(), o);
					}
				}

			} catch (ParserConfigurationException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reaseon: " + e.getMessage(), e);
			} catch (SAXException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reaseon: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reaseon: " + e.getMessage(), e);
			} catch (NullPointerException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reaseon: Nullpointer cause of missing element: " + e.getMessage(),
						e);
			}
		}
		return model;
	}

	/**
	 * Get the current selected webmodule name
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param xml
	 *            xml in the element
	 * @return name of the web module
	 * @throws InvalidElementXMLException
	 *             if no valid xml was given
	 */
	public static String getWebModuleNameFromXML(WebletSession session,
			DSWebletRequest request,
			String xml) throws InvalidElementXMLException {

		String webmodule = null;

		if (xml != null && xml.length() > 0) {

			try {
				DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder builder = factory.newDocumentBuilder();

				// the xml is filled for the first time --> read the data
				// from the xml
				Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

				Element publish = DOMHelper.getChildElementByName(doc.getDocumentElement(), "publish");
				Element webComponent = getChildElementByName(publish,
						"webcomponent",
						"http://www.elvotec.de/rde/ns/dm");

				webmodule = webComponent.getAttribute("module");

			} catch (ParserConfigurationException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reason: " + e.getMessage() + " Charset: " + request.getCharset()
								+ " Encoding: " + request.getCharacterEncoding(),
						e);
			} catch (SAXException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reason: " + e.getMessage() + " Charset: " + request.getCharset()
								+ " Encoding: " + request.getCharacterEncoding(),
						e);
			} catch (IOException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (NullPointerException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reason: Nullpointer cause of missing element: " + e.getMessage(),
						e);
			}
		}

		// Returns null for empty or null xml. decodeUnallowedChars passes null through unchanged.
		webmodule = WebComponentPluginHelper.decodeUnallowedChars(webmodule);

		return webmodule;
	}

	/**
	 * Returns a sub element from the parent with name and namespace.
	 *
	 * @param parent
	 *            {@link Element} to search in
	 * @param name
	 *            name of the element
	 * @param namespace
	 *            namespace of the element
	 * @return sub {@link Element}
	 * @throws InvalidElementXMLException
	 *             if no element was found
	 */
	private static Element getChildElementByName(Element parent, String name, String namespace)
			throws InvalidElementXMLException {

		// Searches all descendants, not only direct children, and uses the first match in document
		// order.
		NodeList nodes = parent.getElementsByTagNameNS(namespace, name);

		if (nodes.getLength() < 1) {
			throw new InvalidElementXMLException("No valid element xml given. Reason: No webcomponent Element.");
		}

		Node node = nodes.item(0);
		if (node instanceof Element) {
			return (Element) node;
		}
		throw new InvalidElementXMLException("No valid element xml given. Reason: Invalid node.");
	}

	/**
	 * Get the current selected web component name from a xml
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param xml
	 *            xml in the element
	 * @return name of the web component
	 * @throws InvalidElementXMLException
	 *             if no valid xml was given
	 */
	public static String getWebComponentNameFromXML(WebletSession session,
			WebletRequest request,
			String xml) throws InvalidElementXMLException {

		String webmodule = null;

		if (xml != null && xml.length() > 0) {

			try {
				DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder builder = factory.newDocumentBuilder();

				// the xml is filled for the first time --> read the data
				// from the xml
				Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

				Element publish = DOMHelper.getChildElementByName(doc.getDocumentElement(), "publish");
				Element webComponent = getChildElementByName(publish,
						"webcomponent",
						"http://www.elvotec.de/rde/ns/dm");

				webmodule = webComponent.getAttribute("component");

			} catch (ParserConfigurationException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (SAXException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (NullPointerException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reason: Nullpointer cause of missing element: " + e.getMessage(),
						e);
			}
		}

		webmodule = WebComponentPluginHelper.decodeUnallowedChars(webmodule);

		return webmodule;
	}

	/**
	 * Get the component, module and project of the web component from a xml
	 *
	 * @param session
	 *            the current WebletSession
	 * @param request
	 *            the current WebletRequest to read parameters from
	 * @param xml
	 *            xml in the element
	 * @return array with component name, module name and project name
	 * @throws InvalidElementXMLException
	 *             if no valid xml was given
	 */
	public static String[] getWebComponentAttributesFromXML(WebletSession session,
			WebletRequest request,
			String xml) throws InvalidElementXMLException {

		String[] attributes = new String[3];

		if (xml != null && xml.length() > 0) {

			try {
				DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, true);
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

				DocumentBuilder builder = factory.newDocumentBuilder();

				// the xml is filled for the first time --> read the data
				// from the xml
				Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));

				Element publish = DOMHelper.getChildElementByName(doc.getDocumentElement(), "publish");
				Element webComponent = getChildElementByName(publish,
						"webcomponent",
						"http://www.elvotec.de/rde/ns/dm");

				attributes[0] = webComponent.getAttribute("component");
				attributes[1] = webComponent.getAttribute("module");
				attributes[2] = webComponent.getAttribute("project");
			} catch (ParserConfigurationException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (SAXException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new InvalidElementXMLException("No valid element xml given. Reason: " + e.getMessage(), e);
			} catch (NullPointerException e) {
				throw new InvalidElementXMLException(
						"No valid element xml given. Reason: Nullpointer cause of missing element: " + e.getMessage(),
						e);
			}
		}

		// Returns three nulls when xml is null or empty. Parsed values are still entity-escaped.
		return attributes;
	}

	/**
	 * URI-encodes the given String and additionally replaces the apostrophe
	 * with its hex code. The methode is a wrapper for
	 * {@link URIHelper#encode(String, String)}.
	 *
	 * @param s
	 *            Orignal input String.
	 * @param encoding
	 *            Encoding of the browser.
	 * @return Escaped output String.
	 */
	public static String encode(String s, String encoding) {
		// Null and empty input give an empty string. An unknown encoding also gives an empty
		// string, and the error is logged only at trace level.
		if (s == null || s.length() <= 0) {
			return "";
		}

		try {
			s = URIHelper.encode(s, encoding);
			// URIHelper leaves the apostrophe as it is. It is hex-escaped here so that the value
			// can sit inside single-quoted markup.
			s = s.replaceAll("'", "%27");
			return s;
		} catch (final UnsupportedEncodingException e) {
			logLogger.trace("WebComponentPluginHelper.encode", e);
		}

		return "";
	}

	/**
	 * Decodes the given URI-encoded text with the given encoding. The methode is
	 * a wrapper for {@link URIHelper#decode(String, String)}.
	 *
	 * @param s
	 *            String with encoded characters.
	 * @param encoding
	 *            encoding, which must be used for decoding.
	 * @return decoded String.
	 */
	public static String decode(String s, String encoding) {
		if (s == null || s.length() <= 0) {
			return "";
		}

		try {
			s = URIHelper.decode(s, encoding);
			return s;
		} catch (final UnsupportedEncodingException e) {
			logLogger.trace("WebComponentPluginHelper.decode", e);
		}

		return "";
	}

	/**
	 * Encode all standard characters which are not allowed in the xml string.
	 *
	 * @param source
	 *            Text to be encoded.
	 * @return replaced Text
	 */
	public static String encodeUnallowedChars(String source) {
		// Escapes ', <, >, " and % as entities, then trims surrounding whitespace, so leading and
		// trailing spaces are lost. Example: " 50% <b> " becomes "50&#37; &lt;b&gt;". Null and
		// empty input come back unchanged. '&' is not escaped, so text that already contains
		// "&lt;" reads back as "<" after decodeUnallowedChars. None of the patterns contain regex
		// metacharacters, so replaceAll acts as a plain replace here.
		if (source != null && source.length() > 0) {
			source = source.replaceAll("'", "&apos;");
			source = source.replaceAll("<", "&lt;");
			source = source.replaceAll(">", "&gt;");
			source = source.replaceAll("\"", "&quot;");
			source = source.replaceAll("%", "&#37;");
			source = source.trim();
		}
		return source;
	}

	/**
	 * Decode all standard characters which are not allowed in the xml string.
	 *
	 * @param source
	 *            Text to be decoded.
	 * @return replaced Text
	 */
	public static String decodeUnallowedChars(String source) {

		// Undoes encodeUnallowedChars entity by entity and also trims. The round trip gives back
		// the original only if that text had no surrounding whitespace and contained none of these
		// entity strings itself. Null and empty input come back unchanged.
		if (source != null && source.length() > 0) {
			source = source.replaceAll("&apos;", "'");
			source = source.replaceAll("&lt;", "<");
			source = source.replaceAll("&gt;", ">");
			source = source.replaceAll("&quot;", "\"");
			source = source.replaceAll("&#37;", "%");
			source = source.trim();
		}

		return source;
	}

	/**
	 * Returns the currently selected webcomponent for a session.
	 *
	 * @param session
	 *            current session
	 * @return name of web component
	 */
	public static String getSelectedWebComponent(WebletSession session) {
		String webcomponent = (String) session.getAttribute("btWebComponentSelected");
		if (webcomponent != null && webcomponent.length() > 0) {
			// The session value can be a full "project:component" path. Only the part after the
			// last ':' is returned.
			int index = webcomponent.lastIndexOf(':');
			if (index > -1) {
				webcomponent = webcomponent.substring(index + 1);
			}
		}
		return webcomponent;
	}

	/**
	 * Returns the currently selected web module for a session.
	 *
	 * @param session
	 *            current session
	 * @return name of web module
	 */
	public static String getSelectedWebModule(WebletSession session) {
		String webmodule = (String) session.getAttribute("btWebModuleSelected");
		if (webmodule != null && webmodule.length() > 0) {
			int index = webmodule.lastIndexOf(':');
			if (index > -1) {
				webmodule = webmodule.substring(index + 1);
			}
		}
		return webmodule;
	}

	/**
	 * Keeps a separate web form per calling weblet: on the first call the
	 * current web form of the session is stored under the alias, on later calls
	 * the stored web form is set as the current one again.
	 *
	 * @param session
	 *            the current WebletSession
	 * @param alias
	 *            Alias of the calling weblet. The alias is needed in case that
	 *            several web components are on the same window.
	 */
	public static void checkWebForm(WebletSession session, String alias) {
		String sessionKey = alias + ".form";
		WebForm testForm = (WebForm) session.getValue(sessionKey);
		// The first call for an alias stores the current form under that alias. Later calls
		// restore it, so several components in one window each keep their own form.
		if (testForm == null) {
			WebForm form = session.getIdeaSessionData().getWebForm();
			session.putValue(sessionKey, form);
		} else {
			session.getIdeaSessionData().setWebForm(testForm);
		}
	}

	/**
	 * Get the id of the current CMS language
	 *
	 * @param session
	 *            the current WebletSession
	 * @return the id of the current CMS language
	 */
	public static String getCMSLanguageId(WebletSession session) {
		// Maps the session locale to the CMS GUI locale id, which is used to choose localised
		// names and descriptions.
		String language = LocaleHelper.getInstance().getCmsGuiLocaleIdForLocale(session.getLocale());
		return language;
	}

}
