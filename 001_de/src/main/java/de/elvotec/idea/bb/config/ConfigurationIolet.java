package de.elvotec.idea.bb.config;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.lsrepository.CommonLsRepositoryHelper;

/**
 * The iolet of the system configuration (alias ICONFIG): the registry of the
 * {@link RegistryService} as a whole, read as a copy and replaced by a changed copy.
 */
public class ConfigurationIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return a copy of the system configuration, read without the lock of an update
	 */
	public IoletResponse doGetConfigurationNoLock(IoletSession session, IoletRequest request) throws Exception {
		Attributes sysConfig = getRegistryService().getAttributes();
		// The caller gets a replicated copy, so changes to it reach the registry only when sent
		// back through doUpdateConfiguration.
		return new IoletResponseImpl((Attributes) DBReplicationVisitor.defaultReplicate(sysConfig));
	}

	/**
	 * The value of the request is the changed copy of the system configuration; its repository part
	 * is brought up to date before it replaces the registry.
	 */
	public IoletResponse doUpdateConfiguration(IoletSession session, IoletRequest request) throws Exception {
		Attributes sysConfig = request.getValue();
		// The repository part is brought up to date first, so the registry receives the already
		// adjusted configuration.
		CommonLsRepositoryHelper.updateRepositoryConfiguration(sysConfig);
		getRegistryService().updateConfiguration(sysConfig);
		return new IoletResponseImpl();
	}

	private static RegistryService getRegistryService() {
		// The service is looked up again on every call rather than kept in a field.
		return Startup.getDiscoverSingleton().get(RegistryService.class);
	}
}
