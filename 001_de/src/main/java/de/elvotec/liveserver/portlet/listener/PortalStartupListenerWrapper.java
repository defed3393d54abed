/*
 * Starts a Spring context loader listener and then the Pluto portal startup listener through
 * reflection, so the application needs neither library at compile time. contextInitialized sets up
 * logging, tries Spring only if a Pluto container class can be loaded, and tries Pluto only if
 * Spring started. Each listener that starts is kept in a list, and contextDestroyed passes the
 * shutdown event to each in start order. A static flag records whether the whole chain succeeded.
 */
package de.elvotec.liveserver.portlet.listener;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Wraps {@link org.apache.pluto.driver.PortalStartupListener}, as this class is not available, when Pluto is not deployed in the application server.
 * This wrapper class can initialize the "Pluto" {@link org.apache.pluto.driver.PortalStartupListener} without the need to include a Pluto dependency in
 * the application.
 */
@RevisionInfo(revision = "$Revision: 64381 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PortalStartupListenerWrapper implements javax.servlet.ServletContextListener
{
	private Logger log;
	/**
	 * Created in contextInitialized, so contextDestroyed relies on that having run; holds only
	 * listeners whose startup completed.
	 */
	private List<ServletContextListener> listeners;
	private final static String ERROR_PREPOSTFIX = "\n\n*********************************************************************\n";
	private final static String PLUTO_ERROR = ERROR_PREPOSTFIX + "Could not load and / or initialize Pluto PortalStartupListener. Most likely pluto-specific jar files are missing from the application server's shared directory.\n (Activate logging PORTLET[DEBUG) for more details)\n" + ERROR_PREPOSTFIX;
	private final static String SPRING_ERROR = ERROR_PREPOSTFIX + "Could not load and / or initialize Spring context listener to initialize the portlet container. Most likely pluto-specific jar files are missing from the application server's shared directory.\n (Activate logging PORTLET[DEBUG) for more details)\n" + ERROR_PREPOSTFIX;
	private static final String PLUTO_LISTENER = "org.apache.pluto.driver.PortalStartupListener";
	private static final String SPRING_LISTENER = "org.springframework.web.context.ContextLoaderListener";
	/**
	 * Static, so shared by every instance; true only once both the Spring and the Pluto listener
	 * started.
	 */
	private static Boolean initializationSuccess = false;

	@Override
	public void contextDestroyed(final ServletContextEvent event)
	{
		for (final ServletContextListener listener : this.listeners)
			listener.contextDestroyed(event);
	}

	@Override
	public void contextInitialized(final ServletContextEvent event)
	{
		try
		{
			LoggerFactory.init(null);
		}
		catch (NoSuchMethodException ex) {
			// The logger is not assigned yet at this point, so this failure can only go to the
			// console.
			Console.out.print(ex.toString());
		}
		this.log = LoggerFactory.getLogger(LoggerConstants.PORTLET);
		this.listeners = new ArrayList<ServletContextListener>();
		
		// The probe class keeps Spring from starting when the Pluto container classes are absent;
		// a false result here keeps the flag false and skips Pluto.
		initializationSuccess = initServletContextListener(SPRING_LISTENER, SPRING_ERROR, event, "org.apache.pluto.container.driver.RequiredContainerServices");
		
		if (initializationSuccess) {
			initializationSuccess = initServletContextListener(PLUTO_LISTENER, PLUTO_ERROR, event, null);			
		}
	
	}
	
	/**
	 * Returns true only when the class loads, its no-argument constructor runs and its
	 * contextInitialized returns. A missing class is logged as a warning. Any other Throwable,
	 * such as a failure inside the listener's own startup, is logged as an error with the banner
	 * message, printed to the console, and its stack trace goes to debug.
	 */
	private boolean initServletContextListener(String className, String errorMessage, ServletContextEvent event, String checkClass){
		boolean result = false;
		//The check class is loaded first as a test, to see if pluto, spring is deployed to the application server.

		try
		{
			if (checkClass!=null){
				// Loaded only so that ClassNotFoundException is thrown when the class is absent;
				// the Class object is discarded.
				Class.forName(checkClass);
			}
			final Class<?> c = Class.forName(className);
			final ServletContextListener listener = (ServletContextListener) c.newInstance();
			listener.contextInitialized(event);
			// Added only after startup succeeded, so a listener that failed never receives
			// contextDestroyed.
			this.listeners.add(listener);
			result = true;
		}
		catch (NoClassDefFoundError e)
		{
			this.log.warn("PortalStartupListenerWrapper.initServletContextListener: Could not load and / or initialize Pluto PortalStartupListener. {}", e, className);
		}
		catch (ClassNotFoundException e)
		{
			this.log.warn("PortalStartupListenerWrapper.initServletContextListener: Could not load and / or initialize Pluto PortalStartupListener. {}", e, className);
		}
		catch (Throwable e)
		{
			this.log.error(e.toString() + "\n" + errorMessage);
			this.log.debug("PortalStartupListenerWrapper.initServletContextListener", e);
			Console.out.print(errorMessage);
		}
		return result;
	}
	
	/**
	 * Returns false until a contextInitialized call has started both listeners.
	 */
	public static Boolean isInitializationSuccess(){
		return initializationSuccess;
	}

}
