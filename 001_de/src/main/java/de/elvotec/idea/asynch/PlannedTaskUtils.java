/*
 * Builds the option lists and job descriptors that a planned-task editor offers.
 * getDynamicSelectBoxContent maps a select-box token to rows of {value, label}, and returns null
 * for tokens it does not know. getAvailableJobInfos fills one list from a fixed series of
 * collectors. Some collectors come from project names, some from registry and data-store lookups,
 * some from iolet requests made through the caller's session, and some are constant entries. Every
 * entry is formatted by createJobInfoString, so the order of collector calls fixes the order of
 * the result.
 */
package de.elvotec.idea.asynch;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.report.ReportConnectors;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PlannedTaskUtils {

  /**
   * Shared by all static methods here; failures while collecting data are logged through it, so a
   * failure is logged rather than raised to the caller.
   */
  private static final Logger asynchronous_processingLogger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);

  /**
   * Only static members exist, so no instances are created.
   */
  private PlannedTaskUtils()
  {
  }

  /**
   * Returns dynamic select box contents for certain select boxes used in the "PlannedTasks"
   * editor. Note that this differs from the way SelectBox contents are usually handled in CIS
   * applications: the contents are set in the TypeData object, that generates the
   * dialogue definition, and not set at runtime in the setup() method of the
   * DialogueWebletHandler.
   * 
   * @param session The session
   * @param selectBoxCaption The token of the select box in the template dialogue description
   * @return The contents
   */
  public static String[][] getDynamicSelectBoxContent(Session session, String selectBoxCaption)
  {
    // Only the WeekDays and taskFrequency branches use this bundle.
    CisResourceBundle defRsrc = session.getResourceBundle();
    if ("ServerID".equals(selectBoxCaption)) {
      // Stays null if listing the nodes fails before the array is allocated, so callers must
      // accept a null result for ServerID.
      String[][] ret = (String[][])null;
      try {
        // The TreeSet sorts the started node names and drops duplicates, so len counts distinct
        // names and the iterator yields them in order.
        TreeSet<String> tmp = new TreeSet<String>(ManagerFactory.getClusterNodeManager().listStarted());
        int len = tmp.size();
        ret = new String[len][2];
        Iterator<String> it = tmp.iterator();
        for (int i = 0; i < len; i++) {
          String s = it.next();
          // Value and label are the same node name.
          ret[i][0] = s;
          ret[i][1] = s;
        }
      } catch (Exception toLog) {
        // The exception is logged at info level and not rethrown.
        asynchronous_processingLogger.info("Attempting to obtain Server IP Table", toLog, new Object[0]);
      }
      return ret;
    }
    else if ("WeekDays".equals(selectBoxCaption)) {
      User r = session.getSessionUserData().getUser();
      Locale locale = BAO.User().getLocale(r);
      DateFormatSymbols dfs = new DateFormatSymbols(locale);
      // Per DateFormatSymbols, the array has 8 entries: index 0 is empty and indexes 1 to 7 follow
      // the Calendar day constants, Sunday to Saturday.
      String[] days = dfs.getWeekdays();
      // The unused slot 0 becomes a localized prompt, so the box gets 8 rows with values "0" to
      // "7", "0" being the prompt.
      days[0] = defRsrc.get("PlannedTaskSelectWeekday");
      String[][] ret = new String[days.length][2];
      for (int i = 0; i < days.length; i++) {
        ret[i][0] = Integer.toString(i);
        ret[i][1] = days[i];
      }
      return ret;
    }
    else if ("taskFrequency".equals(selectBoxCaption)) {
      // One row per frequency label; the value is the array index as text, so reordering
      // FREQUENCY_LABELS changes the stored values.
      int len = PlannedTaskConstants.FREQUENCY_LABELS.length;
      String[][] ret = new String[len][2];
      for (int i = 0; i < len; i++) {
        ret[i][0] = Integer.toString(i);
        // Labels are looked up with the prefixed key, e.g. a label "X" becomes the key
        // "PlannedTaskX".
        ret[i][1] = defRsrc.get(getResourceKey(PlannedTaskConstants.FREQUENCY_LABELS[i]));
      }
      return ret;
    }
    else if("EveryXDays".equals(selectBoxCaption)){
      // Produces six rows with value and label "1" to "6".
      int len = 6;
      String[][] ret = new String[len][2];
      for (int i = 0; i < len; i++) {
        ret[i][0] = Integer.toString(i+1);//1-6
        ret[i][1] = Integer.toString(i+1);
      }
      return ret;
    }
    else if("EveryXWeeks".equals(selectBoxCaption)){
      // Produces twenty rows with value and label "1" to "20".
      int len = 20;
      String[][] ret = new String[len][2];
      for (int i = 0; i < len; i++) {
        ret[i][0] = Integer.toString(i+1);//1-20
        ret[i][1] = Integer.toString(i+1);
      }
      return ret;
    }
    else {
      // Unknown tokens yield null, not an empty array.
      return (String[][])null;
    }
  }

  /**
   * Returns all available job names of iroot.TaskScheduler compliant implementations known to
   * this server instance.
   * 
   * @param session The requesting Session
   * @return The resulting List. Never returns null.
   */
  public static List<String> getAvailableJobInfos(Session session, ProcessInfo processInfo)
  {
    // Entries keep the order of the calls below, and no deduplication is done across collectors.
    List<String> jobInfos = new LinkedList<String>();
    // processInfo is only passed here, where it receives progress per project; it may be null.
    getImportTaskJobInfos(session, jobInfos, processInfo);
    getUserStandardImportJobInfos(session, jobInfos);
    getUserStandardExportJobInfos(session, jobInfos);
    getUserCSVImportJobInfos(session, jobInfos);
    getUserNdsImportJobInfos(jobInfos);
    getProjectExportJobInfos(jobInfos);
    getSystemExportJobInfos(jobInfos);
    getReportConnectorJobInfos(session, jobInfos);
    getIoletCallProcessJobInfos(jobInfos);
    getSearchEngineIndexingProcessJobInfos(jobInfos);
    getXmlContentProcessorJobInfos(jobInfos);
    getCollabUserSyncProcessorJobInfos(jobInfos);
    return jobInfos;
  }

  private static void getSystemExportJobInfos(List<String> jobInfos)
  {
    // A single constant entry, "RE:[RDEMASTER] : RDEMASTER".
    jobInfos.add(createJobInfoString("RE:", "RDEMASTER", "RDEMASTER"));
  }

  private static void getProjectExportJobInfos(List<String> jobInfos)
  {
    // One "PE:" entry per project, in sorted name order.
    List<String> projects = getSortedProjectsList();
    for (String projName : projects) {
      jobInfos.add(createJobInfoString("PE:", projName, projName));
    }
  }

  private static void getReportConnectorJobInfos(Session sess, List<String> jobInfos)
  {
    DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
    ReportConnectors reportConnectors = dataStore.get(ReportConnectors.class);
    // Each connector yields three entries with codes DA:, DR: and DD:. Their last part is the
    // connector's active flag as "true" or "false", for example "DA:[name] : false".
    for (String connector : reportConnectors.getAllConnectorNames()) {
      boolean active = reportConnectors.isActiveConnector(connector);
      jobInfos.add(createJobInfoString("DA:", connector, Boolean.toString(active)));
      jobInfos.add(createJobInfoString("DR:", connector, Boolean.toString(active)));
      jobInfos.add(createJobInfoString("DD:", connector, Boolean.toString(active)));
    }
  }

  private static void getUserNdsImportJobInfos(List<String> jobInfos)
  {
    // Each child name under the registry node becomes one "NI:" entry; the empty string passed to
    // getChildren selects the node's direct children.
    ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.idea.user.nds-import");
    for (String configuration : handler.getChildren("")) {
      jobInfos.add(createJobInfoString("NI:", "USER_IMPORT", configuration));
    }
  }

  private static void getUserCSVImportJobInfos(Session session, List<String> jobInfos)
  {
    IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.ICSVSUPP, "GetCsvImportNames", null);
    try {
      IoletResponse iResp = session.handleRequest(iReq);
      // A message response carries no names, so nothing is added.
      if (IoletUtils.isMessage(iResp)) {
        return;
      }
      // The response value is cast unchecked to a list of names; a null value adds nothing.
      List<String> stlist = (List<String>)iResp.getValue();
      if (stlist != null) {
        for (String alias : stlist) {
          jobInfos.add(createJobInfoString("UC:", "USER_IMPORT", alias));
        }
      }
    } catch (Exception e) {
      // Any failure is logged at trace level only, and the list keeps what earlier collectors
      // added.
      asynchronous_processingLogger.trace("Thrown while querying User CSV Import Names", e, new Object[0]);
    }
  }

  /**
   * Returns all available Standard Export connectors, as defined by the
   * reddot/idea/®
   * system standard Export connectors. The aliases of all valid connectors are returned.
   * 
   * @param session The requesting Session
   * @param jobInfos The list the job infos are added to
   */
  private static void getUserStandardExportJobInfos(Session session, List<String> jobInfos)
  {
    // Only the map's keys are used as aliases; the values are ignored.
    IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "SelectExportConnectors", null);
    try {
      IoletResponse iResp = session.handleRequest(iReq);
      if(IoletUtils.isMessage(iResp)) {
        return;
      }
      // A null map adds nothing; a value of another type throws ClassCastException, which the
      // catch below logs.
      Map<String, ?> map = (Map<String, ?>)iResp.getValue();
      if (map != null) {
        for (String alias : map.keySet()) {
          jobInfos.add(createJobInfoString("UE:", "USER_EXPORT", alias));
        }
      }
    } catch (Exception e) {
      asynchronous_processingLogger.trace("Thrown while querying Standard Export Connectors", e, new Object[0]);
    }
  }

  /**
   * Returns all available Standard Import connectors, as defined by the
   * reddot/idea/®
   * system standard Import connectors. The aliases of all valid connectors are returned.
   * 
   * @param session The requesting Session
   */
  private static void getUserStandardImportJobInfos(Session session, List<String> jobInfos)
  {
    // Same pattern as the export collector, but entries are tagged "UI:" under USER_IMPORT.
    IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSERSTDIMCONN, "SelectStandardImportConnectors"
    ,null);
    try {
      IoletResponse iResp = session.handleRequest(iReq);
      if (IoletUtils.isMessage(iResp)) {
        return;
      }
      Map<String, ?> map = (Map<String, ?>)iResp.getValue();
      if (map != null) {
        for (String alias : map.keySet()) {
          jobInfos.add(createJobInfoString("UI:", "USER_IMPORT", alias));
        }
      }
    } catch (Exception e) {
      asynchronous_processingLogger.trace("Thrown while querying Standard Import Connectors", e, new Object[0]);
    }
  }
  /**
   * Issues one iolet request per project, so the cost grows with the project count; processInfo
   * shows which project is being queried.
   */
  private static void getImportTaskJobInfos(Session sess, List<String> jobInfos, ProcessInfo processInfo)
  {
    List<String> projects = getSortedProjectsList();
    CisResourceBundle rsrc = sess.getResourceBundle();
    for (String project : projects) {
      if (processInfo != null) {
        processInfo.setProgressDetail(rsrc.get("lblProject") + ": " + project);
      }
      // The try sits inside the loop, so a failure for one project is logged and the next project
      // is still queried.
      try {
        IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IMPTASK, "SelectImportTaskByMisc", null);
        iReq.setParameter("project", project);
        IoletResponse iResp = sess.handleRequest(iReq);
        // Message responses and empty or null results skip the project without adding entries.
        if (IoletUtils.isMessage(iResp)) {
          continue;
        }
        List<ImportTask> queryResult = (List<ImportTask>)iResp.getValue();
        if (queryResult == null || queryResult.isEmpty()) {
          continue;
        }
        for (ImportTask importTask : queryResult) {
          String taskID = importTask.getTaskID();
          // Each import task of the project yields "CI:[project] : taskID".
          jobInfos.add(createJobInfoString("CI:", project, taskID));
        }
      } catch (Exception e) {
        asynchronous_processingLogger.trace("Thrown while querying Import Tasks", e, new Object[0]);
      }
    }
  }

  /*
   * Registers a generic "IoletCallProcess" job info.
   */
  private static void getIoletCallProcessJobInfos(List<String> jobInfos)
  {
    // A constant entry whose label part and select part differ, unlike the other constant entries
    // below.
    jobInfos.add(createJobInfoString("IC:", "Iolet Call Process", "IoletCallProcess"));
  }

  private static void getSearchEngineIndexingProcessJobInfos(List<String> jobInfos)
  {
    jobInfos.add(createJobInfoString("SI:", "Reindex Search Engine Process", "Reindex Search Engine Process"));
  }

  private static void getXmlContentProcessorJobInfos(List<String> jobInfos)
  {
    jobInfos.add(createJobInfoString("PX:", "XML Content Processor", "XML Content Processor"));
  }

  private static void getCollabUserSyncProcessorJobInfos(List<String> jobInfos)
  {
    jobInfos.add(createJobInfoString("CU:", "Collab User Sync", "Collab User Sync"));
  }


  private static List<String> getSortedProjectsList()
  {
    // Sorts a new list built from the project names, so the collection that ProjectPropertyUtils
    // returns is not reordered.
    List<String> projects = new ArrayList<String>(ProjectPropertyUtils.getProjectNames());
    Collections.sort(projects);
    return projects;
  }

  /**
   * Formats code, bracketed label and selection, e.g. ("PE:", "Alpha", "Alpha") gives "PE:[Alpha]
   * : Alpha".
   */
  private static String createJobInfoString(String taskCode, String projectOrTaskType, String select)
  {
    StringBuilder ret = new StringBuilder(taskCode);
    ret.append('[').append(projectOrTaskType).append("] : ").append(select);
    return ret.toString();
  }

  /**
   * Returns the common label prefix, suitable for comparison with resource keys in
   * CisResourceBundles.
   * 
   * @return The prefix.
   */
  public static String getLabelPrefix()
  {
    return "PlannedTask";
  }

  /**
   * Gets a resource key based on this class's current label prefix.
   * 
   * @param suffix The suffix to append.
   * @return The created resource key.
   */
  public static String getResourceKey(String suffix)
  {
    // Example: "Daily" becomes "PlannedTaskDaily".
    return getLabelPrefix() + suffix;
  }

}
