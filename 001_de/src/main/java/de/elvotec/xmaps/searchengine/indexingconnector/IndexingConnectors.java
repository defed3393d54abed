package de.elvotec.xmaps.searchengine.indexingconnector;

import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.configuration.model.DefaultStoreEntry;
import com.weldero.deliveryserver.taskqueue.model.TaskQueueConfiguration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.SearchEngineUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

@RevisionInfo(revision="$Revision: 64471 $", name="$Name: 16.0.0.687_201612052302 $")
public class IndexingConnectors extends DefaultStoreEntry implements IndexingConnectorConstants
{

	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	private final Attribute connectorData;

	private final Map<String, Set<String>> projectIndexingConnectors;

	private final Map<String, TemplateData> templates;

	public IndexingConnectors(Attribute connectorData)
	{
		super();
		this.connectorData = connectorData;
		// This reads connectorData, so it must come after the field is assigned.
		this.projectIndexingConnectors = getProjectIndexingConnectors();
		// This calls IndexingConnectorHelper.getInstance(), which triggers that class's template
		// file load if it has not happened yet.
		this.templates = initTemplateData(connectorData);

	}

	/**
	 * Get set of names of indexing connectors attributes useful for the
	 * specified project
	 * 
	 * @param projectId
	 *            The project ID
	 * @return Set of names of indexing connectors attributes useful for the
	 *         specified project
	 */
	public Set<String> getIndexingConnectorsForProject(String projectId)
	{
		Set<String> result = this.projectIndexingConnectors.get(projectId);
		if (result == null)
			result = Collections.emptySet();
		return result;
	}

	/**
	 * Gets map of sets of active indexing connectors by project ID.
	 * 
	 * @return Map of sets of indexing connectors by project ID
	 */
	private Map<String, Set<String>> getProjectIndexingConnectors()
	{
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		Iterator<Attribute> iter = BAO.Attribute().getChildIterator(this.connectorData);
		while (iter.hasNext())
		{
			Attribute connectorAttr = iter.next();
			Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "active");
			// Inactive connectors, or connectors with no "active" child, are left out of the
			// project map entirely.
			if ((activeAttr != null) && BasicStringTool.isPositive(activeAttr.getValue()))
			{
				// Connector is active and should be used
				Attribute projectsAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "projects");
				if (projectsAttr != null)
				{
					String projects = projectsAttr.getValue();
					// Project lists are comma separated and trimmed. For example "p1, p2" maps
					// both p1 and p2. Empty tokens such as ",," are skipped.
					StringTokenizer st = new StringTokenizer(projects, ",");
					while (st.hasMoreTokens())
					{
						String projectId = st.nextToken().trim();
						Set<String> connectorSet = result.get(projectId);
						if (connectorSet == null)
							connectorSet = new HashSet<String>();
						connectorSet.add(connectorAttr.getName());
						result.put(projectId, connectorSet);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Determines if is there an indexing connector for the specified project ID.
	 * 
	 * @param projectId
	 *            The specified project ID
	 * 
	 * @return true, if exist indexing connector
	 */
	public boolean existIndexingConnectorForProject(String projectId)
	{
		Set<String> connectorSet = this.projectIndexingConnectors.get(projectId);
		boolean result = ((connectorSet != null) && !connectorSet.isEmpty());
		return result;
	}

	/**
	 * Gets the HTTP URL.
	 * 
	 * @param connectorName
	 *            the connector name
	 * 
	 * @return the HTTP URL
	 */
	public String getHttpUrl(String connectorName)
	{
		String result = null;
		Attribute connectorAttr = BAO.Attribute().getChildByNameNoEx(this.connectorData, connectorName);
		if (connectorAttr != null)
		{
			Attribute protocolAttr = BAO.Attribute().getChildByNameNoEx(connectorAttr, "protocol");
			if ((protocolAttr != null) && "HTTP".equals(protocolAttr.getValue()))
			{
				// The URL is read only when the protocol child holds exactly "HTTP". Any other
				// value returns null.
				Attribute urlAttr = BAO.Attribute().getAttributeByNameNoEx(connectorAttr, "protocol_params.http-url");
				if (urlAttr != null)
				{
					result = urlAttr.getValue();
				}
			}
		}
		return result;
	}

	/**
	 * Returns the integer value of protocol relevant for the connector given by
	 * the name
	 * 
	 * @param connectorName
	 *            the name of the connectorName (string from idea)
	 * @return 1 for HTTP, 2 for FTP, 3 for FILE or -1 if the protocol is not
	 *         configured or unknown
	 */
	public int getProtocol(String connectorName)
	{
		int result = -1;
		// Paths are dot separated, so a connector name containing '.' resolves to a different
		// attribute.
		Attribute protocolAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, connectorName + "." + "protocol");
		if (protocolAttr != null)
		{
			String protocol = protocolAttr.getValue();
			if ("HTTP".equals(protocol))
				result = 1;
			else if ("FTP".equals(protocol))
				result = 2;
			else if ("FILE".equals(protocol))
				result = 3;
		}

		return result;

	}

	/**
	 * Returns the value of the pathFile from the file-path parameter
	 * 
	 * @param connectorName
	 *            the name of the connector (string from idea)
	 * @return the value of the pathFile parameter
	 */
	public String getFilePath(String connectorName)
	{
		String result = null;
		Attribute filePathAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData,
				connectorName + "." + "protocol_params" + "." + "file-path");
		if (filePathAttr != null)
		{
			result = filePathAttr.getValue();
		}
		return result;
	}

	/**
	 * Returns the transfer encoding relevant for the connector given by the name
	 * 
	 * @param connectorName
	 *            the name of the connector (string from idea)
	 * @return the transfer encoding or UTF-8 if the transfer encoding is not
	 *         configured or should be guessed
	 */
	public String getEncoding(String connectorName)
	{
		String result = null;
		Attribute transferEncodingAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData,
				connectorName + "." + "transfer-encoding");
		if (transferEncodingAttr != null)
		{
			String transferEncoding = transferEncodingAttr.getValue();
			// "guessEncoding", a missing attribute and a null value all fall through to UTF-8.
			// "lsEncoding" uses the default encoding.
			if (!"guessEncoding".equals(transferEncoding))
			{
				if ("lsEncoding".equals(transferEncoding))
				{
					result = EncodingHelper.getDefaultEncoding();
				}
				else
				{
					result = transferEncoding;
				}
			}
		}

		if (result == null)
		{
			result = "UTF-8";
		}
		return result;
	}

