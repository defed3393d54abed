/*
 * Authentication that declares itself as the cookie-based single sign-on method. Its authenticate
 * sets the status to OK and returns it without reading the session or the request, so every call
 * through it reports success.
 */
package de.elvotec.idea.bb.user.authentication;

import com.weldero.deliveryserver.authentication.Authentication;
import com.weldero.deliveryserver.authentication.AuthenticationConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DebugSsoAuthentication extends Authentication {

	
	@Override
	public AuthenticationConstants.AuthenticationMethod getAuthenticationMethodAlias() {
		return AuthenticationConstants.AuthenticationMethod.SSO_COOKIE;
	}
	
	@Override
	public AuthenticationConstants.AuthenticationStatus authenticate(WebletSession session, WebletRequestImpl request) {
		setStatus(AuthenticationConstants.AuthenticationStatus.OK);
		return getStatus();
	}

}
