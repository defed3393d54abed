/*
 * Builds a list of readable report lines that describe the search engine setup, and along the way
 * collects K2 files for a support report. When the configured type is verity_k2, it uses one K2
 * administration handle to list the admin service, each index server, each search server with its
 * attached collections, and each collection's settings. Depending on the request's "zipped" value,
 * it either writes admin.xml and three status.log files into the zip output or copies admin.xml
 * into the log directory. IO, configuration and null pointer failures are logged and add one error
 * line, and the method still returns the lines gathered before the failure.
 */
package com.weldero.deliveryserver.supportinformationtool;

import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.CollectionConfiguration;
import com.verity.api.administration.ConfigurationException;
import com.verity.api.administration.IndexServiceConfiguration;
import com.verity.api.administration.ServerServiceConfiguration;
import com.verity.api.administration.VAdministration;
import com.verity.api.administration.support.ServerIndex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.SystemConfig;
import de.elvotec.idea.bb.div.filesystem.FileIO;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.searchengine.verity_k2.K2Services;
import de.elvotec.xmaps.transport.ZipOutputHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RevisionInfo(
        revision = "$Revision: 1.1 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class SupportInformationToolIoletHelperVerity {

    /**
     * logging
     */
    private static Logger supportInformationToolLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

    /**
     * get Information for SearchEngine K2
     */
    public static Collection<? extends String> getSearchengineInfo(String logDir, IoletRequestImpl request, ZipOutputHandler zipout) {

        List<String> systemInfo = new ArrayList<String>();

        // The list returned by head replaces the local list, so every later line goes into the
        // list that head returned.
        systemInfo = SystemConfig.head(systemInfo, "Open Text DeliveryServer SearchEngine Configuration", false);

        // Administration handle, set only in the K2 branch and passed to every K2Services and
        // CollectionConfiguration lookup below.
        VAdministration vadmin = null;

        try {

            // These two entries are added before the type check, so they appear whether or not K2
            // is in use.
            systemInfo.add("delivery entry:     " + SysProp.getProperty("reddot.searchengine.delivery"));
            systemInfo.add("host entry:         " + SysProp.getProperty("reddot.searchengine.host"));

            // Only the exact value verity_k2 enters the K2 section; any other type skips straight
            // to the closing lines.
            if (SysProp.getProperty("reddot.searchengine.type").equals("verity_k2")) {

                vadmin = K2Services.getK2Administration();

                // The admin configuration supplies the alias lists for index servers, servers and
                // collections that the loops below walk through.
                AdminServiceConfiguration adminConf = K2Services.getK2AdminConfiguration(vadmin);

                systemInfo.add("K2 is used:");
                systemInfo.add("K2Admin:        ");
                systemInfo.add("K2Admin Serverspec: " + adminConf.getServerSpec());
                systemInfo.add("K2Admin status:     " + adminConf.getState());
                systemInfo.add("K2Admin Data-Path:  " + adminConf.getDataPath());
                systemInfo.add("K2Admin admin.xml:  " + adminConf.getXmlFile());

                String path = adminConf.getXmlFile();
                // With an empty admin.xml path, no file is zipped or copied, but the listing still
                // continues.
                if (!BasicStringTool.isEmptyString(path)) {
                    // Only the exact request value "set" selects zipping; an absent or different
                    // value takes the copy-to-log-directory branch.
                    if ("set".equals(request.getValue("zipped"))) {
                        File conffile = new File(path);
                        // zipfile reports success as a boolean, and the confirmation line is added
                        // only when it returns true.
                        if (SupportInformationToolIoletHelper.zipfile(conffile, zipout)) {
                            systemInfo.add("admin.xml is copied to zipfile");
                        }
                        String convpath = adminConf.getDataPath() + File.separator; // "converted" path
                        // The three status logs are looked up under the K2 data path, at host/log
                        // for the admin and at services/<service name>/log for the index and
                        // search services, and each is stored under its own name in the zip.
                        File status_k2admin = new File(convpath + File.separator + "host" + File.separator + "log" + File.separator + "status.log");
                        if (SupportInformationToolIoletHelper.zipfile(status_k2admin, "status_k2admin.log", zipout)) {
                            systemInfo.add("K2admin status.log is copied to zipfile");
                        }
                        File status_k2index = new File(convpath + File.separator + "services" + File.separator + "rdls_k2indexserver1" + File.separator + "log" + File.separator + "status.log");
                        if (SupportInformationToolIoletHelper.zipfile(status_k2index, "status_k2index.log", zipout)) {
                            systemInfo.add("K2indexer status.log is copied to zipfile");
                        }
                        File status_k2server = new File(convpath + File.separator + "services" + File.separator + "rdls_k2server1" + File.separator + "log" + File.separator + "status.log");
                        if (SupportInformationToolIoletHelper.zipfile(status_k2server, "status_k2server.log", zipout)) {
                            systemInfo.add("K2server status.log is copied to zipfile");
                        }
                    } else {
                            // An IOException from this copy ends the whole listing in the first
                            // catch block, which logs it as an admin.xml copy error.
                            FileIO.copy(adminConf.getXmlFile(), logDir);
                    }
                }
                systemInfo.add("K2Admin Listerner:  " + adminConf.getListeners().toString());

                // Each index server alias gets its own configuration lookup; an empty alias array
                // leaves only the section header.
                String[] indexer = adminConf.getIndexServerAliasList();
                systemInfo.add(" ");
                systemInfo.add("K2Indexer:        ");
                IndexServiceConfiguration indexerConf = null;
                for (int i = 0; i < indexer.length; i++) {
                    indexerConf = K2Services.getIndexServiceConfiguration(vadmin, indexer[i]);

                    systemInfo.add("K2Indexer Serverspec: " + indexerConf.getServerSpec());
                    systemInfo.add("K2Indexer status:     " + indexerConf.getState());

                    systemInfo.add("K2Indexer Listerner:  " + indexerConf.getListeners().toString());
                }

                String[] server = adminConf.getServerAliasList();
                systemInfo.add(" ");
                systemInfo.add("K2Server:        ");
                ServerServiceConfiguration serverConf = null;
                ServerIndex[] collList = null;
                // For each server, the spec, state and listeners come first, then a count of
                // attached collections, then three lines (alias, current state, state) for each
                // attached collection.
                for (int i = 0; i < server.length; i++) {
                    serverConf = K2Services.getServerServiceConfiguration(vadmin, server[i]);

                    systemInfo.add("K2Server Serverspec: " + serverConf.getServerSpec());
                    systemInfo.add("K2Server status:     " + serverConf.getState());

                    systemInfo.add("K2Server Listerner:  " + serverConf.getListeners().toString());
                    collList = serverConf.getCollectionList();
                    systemInfo.add("K2Server attached:  " + collList.length);
                    for (int j = 0; j < collList.length; j++) {
                        systemInfo.add("K2Server attached:  " + collList[j].getAlias());
                        systemInfo.add("K2Server attached:  " + collList[j].getCurrentState());
                        systemInfo.add("K2Server attached:  " + collList[j].getState());
                    }
                }

                systemInfo.add(" ");
                systemInfo.add("K2Collections:        ");
                // Each collection's configuration is fetched by the admin alias together with the
                // collection alias, and its locale, date input format and character map come from
                // its VDK settings.
                String[] collAliases = adminConf.getCollectionAliasList();
                for (int i = 0; i < collAliases.length; i++) {
                    String collAlias = collAliases[i];
                    CollectionConfiguration collConf = CollectionConfiguration.getConfiguration(vadmin, adminConf.getAlias(), collAlias);
                    systemInfo.add("Collection Name:     " + collConf.getAlias());
                    systemInfo.add("Collection Path:     " + collConf.getPath());
                    systemInfo.add("Collection Locale:   " + collConf.getVdkSettings().getLocale());
                    systemInfo.add("Collection DateInputFormat:   " + collConf.getVdkSettings().getDateInputFormat());
                    systemInfo.add("Collection Locale:   " + collConf.getVdkSettings().getCharacterMap());

                    systemInfo.add(" ");
                }
            }
            // These closing lines are added after the K2 section as well as for non-K2 types, but
            // not when an exception is caught.
            systemInfo.add(" ");
            systemInfo.add("Other SearchEngine");
        } catch (IOException io) {
            supportInformationToolLogger.error("getsearchEngineInfo: Error copy admin.xml", io, new Object[0]);
            systemInfo.add("Error getting K2 information");
        } catch (ConfigurationException e) {
            supportInformationToolLogger.error("getsearchEngineInfo:", e, new Object[0]);
            systemInfo.add("Error getting K2 information");
        } catch (NullPointerException e) {
            supportInformationToolLogger.error("getsearchEngineInfo:", e, new Object[0]);
            systemInfo.add("Error getting K2 information");
        }

        return systemInfo;
    }
}
