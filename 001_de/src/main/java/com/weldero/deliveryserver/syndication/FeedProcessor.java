/*
 * Turns a project's syndication settings plus a dynament result into a serialized RSS or Atom
 * feed. A caller first builds a ContentSyndicationConfiguration with readConfiguration, which also
 * checks the feed user, and then runs the dynament with callDynament as that user. It then picks
 * the result root with parseRootNode and passes it to buildFeed, which evaluates the configured
 * XPaths against it. The static serverInfo, set once through config, is shared by every call and
 * is needed before a configuration with an image can be read. All methods are static and keep no
 * other state between calls.
 */
package com.weldero.deliveryserver.syndication;

import com.sun.syndication.feed.rss.Item;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndImage;
import com.sun.syndication.feed.synd.SyndImageImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.connector.DynamentResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class parses feeds, creates the proper feed configuration and assembles the result RSS document.
 *
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65570 $")
public class FeedProcessor
{
    /**
     * Mode applied to every entry title, every content and the feed title when the feed type is
     * Atom 0.3.
     */
    private static final String DEFAULT_SYND_CONTENT_MODE = "xml";

    /**
     * Set only by config. readConfiguration reads it to build image URLs, so config must run
     * before any feed that has an image is configured.
     */
    private static ServerInfo serverInfo;


    /**
     * Looks up the ServerInfo service from the discovery context and keeps it for all later calls.
     */
    public static void config(ServiceConfigContext context)
    {
        serverInfo = context.getService(ServerInfo.class);
    }


    /**
     * Extracts the root node of the result dynament using the deliveryserver syndication tag as condition
     *
     * @param result
     * @param dynament
     * @return the root node, or null if it could not be determined
     */
    public static Node parseRootNode(Element result, String dynament)
    {
        // The dynament string is parsed as XML. If it yields no document, the method returns null
        // without looking at the result.
        Document dynamentmDoc = XmlDocumentStringHandler.createDocument(dynament);
        Node root = null;
        if (dynamentmDoc != null)
        {
            // The dynament root's "tag" attribute names the element to look for in the result.
            // When the attribute is empty, "rde-rd:targetresult" is used.
            String tagAttrNode = dynamentmDoc.getDocumentElement().getAttribute("tag");
            if (BasicStringTool.isEmptyString(tagAttrNode))
            {
                tagAttrNode = "rde-rd:targetresult";
            }
            List<Node> rootNodes = DOMHelper.extractNodes(result, tagAttrNode, null);
            // Exactly one match is required. Zero matches or several matches both yield null, so
            // the caller cannot tell an ambiguous result from a missing one.
            if (rootNodes.size() != 1)
            {
                return null;
            }
            root = rootNodes.get(0);
            // Namespace declarations are added only when the match is an element.
            if (root instanceof Element)
            {
                DOMHelper.addRdeNamespaces((Element) root);
            }
        }
        return root;
    }

    /**
     * Calls the given dynament as the feed user configured in the syndication configuration
     *
     * @param session
     * @param dynament
     * @param params
     * @param conf
     * @return the result document, or null if the feed is not active
     */
    public static Document callDynament(WebletSession session, String dynament, Map<String, String[]> params,
                                        ContentSyndicationConfiguration conf)
    {
        if (!conf.getActive())
        {
            // feed is not activated, so we will give nothing back
            return null;
        }
        // A null or empty configured login becomes "", so it compares equal to an empty session
        // login and no reassignment happens in that case.
        String requiredLogin = StringUtils.defaultIfEmpty(conf.getLogin(), "");
        if (!requiredLogin.equals(session.getLogin()))
        {
            // The user is switched only when the session is logged in as someone else. This avoids
            // logging in again for each request by the same feed user.
            session.assignUser(conf.getLogin(), conf.getPassword());
        }
        Document resultDocument = callDynament(session, params, dynament);
        return resultDocument;
    }

    /**
     * Creates a new target dynament with the given parameters
     *
     * @param session
     * @param params
     * @return
     */
    public static Document callDynament(Session session, Map<String, String[]> params, String dynament)
    {
        // A target connector service is created for the session. The dynament request is built
        // from the same session, so it runs as whoever is logged in at this point.
        ConnectorService connectorService = ConnectorFactory.createService(session, 3, "target");
        DynamentRequest tdm = DynamentRequest.createInstance(session);
        IoletRequest ioletRequest = new IoletRequestImpl();
        if (params != null)
        {
            // Only the first value of each multi-valued parameter is forwarded. For example,
            // {"id": ["7", "8"]} reaches the dynament as id=7.
            for (Map.Entry<String, String[]> paramEntry : params.entrySet())
            {
                ioletRequest.setParameter(paramEntry.getKey(), paramEntry.getValue()[0]);
            }
        }
        tdm.setIoletRequest(ioletRequest);
        tdm.setContent(dynament);
        // The connector result is cast to DynamentResult, and its XML document is returned as the
        // feed source.
        DynamentResult tdresult = (DynamentResult) connectorService.execute(tdm);

        Document resultDocument = tdresult.getXmlDocument();
        return resultDocument;
    }

