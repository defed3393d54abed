package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.http.service.api.HttpService;
import com.weldero.deliveryserver.http.service.api.HttpServiceStore;
import com.weldero.deliveryserver.socialmedia.SCMediaContext;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.util.CoaSessionUtil;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.ProxyParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class handles access to http-service and concatenates the http-service
 * operations to methods the webapps use.
 *
 */
@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteSocialMediaHttpController
{
    /**
     * Exception if vignette service not exists.
     */
    public static class NoSuchServiceException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        private String service;

        /**
         * Carries the name of the service that was not found. That name is returned by getService
         * and shown by toString.
         */
        public NoSuchServiceException(String service)
        {
            this.service = service;
        }

        public String getService()
        {
            return service;
        }

        @Override
        public String toString()
        {
            return "NoSuchServiceException '" + service + "'";
        }
    }

    /**
     * Configures the services used by this controller.
     *
     * @param context
     *            The {@link ServiceConfigContext}
     */
    public static void config(ServiceConfigContext context)
    {
        // config must run before newInstance or any other call, because every request goes through
        // these static services, and they are set only here.
        httpServiceStore = context.getService(HttpServiceStore.class);
        registryService = context.getService(RegistryService.class);
        lockService = context.getService(DSLockService.class);
    }

    /**
     * {@link HttpServiceStore} used to load the right instance to handle http
     * operations.
     */
    protected static HttpServiceStore httpServiceStore;
    protected static RegistryService registryService;
    protected static LockService lockService;

    /**
     * New instance of {@link VignetteSocialMediaHttpController}. Returns null
     * if no vignette server url is configured or the vignette http-service
     * could not be initialized.
     *
     * @param session
     * @return
     */
    public static VignetteSocialMediaHttpController newInstance(Session session)
    {
        // Returns null in two cases: no server URL is configured, or init finds no http service.
        // Callers must check for null before use.
        VignetteSocialMediaHttpController result = null;

        // get vignette configuration parameters
        ParameterHandler handler = registryService.getParameterHandler("reddot.sc_medias");
        String vignetteServerUrl = handler.getParameter("configuration_url");
        // An empty or missing configuration_url turns the connector off without an error. This is
        // not a failure.
        if (!BasicStringTool.isEmptyString(vignetteServerUrl))
        {
            result = new VignetteSocialMediaHttpController();
            String vignetteServerLogin = handler.getParameter("configuration_user");

            // init binds this instance to the session. An instance whose service lookup failed is
            // dropped, never handed out.
            if (!result.init(session, vignetteServerUrl, vignetteServerLogin))
            {
                result = null;
            }
        }

        return result;
    }

    protected final Logger logger = LoggerFactory.getLogger(LoggerConstants.VIGNETTESERVICE);

    /**
     * Object used for synchronization
     */
    protected final Object MONITOR = new Object();

    /**
     * The session
     */
    protected Session session;

    /**
     * The http service of the vignette connector
     */
    protected HttpService httpService;

    protected InlineFunctionDatas inlineFunctionDatas;

    /**
     * Holds the raw response of the most recent list-style request. Several methods parse it after
     * leaving the monitor, and nested lookups overwrite it.
     */
    protected Element lastExecuteResult;

    protected ProxyParameterHandler paramParameterHandler;

    protected VignetteSocialMediaHttpController()
    {

    }

    /**
     * The intialize of this {@link VignetteSocialMediaHttpController}
     *
     * @param session
     * @param vignetteServerUrl
     *            The url prefix of the vignette server
     * @param vignetteServerLogin
     *            The login used on the vignette server
     * @return true if the http service was found
     */
    protected boolean init(Session session, String vignetteServerUrl, String vignetteServerLogin)
    {
        boolean result = false;
        this.session = session;

        // The parameter sources are registered by name, and the connector's operations resolve
        // their placeholders against them. The request source starts as an empty map.
        ParameterHandlerList parameterHandlers = new ParameterHandlerList();
        parameterHandlers.set(ParameterHandlerHelper.getHandler(session, NameBean.SESSION_BEAN), AttributeConstants.Source.SESSION);
        parameterHandlers.set(ParameterHandlerHelper.getHandler(session, NameBean.USER_BEAN), AttributeConstants.Source.USER);
        parameterHandlers.set(ParameterHandlerHelper.getHandler(session, NameBean.CONFIG_BEAN), NameBean.CONFIG_BEAN);
        parameterHandlers.set(ParameterHandlerHelper.getHandler(session, NameBean.REGISTRY_BEAN), NameBean.REGISTRY_BEAN);
        parameterHandlers.set(ParameterHandlerHelper.getHandler(session, NameBean.SYSTEM_BEAN), NameBean.SYSTEM_BEAN);
        parameterHandlers.set(new MapParameterHandler(), NameBean.REQUEST_BEAN);
        // The param source carries urlPrefix and login as base values. Later calls read login
        // after reset, as createSocialMedia does for roOwner and owner. The code therefore expects
        // these two values to survive reset, while per-request values are cleared.
        ParameterHandler parameterHandler = new MapParameterHandler();
        parameterHandler.setParameter("urlPrefix", vignetteServerUrl);
        parameterHandler.setParameter("login", vignetteServerLogin);
        paramParameterHandler = new ProxyParameterHandler(parameterHandler);
        parameterHandlers.set(paramParameterHandler, NameBean.PARAM_BEAN);
        inlineFunctionDatas = new DefaultInlineFunctionDatas(parameterHandlers);
        // The service is created with this parameter set, so each later execute sees the values
        // currently in paramParameterHandler.
        httpService = httpServiceStore.newInstance(session, inlineFunctionDatas, getConnectorName());
        if (httpService == null)
        {
            logger.info("VignetteSocialMediaHttpController.init: vignette http service not found!");
        }
        else
        {
            result = true;
        }

        return result;
    }

    /**
     * The connector name selects the operation set in the http-service store. Subclasses can
     * override it to bind a different connector.
     */
    protected String getConnectorName()
    {
        return "rdsm919ae";
    }

    public Element getLastExecuteResult()
    {
        return lastExecuteResult;
    }

    /**
     * Delete blogs
     *
     * @param oids
     *            List of collab object ids of blogs to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteBlogs(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete wikis
     *
     * @param oids
     *            List of collab object ids of wikis to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteWikis(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete forums
     *
     * @param oids
     *            List of collab object ids of forums to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteForums(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete calendar
     *
     * @param oids
     *            List of collab object ids of calendars to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteCalendars(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete videos
     *
     * @param oids
     *            List of collab object ids of videos to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteVideos(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete photos
     *
     * @param oids
     *            List of collab object ids of photos to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deletePhotos(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete podcasts
     *
     * @param oids
     *            List of collab object ids of podcasts to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deletePodcasts(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete presentations
     *
     * @param oids
     *            List of collab object ids of presentations to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deletePresentations(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Delete files
     *
     * @param oids
     *            List of collab object ids of files to delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> deleteFiles(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    public Collection<Element> deleteSocialGroups(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Creating a medium takes two remote steps. First a remote object is created as a reference,
     * then the typed container is created against that object. The write lock on a VignetteURN is
     * held for the whole sequence and released in finally, even if a request throws. The method
     * returns the response of the last request it executed. It returns null when the second
     * request answered 301 with a non-blank Location, and also when no request completed.
     */
    protected Element createSocialMedia(SCMediaContext context, String operation, String name, User owner) throws IOException
    {
        Element result = null;

        synchronized (MONITOR)
        {
            // The monitor guards this instance's shared parameters. The lock service coordinates
            // creation beyond this instance.
            URN urn = new VignetteURN();
            lockService.lock(urn, LockType.WRITE);
            try
            {

                // create remote object for later reference
                paramParameterHandler.reset();
                paramParameterHandler.setParameter("name", "DSextObjectName");
                // The external object id is freshly generated for each call, so two creations with
                // the same name still get distinct remote objects.
                paramParameterHandler.setParameter("extObjId", GUID.generate("DSVRO").toString());
                paramParameterHandler.setParameter("roOwner", paramParameterHandler.getParameter("login"));
                result = httpService.execute(session, "object.create", inlineFunctionDatas);

                LSXPath xpath = LSXPathFactory.newXPath();
                String returnCode = xpath.evaluateString("response/@status", result);

                // Only a 301 redirect counts as a successful remote-object creation. Any other
                // status leaves the response of the first request as the result, and no second
                // step runs.
                if ("301".equals(returnCode))
                {
                    String location = xpath.evaluateString("response/headers/header[@name='Location']/@value", result);

                    if (StringUtils.isNotBlank(location))
                    {
                        // get the remote object id
                        String oid = StringUtils.substringAfter(location, "remoteobject-");

                        if (StringUtils.isNotBlank(oid))
                        {
                            // now choose create operation
                            paramParameterHandler.reset();
                            paramParameterHandler.setParameter("targetObject", oid);
                            // owner must not be null here, because its email is sent as the
                            // manager.
                            paramParameterHandler.setParameter("manager", owner.getEmail());
                            paramParameterHandler.setParameter("name", name);
                            paramParameterHandler.setParameter("owner", paramParameterHandler.getParameter("login"));

                            result = httpService.execute(session, operation, inlineFunctionDatas);
                            returnCode = xpath.evaluateString("response/@status", result);

                            if ("301".equals(returnCode))
                            {
                                location = xpath.evaluateString("response/headers/header[@name='Location']/@value", result);
                                if (StringUtils.isNotBlank(location))
                                {
                                    // A 301 with a Location header means the typed object exists,
                                    // and the result is cleared to null.
                                    result = null;
                                }
                                else
                                {
                                    // on error remove remote object again
                                    paramParameterHandler.reset();
                                    paramParameterHandler.setParameter("oid", oid);
                                    httpService.execute(session, "object.delete", inlineFunctionDatas);
                                }
                            }
                        }
                    }
                }
            }
            finally
            {
                lockService.unlock(urn);
            }
        }

        return result;
    }

    /**
     * Create blog
     *
     * @param name
     *            Name of blog to create
     * @return The result of creation of a blog
     * @throws IOException
     */
    public Element createBlog(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "blog.create", name, owner);
    }

    /**
     * Create wiki
     *
     * @param name
     *            Name of wiki to create
     * @return The result of creation of a wiki
     * @throws IOException
     */
    public Element createWiki(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "wiki.create", name, owner);
    }

    /**
     * Create forum
     *
     * @param name
     *            Name of forum to create
     * @return The result of creation of a forum
     * @throws IOException
     */
    public Element createForum(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "forum.create", name, owner);
    }

    /**
     * Create calendar
     *
     * @param name
     *            Name of calendar to create
     * @return The result of creation of a calendar
     * @throws IOException
     */
    public Element createCalendar(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "calendar.create", name, owner);
    }

    /**
     * Create video
     *
     * @param name
     *            Name of video library to create
     * @return The result of creation of a video library
     * @throws IOException
     */
    public Element createVideo(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "videolibrary.create", name, owner);
    }

    /**
     * Create photo
     *
     * @param name
     *            Name of photo library to create
     * @return The result of creation of a photo library
     * @throws IOException
     */
    public Element createPhoto(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "photolibrary.create", name, owner);
    }

    /**
     * Create podcast
     *
     * @param name
     *            Name of podcast library to create
     * @return The result of creation of a podcast library
     * @throws IOException
     */
    public Element createPodcast(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "podcastlibrary.create", name, owner);
    }

    /**
     * Create presentation
     *
     * @param name
     *            Name of presentation library to create
     * @return The result of creation of a presentation library
     * @throws IOException
     */
    public Element createPresentation(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "presentationlibrary.create", name, owner);
    }

    /**
     * Create file
     *
     * @param name
     *            Name of file library to create
     * @return The result of creation of a file library
     * @throws IOException
     */
    public Element createFile(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "filelibrary.create", name, owner);
    }

    public Element createIdealibrary(SCMediaContext context, String name, User owner) throws IOException
    {
        return createSocialMedia(context, "idealibrary.create", name, owner);
    }

    /**
     * Creating a Socialgroup is not supported.
     *
     * @throws UnsupportedOperationException
     *             always
     */
    public Element createSocialgroup(SCMediaContext context, String name, User user) throws IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Fill collab page with blogs
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listBlogs(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "blog.list", context);
    }

    /**
     * Fill collab page with wikis
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listWikis(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "wiki.list", context);
    }

    /**
     * Fill collab page with forums
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listForums(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "forum.list", context);
    }

    /**
     * Fill collab page with calendars
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listCalendars(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "calendar.list", context);
    }

    /**
     * Fill collab page with videos
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listVideos(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "videolibrary.list", context);
    }

    /**
     * Fill collab page with photos
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listPhotos(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "photolibrary.list", context);
    }

    /**
     * Fill collab page with podcasts
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listPodcasts(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "podcastlibrary.list", context);
    }

    /**
     * Fill collab page with presentations
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listPresentations(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "presentationlibrary.list", context);
    }

    /**
     * Fill collab page with files
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listFiles(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "filelibrary.list", context);
    }

    /**
     * Fill collab page with Socialgroups
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listSocialgroups(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "socialgroup.list", context);
    }

    public void listIdeaLibraries(CollabPage collabPage, SCMediaContext context) throws IOException
    {
        fillPage(collabPage, "idealibrary.list", context);
    }

    /**
     * Clears the page first. If the response holds no collab-object node set, the page stays empty
     * and its counts stay as reset left them.
     */
    private void fillPage(CollabPage collabPage, String operation, SCMediaContext context) throws IOException
    {
        collabPage.reset();
        Element executeResult;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            // Page number and size are sent as decimal strings. For example, page 2 with size 20
            // sends "2" and "20".
            paramParameterHandler.setParameter("pagenumber", Integer.toString(collabPage.getCurrentPage()));
            paramParameterHandler.setParameter("pagesize", Integer.toString(collabPage.getCurrentPageSize()));

            executeResult = httpService.execute(session, operation, inlineFunctionDatas);
            lastExecuteResult = executeResult;
        }

        LSXPath xpath = LSXPathFactory.newXPath();
        NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", executeResult);

        if (nodeList != null)
        {
            // A missing or non-numeric count becomes -1. Callers must treat -1 as unknown, not as
            // zero.
            int totalItemCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalItemCount", executeResult), -1);
            int totalPageCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalPageCount", executeResult), -1);
            collabPage.setTotalItemCount(totalItemCount);
            collabPage.setTotalPageCount(totalPageCount);

            List<CollabObject> collabObjects = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                // Each collab-object node becomes one CollabObject, in document order.
                Element item = Element.class.cast(nodeList.item(i));
                CollabObject collabObject = CollabObject.newInstance(item);
                collabObjects.add(collabObject);
            }
            collabPage.setCollabObjects(collabObjects);
        }
    }

    /**
     * Delete oids
     *
     * @param oids
     *            List of collab object ids ot delete
     * @return The collection of results of deletion
     * @throws IOException
     */
    public Collection<Element> delete(List<String> oids) throws IOException
    {
        // One object.delete request per oid, and all of them run under a single monitor hold.
        // Results are in the same order as the oids. An empty list sends nothing and returns an
        // empty collection. A duplicate oid is deleted twice.
        Collection<Element> result = new ArrayList<>();
        synchronized (MONITOR)
        {
            for (String oid : oids)
            {
                paramParameterHandler.reset();
                paramParameterHandler.setParameter("oid", oid);
                result.add(httpService.execute(session, "object.delete", inlineFunctionDatas));
            }
        }

        return result;
    }

    /**
     * Delete single user on collab
     *
     * @param login
     *            The login of the user to delete
     * @return The result of delete operation
     * @throws IOException
     */
    public Element deleteUser(String login) throws IOException
    {
        Element result = null;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            // A login without a collab counterpart skips everything, and the method returns null.
            String collabLogin = VignetteSocialMediaUtils.getCollabUserLogin(login);
            if (!StringUtils.isEmpty(collabLogin))
            {
                // map the login to the vignette user within a service session
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
                CoaSession localSession = CoaSessionUtil.createServiceSession();
                try
                {
                    inlineFunctionParser.setDatas(new BasicInlineFunctionParserDatas(localSession, null));

                    // The expression passes the collab login through mapDsToVignetteUser. The
                    // mapped value replaces the login parameter, and the warning below logs the
                    // mapped value.
                    login = inlineFunctionParser.replaceInlineExpression("[##" + collabLogin + "#].mapDsToVignetteUser()");

                    paramParameterHandler.setParameter("login", login);

                    Element userProfile = httpService.execute(session, "userprofile.show.relations", inlineFunctionDatas);
                    LSXPath xpath = LSXPathFactory.newXPath();
                    String userProfileOid = xpath.evaluateString("response/body/xapi/container/collab-object/properties/oid", userProfile);
                    String userProfileOwnerOid = xpath.evaluateString("response/body/xapi/container/collab-object/owner-user-profile/properties/oid", userProfile);

                    String userOid = "";
                    // The user oid is taken from the owner relation when the profile owns itself.
                    // Otherwise it comes from the creator relation when the profile is its own
                    // creator. If neither matches, only a warning is logged and the user oid stays
                    // empty, so only the profile is deleted.
                    if (BasicStringTool.equals(userProfileOid, userProfileOwnerOid))
                    {
                        userOid = xpath.evaluateString("response/body/xapi/container/collab-object/relations/owner", userProfile);
                    }
                    else
                    {
                        String userProfileCreatorOid = xpath.evaluateString("response/body/xapi/container/collab-object/creator-user-profile/properties/oid", userProfile);
                        if (BasicStringTool.equals(userProfileOid, userProfileCreatorOid))
                        {
                            userOid = xpath.evaluateString("response/body/xapi/container/collab-object/relations/creator", userProfile);
                        }
                        else
                        {
                            logger.warn("VignetteSocialMediaController.deleteUser(): user relations are different to userprofile, login={} oid={}", login, userProfileOid);
                        }
                    }

                    // The profile is deleted before the user. If both are deleted, the result
                    // holds the response of the user delete. If neither oid is found, the result
                    // is null.
                    if (!BasicStringTool.isEmptyString(userProfileOid))
                    {
                        // delete user profile
                        paramParameterHandler.reset();
                        paramParameterHandler.setParameter("oid", userProfileOid);
                        result = httpService.execute(session, "object.delete", inlineFunctionDatas);
                    }

                    if (!BasicStringTool.isEmptyString(userOid))
                    {
                        // now delete user
                        paramParameterHandler.reset();
                        paramParameterHandler.setParameter("oid", userOid);
                        result = httpService.execute(session, "object.delete", inlineFunctionDatas);
                    }
                }
                finally
                {
                    CoaSessionUtil.releaseServiceSession(localSession);
                }
            }
        }
        return result;
    }

    /**
     * Do user update on vignette server. This means a call to the remote
     * service usercallback with the login mapped to the vignette user.
     *
     * @param login
     *            The login of the user on ds server
     * @param inlineFunctionParser
     *            The parser used to map the login
     * @throws IOException
     */
    public void sendUserUpdate(String login, InlineFunctionParser inlineFunctionParser) throws IOException
    {
        // The timer block logs the duration at debug level and closes even if the request throws.
        try (TimerLogger.TimerBlock timer = TimerLogger.enterDebug(logger, "VignetteSocialMediaHttpController.sendUserUpdate", "user={}", login))
        {
            synchronized (MONITOR)
            {
                paramParameterHandler.reset();
                String collabLogin = VignetteSocialMediaUtils.getCollabUserLogin(login);
                if (!StringUtils.isEmpty(collabLogin))
                {
                    // The caller's parser maps the login, so the caller controls which data the
                    // mapping sees.
                    login = inlineFunctionParser.replaceInlineExpression("[##" + collabLogin + "#].mapDsToVignetteUser()");

                    paramParameterHandler.setParameter("login", login);
                    // the user callback is sent without cookies
                    httpService.getHttpClient().getParams().setCookiePolicy("ignoreCookies");
                    httpService.execute(session, "usercallback", inlineFunctionDatas);
                }
                else
                {
                    logger.warn("VignetteSocialMediaHttpController.sendUserUpdate: collab login is empty. login={}", login);
                }
            }
        }
    }

    /**
     * Returns an empty string, never null from this method's own logic, when the server does not
     * confirm a real user. That covers a status other than 200, or an object whose logical name is
     * anonymousUser.
     */
    public String getUserOid(String login) throws IOException
    {
        String result = "";
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("login", login);
            // The login is sent as given, without the mapping that deleteUser and checkUser apply.
            Element userCallBack = httpService.execute(session, "usercallback", inlineFunctionDatas);

            LSXPath xpath = LSXPathFactory.newXPath();
            result = xpath.evaluateString("response/body/xapi/metadata/user", userCallBack);

            paramParameterHandler.reset();
            // The oid returned by usercallback is read back as an internal user object to verify
            // it.
            paramParameterHandler.setParameter("oid", result);
            paramParameterHandler.setParameter("intObjType", "user");

            Element objectReadResult = httpService.execute(session, "object.readint", inlineFunctionDatas);

            String returnCode = xpath.evaluateString("response/@status", objectReadResult);

            if ("200".equals(returnCode))
            {
                if ("anonymousUser".equals(xpath.evaluateString("response/body/xapi/container/collab-object/properties/logicalname", objectReadResult)))
                {
                    result = "";
                }
            }
            else
            {
                result = "";
            }
        }
        return result;
    }

    /**
     * Returns null when the request gives no response or no collab-object node.
     */
    public CollabObject getCollabObject(String oid, String type) throws IOException
    {
        CollabObject result = null;
        Element xmlResult = null;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("oid", oid);
            paramParameterHandler.setParameter("intObjType", type);

            xmlResult = httpService.execute(session, "object.readint", inlineFunctionDatas);
        }

        if (xmlResult != null)
        {
            LSXPath xpath = LSXPathFactory.newXPath();
            Node node = xpath.evaluateNode("response/body/xapi/container/collab-object", xmlResult);
            if (node != null)
            {
                result = CollabObject.newInstance((Element) node);
            }
        }
        return result;
    }

    // ***remote object***
    /**
     * Fill collab page with remote objects which are created on delivery
     * server.
     * 
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listRemoteObject(CollabPage collabPage) throws IOException
    {
        // Reuses the paging scheme of fillPage, plus optional filters. An empty objContext or
        // objType is not sent at all.
        collabPage.reset();
        Element executeResult;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("pagenumber", Integer.toString(collabPage.getCurrentPage()));
            paramParameterHandler.setParameter("pagesize", Integer.toString(collabPage.getCurrentPageSize()));
            String value = collabPage.getObjContext();
            if (!BasicStringTool.isEmptyString(value))
            {
                paramParameterHandler.setParameter("objContext", value);
            }

            value = collabPage.getObjType();
            if (!BasicStringTool.isEmptyString(value))
            {
                paramParameterHandler.setParameter("objType", value);
            }

            String sortName = collabPage.getSortName();
            // Only a null sort name falls back to createddate. An empty string is sent as it is.
            sortName = (sortName == null) ? "createddate" : sortName;
            paramParameterHandler.setParameter("sortName", sortName);
            // The server expects ASCN for ascending order, so this spelling must be kept.
            paramParameterHandler.setParameter("sortDir", collabPage.isSortDirDESC() ? "DESC" : "ASCN");

            executeResult = httpService.execute(session, "remoteobject.list", inlineFunctionDatas);
            lastExecuteResult = executeResult;
        }

        LSXPath xpath = LSXPathFactory.newXPath();
        NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", executeResult);

        if (nodeList != null)
        {
            int totalItemCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalItemCount", executeResult), -1);
            int totalPageCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalPageCount", executeResult), -1);
            collabPage.setTotalItemCount(totalItemCount);
            collabPage.setTotalPageCount(totalPageCount);

            List<CollabRemoteObject> collabRemoteObjects = new ArrayList<>();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element item = Element.class.cast(nodeList.item(i));
                CollabRemoteObject collabRemoteObject = CollabRemoteObject.newInstance(item);
                collabRemoteObjects.add(collabRemoteObject);
            }
            collabPage.setCollabObjects(collabRemoteObjects);
        }
    }

    /**
     * Fill collab page with objects which should be moderated, which are
     * created on vignette.
     *
     * @param collabPage
     *            The collab page
     * @throws IOException
     */
    public void listCommentarObject(CollabPage collabPage) throws IOException
    {
        // Moderation entries are nested under processreport, and the counts are attributes of that
        // element, not metadata children.
        collabPage.reset();
        Element executeResult;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("pagenumber", Integer.toString(collabPage.getCurrentPage()));
            paramParameterHandler.setParameter("pagesize", Integer.toString(collabPage.getCurrentPageSize()));

            String sortName = collabPage.getSortName();
            // Only a null sort name falls back to modifieddate.
            sortName = (sortName == null) ? "modifieddate" : sortName;
            paramParameterHandler.setParameter("sortName", sortName);
            paramParameterHandler.setParameter("sortDir", collabPage.isSortDirDESC() ? "DESC" : "ASCN");

            executeResult = httpService.execute(session, "moderation.list", inlineFunctionDatas);
            lastExecuteResult = executeResult;
        }

        LSXPath xpath = LSXPathFactory.newXPath();
        NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/processreport/collab-object", executeResult);

        if (nodeList != null)
        {
            // addRemoteObjectInfo overwrites lastExecuteResult with each remoteobjectId lookup.
            // The moderation list is saved here and restored afterwards, so getLastExecuteResult
            // returns the list response.
            Element lastExecuteResultTemp = executeResult;
            Node nodeProcessReport = xpath.evaluateNode("response/body/xapi/container/processreport", executeResult);
            if (nodeProcessReport != null)
            {
                int totalItemCount = BasicStringTool.toInt(((Element) nodeProcessReport).getAttribute("totalItemCount"), -1);
                int totalPageCount = BasicStringTool.toInt(((Element) nodeProcessReport).getAttribute("totalPageCount"), -1);
                collabPage.setTotalItemCount(totalItemCount);
                collabPage.setTotalPageCount(totalPageCount);
            }

            List<CollabCommentarObject> collabCommentarObjects = new ArrayList<>();
            // Caches remote-object data by remote oid for this page only. For example, five
            // comments on two remote objects cause two lookups.
            Map<String, CollabCommentarObject> collabMap = new HashMap<>();
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element item = (Element) nodeList.item(i);
                CollabCommentarObject collabCommentarObject = CollabCommentarObject.newInstance(item);
                addRemoteObjectInfo(collabCommentarObject, collabMap);
                collabCommentarObjects.add(collabCommentarObject);
            }
            collabPage.setCollabObjects(collabCommentarObjects);

            lastExecuteResult = lastExecuteResultTemp;
        }
    }

    /**
     * Fill CollabCommentarObject with remote object info
     *
     * @param collabCommentarObject
     *            The object of CollabCommentarObject
     * @param collabMap
     *            Already filled objects by remote oid
     * @throws IOException
     */
    private void addRemoteObjectInfo(CollabCommentarObject collabCommentarObject, Map<String, CollabCommentarObject> collabMap) throws IOException
    {
        // On a cache hit, the info is copied from the object filled first, and no request is sent.
        String oid = collabCommentarObject.getRemoteOid();
        CollabCommentarObject oldObj = collabMap.get(oid);
        if (oldObj != null)
        {
            collabCommentarObject.addRemoteObjectInfo(oldObj);
        }
        else
        {
            Element executeResult;
            synchronized (MONITOR)
            {
                paramParameterHandler.reset();
                paramParameterHandler.setParameter("oid", oid);

                executeResult = httpService.execute(session, "remoteobjectId", inlineFunctionDatas);
                lastExecuteResult = executeResult;
            }

            LSXPath xpath = LSXPathFactory.newXPath();
            NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", executeResult);

            if (nodeList != null)
            {
                // Only the first collab-object node of the lookup is used.
                Element element = (Element) nodeList.item(0);
                collabCommentarObject.addRemoteObjectInfo(element);
            }
            // The object is cached even when the lookup returned no node set, so the same remote
            // oid is not queried again on this page.
            collabMap.put(oid, collabCommentarObject);
        }
    }

    /**
     * Approve the object on vignette website
     *
     * @param oid
     * @throws IOException
     */
    public void approve(String oid) throws IOException
    {
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            // The moderation operations take the oid under the parameter name object, not oid.
            paramParameterHandler.setParameter("object", oid);

            httpService.execute(session, "moderation.approve", inlineFunctionDatas);
        }
    }

    /**
     * Reject the object on vignette website
     *
     * @param oid
     * @throws IOException
     */
    public void reject(String oid) throws IOException
    {
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("object", oid);
            httpService.execute(session, "moderation.reject", inlineFunctionDatas);
        }
    }

    /**
     * Gets the list of existing domains from vignette website.
     *
     * @param domainMap
     *            The map of domain configurations
     * @throws IOException
     */
    public void listDomain(Map<String, DomainConfiguration> domainMap) throws IOException
    {
        // Fills the caller's map keyed by domain name. A later entry with an equal name replaces
        // an earlier one, and existing entries with other names are kept.
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            lastExecuteResult = httpService.execute(session, "domain.list", inlineFunctionDatas);
        }

        LSXPath xpath = LSXPathFactory.newXPath();
        NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", lastExecuteResult);

        if (nodeList != null)
        {
            // lastExecuteResult is saved before the loop and restored after it, so it still refers
            // to the domain list.
            Element lastExecuteResultTemp = lastExecuteResult;
            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Element item = (Element) nodeList.item(i);
                CollabConfigObject collabConfigObject = CollabConfigObject.newInstance(item);
                domainMap.put(collabConfigObject.getName(), collabConfigObject.getDomainConfiguration());
            }
            lastExecuteResult = lastExecuteResultTemp;
        }
    }

    /**
     * Update the check state of the remote object on the vignette server
     *
     * @param oid
     *            The oid of the remote object in vignette
     * @param checkState
     *            The value of the "checkState"-attributte of the remote object.
     * @throws IOException
     */
    public void updateRemoteObjectState(String oid, String checkState) throws IOException
    {
        try (TimerLogger.TimerBlock timer = TimerLogger.enterDebug(logger, "VignetteSocialMediaHttpController.updateRemoteObjectState", "oid={}", oid))
        {
            synchronized (MONITOR)
            {
                paramParameterHandler.reset();
                paramParameterHandler.setParameter("oid", oid);
                paramParameterHandler.setParameter("attrname", "checkState");
                paramParameterHandler.setParameter("attrvalue", checkState);
                httpService.execute(session, "remoteobject.update.state", inlineFunctionDatas);
            }
        }
    }

    // *** ideaLibrary ******
    /**
     * Delete the IdeaLibrary.
     *
     * @param oids
     *            The list of oid of the IdeaLibrary
     * @throws IOException
     */
    public Collection<Element> deleteIdeaLibrary(List<String> oids) throws IOException
    {
        return delete(oids);
    }

    /**
     * Gets the remote object root oid from the vignette server
     *
     * @throws IOException
     */
    public String getRemoteObjectsRootOid() throws IOException
    {
        // Returns null when the response has no oid node set. Only the first oid node is read.
        String remoteObjectsRootOID = null;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();

            lastExecuteResult = httpService.execute(session, "remoteobject.root", inlineFunctionDatas);

            LSXPath xpath = LSXPathFactory.newXPath();
            NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object/properties/oid", lastExecuteResult);

            if (nodeList != null)
            {
                Element item = (Element) nodeList.item(0);
                remoteObjectsRootOID = item.getTextContent();
            }
        }

        return remoteObjectsRootOID;
    }

    /**
     * Gets the children of the given object from the vignette server
     *
     * @param parentOid
     * @param requestedChildProperty
     * @param limit
     * @throws IOException
     */
    public NodeList listObjectsChildren(String parentOid, String requestedChildProperty, int limit) throws IOException
    {
        // Returns the raw node set. Nothing is converted here.
        NodeList children;
        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            paramParameterHandler.setParameter("oid", parentOid);
            paramParameterHandler.setParameter("limit", Integer.toString(limit));

            lastExecuteResult = httpService.execute(session, "object.listchildren", inlineFunctionDatas);

            LSXPath xpath = LSXPathFactory.newXPath();

            String expression = "response/body/xapi/container/collab-object/children/child";
            // The property is appended as a further path step. For example, "oid" selects
            // children/child/oid instead of the child elements.
            if (requestedChildProperty != null)
            {
                expression += "/" + requestedChildProperty;
            }
            children = xpath.evaluateNodeSet(expression, lastExecuteResult);
        }
        return children;
    }

    /**
     * Returns true only when the profile request answers 200 and email, first name and last name
     * all match. The email comparison ignores case, and the names must match exactly. usersMap
     * must already hold lists under "diffUsers" and "corruptUsers", because entries are added to
     * them without creating them.
     */
    public boolean checkUser(UserIdentityCollab userIdentityCollab, Map<String, List<UserIdentityCollab>> usersMap) throws IOException
    {
        UserIdentity user = userIdentityCollab.getUserIdentity();
        String login = user.getLogin();

        boolean result = false;

        synchronized (MONITOR)
        {
            paramParameterHandler.reset();
            String collabLogin = VignetteSocialMediaUtils.getCollabUserLogin(login);
            if (!StringUtils.isEmpty(collabLogin))
            {
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
                CoaSession localSession = CoaSessionUtil.createServiceSession();
                try
                {
                    inlineFunctionParser.setDatas(new BasicInlineFunctionParserDatas(localSession, null));

                    String vignetteLogin = inlineFunctionParser.replaceInlineExpression("[##" + collabLogin + "#].mapDsToVignetteUser()");
                    paramParameterHandler.setParameter("login", vignetteLogin);

                    Element userProfile = httpService.execute(session, "userprofile.show", inlineFunctionDatas);
                    LSXPath xpath = LSXPathFactory.newXPath();

                    String returnCode = xpath.evaluateString("response/@status", userProfile);
                    // A status other than 200 marks the user as corrupt.
                    if ("200".equals(returnCode))
                    {
                        result = true;

                        String emailAddress = xpath.evaluateString("response/body/xapi/container/collab-object/properties/emailAddress", userProfile);
                        String firstName = xpath.evaluateString("response/body/xapi/container/collab-object/properties/firstName", userProfile);
                        String lastName = xpath.evaluateString("response/body/xapi/container/collab-object/properties/lastName", userProfile);
                        if ((emailAddress == null) || (!emailAddress.equalsIgnoreCase(user.getEmail()))
                                || (firstName == null) || (!firstName.equals(user.getFirstName()))
                                || (lastName == null) || (!lastName.equals(user.getLastName())))
                        {
                            // The server-side values are stored on the entry so that callers can
                            // show what differs.
                            userIdentityCollab.setCollabEmail(emailAddress);
                            userIdentityCollab.setCollabFirstName(firstName);
                            userIdentityCollab.setCollabLastName(lastName);
                            usersMap.get("diffUsers").add(userIdentityCollab);
                            result = false;
                        }

                    }
                    else
                    {
                        usersMap.get("corruptUsers").add(userIdentityCollab);
                    }
                }
                finally
                {
                    CoaSessionUtil.releaseServiceSession(localSession);
                }
            }
            else
            {
                // An empty collab login is only logged. The user is added to neither list, and the
                // method returns false.
                logger.warn("VignetteSocialMediaHttpController.checkUser: collab login is empty. login={}", login);
            }
        }

        return result;
    }

}
