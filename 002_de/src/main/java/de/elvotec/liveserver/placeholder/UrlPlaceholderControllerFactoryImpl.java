/*
 * Service factory that passes the configuration context on to UrlPlaceholderControllerImpl's
 * static fields and hands out new controllers; config must run before those controllers are used,
 * since they read these fields.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 64564 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UrlPlaceholderControllerFactoryImpl implements UrlPlaceholderControllerFactory {

	public void config(final ServiceConfigContext context) {
		UrlPlaceholderControllerImpl.config(context);
	}

	public UrlPlaceholderController newInstance() {
		return new UrlPlaceholderControllerImpl();
	}
}