	/**
	 * Returns object encapsulating various attributes relevant for FTP
	 * connection given by connector name
	 * 
	 * @param connectorName
	 *            the name of the connector
	 * @return object encapsulating various relevant attributes
	 */
	public FtpConnectionInfo getFtpConnectionInfo(String connectorName)
	{
		FtpConnectionInfo result = new FtpConnectionInfo();
		String pathPrefix = connectorName + "." + "protocol_params" + ".";
		Attribute hostNameAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, pathPrefix + "ftp-server");
		if (hostNameAttr != null)
		{
			result.setHostName(hostNameAttr.getValue());
		}

		Attribute portAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, pathPrefix + "ftp-port");
		if (portAttr != null)
		{
			result.setPort(portAttr.getValue());
		}

		Attribute timeoutAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, pathPrefix + "ftp-timeout");
		if (timeoutAttr != null)
		{
			result.setTimeout(timeoutAttr.getValue());
		}

		Attribute loginAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, pathPrefix + "ftp-login");
		if (loginAttr != null)
		{
			result.setLogin(loginAttr.getValue());
		}

		Attribute passwordAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, pathPrefix + "ftp-password");
		if (passwordAttr != null)
		{
			result.setPassword(new Password(passwordAttr));
		}

		return result;

	}

	/**
	 * Returns the log level relevant to write to the transfer report.
	 * 
	 * @param connectorName
	 *            The name of the connector
	 * 
	 * @return the transfer log level or 1 if the value is missing or invalid
	 */
	public int getTransferLogLevel(String connectorName)
	{

		Attribute transferLogLevelAttr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData,
				connectorName + "." + "transfer-report-category");
		int result;
		try
		{
			// A missing attribute throws NullPointerException here, which is caught like a parse
			// error and gives 1.
			result = Integer.parseInt(transferLogLevelAttr.getValue());
		}
		catch (Exception e)
		{
			logLogger.info("", e, new Object[] {});
			result = 1;
		}
		return result;

	}

	/**
	 * Gets the all indexing connectors.
	 * 
	 * @return the all indexing connectors
	 */
	public List<String> getAllIndexingConnectors()
	{
		List<String> result = new LinkedList<String>();
		Iterator<Attribute> iter = BAO.Attribute().getChildIterator(this.connectorData);
		while (iter.hasNext())
		{
			Attribute childAttr = iter.next();
			result.add(childAttr.getName());
		}
		return result;
	}

	/**
	 * Gets the trigger XML alias.
	 * 
	 * @param connectorName
	 *            the connector name
	 * 
	 * @return the trigger XML alias
	 */
	public String getTriggerXmlAlias(String connectorName)
	{
		String result = getAttributeValue(connectorName + "." + "trigger-alias");
		return result;
	}

	/**
	 * Gets the attributes value as string.
	 * 
	 * @param path
	 *            the path
	 * 
	 * @return the attributes value as string or <code>null</code> if the
	 *         attribute does not exist
	 */
	private String getAttributeValue(String path)
	{
		String result = null;
		Attribute attr = BAO.Attribute().getAttributeByNameNoEx(this.connectorData, path);
		if (attr != null)
		{
			result = BAO.Attribute().getValue(attr);
		}

		return result;
	}

	/**
	 * Initialize the map of templates from the xml-templates children of all
	 * connectors.
	 * 
	 * @param rootAttr
	 *            the root attribute containing the connectors
	 * @return the map with keys built from connector name and XML alias and
	 *         values as relevant template settings
	 */
	private Map<String, TemplateData> initTemplateData(Attribute rootAttr)
	{
		Map<String, TemplateData> result = new HashMap<String, TemplateData>();

		Iterator<Attribute> iter = BAO.Attribute().getChildIterator(rootAttr);
		while (iter.hasNext())
		{
			Attribute currentEntry = iter.next();
			Attribute xmlTemplatesAttr = BAO.Attribute().getChildByNameNoEx(currentEntry, "xml-templates");
			if (xmlTemplatesAttr != null)
			{
				Iterator<Attribute> itemIter = BAO.Attribute().getChildIterator(xmlTemplatesAttr);
				while (itemIter.hasNext())
				{
					Attribute currentItem = itemIter.next();
					Attribute xmlAliasAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "xml-alias");
					if (xmlAliasAttr != null)
					{
						String xmlAlias = xmlAliasAttr.getValue();
						if ((xmlAlias != null) && (xmlAlias.length() != 0))
						{
							Attribute xmlTemplateAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "xml-template-value");
							if (xmlTemplateAttr != null)
							{
								String templateValue = xmlTemplateAttr.getValue();
								if ((templateValue != null) && (templateValue.length() != 0))
								{
									templateValue = IndexingConnectorHelper.getInstance().unescapeCDATATags(templateValue);

									TemplateData templateData = new TemplateData(templateValue);
									Attribute arbitraryTextAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "alias-arbitrary-text");
									templateData.setArbitraryText(getStringValueFromAttribute(arbitraryTextAttr));
									Attribute deleteSearchEngineTaskAttr = BAO.Attribute().getAttributeByNameNoEx(currentItem,
											"delete-search-engine-task");
									boolean deleteSearchEngineTask = BasicStringTool.isPositive(getStringValueFromAttribute(deleteSearchEngineTaskAttr));
									templateData.setDeleteSearchEngineTask(deleteSearchEngineTask);

									String connectorName = currentEntry.getName();
									String key = buildTemplateKey(connectorName, xmlAlias);
									// A later connector with the same alias under the same
									// connector replaces the earlier one. Items with an empty
									// alias or an empty template are skipped.
									result.put(key, templateData);

								}
							}
						}
					}
				}
			}
		}

		return result;

	}

	/**
	 * Gets string value from the specified attribute.
	 * 
	 * @param attr
	 *            Instance of attribute, can be <code>null</code>.
	 * @return Value stored in attribute, or empty string (<code>null</code> is
	 *         not returned) when value is not specified (attr is null or its
	 *         value is null).
	 */
	public String getStringValueFromAttribute(Attribute attr)
	{
		String result = null;
		if (attr != null)
		{
			result = BAO.Attribute().getValue(attr);
		}
		return (result != null) ? result : "";
	}

	/**
	 * Returns template data for the given connector and XML alias
	 * 
	 * @param connectorName
	 *            the name of the connector
	 * @param xmlAlias
	 *            the XML alias
	 * @return template data
	 */
	public TemplateData getTemplate(String connectorName, String xmlAlias)
	{
		TemplateData result = null;

		if ((connectorName != null) && (connectorName.length() != 0) && (xmlAlias != null) && (xmlAlias.length() != 0))
		{
			String key = buildTemplateKey(connectorName, xmlAlias);
			result = this.templates.get(key);
		}

		return result;

	}

	/**
	 * Builds the template key from the connector name and XML alias.
	 * 
	 * @param connectorName
	 *            the connector name
	 * @param alias
	 *            the XML alias
	 * 
	 * @return the template key
	 */
	private String buildTemplateKey(String connectorName, String alias)
	{
		// The key joins the name and alias with "/####/". A name or alias that contains that
		// sequence could collide with another pair.
		return connectorName + "/####/" + alias;
	}

	/**
	 * Returns the private key relevant for the connector given by the name
	 * 
	 * @param connectorName
	 * @return the private key
	 */
	public Password getPrivateKey(String connectorName)
	{
		// This always returns a Password, even when the attribute is absent.
		return new Password(BAO.Attribute().getAttributeByNameNoEx(this.connectorData, connectorName + "." + "private-key"));

	}

	/**
	 * Returns the trigger interval in milliseconds relevant for the connector
	 * given by the name
	 * 
	 * @param connectorName
	 * @return the trigger interval
	 */
	public long getTriggerInterval(String connectorName)
	{
		long result = -1;
		// This reads minutes and converts them to milliseconds. For example 5 gives 300000.
		// 14400000 is 240 minutes.
		String triggerInterval = getAttributeValue(connectorName + "." + "min-trigger-interval");
		if ((triggerInterval != null) && (triggerInterval.length() != 0))
		{
			try
			{
				result = Long.parseLong(triggerInterval);
				// A configured value of 0 becomes 0 ms and is kept. A bad number, or a negative
				// value whose result is exactly -1, falls back to the default.
				result *= (60 * 1000); // the value in idea is in minutes
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace(Console.ignore);
			}
		}

		// -1 is the marker for "not set or unparsable", so any path that leaves it unchanged uses
		// 240 minutes.
		if (result == -1L)
			result = 14400000L;

		return result;

	}

	/**
	 * Return the smallest time interval (in milliseconds) within the connectors
	 * <code>connectorNames</code>
	 * 
	 * @param connectorNames
	 *            The names of connectorNames separated by "#"
	 * @return the smallest time interval or -1 in the case, when the
	 *         <code>connectorNames</code> string is empty or <code>null</code>
	 */
	public long getMinTriggerInterval(String connectorNames)
	{
		long result = Long.MAX_VALUE;
		// Names that are missing from the configuration still count, with the 240 minute default.
		// A string with only '#' characters returns Long.MAX_VALUE.
		if ((connectorNames != null) && (connectorNames.length() != 0))
		{
			StringTokenizer st = new StringTokenizer(connectorNames, "#");
			while (st.hasMoreTokens())
			{
				String connectorName = st.nextToken();
				long triggerInterval = getTriggerInterval(connectorName);
				if (triggerInterval < result)
				{
					result = triggerInterval;
				}
			}
		}
		else
		// connectorNames is null or empty
		{
			result = -1;
		}
		return result;
	}

	/**
	 * Returns the flag which signals, when the deletion after the creation the
	 * trigger XML should be done after successful transfer of trigger xml
	 * 
	 * @param connectorName
	 * @return flag which signals, when the deletion after the creation the
	 *         trigger XML should be done after successfull transfer of trigger
	 *         xml
	 */
	public boolean getDeleteAfterTriggerXmlDeliveryFlag(String connectorName)
	{

		String attrValue = getAttributeValue(connectorName + "." + "automatically-delete");
		// The two delete flags read the same attribute and match different values, so at most one
		// of them is ever true.
		boolean result = "after-trigger-xml".equals(attrValue);
		return result;

	}

	/**
	 * Returns the flag which signals, when the deletion after the creation the
	 * trigger XML should be done after successfull transfer of all related
	 * content files, images etc.
	 * 
	 * @param connectorName
	 * @return true, if the deletion should be done after successfull transfer of
	 *         content files, else false
	 */
	public boolean getDeleteAfterContentDeliveryFlag(String connectorName)
	{

		String attrValue = getAttributeValue(connectorName + "." + "automatically-delete");
		boolean result = "after-content-delivery".equals(attrValue);
		return result;

	}

	/**
	 * Gets the task queue configuration.
	 * 
	 * @return the task queue configuration list, form the interpretation of
	 *         indexingConnectors attribute value.
	 */
	public List<TaskQueueConfiguration> getTaskQueueConfiguration()
	{
		List<TaskQueueConfiguration> result = new ArrayList<TaskQueueConfiguration>();
		ParameterHandler parameterHandler = new AttributeParameterHandler(this.connectorData, AttributeConstants.Source.USER);
		// Unlike getProjectIndexingConnectors, this reads through a parameter handler with the
		// USER source.
		for (String child : parameterHandler.getChildren(""))
		{
			if (BasicStringTool.isPositive(parameterHandler.getParameter(child + "." + "active")))
			{

				TaskQueueConfiguration taskQueueConfiguration = new TaskQueueConfiguration();
				taskQueueConfiguration.setTaskQueueType(TaskQueueConfiguration.TaskQueueType.INDEXINGCONNECTOR);

				String servers = parameterHandler.getParameter(child + ".servers");

				if (BasicStringTool.isEmptyString(servers))
				{
					// no servers configured
					taskQueueConfiguration.setServers((String[]) null);
				}
				else
				{
					List<String> aliases = new ArrayList<String>();
					// Both '.' and ';' separate server aliases, so an alias containing a dot is
					// split into pieces.
					StringTokenizer tokenizer = new StringTokenizer(servers, ".;");
					while (tokenizer.hasMoreTokens())
					{
						aliases.add(tokenizer.nextToken());
					}
					taskQueueConfiguration.setServers(aliases);
				}

				String projects = parameterHandler.getParameter(child + "." + "projects");

				taskQueueConfiguration.setConnectorName(child);

				List<String> indexingProjects = SearchEngineUtils.getIndexingProjects();

				// An explicit project list is filtered down to projects enabled for indexing. If
				// no list is given, every indexing project is used. A list whose projects are all
				// disabled gives an empty list.
				if (!BasicStringTool.isEmptyString(projects))
				{
					List<String> list = new ArrayList<String>();
					// Projects are split on ',' or ';' and not trimmed, so " p1" never matches.
					// getProjectIndexingConnectors does trim.
					StringTokenizer stringTokenizer = new StringTokenizer(projects, ",;");
					while (stringTokenizer.hasMoreTokens())
					{
						String token = stringTokenizer.nextToken();
						// Remove projects which are not enabled for indexing
						// (but have values)
						if (indexingProjects.contains(token))
							list.add(token);
					}
					taskQueueConfiguration.setProjects(list);
				}
				else
				{
					taskQueueConfiguration.setProjects(indexingProjects);
				}
				taskQueueConfiguration.getConfigurationParameters().setParameter("automatically-delete", parameterHandler.getParameter(child + "." + "automatically-delete"));
				result.add(taskQueueConfiguration);
			}
		}
		return result;
	}

	/**
	 * Does this store entry need to be removed from the store?
	 * 
	 * @param notification
	 *            The Notification that contains the data used to determine if
	 *            this store entry should be deleted
	 * @return true if this store entry needs to be deleted
	 */
	public boolean removeFromStore(Notification notification)
	{
		return containsStringAction(notification, "se-indexing-connector");
	}

}
