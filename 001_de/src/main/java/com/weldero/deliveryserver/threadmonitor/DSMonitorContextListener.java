/*
 * Starts the thread monitor when the servlet context starts and stops it when the context is
 * destroyed. Every context init parameter is copied into a configuration map, and a dated log
 * directory is added under dsmonitor.logdir. Three strategy classes are then registered by key,
 * and init receives the map last, so it sees both the parameters and the registrations.
 */
package com.weldero.deliveryserver.threadmonitor;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.threadmonitor.DSMonitor;
import de.elvotec.idea.log.Console;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@RevisionInfo(revision = "$Revision: 68890 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DSMonitorContextListener implements ServletContextListener {

    private DSMonitor monitor;

    @Override
    public void contextDestroyed(final ServletContextEvent pEvent) {
        // The monitor is only created in contextInitialized, so this guard covers a destroy call
        // that had no completed initialization.
        if (monitor != null) {
            monitor.done();
        }
    }

    @Override
    public void contextInitialized(final ServletContextEvent pEvent) {
        Console.out.println("initialize ds monitor");
        Map<String, String> configuration = new HashMap<>();
        for (String name : Collections.list(pEvent.getServletContext().getInitParameterNames())) {
            String value = pEvent.getServletContext().getInitParameter(name);

            configuration.put(name, value);
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        // The base directory comes from the system property and falls back to the environment
        // variable of the same name. Logs go to log/dsmonitor-<day> below it, with the day in
        // yyyyMMdd form, so each day the context starts gets its own folder.
        File dsMonitorLogDir = FileAccessUtils.createFile(new File(System.getProperty("WSMDSDATA_DIRECTORY", System.getenv("WSMDSDATA_DIRECTORY"))), new String[] { "log", "dsmonitor-" + formatter.format(new Date()) });
        configuration.put("dsmonitor.logdir", dsMonitorLogDir.getAbsolutePath());
        monitor = new DSMonitor();
        monitor.addStrategy("timer", "com.weldero.deliveryserver.threadmonitor.TimerDumper");
        monitor.addStrategy("mbean", "com.weldero.deliveryserver.threadmonitor.MBeanAttributeDumper");
        monitor.addStrategy("long", "com.weldero.deliveryserver.threadmonitor.LongRequestStrategy");
        monitor.init(configuration);
    }

}