    /**
     * Assigns the result node list to the feed configuration comming from the project and creates the RSS document.
     *
     * @param project
     * @param resultRoot
     * @param conf
     * @param placeholderTokenController
     * @return
     * @throws IOException
     * @throws FeedException
     * @throws ParseException
     */
    public static String buildFeed(Project project, Node resultRoot, ContentSyndicationConfiguration conf,
                                   PlaceholderTokenController placeholderTokenController) throws IOException, FeedException, ParseException
    {
        // Every XPath from the configuration is evaluated with this one evaluator. The entry-level
        // paths are evaluated relative to each entry node, not to resultRoot.
        LSXPath xpath = LSXPathFactory.newXPath();
        SyndFeed feed = conf.getFeed();
        feed.setEncoding(EncodingHelper.getDefaultEncoding());
        // New entries are appended to the configured feed's existing entry list, which is then set
        // back on the feed before output.
        List<SyndEntry> feedEntries = feed.getEntries();
        String entryPath = conf.getEntryXPath();
        String langPath = conf.getLangXPath();
        // The language is optional. When langXPath matches nothing, the feed language is left as
        // configured.
        Node langNode = xpath.evaluateNode(langPath, resultRoot);
        if (langNode != null)
        {
            feed.setLanguage(langNode.getTextContent());
        }
        NodeList entryNodes = xpath.evaluate(entryPath, resultRoot);
        // Replace placeholder tokens, of feed link and itemprefixUrl
        String feedUrl = PlaceholderUtils.tokenize(placeholderTokenController, conf.getFeed().getLink()).toString();
        // The resolved link is written back onto the configuration's feed, replacing the tokenized
        // form.
        conf.getFeed().setLink(feedUrl);
        String prefixUrl = PlaceholderUtils.tokenize(placeholderTokenController, conf.getItemPrefixUrl()).toString();

        for (int i = 0; i < entryNodes.getLength(); i++)
        {
            // Each node matched by the entry XPath becomes exactly one feed entry, even when none
            // of its fields resolve.
            SyndEntry entry = new SyndEntryImpl();
            Node entryNode = entryNodes.item(i);
            // Extracting data for the feed
            Node titleNode = xpath.evaluateNode(conf.getTitleXPath(), entryNode);
            Node descNode = xpath.evaluateNode(conf.getEntryDescXPath(), entryNode);
            Node contentNode = xpath.evaluateNode(conf.getContentXPath(), entryNode);
            Node dlContentNode = xpath.evaluateNode(conf.getDeliveryserverContentXPath(), entryNode);
            Node publishDateNode = xpath.evaluateNode(conf.getPublishDateXPath(), entryNode);

            // parsing the extracted data
            String title = parseNodeValue(titleNode);
            // The title is null when the title XPath matches nothing or matches a node that is
            // neither an element nor an attribute.
            entry.setTitle(title);
            String dlContent = parseNodeValue(dlContentNode);
            String publishDateString = parseNodeValue(publishDateNode);

            // The description is set only when the node yields a value. Its type is always
            // "text/xml".
            SyndContent descContent = createSyndicationContent(descNode, "text/xml", DEFAULT_SYND_CONTENT_MODE);
            if (descContent != null)
            {
                entry.setDescription(descContent);
            }
            // The content list is created when the entry has none, and it is set on the entry only
            // when a content value was found.
            List<SyndContent> contents = entry.getContents();
            if (contents == null)
            {
                contents = new ArrayList<SyndContent>();
            }
            SyndContent content = createSyndicationContent(contentNode, "text/xml", DEFAULT_SYND_CONTENT_MODE);
            if (content != null)
            {
                contents.add(content);
            }
            if (!contents.isEmpty())
            {
                entry.setContents(contents);
            }
            // The date is parsed only when both a date value and a date pattern exist. A
            // ParseException here propagates and aborts the whole feed, not just this entry.
            if (!BasicStringTool.isEmptyString(publishDateString) && !BasicStringTool.isEmptyString(conf.getDateFormat()))
            {
                SimpleDateFormat sdf = new SimpleDateFormat(conf.getDateFormat());
                Date date = sdf.parse(publishDateString);
                entry.setPublishedDate(date);
            }
            // if a delivery server content (resource) is defined the full prefix will be added to it
            if (dlContent != null)
            {
                StringBuilder link = new StringBuilder(prefixUrl);
                if (!link.toString().endsWith("/"))
                {
                    link.append("/");
                }
                link.append(dlContent);
                entry.setLink(link.toString());
            }
            feedEntries.add(entry);
        }
        // set the feed entries
        feed.setEntries(feedEntries);

        // An unknown or null feed type resolves to RSS_2_0, so the Atom 0.3 branch runs only on an
        // exact "atom_0.3" match.
        SyndicationFeed syndicationFeed = SyndicationFeed.getFeed(conf.getFeedType());
        if (syndicationFeed == SyndicationFeed.ATOM_0_3) {
            List<SyndEntry> entries = feed.getEntries();

            for (SyndEntry entry : entries) {
                // The title mode is set on every entry, including entries that were already in the
                // feed before this call.
                entry.getTitleEx().setMode(DEFAULT_SYND_CONTENT_MODE);

                List<SyndContent> contents = entry.getContents();
                for (SyndContent content : contents) {
                    content.setMode(DEFAULT_SYND_CONTENT_MODE);
                }
            }

            feed.getTitleEx().setMode(DEFAULT_SYND_CONTENT_MODE);
        }

        // comitted all data - we create the fedd document
        StringWriter writer = new StringWriter();
        SyndFeedOutput output = new SyndFeedOutput();
        output.output(feed, writer);
        String ret = writer.getBuffer().toString();
        return ret;
    }

