package de.elvotec.xmaps.searchengine.indexingconnector;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReadLineLimiter;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

@RevisionInfo(revision="$Revision: 67171 $", name="$Name: 16.0.0.687_201612052302 $")
public class IndexingConnectorHelper
{

	private static final Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

	private static final String SE_DIGEST_SEED = "reddot.searchengine.digest.seed";

	private static final String SE_DIGEST_SEED_DEFAULT = "opentext";

	public static final Object STATUS_MESSAGES_SYNC_OBJ = new Object();

	private static final String XML_TEMPLATES_FILE = "indexing-connector-xml-templates.txt";

	/**
	 * Created eagerly during class initialisation, so the template file is read once, before
	 * config is ever called.
	 */
	private static final IndexingConnectorHelper INSTANCE = new IndexingConnectorHelper();

	private Map<String, String> xmlTemplates;

	private static String digestSeed;

	private static DBDataStore dataStore;

	private IndexingConnectorHelper()
	{
		initTemplates();
	}

	/**
	 * Sets static state shared by every caller. buildDigest and getProcessedStatusMessage read
	 * dataStore, so this must run before either of them is called.
	 */
	public static void config(ServiceConfigContext context)
	{
		digestSeed = context.getProperty(SE_DIGEST_SEED, SE_DIGEST_SEED_DEFAULT);
		dataStore = context.getService(DBDataStore.class);
	}

	/**
	 * Only the seed is refreshed here. dataStore keeps the service set by config.
	 */
	public static void reconfig(ServiceConfiguration context)
	{
		digestSeed = context.getProperty(SE_DIGEST_SEED, SE_DIGEST_SEED_DEFAULT);
	}

