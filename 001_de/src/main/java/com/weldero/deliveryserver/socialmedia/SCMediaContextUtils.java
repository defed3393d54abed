/*
 * Builds and fills the per-request social media context: portal parameters, the default site,
 * domain configuration and one page of collaboration objects of a requested type, all fetched from
 * the remote social media server through controllers created from the session.
 * createSCMediaContext runs the steps in order: setDefaultParameter (which itself calls
 * readDomainConfiguration), then updateSocialMediaPage. An empty result is stored as an empty
 * collection only when the last response status was 200 or 204, and as null otherwise, so callers
 * can tell a failed request from a truly empty one. It also creates a site's user groups and saves
 * community role assignments.
 */
package com.weldero.deliveryserver.socialmedia;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.socialmedia.vignette.AbstractCollabObject;
import com.weldero.deliveryserver.socialmedia.vignette.CollabPage;
import com.weldero.deliveryserver.socialmedia.vignette.CollabUserInfo;
import com.weldero.deliveryserver.socialmedia.vignette.DomainConfiguration;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaHttpController;
import com.weldero.deliveryserver.socialmedia.vignette.VignetteSocialMediaUtils;
import com.weldero.deliveryserver.socialmedia81.VignetteSocialMediaHttpController81;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 63355 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SCMediaContextUtils {

	private static final Logger logger = LoggerFactory
			.getLogger(LoggerConstants.HTTPSERVICE);

	/**
	 * Only static methods are offered, so instances are never needed.
	 */
	private SCMediaContextUtils() {

	}

	public static SCMediaContext createSCMediaContext(Session session, String type) {
		SCMediaContext context = new SCMediaContext();
		// Defaults must be set first because the current page and the sort settings read below
		// come from the context.
		setDefaultParameter(session, context);
		int current_page = context.getCurrentPage();
		CollabPage collabPage = updateSocialMediaPage(session, type, current_page, context);
		if (collabPage != null) {
			int pagecount = collabPage.getTotalPageCount();
			// The listing was fetched with the requested page, and only the returned page object
			// is corrected afterwards; for example, a requested page 5 with 3 pages in total
			// becomes page 3.
			if (current_page > pagecount) {
				collabPage.setCurrentPage(pagecount);
			}
		}		
		return context;
	}

	public static void setDefaultParameter(Session session, SCMediaContext context) {
		ParameterHandler handler = RegistryUtils
				.getParameterHandler("reddot.sc_medias");
		context.setCurrentDomain(handler.getParameter("user_domain"));
		context.setAuthRealm(handler.getParameter("userauthrealm"));
		String site = SocialMediaVersionUtils.getDefaultSite();
		context.setCurrentSite(site);
		// An existing filter site is kept, so the default site only fills it when none is set.
		if (context.getFilterSite() == null) {
			context.setFilterSite(site);
		}
		readDomainConfiguration(session, context);
	}

	public static void readDomainConfiguration(Session session, SCMediaContext context) {
		VignetteSocialMediaHttpController controller = VignetteSocialMediaHttpController.newInstance(session);
		// A null controller leaves the domain configuration untouched.
		if (controller != null) {
			try {
				Map<String, DomainConfiguration> domainconfig = new HashMap<> ();
				controller.listDomain(domainconfig);
				// An empty map counts as valid only with status 200 or 204; any other status
				// stores null instead.
				if (domainconfig.isEmpty()) {
					String status = VignetteSocialMediaUtils.getStatusFromResponse(controller.getLastExecuteResult());
					if (!"200".equals(status) && !"204".equals(status)) {
						domainconfig = null;
					}
				}
				context.setDomainConfig(domainconfig);
			} catch (IOException ex) {
				logger.warn("Social Media not found domain configuration:{}", ex, "domain");
			}
		}		
	}

	public static CollabPage updateSocialMediaPage(Session session, String type, int current_page, SCMediaContext context) {
		CollabPage collabPage = null;
		VignetteSocialMediaHttpController81 controller = VignetteSocialMediaHttpController81.newInstance(session);
		if (controller != null) {
			try {
				collabPage = new CollabPage();
				// The page size is fixed at 20 entries per request.
				collabPage.setCurrentPageSize(20);
				collabPage.setCurrentPage(current_page);
				collabPage.setSortName(context.getSortName());
				collabPage.setSortDir(context.isSortDirDESC());
				// Types are matched case-insensitively, so "blog" and "BLOG" both list blogs; an
				// unmatched type sends no list request.
				if ("Blog".equalsIgnoreCase(type)) {
					controller.listBlogs(collabPage, context);
				} else if ("Idealibrary".equalsIgnoreCase(type)) {
					controller.listIdeaLibraries(collabPage, context);
				} else if ("Wiki".equalsIgnoreCase(type)) {
					controller.listWikis(collabPage, context);
				} else if ("Forum".equalsIgnoreCase(type)) {
					controller.listForums(collabPage, context);
				} else if ("Calendar".equalsIgnoreCase(type)) {
					controller.listCalendars(collabPage, context);
				} else if ("Videolibrary".equalsIgnoreCase(type)) {
					controller.listVideos(collabPage, context);
				} else if ("Photolibrary".equalsIgnoreCase(type)) {
					controller.listPhotos(collabPage, context);
				} else if ("Podcastlibrary".equalsIgnoreCase(type)) {
					controller.listPodcasts(collabPage, context);
				} else if ("Presentationlibrary".equalsIgnoreCase(type)) {
					controller.listPresentations(collabPage, context);
				} else if ("Filelibrary".equalsIgnoreCase(type)) {
					controller.listFiles(collabPage, context);
				} else if ("Socialgroupcollection".equalsIgnoreCase(type)) {
					controller.listSocialgroups(collabPage, context);
				}
				// The page is stored even when it stays empty, so the context always refers to the
				// page that was queried.
				context.setCollabPage(collabPage);
				Collection<? extends AbstractCollabObject> list = collabPage.getCollabObjects();
				// Same rule as for the domain configuration: an empty list stays only if the last
				// status was 200 or 204, otherwise null is stored.
				if (list.isEmpty()) {
					String status = VignetteSocialMediaUtils.getStatusFromResponse(controller.getLastExecuteResult());
					if (!"200".equals(status) && !"204".equals(status)) {
						list = null;
					}
				}
				context.setList(list);
			} catch (IOException ex) {
				logger.warn("Social Media not found list:{}", ex, type);
			}
		}
		// The result is null only when no controller could be created; after an IOException the
		// partly filled page is still returned.
		return collabPage;
	}

	/**
	 * Sends seven separate insert requests, one group per role, named from the site; for site
	 * "News" these are "All Members User Group for News", "News Contributors" and so on up to
	 * "News Readers". If one request throws, the later groups are not created, while the earlier
	 * requests have already been sent.
	 */
	public static void createUserGroupForSite(Session session, String currentSite) throws Exception	{		
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup("All Members User Group for " + currentSite, "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Contributors", "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Editors", "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Live Site Moderators", "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Organizers", "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Publishers", "")));
		session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "InsertUserGroup", BAO.UserGroup().newUserGroup(currentSite + " Readers", "")));
	}	

	public static boolean saveCommunityRoles(Session session, String domainOid, SiteAttributes siteAttributes) {
		boolean success = false;		
		String oid = siteAttributes.getId();
		// Authors, commenters and readers follow the user type set for each role.
		String authors = getRoles(siteAttributes.getUserTypeForRole(SCMediaConstants.RolesType.AUTHORS), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.AUTHORS), oid, domainOid);
		String commenters = getRoles(siteAttributes.getUserTypeForRole(SCMediaConstants.RolesType.COMMENTERS), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.COMMENTERS), oid, domainOid);
		String readers = getRoles(siteAttributes.getUserTypeForRole(SCMediaConstants.RolesType.READERS), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.READERS), oid, domainOid);
		// Managers, curators and moderators always use the SELECTED type, so they come only from
		// explicitly chosen users.
		String managers = getRoles(SCMediaConstants.UserType.SELECTED.toString(), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.MANAGER), oid, domainOid);						
		String curators = getRoles(SCMediaConstants.UserType.SELECTED.toString(), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.CURATOR), oid, domainOid);
		String moderators = getRoles(SCMediaConstants.UserType.SELECTED.toString(), siteAttributes.getSelectedUsers(SCMediaConstants.RolesType.MODERATOR), oid, domainOid);
		VignetteSocialMediaHttpController81 controller = VignetteSocialMediaHttpController81.newInstance(session);
		try {
			if (controller != null) {
				// Arguments are passed in a different order than they are computed above; keep
				// this order in line with the controller's parameter list.
				controller.setCommunityRoles(oid, moderators, authors, managers, commenters, readers, curators);
				success = true;
			}
		} catch (Exception ex) {
			logger.info("SocialDomainWebletUtils.saveCommunityRoles: Errors set roles:", ex, "");
		}
		return success;
	}	

	/**
	 * Turns a user type into a role string: REGISTERED gives "siteallmembers" followed by the site
	 * oid (oid "abc" gives "siteallmembersabc"), SELECTED gives the selected user oids, ANY gives
	 * a fixed prefix followed by the domain oid, and any other value, null included, gives "".
	 */
	private static String getRoles(String userTyp, Map<String, CollabUserInfo> map, String siteOid, String domainOid) {
		String roles = "";
		if (SCMediaConstants.UserType.REGISTERED.toString().equals(userTyp)) {
			roles = "siteallmembers" + siteOid;
		} else if (SCMediaConstants.UserType.SELECTED.toString().equals(userTyp)) {
			roles = setUserOid(map);
		} else if (SCMediaConstants.UserType.ANY.toString().equals(userTyp)) {
			roles = "1.59.2 domainallmembers" + domainOid;
		}
		return roles;
	}

	// Joins the user oids into a space-separated list.
	private static String setUserOid(Map<String, CollabUserInfo> map){
		StringBuilder oids = new StringBuilder();
		// A null or empty map yields "", and each oid is followed by a space, so keys "a" and "b"
		// give "a b " with a trailing space, in the map's key order.
		if (map != null && !map.isEmpty()) {
			for (String oid : map.keySet()) {
				oids.append(oid).append(' ');
			}
		}
		return oids.toString();
	}
	
}
