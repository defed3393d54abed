/*
 * Talks to a remote collaboration server through the inherited HTTP service, sending one named
 * function per request, to create, list, read and update collaborative applications, social
 * groups, sites, community roles and address-book entries. Every request follows the same order
 * while holding the shared MONITOR lock: reset the shared parameter handler, set that request's
 * parameters, execute a named function with the session and inlineFunctionDatas, then, where the
 * outcome matters, check 'response/@status' of the returned XML element. The create paths also
 * hold a write lock on a VignetteURN and chain several requests, feeding the oid cut from one
 * response's Location header into the next request. The list and read methods turn 'collab-object'
 * elements into CollabObject, CollabSiteObject or CollabUserObject instances and store paging
 * totals on the CollabPage.
 */
package com.weldero.deliveryserver.socialmedia81;

import com.weldero.deliveryserver.socialmedia.SCMediaContext;
import com.weldero.deliveryserver.socialmedia.SiteAttributes;
import com.weldero.deliveryserver.socialmedia.vignette.CollabObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabPage;
import com.weldero.deliveryserver.socialmedia.vignette.CollabSiteObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabUserObject;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaConstants;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaHttpController;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteURN;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclass that maps each kind of application to a fixed pair of strings: a postfix used to list
 * it and read it back, and a type sent when its space is cloned.
 */