	/**
	 * Loads all XML templates from the file
	 * etc/indexing-connector-xml-templates.txt into a map keyed by template
	 * name. Each template starts with its name line and ends with a boundary
	 * line.
	 */
	private void initTemplates()
	{
		xmlTemplates = new HashMap<String, String>();
		File f = new File(FileNames.getConfDir(), XML_TEMPLATES_FILE);
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(f), "UTF-8"));
			String line;
			do
			{
				// The first line of each block is taken as the template name, so the file must not
				// start with a blank line. At end of file this returns null and a null key is
				// stored with an empty template.
				String templateName = ReadLineLimiter.readLine(reader, -1);
				StringBuilder sb = new StringBuilder();
				line = ReadLineLimiter.readLine(reader, -1); // line with
																									// template
																									// content
				while (line != null && !"___#indexing-connector-template-boundary#____".equals(line))
				{
					sb.append(line);
					sb.append("\n");
					line = ReadLineLimiter.readLine(reader, -1);
				}
				// If a template name appears more than once, the later block replaces the earlier
				// one.
				xmlTemplates.put(templateName, sb.toString());

			}
			while (line != null);

		}
		catch (FileNotFoundException e)
		{
			fulltextsearchLogger.warn("failed: cannot found the file with indexing connnector XML templates etc/{}",
					new Object[] { XML_TEMPLATES_FILE });
			fulltextsearchLogger.info("Unexpected exception while reading file {}", e, new Object[] { XML_TEMPLATES_FILE });

		}
		catch (IOException e)
		{
			fulltextsearchLogger.warn("failed while reading indexing connnector XML templates etc/{}", new Object[] { XML_TEMPLATES_FILE });
			fulltextsearchLogger.info("Unexpected exception while reading file {}", e, new Object[] { XML_TEMPLATES_FILE });
		}
		finally
		{
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Gets the single instance of IndexingConnectorHelper.
	 * 
	 * @return single instance of IndexingConnectorHelper
	 */
	public static IndexingConnectorHelper getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Build SHA-256 digest for provided connector, project, content id and
	 * language.
	 * 
	 * @param connector
	 *            Name of indexing connector attribute
	 * @param projectId
	 *            ID of the project
	 * @param contentId
	 *            ID of content
	 * @param language
	 *            Language
	 * @return SHA-256 digest
	 */
	public String buildDigest(String connector, String projectId, String contentId, String language)
	{
		projectId = (projectId != null) ? projectId : "";
		contentId = (contentId != null) ? contentId : "";
		language = (language != null) ? language : "";
		String result = null;

		// Throws NullPointerException if config has not set dataStore.
		IndexingConnectors connectors = dataStore.get(IndexingConnectors.class);
		// Nothing here checks for null. getPrivateKey wraps a lookup that may find no attribute.
		Password privateKey = connectors.getPrivateKey(connector);
		if (privateKey != null)
		{
			String privateKeyStr = privateKey.getDecryptedPassword();
			// Null parts become empty strings, and every part, including the key, ends with ':'.
			// For example ("p1","c7","en",key "k") hashes "p1:c7:en:k:".
			String key = projectId + ":" + contentId + ":" + language + ":" + privateKeyStr + ":";
			result = DigestUtils.sha256Hex(key);
		}
		return result;
	}

	/**
	 * Gets the auth digest for provided parameters
	 * 
	 * @param projectId
	 *            Project ID
	 * @param contentId
	 *            Content ID (empty string if no content is provided)
	 * @param language
	 *            Language
	 * @return The auth digest
	 */
	public String getAuthDigest(String projectId, String contentId, String language)
	{
		// The parts are joined with no separator, so ("p1","2","en") and ("p","12","en") hash the
		// same input.
		return DigestHandler.createSHA256Digest(projectId + contentId + language, digestSeed);
	}

	/**
	 * Creates the string with sorted names separated by '#' from the set
	 * 
	 * @param set
	 *            of names
	 * @return names separated by '#', or <code>null</code> if the set is
	 *         <code>null</code> or empty
	 */
	public String setOfNamesToString(Set<String> set)
	{
		String result = null;
		if (set != null && !set.isEmpty())
		{
			// Sorting makes the result independent of the set's iteration order. For example
			// {"b","a"} gives "a#b".
			SortedSet<String> sortedSet = new TreeSet<String>();
			sortedSet.addAll(set);
			StringBuilder sb = new StringBuilder();
			Iterator<String> iter = sortedSet.iterator();
			while (iter.hasNext())
			{
				String name = iter.next();
				sb.append(name);
				if (iter.hasNext())
				{
					sb.append("#");
				}

			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * Produce the set of connector names from the String where the
	 * connector names are separated by '#'
	 * 
	 * @param s
	 *            names separated by '#'
	 * @return names in the set
	 */
	public Set<String> stringOfNamesToSet(String s)
	{
		// For null or empty input this returns a mutable, empty HashSet. Otherwise it returns a
		// sorted TreeSet.
		Set<String> result = new HashSet<String>();
		if (s != null && s.length() != 0)
		{
			result = new TreeSet<String>();
			// Empty tokens are skipped. For example "a##b#" gives {a, b}. Duplicates collapse.
			StringTokenizer st = new StringTokenizer(s, "#");
			while (st.hasMoreTokens())
			{
				result.add(st.nextToken());
			}

		}
		return result;

	}

	/**
	 * Gets the xml template.
	 * 
	 * @param templateName
	 *            the template name
	 * @return the xml template
	 */
	public String getXmlTemplate(String templateName)
	{
		String result = xmlTemplates.get(templateName);
		return result;
	}

	/**
	 * Gets the xml template names.
	 * 
	 * @return the xml template names
	 */
	public String[] getXmlTemplateNames()
	{
		Set<String> templateNames = xmlTemplates.keySet();
		// Copying into a TreeSet returns the names in sorted order and keeps callers off the live
		// key set.
		templateNames = new TreeSet<String>(templateNames);
		String[] result = templateNames.toArray(new String[templateNames.size()]);
		return result;
	}

	/**
	 * Returns status message for the template and interpreted the inline
	 * expressions
	 * 
	 * @param session
	 *            web session holding all necessary data
	 * @param request
	 *            the Web Client request
	 * @param connectorName
	 * @param xmlAlias
	 * 
	 * @return status message
	 */
	public String getProcessedStatusMessage(WebletSession session, DSWebletRequest request, String connectorName, String xmlAlias)
	{
		String result = null;
		IndexingConnectors indexingConnectors = dataStore.get(IndexingConnectors.class);
		TemplateData templateData = indexingConnectors.getTemplate(connectorName, xmlAlias);
		if (templateData != null)
		{
			InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
			result = parser.replaceInlineExpression(templateData.getArbitraryText());
		}
		// A missing template or a null parse result both give an empty string, never null.
		return (result != null) ? result : "";

	}

	/**
	 * Replaces the CDATA delimiters <code>&lt;![CDATA[</code> and
	 * <code>]]&gt;</code> with rde-indexing-connector-cdata-section tags.
	 * 
	 * @param s
	 *            the string where the CDATA tags should be escaped
	 * @return string with escaped CDATA tags
	 */
	public String escapeCDATATags(String s)
	{
		String result = null;
		if (s != null)
		{

			// Replacing the opening delimiter first and then the closing one keeps the two
			// replacements independent. Neither output contains the other pattern.
			result = BasicStringTool.replace(s, "<![CDATA[", "<rde-indexing-connector-cdata-section>");
			result = BasicStringTool.replace(result, "]]>", "</rde-indexing-connector-cdata-section>");
		}

		return result;
	}

	/**
	 * Replaces rde-indexing-connector-cdata-section tags back with the CDATA
	 * delimiters <code>&lt;![CDATA[</code> and <code>]]&gt;</code>.
	 * 
	 * @param s
	 *            the string where the CDATA tags should be unescaped
	 * @return string with unescaped CDATA tags
	 */
	public String unescapeCDATATags(String s)
	{
		String result = null;
		if (s != null)
		{

			result = BasicStringTool.replace(s, "<rde-indexing-connector-cdata-section>", "<![CDATA[");
			result = BasicStringTool.replace(result, "</rde-indexing-connector-cdata-section>", "]]>");
		}

		return result;
	}

	/**
	 * Produce the list of status messages by splitting the string by the
	 * separator "_/####_/".
	 * 
	 * @param statusMessages
	 * @return status messages.
	 */
	public List<String> getStatusMessagesList(String statusMessages)
	{
		List<String> result = null;
		if (statusMessages != null && statusMessages.length() != 0)
		{
			result = new LinkedList<String>();
			int beginIndex = 0;
			// The separator is eight characters, so beginIndex skips exactly past it. For example
			// "a_/####_/b" gives ["a","b"].
			int endIndex = statusMessages.indexOf("_/####_/");
			while (endIndex != -1)
			{
				String message = statusMessages.substring(beginIndex, endIndex);
				result.add(message);
				beginIndex = endIndex + "_/####_/".length();
				endIndex = statusMessages.indexOf("_/####_/", beginIndex);

			}

			// The tail after the last separator is always added, so a trailing separator yields a
			// final empty message.
			String message = statusMessages.substring(beginIndex, statusMessages.length());
			result.add(message);

		}

		// Null or empty input returns an immutable empty list, while other input returns a mutable
		// LinkedList.
		return (result != null) ? result : Collections.<String> emptyList();

	}

}
