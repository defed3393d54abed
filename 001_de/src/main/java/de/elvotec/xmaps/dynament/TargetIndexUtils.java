/*
 * Maintains target index definitions and the flat attributes built from them, for project content
 * and for users. Index maps come from a shared data store and can be filtered by active and
 * auto-select flags. Cluster notifications tell other nodes to refresh their cached index data.
 * Reorganization runs in two phases: database index DDL is built and either run or handed back as
 * a script, and only when no script is handed back are flat attributes rebuilt, content page by
 * page or user by user. An action mapping prunes the index map before each phase.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.ContentAction;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseFactory;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.CanNotUpdateDatabase;
import de.elvotec.dbaccess.utils.StandardContentUtils;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.JdoProperties;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.lsrepository.LsRepository;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RevisionInfo( revision = "$Revision: 68938 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetIndexUtils {
  /**
   * Two loggers are kept: general failures go to the LOG logger, and notifyChangedTarget also
   * records a short reason in the DATABASE logger.
   */
  private static final Logger databaseLogger = LoggerFactory.getLogger( LoggerConstants.DATABASE );
  private static final Logger logLogger = LoggerFactory.getLogger( LoggerConstants.LOG );

  /**
   * Prefix for the keys built by redundantStructureTaskKey and sent in notifyCaches.
   */
  private static final String REDUNDANT_STRUCTURE_TASK_KEY = "taskKeyRedundantStructure";

  public static final String CLUSTER_ATTRIBUTES_SYSCONFPATH = "reddot.xmaps.projects";
  public static final String CLUSTER_UNDEFINED_PATH = "NO_PATH_SPECIFIED";
  public static final String[] CLUSTER_ATTRIBUTEPATHMEMBERS = { "INTEGER1", "INTEGER2", "INTEGER3", "INTEGER4", "STRING1", "STRING2", "STRING3", "STRING4" };

  /**
   * Sent as the only StringAction by notifyChangedTarget.
   */
  public static final String TARGET_INDEX_MAP_ONSKEY = "targetIndexs";
  
  // mode constants, used in actionMapping
  public static final int ACTION_NONE=0;
  /**
   * clearIndexesByActionMapping removes targets whose mode equals the phase's clear mode:
   * ACTION_NONE targets are dropped before the database index phase and ACTION_INDEX targets
   * before the flat attribute phase, so only ACTION_ALL targets (and unmapped ones) reach both
   * phases.
   */
  public static final int ACTION_INDEX=1;
  public static final int ACTION_ALL=2;

  // flags for loadTargetIndexes() filter
  public static final int FILTER_INACTIVE=1;
  /**
   * Bit flags that can be combined, e.g. 3 applies both filters; 0 applies none.
   */
  public static final int  FILTER_AUTOSELECT=2;



  /**
   * Sends one cluster notification holding one ContentAction per changed index, each keyed by
   * redundantStructureTaskKey; an empty set dispatches nothing.
   */
  public static void notifyCaches(String projectId, Set<String> changedIndexes) {
    if(!changedIndexes.isEmpty()) {
      ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
      for(String indexName : changedIndexes) {
        ContentAction contentAction = new ContentAction("#name#",
                                                        redundantStructureTaskKey(projectId, indexName),
                                                        (short) 0,
                                                        true,
                                                        -1,
                                                        null,
                                                        false);
        actionNotification.add(contentAction);
      }

      ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
    }
  }

  public static String redundantStructureTaskKey( String projectId, String redundantStructureName ) {
    // Example: project "P1" and structure "idx" give "taskKeyRedundantStructure.P1.idx".
    String result = REDUNDANT_STRUCTURE_TASK_KEY + "." + projectId + "." + redundantStructureName;
    return result;
  }

  /**
   * Broadcasts a single StringAction keyed TARGET_INDEX_MAP_ONSKEY; any exception is logged and
   * swallowed, so callers such as reorganizeFlatAttributes carry on.
   */
  public static void notifyChangedTarget(Session session, String projectID) {
    {
      try {
        ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();

        StringAction strAction = new StringAction( TARGET_INDEX_MAP_ONSKEY );
        actionNotification.add( strAction );

        ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
      }
      catch(Exception ex) {
        logLogger.info("", ex); // LOG the reason
        databaseLogger.info( "reorganize: problem submitting task. details:{}", ex.toString() ); // DATABASE, <- LOG the reason in database
      }
    }
  }


  /**
   * Collects the content's group path, name and final state, then lets the ContentManager delete
   * its flat attributes inside the caller's transaction.
   */
  public  static void deleteFlatAttributes( DBIdent dbIdent, TransactionHandler parentHandler, StandardContent content ) {
    ContentGroup group = content.getContentGroup();
    // Group path gets a trailing slash, e.g. "news/2016" becomes "news/2016/"; content without a
    // group uses "".
    String contentGroupPath = (group == null) ? "" : group.getPath() + '/';
    String contentName = content.getName();
    boolean contentIsFinal = BAO.StandardContent().isFinal( content );
    ContentManager contentManager = ManagerFactory.getContentManager( dbIdent );
    contentManager.deleteFlatAttributes( dbIdent, parentHandler, contentGroupPath, contentName, contentIsFinal );
  }



  public static Map<String, TargetIndex> loadTargetIndexes( String projectId) {
    // Default filtering removes only inactive indexes.
    return loadTargetIndexes(projectId,FILTER_INACTIVE);
  }
  public static Map<String, TargetIndex> loadTargetIndexes( String projectId,int filterFlag) {
    DBDataStore dataStore = Startup.getDiscoverSingleton().get( DBDataStore.class );
    TargetIndexMapsStoreEntry indexs = dataStore.get( TargetIndexMapsStoreEntry.class );

    // Raw cast: the store entry holds one target index map per project id.
    Map<String, TargetIndex> targetIndexMap = (Map) indexs.get( projectId );

    // With filterFlag 0 the map obtained from the store entry is returned as is, without a new
    // map; any nonzero flag returns a fresh HashMap, which callers may modify.
    Map<String, TargetIndex> filteredTargetIndexMap=targetIndexMap;
    if(filterFlag!=0){
      // need to filter
      filteredTargetIndexMap = new HashMap<String, TargetIndex>();
      for(Map.Entry<String, TargetIndex> entry: targetIndexMap.entrySet()){
        TargetIndex ti=entry.getValue();
        // With FILTER_AUTOSELECT set, indexes not used in auto-select are skipped.
        if( ((filterFlag & FILTER_AUTOSELECT)!=0) && !ti.useInAutoSelect()){
          continue;
        }
        if( ( (filterFlag & FILTER_INACTIVE)!=0) && !ti.prepare()){ /* prepare=active*/
          continue;
        }
        filteredTargetIndexMap.put(entry.getKey(), entry.getValue());
      }
    }


    return filteredTargetIndexMap;
  }

  /*
    return number of errors, 0: no errors
    actionMapping:   target, mode
    mode:  0=nothing, 1=update database index only, 2=update database index and flat attributes

    first the database indexes will be updated (or the script collected), afterwards the flat attributes
   */
  public static int reorganizeFlatAttributes(IoletSession session, String projectID,
                                             ProcessInfo processInfo, boolean updateDatabaseIndexes,
                                             Map<String,           Integer> actionMapping,
                                             TargetIndex.AttrType attrType, StringWriter updateTargetScript ) {

    // User attributes live in the RDEUSER database, content attributes in the project's own
    // database.
    DBIdent dbIdent;
    if(attrType == TargetIndex.AttrType.USER) {
      dbIdent = DBIdent.RDEUSER;
    }
    else {
      dbIdent = DBIdent.getProject( projectID );
    }

    CisResourceBundle rsrc = session.getResourceBundle();
    int errors=0;
    if(processInfo!=null){
      // Header text depends on the attribute type; only content headers include the project id.
      String headerText = (attrType == TargetIndex.AttrType.CONTENT)?rsrc.get( "pmtContentTargetReindex" )+": "+projectID : rsrc.get( "pmtUserFAttrsReindex" );
      processInfo.setProgressHeader(headerText);
    }

    Map<String, TargetIndex> indexes=null;
    if(attrType == TargetIndex.AttrType.CONTENT) {
      // The cluster is told to refresh the target index map before the active indexes are loaded
      // here.
      notifyChangedTarget( session, projectID ); //update targetindex cache
      indexes = loadTargetIndexes( projectID );
    }
    else if(attrType == TargetIndex.AttrType.USER) {
      UserFAttrsController.notifyCaches( session ); //update targetindex cache
      // User indexes come from UserFAttrsController after its caches are notified.
      indexes = UserFAttrsController.loadTargetIndexes(false);
    }
    else throw new IllegalArgumentException("attribute type must not null");

    if(updateDatabaseIndexes){
      StringBuilder report=new StringBuilder();
      // Removal changes the same indexes map later used for flat attributes, so ACTION_NONE
      // targets are gone for both phases.
      clearIndexesByActionMapping(indexes,actionMapping,ACTION_NONE);
      try {
        LsdbInstance dbInstance=DatabaseServiceImpl.getActiveLsdbInstance( dbIdent, false, true );
        DatabaseFactory df=DatabaseServiceImpl.getFactory( dbInstance.con );

        // DDL is built only for the remaining indexes; messages collect in report.
        String script= df.buildTargetIndexesDllScript(dbInstance,indexes.values(),processInfo,report);
        if(!BasicStringTool.isEmptyString( script)){
          // With ADMIN or ALTER permission the script is run directly over an alter-table
          // connection; otherwise it is appended to updateTargetScript for the caller to run.
          if( (dbInstance.con.getPermission()==LsRepository.Permission.ADMIN)
              || (dbInstance.con.getPermission()== LsRepository.Permission.ALTER)
            ){ /* OnSite or dbAdminDatabase */
            JdoProperties jdoProp = DatabaseFactoryUtils.getJdoProperties( dbInstance, DatabaseFactoryUtils.ConnectionType.ALTERTABLE, false );
            DatabaseFactoryUtils.sendScript( "updatetargetindexes",jdoProp, null, null, script, processInfo, report,true );
          }
          else{
            updateTargetScript.append(script);
          }
        }
      }
      catch (CanNotUpdateDatabase|SQLException| IOException ex) {
        // Each of these failures counts as one error; the flat attribute phase can still follow.
        logLogger.warn("", ex);
        errors++;
      }
    }

    // Flat attributes are rebuilt only when the writer is empty: no script was needed, it was run
    // here, or updateDatabaseIndexes was false; a writer passed in with text skips this phase.
    if(updateTargetScript.getBuffer().length() == 0) {
      //update flat attrs
      clearIndexesByActionMapping(indexes,actionMapping,ACTION_INDEX);
      if(attrType == TargetIndex.AttrType.CONTENT) {
        ContentManager cm=ManagerFactory.getContentManager( dbIdent);
        // Contents are listed in pages of up to 100.
        Page<ContentIdentity> page = cm.listContents( dbIdent, null, null, 100, null );
        while( page!=null ){
          Iterator<ContentIdentity> iter =page.iterator();
          errors+=processSetOfContents( iter, dbIdent,processInfo,rsrc,indexes );
          // A stop request returns the errors counted so far without paging further.
          if(processInfo!=null && processInfo.getShallStop()) {
            return errors;
          }
          // pageDown refills the same page object; the loop ends when no further page exists.
          if(page.moreDown()){
            cm.pageDown(null, page, null);
          }
          else page=null;
        }
      }
      else if(attrType == TargetIndex.AttrType.USER) {
        UserFAttrsController fattrsController = new UserFAttrsController();
        // User flat attributes are rebuilt for all existing users against the same pruned index
        // map.
        errors += fattrsController.processExistingUsers( session, indexes, processInfo );
      }
    }

    return errors;
  }

  private static void clearIndexesByActionMapping( Map<String, TargetIndex> indexes,
                                                   Map<String, Integer> actionMapping,
                                                   int clearMode) {
    // A null mapping removes nothing, and targets absent from the mapping always stay.
    if(actionMapping!=null){
      for(Map.Entry<String, Integer> entry : actionMapping.entrySet()) {
        String targetName=entry.getKey();
        Integer action=entry.getValue();
        // The Integer is unboxed for the comparison; e.g. mapping {A:0, B:1, C:2} with clear mode
        // 0 removes A, and with clear mode 1 removes B.
        if( action==clearMode){
          indexes.remove(targetName);
        }
      }
    }
  }


  /**
   * updates the flat attributes of the given contents for the given target indexes.
   * result: number of errors, 0 if everything was correct
   *
   */
  private static int processSetOfContents(Iterator<ContentIdentity> iter ,
                                          DBIdent dbIdent,
                                          ProcessInfo processInfo,
                                          CisResourceBundle rsrc,
                                          Map<String, TargetIndex> indexes
                                         ) {
    int errors=0;
    ContentManager contentManager = ManagerFactory.getContentManager( dbIdent );

    // Each content is handled independently, so one failure only adds to errors and moves on to
    // the next.
    while( iter.hasNext() ) {

      ContentIdentity cid = iter.next();
      // The stop check runs after next(), so the item just taken is left unprocessed.
      if( processInfo != null && processInfo.getShallStop() ) {break;}
      TransactionHandler tha=null;
      try{
        // Every content gets its own transaction, so a failure affects only that content.
        tha = TransactionHandlerUtils.newTransactionHandler( dbIdent );
        tha.beginIfFirst();
        StandardContent content;
        try{
          // A read failure is counted, reported with its exception text, and the transaction
          // cleaned up before moving on.
          content = contentManager.read( tha, (ObjectIdentityImpl)cid, (Session)null);
        }
        catch(Exception ex){
          logLogger.info("",ex); // LOG the reason
          errors++;
          if(processInfo!=null){
            String exStr= ex.toString();
            // Exception text is cut to 1024 characters to keep report lines bounded.
            if(exStr.length()>1024){ exStr= exStr.substring( 0, 1024); }
            processInfo.addToReport( "Content <" + cid.getFullPath() + "> " + (cid.getContentStatus().isFinal() ? "final" : "draft")+" exception:"+exStr);
            processInfo.setProgressDetail(processInfo.incrCounter()+"  "+rsrc.get("progressProcCnt"));
            processInfo.setProgressStatusLine(errors+"  "+rsrc.get("progressProblemCnt")+"   ["+ cid.getFullPath()+"]");
          }
          TransactionHandlerUtils.cleanup( tha );
          continue;
        }

        // A null result is reported as "not found" and counted as an error.
        if(content== null){
          errors++;
          if(processInfo!=null){
            processInfo.addToReport( "Content <" + cid.getFullPath() + "> " + (cid.getContentStatus().isFinal() ? "final" : "draft")+" not found");
            processInfo.setProgressDetail(processInfo.incrCounter()+"  "+rsrc.get("progressProcCnt"));
            processInfo.setProgressStatusLine(errors+"  "+rsrc.get("progressProblemCnt")+"   ["+ cid.getFullPath()+"]");
          }
          TransactionHandlerUtils.cleanup( tha );
          continue;
        }
        // Flat attributes are created for this content from the given indexes; commitOnCleanup
        // makes the cleanup in finally commit instead of roll back.
        StandardContentUtils.createFAttr(content,indexes,false);
        tha.commitOnCleanup();
      }
      finally {
        // The finally block runs on every path, including both continue branches, adding a report
        // line and advancing the progress counter.
        if(processInfo!=null) {
          processInfo.addToReport( "Content <" + cid.getFullPath() + "> " + (cid.getContentStatus().isFinal() ? "final" : "draft"));
          processInfo.setProgressDetail(processInfo.incrCounter()+"  "+rsrc.get("progressProcCnt")+"   ["+ cid.getFullPath()+"]");
          processInfo.setProgressStatusLine(errors+"  "+rsrc.get("progressProblemCnt"));
        }
        // Releases the transaction; on the success path this is where the commit happens.
        TransactionHandlerUtils.cleanup( tha );
      }
    }
    return errors;
  }

}