    /**
     * Creating a new SyndContent object based on the type and the node given
     *
     * @param node
     * @param type
     * @param mode
     * @return
     */
    private static SyndContent createSyndicationContent(Node node, String type, String mode)
    {
        // Returns null rather than empty content when the node is missing or unsupported. This
        // lets callers skip the field entirely.
        String nodeValue = parseNodeValue(node);
        if (nodeValue == null)
        {
            return null;
        }
        SyndContent syndContent = new SyndContentImpl();
        syndContent.setType(type);
        syndContent.setValue(nodeValue);
        return syndContent;
    }

    /**
     * Extracting data from a selected node. If the node is an element, all child texts will be extracted, if its an
     * attribute, only the attribute value will be returned
     *
     * @param node
     * @return
     */
    private static String parseNodeValue(Node node)
    {
        if (node == null)
        {
            return null;
        }
        String result = null;
        // Attributes yield their value and elements yield the text of all their descendants
        // concatenated. Any other node type, such as a text node selected with text(), yields
        // null.
        switch (node.getNodeType())
        {
            case Node.ATTRIBUTE_NODE:
                result = node.getNodeValue();
                break;
            case Node.ELEMENT_NODE:
                result = node.getTextContent();
                break;
            default:
                result = null;
        }
        return result;
    }

    /**
     * Creates the feed Configuration based on the configuration stored in the project configuration.
     *
     * @param session
     * @param feed
     * @param feedId
     * @param project
     * @return
     * @throws Exception
     */
    public static ContentSyndicationConfiguration readConfiguration(Session session, Project project, SyndFeed feed,
                                                                    String feedId) throws Exception
    {
        // Delegates using the project's name and its parameter handler.
        ContentSyndicationConfiguration conf = FeedProcessor.readConfiguration(session, project.getName(), project.getParameterHandler(), feed,
            feedId);
        return conf;
    }