@RevisionInfo(revision = "$Revision: 67463 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteSocialMediaHttpController81 extends VignetteSocialMediaHttpController
{


	/**
	 * creates an instance of the VignetteSocialMediaHttpController81-class
	 * 
	 * @param session
	 *            - current user session
	 * @return returns the instance - or null if the class could not be
	 *         instantiated for any reasons
	 */
	public static VignetteSocialMediaHttpController81 newInstance(Session session)
	{
		// Stays null unless a server URL is configured and init succeeds, so callers must check
		// for null before using the instance.
		VignetteSocialMediaHttpController81 result = null;
		// registryService is used from this static factory. The connection settings come from the
		// parameter group "reddot.sc_medias".
		ParameterHandler handler = registryService.getParameterHandler("reddot.sc_medias");
		String vignetteServerUrl = handler.getParameter("configuration_url");

		// An empty or missing URL means no server is configured, so no instance is built and null
		// is returned.
		if (!BasicStringTool.isEmptyString(vignetteServerUrl))
		{
			result = new VignetteSocialMediaHttpController81();
			String vignetteServerLogin = handler.getParameter("configuration_user");
			// init receives the session, the URL and the configured login. A false return discards
			// the half-built instance.
			if (!result.init(session, vignetteServerUrl, vignetteServerLogin))
				result = null;
		}
		return result;
	}
	
	/**
	 * Each create method passes a read postfix and a clone type. createVideo, for example, passes
	 * "videolibrary" and "video_library", while blog, wiki, forum and calendar use the same word
	 * for both.
	 */
	@Override
	public org.w3c.dom.Element createBlog(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "blog", "blog");
	}
	@Override
	public org.w3c.dom.Element createWiki(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "wiki", "wiki");
	}
	@Override
	public org.w3c.dom.Element createForum(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "forum", "forum");
	}
	@Override
	public org.w3c.dom.Element createCalendar(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "calendar", "calendar");
	}
	@Override
	public org.w3c.dom.Element createVideo(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "videolibrary", "video_library");
	}
	@Override
	public org.w3c.dom.Element createPhoto(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "photolibrary", "photo_library");
	}
	@Override
	public org.w3c.dom.Element createPodcast(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "podcastlibrary", "podcast_library");
	}
	@Override
	public org.w3c.dom.Element createPresentation(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "flashlibrary", "flash_library");
	}
	@Override
	public org.w3c.dom.Element createFile(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "filelibrary", "file_library");
	}
	/**
	 * Same pattern as the other create methods: "idealibrary" is the read postfix and
	 * "idea_library" is the clone type.
	 */
	@Override
	public Element createIdealibrary(SCMediaContext context, String name, User owner) throws IOException {
		return createSocialMedia(context, name, owner, "idealibrary",
				"idea_library");
	}

	
	/**
	 * Returns a fixed connector name string specific to this subclass.
	 */
	@Override
	protected String getConnectorName() {
			return "rdsm919ae81";
	}
			
		/**
		 * Builds an application in dependent requests: create a remote object, clone an
		 * application space into it, read it back by the generated external id plus postFix, then
		 * set inheritance and the management context on it. Each step runs only when the step
		 * before returned a non-null element. The method returns the latest response assigned to
		 * result. That is null when the create, clone or read step failed, and it is the create
		 * response when no usable Location header came back.
		 */
		private Element createSocialMedia(SCMediaContext context, String name, User owner, String postFix, String type) throws IOException
		{
			Element result = null;
			String objID;
			// MONITOR guards the shared parameter handler for the whole chain. The nested
			// synchronized block in setCommunityManagementContext re-enters it on the same thread,
			// because Java monitors are reentrant.
			synchronized (MONITOR)
			{
				URN urn = new VignetteURN();
				// The write lock is held for the whole chain and released in the finally block,
				// even when a request throws IOException.
				lockService.lock(urn, LockType.WRITE);

				// Each call gets a fresh external id. It ties the create request to the later read
				// request, which looks the object up by this same id.
				String extObjId = GUID.generate("DSVRO").toString();
				try
				{
					LSXPath xpath = LSXPathFactory.newXPath();
					result = createObject(context, xpath, extObjId);

					if (result != null)
					{
						
						// The address of the new remote object comes back in the Location header.
						// The oid is the text after "remoteobject-", so a value ending in
						// "remoteobject-42" yields "42".
						String location = xpath.evaluateString("response/headers/header[@name='Location']/@value",result);    
						if (StringUtils.isNotBlank(location))
						{
							String oid = StringUtils.substringAfter(location, "remoteobject-");
							
							if (StringUtils.isNotBlank(oid))
							{
								
								// result is overwritten here, so from this point the method
								// returns the clone or read response rather than the create
								// response.
								result = spaceClone(xpath, oid, name, owner, type);
					
								if (result != null)
								{
																		
									// readObject reuses the same extObjId and context so the
									// server finds the object created above under its type
									// postfix.
									result = readObject(context, xpath, extObjId, postFix);
								
									if (result != null)
									{
										// The server oid of the application comes from the
										// x-vgn-oid header. Without it, inheritance and the
										// management context are left untouched.
										objID = xpath.evaluateString("response/headers/header[@name='x-vgn-oid']/@value", result);
										if (StringUtils.isNotBlank(objID))
										{
					
											// The modify-inherit result is not checked. The
											// management context request is sent regardless of
											// that outcome.
											modifyInherit(xpath, objID);
											
											// Passing true asks for moderation to be inherited
											// from the context closer to the root, as that
											// method's parameter describes.
											setCommunityManagementContext(objID, true);	
										}
									}
								}
								else
								{
									// remove the remote object again if the application could not be created
									paramParameterHandler.reset();
									// When cloning failed, the remote object created above is
									// deleted by its oid so it is not left behind. result stays
									// null.
									paramParameterHandler.setParameter("oid", oid);
									httpService.execute(session, "object.delete", inlineFunctionDatas);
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
		 * performes the object create function 
		 */
		private Element createObject(SCMediaContext context, LSXPath xpath, String extObjId) throws IOException
		{
			// Resets the shared handler first. Callers must already hold MONITOR, because this
			// method only fills and sends the shared request state.
			paramParameterHandler.reset();

			// With a null context the request is sent without a domain and realm.
			if (context != null)
			{
				paramParameterHandler.setParameter("extObjDomain", context.getCurrentDomain());
				paramParameterHandler.setParameter("extObjRealm", context.getFilterSite());
			}
			// The object name is a fixed placeholder. The caller's name is sent later with the
			// clone request.
			paramParameterHandler.setParameter("name", "DSextObjectName");
			paramParameterHandler.setParameter("extObjId", extObjId);			
			// The owner is the handler's own "login" parameter, read after the reset.
			paramParameterHandler.setParameter("roOwner", paramParameterHandler.getParameter("login"));
						
			Element result = httpService.execute(session, "object.create", inlineFunctionDatas);
			String returnCode = xpath.evaluateString("response/@status", result);
			
			// Any status other than "301" counts as failure and yields null, which stops the
			// caller's chain.
			if (!"301".equals(returnCode))
				result = null;

			return result;
		}
		
		/**
		 * performes the spaceclone function 
		 */
		private Element spaceClone(LSXPath xpath, String oid, String name, User owner, String type) throws IOException
		{
			// Called with MONITOR held. owner must be non-null, because its email is sent as the
			// manager parameter.
			paramParameterHandler.reset();
			
			// targetObject is the oid cut from the create response's Location header.
			paramParameterHandler.setParameter("targetObject", oid);
			paramParameterHandler.setParameter("manager", owner.getEmail());
			paramParameterHandler.setParameter("name", name);
			
			paramParameterHandler.setParameter("owner",paramParameterHandler.getParameter("login"));				
		
			// intObjType carries the underscore form of the type, for example "photo_library" for
			// createPhoto.
			paramParameterHandler.setParameter("intObjType", type);

			Element result = httpService.execute(session, "objtype.create", inlineFunctionDatas);
			String returnCode = xpath.evaluateString("response/@status", result);
			
			// Only status "301" counts as success. Any other status makes the caller delete the
			// remote object.
			if (!"301".equals(returnCode))
			{
				result = null;
			}
			
			return result;
		}
	
		private Element readObject(SCMediaContext context, LSXPath xpath, String extObjId, String postFix) throws IOException
		{
			// Reads the created application back by external id and postfix. Only status "200" is
			// accepted, and anything else yields null.
			paramParameterHandler.reset();

			if (context != null)
			{
				paramParameterHandler.setParameter("extObjDomain", context.getCurrentDomain());
				paramParameterHandler.setParameter("extObjRealm", context.getFilterSite());
			}
			paramParameterHandler.setParameter("intPostFix", postFix);			
			paramParameterHandler.setParameter("extObjId", extObjId);
			
			Element result = httpService.execute(session, "objtype.read", inlineFunctionDatas);
			String returnCode = xpath.evaluateString("response/@status", result);

			if (!"200".equals(returnCode))
				result = null;

			return result;
		}
	
		/**
		 * performes the object modify inherited function
		 */
		private Element modifyInherit(LSXPath xpath, String objId) throws IOException
		{
			// Only status "300" is accepted. The single caller ignores the returned element.
			paramParameterHandler.reset();

			paramParameterHandler.setParameter("oid", objId);					

			Element result = httpService.execute(session, "object.modify.inherit", inlineFunctionDatas);
			String returnCode = xpath.evaluateString("response/@status", result);

			if (!"300".equals(returnCode))
				result = null;

			return result;
		}
		
		/**
		 * set the community management context
		 * @param objId - The oid that is to be the community management root.
		 * @param inheritModerationFromSite - Whether administrators of the management context are to be inherited from a management context closer to the root (i.e the site)
		 * @return the response of the request
		 * @throws IOException
		 */
		public Element setCommunityManagementContext(String objId, boolean inheritModerationFromSite) throws IOException
		{
			// Public, so it takes MONITOR itself. When reached from createSocialMedia the lock is
			// already held by the same thread. The response is returned without a status check.
			Element result = null;
			
			synchronized (MONITOR)
			{
				paramParameterHandler.reset();
				paramParameterHandler.setParameter("oid", objId);
				paramParameterHandler.setParameter("inheritModeration", Boolean.toString(inheritModerationFromSite));	
				// managectx is always sent as "parent" here.
				paramParameterHandler.setParameter("managectx", "parent");		
				result = httpService.execute(session, "SetCommunityManagementContext", inlineFunctionDatas);
			}
			
			return result;
		}
	
	/**
	 * Each list method pages through one kind of application by its postfix. listSocialgroups uses
	 * "socialgroupcollection", which no create method here uses.
	 */
	@Override
	public void listBlogs(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "blog");
	}
	@Override
	public void listWikis(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "wiki");
	}
	@Override
	public void listForums(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "forum");
	}
	@Override
	public void listCalendars(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "calendar");
	}
	@Override
	public void listVideos(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "videolibrary");
	}
	@Override
	public void listPhotos(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "photolibrary");
	}
	@Override
	public void listPodcasts(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "podcastlibrary");
	}
	@Override
	public void listPresentations(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "flashlibrary");
	}
	@Override
	public void listFiles(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "filelibrary");
	}
	@Override
	public void listSocialgroups(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "socialgroupcollection");
	}

	@Override
	public void listIdeaLibraries(CollabPage collabPage, SCMediaContext context) throws IOException {
		fillPage(collabPage, context, "idealibrary");
	}
	
	/**
	 * Fills collabPage with one page of objects of one postfix: reset the page, send paging, scope
	 * and sort parameters as "objtype.list", then parse the response after leaving the lock.
	 * context must be non-null here, unlike in createObject.
	 */
	private void fillPage(CollabPage collabPage, SCMediaContext context, String postFix) throws IOException
	{
		// Resetting first leaves the page empty when the response holds no collab-object list.
		collabPage.reset();
		Element executeResult;

		
		synchronized (MONITOR)
		{
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("pagenumber", Integer.toString(collabPage.getCurrentPage()));
			paramParameterHandler.setParameter("pagesize", Integer.toString(collabPage.getCurrentPageSize()));
			paramParameterHandler.setParameter("extObjDomain", context.getCurrentDomain());
			paramParameterHandler.setParameter("extObjRealm", context.getFilterSite());

			String sortName = collabPage.getSortName();
			// When the caller gives no sort name, objects are sorted by "name".
			if (sortName == null)
				sortName = "name";

			paramParameterHandler.setParameter("sortName", sortName);
			// Descending order is sent as "DESC" and every other case as "ASCN".
			paramParameterHandler.setParameter("sortDir", collabPage.isSortDirDESC() ? "DESC" : "ASCN");
			paramParameterHandler.setParameter("intPostFix", postFix);

			executeResult = httpService.execute(session, "objtype.list", inlineFunctionDatas);
			// The response is also kept in lastExecuteResult. Parsing below uses the local copy,
			// so a later overwrite of that field cannot change this page.
			lastExecuteResult = executeResult;
		}

		LSXPath xpath = LSXPathFactory.newXPath();
		NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", executeResult);

		if (nodeList != null)
		{
			CollabObject collabObject;
			// -1 is the fallback given to toInt when a total is missing or not numeric.
			int totalItemCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalItemCount", executeResult), -1);
			int totalPageCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalPageCount", executeResult), -1);

			collabPage.setTotalItemCount(totalItemCount);
			collabPage.setTotalPageCount(totalPageCount);

			List<CollabObject> collabObjects = new ArrayList<CollabObject>();

			// One CollabObject is created per node, in document order. An empty node set gives an
			// empty list rather than null.
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element element = Element.class.cast(nodeList.item(i));
				collabObject = CollabObject.newInstance(element);
				collabObjects.add(collabObject);
			}

			collabPage.setCollabObjects(collabObjects);
		}
	}
	/**
	 * Reads one application by oid and type with "application.read". The response status is not
	 * checked; only the presence of a collab-object element decides the result.
	 */
	public CollabSiteObject getCollabSiteObject(String oid, String type) throws IOException 
	{
		CollabSiteObject object = null;
		Element result;
		synchronized (MONITOR)	
		{
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("oid", oid);		
			paramParameterHandler.setParameter("intObjType", type);
			
			result = httpService.execute(session, "application.read", inlineFunctionDatas);
			
		}
		if (result!=null){
			LSXPath xpath = LSXPathFactory.newXPath();
			// Only the first matching collab-object node is used. null is returned when there is
			// none or no response at all.
			Node node = xpath.evaluateNode("response/body/xapi/container/collab-object", result);
			if(node!=null){
				CollabSiteObject obj = CollabSiteObject.newInstance((Element)node);
				object =obj;
				
			}
		}
		return object;
	}

	/**
	 * Creates a social group
	 * 
	 * @param context
	 *            - the current media object
	 * @param name
	 *            - name of the object
	 * @param owner
	 *            - the user that owns the object
	 * @return the response of the last request
	 * @throws IOException
	 */
	@Override
	public Element createSocialgroup(SCMediaContext context, String name, User owner) throws IOException
	{
		// Creates a remote object, sends "socialgroup.create" against its oid, then sets an
		// attribute on the group's folder. The returned element is the create response, the
		// group-create response, or null when createObject failed.
		Element result = null;

		// context must be non-null here. Its site attributes are read once, before any lock, and
		// reused as the attribute value below.
		SiteAttributes attr = context.getSiteAttributes();
		// The boolean is converted to "true" or "false" because parameters are sent as strings.
		String collectionEndUserAllowed = attr.isCollectionEndUserAllowed() ? "true" : "false";

		synchronized (MONITOR)
		{
			URN urn = new VignetteURN();
			lockService.lock(urn, LockType.WRITE);
			try
			{
				LSXPath xpath = LSXPathFactory.newXPath();

				paramParameterHandler.reset();

				String extObjId = GUID.generate("DSVRO").toString();

				result = createObject(context, xpath, extObjId);
				String returnCode = xpath.evaluateString("response/@status", result);

				// Repeats the status check on the create response before the oid is extracted.
				if ("301".equals(returnCode))
				{

					String location = xpath.evaluateString("response/headers/header[@name='Location']/@value", result);
					if (StringUtils.isNotBlank(location))
					{
						// Same Location parsing as in createSocialMedia: the oid is the text after
						// "remoteobject-".
						String oid = StringUtils.substringAfter(location, "remoteobject-");
						if (StringUtils.isNotBlank(oid))
						{

							paramParameterHandler.reset();

							paramParameterHandler.setParameter("targetObject", oid);
							paramParameterHandler.setParameter("name", name);


							// From here result holds the group-create response. The later modify
							// request's response is not kept.
							result = httpService.execute(session, "socialgroup.create", inlineFunctionDatas);
							returnCode = xpath.evaluateString("response/@status", result);

							if ("301".equals(returnCode))
							{

								location = xpath.evaluateString("response/headers/header[@name='Location']/@value", result);
								if (StringUtils.isNotBlank(location))
								{
									// The folder id is the text after "folder-" in the Location
									// header of the group response.
									String folderID = StringUtils.substringAfter(location, "folder-");

									if (StringUtils.isNotBlank(folderID))
									{
										paramParameterHandler.reset();
										paramParameterHandler.setParameter("oid", folderID);
										// The attribute is sent with attrhidden "true" and
										// attrinheritable "false", and its value is the site
										// setting read above.
										paramParameterHandler.setParameter("attrname", "ITS_CollectionEndUserAllowed");
										paramParameterHandler.setParameter("attrvalue", collectionEndUserAllowed);
										paramParameterHandler.setParameter("attrhidden", "true");
										paramParameterHandler.setParameter("attrinheritable", "false");

										httpService.execute(session, "object.modify.enhanced", inlineFunctionDatas);
									}
								}
								else
								{
									// Cleanup of the remote object in the
									// Vignette Server if no location was
									// returned
									paramParameterHandler.reset();
									// When the group response has no Location, the remote object
									// created earlier is deleted by its oid.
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
	 * updates the social media application properties
	 * 
	 * @param oid
	 *            - the oid of the existing (socialmedia) object
	 * @param description
	 *            - the application description
	 * @param moderateContent
	 * @param moderateComments
	 * @param anonymousCommenting
	 * @param anonymousRating
	 * @return the response of the request
	 * @throws IOException
	 */
	
	public Element updateApplicationProperties(String oid, String description,
			String moderateContent, String moderateComments,
			String anonymousCommenting, String anonymousRating)
			throws IOException {
		// The four flag values are passed through exactly as given. The response is returned
		// unchecked.
		Element e = null;
		
		synchronized (MONITOR)
		{			
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("oid", oid);
			
			paramParameterHandler.setParameter("appDescription", description);
			paramParameterHandler.setParameter("moderateContent", moderateContent);
			paramParameterHandler.setParameter("moderateComments", moderateComments);
			paramParameterHandler.setParameter("anonymousCommenting", anonymousCommenting);
			paramParameterHandler.setParameter("anonymousRating", anonymousRating);
			
			e = httpService.execute(session, "application.update", inlineFunctionDatas);			
		}
		return e;
	}
	

	/**
	 * updates the socialgroup application properties
	 * 
	 * @param oid
	 *            - the oid of the existing (socialmedia) object
	 * @param description
	 *            - the social group description
	 * @param collectionEndUserAllowed
	 * @return the response of the request
	 * @throws IOException
	 */
	public Element updateSocialGroupProperties(String oid, String description, boolean collectionEndUserAllowed) throws IOException
	{
		Element e = null;
		
		synchronized (MONITOR)
		{			
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("oid", oid);
			
			paramParameterHandler.setParameter("appDescription", description);
			// The boolean is converted to "true" or "false" before it is sent.
			paramParameterHandler.setParameter("isCollectionEndUserAllowed", Boolean.toString(collectionEndUserAllowed));
			
			e = httpService.execute(session, "socialgroup.update", inlineFunctionDatas);			
		}
		return e;		
	}	
	
	public void getAddressbook(String filter, String mode, List<CollabUserObject> collabObjects) throws IOException 
	{	
		// Appends to the caller's list and never clears it, so repeated calls accumulate entries.
		// The filter is sent as "character". Parsing stays inside the lock because it reads the
		// shared lastExecuteResult field.
		synchronized (MONITOR)
		{
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("character", filter);
			paramParameterHandler.setParameter("mode", mode);
			lastExecuteResult = httpService.execute(session, "user.addressbook", inlineFunctionDatas);

			LSXPath xpath = LSXPathFactory.newXPath();
			NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", lastExecuteResult);

			if (nodeList != null)
			{
				CollabUserObject userCollab;

				for (int i = 0; i < nodeList.getLength(); i++)
				{
					Element element = Element.class.cast(nodeList.item(i));
					userCollab = CollabUserObject.newInstance(element);
					collabObjects.add(userCollab);
				}
			}
		}
	}
	
	/**
	 * socialsite create function
	 * 
	 * @param domainName
	 *            - name of the domain
	 * @param siteName
	 *            - name of the site
	 * @param siteDesc
	 *            - description of the site
	 * @return null on success, otherwise the message key of the error
	 * @throws IOException
	 */
	public String siteCreate(String domainName, String siteName, String siteDesc, String siteLoginRealms, String anonymousCommenting, String anonymousRating,
			String ratingType, String userProfileRel) throws IOException {
		// Returns null when the status is "301" and the message key "pmtSiteCreateError" for any
		// other status.
		String msgStr = null;

		synchronized (MONITOR) {

			paramParameterHandler.reset();

			paramParameterHandler.setParameter("domainName", domainName);
			paramParameterHandler.setParameter("siteName", siteName);
			paramParameterHandler.setParameter("siteDescription", siteDesc);
			paramParameterHandler.setParameter("anonymousCommenting", anonymousCommenting);
			paramParameterHandler.setParameter("anonymousRating", anonymousRating);
			paramParameterHandler.setParameter("userProfileRel", userProfileRel);
			paramParameterHandler.setParameter("siteLoginRealms", siteLoginRealms);

			// setRatingType only adds parameters, so it must run after the reset and before the
			// execute call.
			setRatingType(ratingType);
			Element e = httpService.execute(session, "site.create", inlineFunctionDatas);

			LSXPath xpath = LSXPathFactory.newXPath();

			String returnCode = xpath.evaluateString("response/@status", e);

			if (!"301".equals(returnCode)) {
				msgStr = "pmtSiteCreateError";
			}
		}
		return msgStr;
	}	
	
	/**
	 * Performs the given site action for each of the given sites
	 * 
	 * @param siteAction
	 *            - the action to perform
	 * @param domainName
	 *            - name of the domain
	 * @param siteNames
	 *            - list with all site names
	 * @throws IOException
	 */
	public void siteObject(VignetteSocialMediaConstants.SiteAction siteAction, String domainName, List<String> siteNames, String siteDesc, String anonymousCommenting, String anonymousRating, String ratingType)
			throws IOException
	{
		// Sends one request per site name while holding MONITOR once for the whole loop. An empty
		// list sends nothing, and every response is ignored.
		synchronized (MONITOR)
		{
			for(String siteName : siteNames){
				
				paramParameterHandler.reset();
				paramParameterHandler.setParameter("domainName", domainName);
				paramParameterHandler.setParameter("siteName", siteName);
				paramParameterHandler.setParameter("siteDescription", siteDesc);
				paramParameterHandler.setParameter("anonymousCommenting", anonymousCommenting);
				paramParameterHandler.setParameter("anonymousRating", anonymousRating);
				
				setRatingType(ratingType);			
				
				// The function name is "site." followed by the action's enum name in lower case,
				// so a constant named ABC becomes "site.abc".
				httpService.execute(session, "site." + BasicStringTool.toLowerCase(siteAction.name()), inlineFunctionDatas);
			}
		}
	}

	/**
	 * Lists the site objects
	 * 
	 * @param collabPage
	 *            - the paging reference, its object type is used as domain
	 * @throws IOException
	 */
	public void listSiteObject(CollabPage collabPage) throws IOException
	{
		// Works like fillPage but for sites: the domain comes from the page's objType, no context
		// is needed, and the default sort is "createddate".
		collabPage.reset();
		
		Element executeResult;
		synchronized (MONITOR)
		{
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("pagenumber", Integer.toString(collabPage.getCurrentPage()));
			paramParameterHandler.setParameter("pagesize", Integer.toString(collabPage.getCurrentPageSize()));
			paramParameterHandler.setParameter("domainName", collabPage.getObjType());
			
			String sortName = collabPage.getSortName();
			if (sortName == null)
				sortName = "createddate";
	
			paramParameterHandler.setParameter("sortName", sortName);
			paramParameterHandler.setParameter("sortDir", collabPage.isSortDirDESC() ? "DESC" : "ASCN");		
			
			executeResult = httpService.execute(session, "site.list", inlineFunctionDatas);
			lastExecuteResult = executeResult;
		}
		
		LSXPath xpath = LSXPathFactory.newXPath();
		NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", executeResult);

		if (nodeList != null)
		{
			CollabSiteObject collabSiteObject;
			int totalItemCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalItemCount", executeResult), -1);
			int totalPageCount = BasicStringTool.toInt(xpath.evaluateString("response/body/xapi/container/metadata/totalPageCount", executeResult), -1);

			collabPage.setTotalItemCount(totalItemCount);
			collabPage.setTotalPageCount(totalPageCount);

			List<CollabSiteObject> collabSiteObjects = new ArrayList<CollabSiteObject>();

			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element element = Element.class.cast(nodeList.item(i));
				collabSiteObject = CollabSiteObject.newInstance(element);
				collabSiteObjects.add(collabSiteObject);
			}
			collabPage.setCollabObjects(collabSiteObjects);
		}
	}	
	
	/**
	 * Reads a specific site object
	 * 
	 * @param domain
	 *            - a URI path (fragment) that defines the scope of the search
	 * @param site
	 *            - a specific site name
	 * @return the site object, or null if none was found
	 * @throws IOException
	 */
	public CollabSiteObject siteRead(String domain, String site) throws IOException
	{
		// Returns the first collab-object of the "site.read" response, or null when none exists.
		// Further matches are ignored.
		CollabSiteObject collabSiteObject = null;

		synchronized (MONITOR)
		{
			paramParameterHandler.reset();
			
			paramParameterHandler.setParameter("domainName", domain);
			paramParameterHandler.setParameter("siteName", site);			

			lastExecuteResult = httpService.execute(session, "site.read", inlineFunctionDatas);
		}

		LSXPath xpath = LSXPathFactory.newXPath();
		NodeList nodeList = xpath.evaluateNodeSet("response/body/xapi/container/collab-object", lastExecuteResult);

		if (nodeList != null && nodeList.getLength() > 0)
		{
			Element element = Element.class.cast(nodeList.item(0));
			collabSiteObject = CollabSiteObject.newInstance(element);
		}
		return collabSiteObject;
	}	
	
	/**
	 * set community roles
	 * 
	 * @param objectOid
	 *            - the URI
	 * @param enterpriseModerators
	 * @param authors
	 * @param managers
	 * @param commenters
	 * @param readers
	 * @param liveSiteModerators
	 * @throws IOException
	 */
	public void setCommunityRoles(String objectOid, String enterpriseModerators, String authors, String managers, String commenters, String readers, String liveSiteModerators)
			throws IOException {
		// Each role is sent as an oid parameter. The response is discarded, so failures surface
		// only as an IOException.
		synchronized (MONITOR) {
			paramParameterHandler.reset();
			paramParameterHandler.setParameter("objectOid", objectOid);
			paramParameterHandler.setParameter("enterpriseModeratorsOid", enterpriseModerators);
			paramParameterHandler.setParameter("authorsOid", authors);
			paramParameterHandler.setParameter("managersOid", managers);
			paramParameterHandler.setParameter("commentersOid", commenters);
			paramParameterHandler.setParameter("readersOid", readers);
			paramParameterHandler.setParameter("liveSiteModeratorsOid", liveSiteModerators);

			httpService.execute(session, "set.community.roles", inlineFunctionDatas);
		}
	}

	/**
	 * Adds three rating parameters without resetting the handler, so it must be called between a
	 * reset and an execute while MONITOR is held.
	 */
	private void setRatingType(String ratingType) {
		// Only the exact string "like" selects the binary ranked definitions. Anything else,
		// including null, selects the five-star definitions.
		if ("like".equals(ratingType)) {
			paramParameterHandler.setParameter("ratingDefinition", "binary_ranked_rating");
			paramParameterHandler.setParameter("reviewRatingDefinition", "binary_ranked_rating_with_review");
			paramParameterHandler.setParameter("ratingType", "like");
		} else {
			paramParameterHandler.setParameter("ratingDefinition", "5StarsRating");
			paramParameterHandler.setParameter("reviewRatingDefinition", "5StarsRatingWithReview");
			paramParameterHandler.setParameter("ratingType", "fivestars");
		}
	}	
}
