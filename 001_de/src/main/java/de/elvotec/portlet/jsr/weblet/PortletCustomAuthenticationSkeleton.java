package de.elvotec.portlet.jsr.weblet;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.user.CoaUser;
import de.elvotec.api.common.util.LogService;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.RequestDispatcherConstants;

/**
 * Skeleton for a custom authentication class.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortletCustomAuthenticationSkeleton {

	/**
	 * Authenticates using the request parameters <b>'directoryservice'</b> and <b>'userdn'</b>.
	 * <p>
	 * If one of them is missing or empty, more information is requested. Otherwise the user DN is split into its
	 * base DN and relative DN, both are stored as session attributes and the user is assigned trusted to the given
	 * directory service.
	 * </p>
	 * 
	 * @param user
	 * @param session
	 * @param login
	 * @param request
	 * @return success code if the user was assigned
	 */
	public Object doAuthenticate(final CoaUser user, final CoaSession session, final String login, final WebletRequest request) {
		Object result = RequestDispatcherConstants.CUSTOM_AUTHENTICATION_RESULT_FAILED;
		final String directoryService = request.getParameter("directoryservice");
		final String userDN = request.getParameter("userdn");
		String baseDN = null;
		String relDN = null;
		String nameAttribute = null;
		String userName = null;

		// A missing or empty directory service or DN asks for more information. It is not counted
		// as a failure.
		if (directoryService == null || directoryService.length() == 0 || userDN == null || userDN.length() == 0) {
			result = RequestDispatcherConstants.CUSTOM_AUTHENTICATION_RESULT_NEED_MORE_INFORMATION;
		} else {
			try {
				// Splits at the first comma. For example, "cn=jdoe,ou=people,o=org" gives base DN
				// "ou=people,o=org", name attribute "cn" and user name "jdoe". A DN without a
				// comma or '=' throws here and ends as failed.
				int index = userDN.indexOf(',');
				baseDN = userDN.substring(index + 1);
				relDN = userDN.substring(0, index);
				index = relDN.indexOf('=');
				nameAttribute = relDN.substring(0, index).trim();
				userName = relDN.substring(index + 1).trim();
				// The attributes are set before the assignment, so they stay on the session even
				// if the assignment throws. The login argument, not the parsed name, is what gets
				// assigned.
				session.setAttribute("base-dn", baseDN);
				session.setAttribute("rel-dn", nameAttribute + "=" + userName);
				session.assignUserTrusted(login, directoryService);
				result = RequestDispatcherConstants.CUSTOM_AUTHENTICATION_RESULT_SUCCESSFULLY;
			} catch (final Exception ex) {
				LogService.log(this.getClass().getName(),
						3,
						533,
						"*** error: portlet custom authentication, exception=" + ex.toString());
			}
		}
		return result;
	}
}
