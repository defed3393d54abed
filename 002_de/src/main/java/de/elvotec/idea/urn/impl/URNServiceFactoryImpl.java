/*
 * Wraps a single URNServiceImpl as a discoverable factory. init creates it, config forwards the
 * configuration context to it, and getService hands out that same instance.
 */
package de.elvotec.idea.urn.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.liveserver.urn.api.URNService;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class URNServiceFactoryImpl extends DefaultService implements URNServiceFactory {
	private URNServiceImpl serviceImpl;

	public URNServiceFactoryImpl() {
	}

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		serviceImpl = new URNServiceImpl();
	}

	@Override
	public void config(ServiceConfigContext context) {
		super.config(context);
		// init must have run first, or serviceImpl is still null here.
		serviceImpl.config(context);
	}

	@Override
	public URNService getService() {
		// Returns the same instance on every call.
		return serviceImpl;
	}
}
