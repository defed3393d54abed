package de.elvotec.liveserver.portlet.listener;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

/**
 * The listener web.xml names for the portlet container: without Pluto and Spring on the class path
 * of the web application it starts nothing and reports it, so the portlet weblets stay closed.
 */
class PortalStartupListenerWrapperTest {

	@Test
	void withoutPlutoTheContainerIsNotStarted() {
		// Every method of this context returns null, so it offers no attributes, resources or
		// class path entries.
		ServletContext context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null);
		ServletContextEvent event = new ServletContextEvent(context);
		PortalStartupListenerWrapper listener = new PortalStartupListenerWrapper();

		listener.contextInitialized(event);
		assertFalse(PortalStartupListenerWrapper.isInitializationSuccess());
		// Destroying must also work when nothing was started.
		listener.contextDestroyed(event);
	}
}