    /**
     * @param session
     * @param projectName
     * @param handler
     * @param feed
     * @param feedId
     * @return
     * @throws Exception
     */
    public static ContentSyndicationConfiguration readConfiguration(Session session, String projectName, ParameterHandler handler, SyndFeed feed,
                                                                    String feedId) throws Exception
    {
        // The configuration is created before the search. If no child matches feedId, it is
        // returned holding only the given feed and whatever defaults its constructor sets.
        ContentSyndicationConfiguration conf = new ContentSyndicationConfiguration(feed);
        // Children under "syndication-config" are scanned in order, and the first one whose id
        // equals feedId is used. The break at the end stops the scan.
        for (String child : handler.getChildren("syndication-config"))
        {
            ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "syndication-config." + child);
            String id = childHandler.getParameter("syndication-feed-id");
            // Children with an empty id never match, even when feedId is empty.
            if (BasicStringTool.isEmptyString(id) || !id.equals(feedId))
            {
                continue;
            }
            // A missing login defaults to "anonymous". A missing password, read decrypted,
            // defaults to "".
            String login = StringUtils.defaultIfEmpty(childHandler.getParameter("syndication-feed-user.syndication-feed-user-login"),
                "anonymous");
            String password = StringUtils.defaultIfEmpty(
                childHandler.getParameterDecrypted("syndication-feed-user.syndication-feed-user-password"), "");
            // The user check runs for every matching feed, active or not. An exception from the
            // user lookup propagates out of readConfiguration.
            boolean authenticated = checkFeedUser(session, login, password);
            conf.setAuthenticated(authenticated);
            conf.setLogin(login);
            conf.setPassword(password);
            String activeValue = childHandler.getParameter("syndication-feed-active");
            // Active is true only when BasicStringTool.isPositive accepts the stored value.
            Boolean active = BasicStringTool.isPositive(activeValue);
            conf.setActive(active);
            String feedTitle = childHandler.getParameter("syndication-feed-title");
            String desc = childHandler.getParameter("syndication-feed-description");
            String url = childHandler.getParameter("syndication-feed-url");
            // Inline functions in the prefix URL are replaced using the caller's session at the
            // time the configuration is read.
            String prefixUrl = replaceInlineNotation(session, childHandler.getParameter("syndication-feed-item-prefix-url"));
            String type = childHandler.getParameter("syndication-feed-type");
            String dynament = childHandler.getParameter("syndication-feed-td.syndication-feed-target-dm");
            // An image is added only when the image node has children and both its description and
            // its content are non-empty.
            boolean isImage = childHandler.hasChildren("syndication-feed-image");
            String nameXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-title");
            String contentXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-content");
            String dateXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-publish-date");
            String dateFormatXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-format-date");
            String entryXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry");
            String langXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-lang");
            String dlContent = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-ds-content");
            String entryDescXPath = childHandler.getParameter("syndication-feed-xpaths.syndication-feed-entry-desc");
            if (isImage)
            {
                String imageDesc = childHandler.getParameter("syndication-feed-image.syndication-feed-image-desc");
                String imageContent = childHandler.getParameter("syndication-feed-image.syndication-feed-image-content");
                if (!BasicStringTool.isEmptyString(imageDesc) && !BasicStringTool.isEmptyString(imageContent))
                {
                    SyndImage image = new SyndImageImpl();
                    image.setTitle(feedTitle);
                    String imageUrl = serverInfo.getHttpServer() + serverInfo.getRdeAbsolutePrefix() + "/xbcr/" + projectName;
                    image.setUrl(imageUrl + "/" + imageContent);
                    image.setDescription(imageDesc);
                    image.setLink(url);
                    conf.setImage(image);
                }
            }
            Item item = new Item();
            item.setLink(url);
            // The feed author is the feed user's login, so it is "anonymous" when no login is
            // configured.
            conf.setAuthor(login);
            conf.setItemPrefixUrl(prefixUrl);
            conf.setTitle(feedTitle);
            conf.setDescription(desc);
            conf.setLink(url);
            conf.setDynament(dynament);
            conf.setTitleXPath(nameXPath);
            conf.setContentXPath(contentXPath);
            conf.setPublishDateXPath(dateXPath);
            // This value is used as a SimpleDateFormat pattern in buildFeed. It is not evaluated
            // as an XPath.
            conf.setDateFormat(dateFormatXPath);
            // The stored type string is later matched against SyndicationFeed names by
            // SyndicationFeed.getFeed.
            conf.setFeedType(type);
            conf.setEntryXPath(entryXPath);
            conf.setLangXPath(langXPath);
            conf.setDeliveryserverContentXPath(dlContent);
            conf.setEntryDescXPath(entryDescXPath);
            break;
        }

        return conf;
    }

    /**
     * @param session
     * @param value
     * @return the given vale of the url incl. any inline functions that are defined in it
     */
    private static String replaceInlineNotation(Session session, String value)
    {
        // Null or empty values are returned unchanged, without creating a parser.
        String result = value;
        if (!BasicStringTool.isEmptyString(value))
        {
            // A new parser bound to the session is created for each call, so inline functions are
            // resolved in that session's context.
            InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));
            result = parser.replaceInlineExpression(value);
        }
        return result;
    }

    /**
     * @param session
     * @param login
     * @param password
     * @return true if a user with the given login exists in the rde and is anonymous or matches the given password
     * @throws Exception
     */
    public static boolean checkFeedUser(Session session, String login, String password) throws Exception
    {
        // Looks the user up by login through the IUSER iolet with the "SelectUser" operation.
        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", login);
        IoletResponse response = session.executeIoletRequest(req);
        Serializable respValue = response.getValue();
        // A null value or a value that is not a User both count as user not found, which gives
        // false.
        User user = respValue != null && respValue instanceof User ? (User) respValue : null;
        boolean authenticated = false;
        if (user != null)
        {
            DigestHandler digestHandler = DigestHandler.newInstance();
            // Anonymous users pass without any password check. Other users pass only when
            // DigestHandler accepts the given password for that user.
            authenticated = user.getAnonymous() || digestHandler.checkUserPassword(password, user);
        }
        return authenticated;
    }
}
