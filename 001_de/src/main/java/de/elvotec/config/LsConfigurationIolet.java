package de.elvotec.config;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.config.api.LsConfiguration;
import de.elvotec.config.api.LsConfigurationHelper;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

/**
 * The iolet of the server configuration (aliases ILSCONFIG and LSCONFIG): the global
 * configuration stored in the master database ("config.global" of the attribute set
 * {@link LsConfigurationHelper#TARGET_ATTRIBUTES_TREE}), read and written through the
 * {@link LsConfigurationHelper}.
 */
public class LsConfigurationIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		// Calls need the license module "RPAS".
		return new String[] { "RPAS" };
	}

	/**
	 * @return the global {@link LsConfiguration}
	 */
	public IoletResponse doGetGlobalConfiguration(IoletSession session, IoletRequest request) throws Exception {
		// A new helper per call; the iolet keeps nothing between requests.
		LsConfiguration config = new LsConfigurationHelper().getGlobalConfiguration();
		return new IoletResponseImpl(config);
	}

	/**
	 * The value of the request is the global {@link LsConfiguration} that replaces the stored one.
	 */
	public IoletResponse doPersistGlobalConfiguration(IoletSession session, IoletRequest request) throws Exception {
		LsConfiguration config = request.getValue();
		new LsConfigurationHelper().persistGlobalConfiguration(config);
		// An empty response confirms the write.
		return new IoletResponseImpl();
	}
}
