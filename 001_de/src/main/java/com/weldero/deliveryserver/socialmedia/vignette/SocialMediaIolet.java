package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

/**
 * The social media iolet (alias XSCMEDIA): "SynchonizeUsers" (scheduled process "CU:") queues the
 * logins of all users but the anonymous one at the send-user updater of the {@link VignetteService},
 * which sends them to the community server; the answer is the number of queued logins.
 */
public class SocialMediaIolet extends BaseIolet implements InternalLicensedObject {

	/** the user attribute the logins are listed by */
	private static final int USER_LOGIN = 6;

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	public IoletResponse doSynchonizeUsers(IoletSession session, IoletRequest request) throws Exception {
		VignetteSendUserUpdater sendUserUpdater = Startup.getDiscoverSingleton().get(VignetteService.class).getSendUserUpdater();
		int count = 0;
		for (UserIdentity user : ManagerFactory.getUserManager().list(DBIdent.RDEUSER, null, null, 0, null, USER_LOGIN, true, false)) {
			// Exact, case-sensitive match, so a login "Anonymous" is still queued.
			if (!"anonymous".equals(user.getLogin())) {
				sendUserUpdater.addUserLogin(user.getLogin());
				count++;
			}
		}
		// Counts the logins queued here, not the logins the updater has sent.
		return new IoletResponseImpl(Integer.valueOf(count));
	}
}
