/*
 * Starts the database layer on init and performs a one-time static wiring of the data access layer
 * on the first config call. When the email blob converters report a changed configuration, it
 * reopens the master database. It shuts the database layer down on destroy and exposes transaction
 * counters through DbAccessServiceMBean. staticInit can also be called directly with a null
 * context. In that case the service-based setters and DatabaseServiceImpl.staticInit are skipped,
 * while the extension registrations and the email converter configuration still run.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.project.content.ContentControllerImpl;
import de.elvotec.db.access.controller.project.content.ContentControllerManagerSETriggerCallback;
import de.elvotec.db.access.controller.project.content.ContentControllerManagerTaskCallback;
import de.elvotec.db.access.controller.project.content.ContentPageImpl;
import de.elvotec.db.access.controller.version.VersionControllerImpl;
import de.elvotec.db.access.manager.ConstraintsFilter;
import de.elvotec.db.access.manager.project.content.ContentManagerImpl;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManagerImpl;
import de.elvotec.db.access.manager.version.VersionManager;
import de.elvotec.db.blob.Blob;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.TransactionHandlerImpl;
import de.elvotec.dbaccess.helper.TransactionImpl;
import de.elvotec.dbaccess.helper.TransactionInfoManager;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.visitors.VisitorUtils;
import de.elvotec.dbaccess.idea.bb.pam.PamRelationUtils;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.EmailAttachmentBlobConverter;
import de.elvotec.dbsupport.oajdo.helper.EmailBlobConverter;
import de.elvotec.dbsupport.oajdo.helper.QueryInterpreter;
import de.elvotec.idea.apiutil.common.connector.CommonPasswordUtils;
import de.elvotec.idea.bb.cache.blob.CommonBlobStreamHandler;
import de.elvotec.idea.bb.event.api.CommonEventDeclarationUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lsrepository.CommonLsRepositoryHelper;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.versant.openaccess.core.jdbc.JdbcMetaDataBuilder;
import de.elvotec.xmaps.project.CommonProjectPropertyUtils;
import de.elvotec.xmaps.project.ProjectPropertyExtensionImpl;

@RevisionInfo(revision = "$Revision: 68293 $", name = "")
public class DbAccessService extends DefaultService implements DbAccessServiceMBean
{
  /**
   * An instance field, so it stops repeated config calls on this instance from rewiring the static
   * state. A second instance would run staticInit again.
   */
  private boolean initialized = false;
  
  @Override
  public void init(ServiceInitContext initcontext)
  {
    super.init(initcontext);
    DatabaseServiceImpl.startup();
  }
  
  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    if (!initialized)
    {
      // The level is passed on only to BAOBase.staticInit. An empty caller selects 1; any other
      // caller selects 3.
      int level = 3;
      if ("".equals(context.getCaller()))
      {
        level = 1;
      }
      staticInit(level, context);
      initialized = true;
    }
  }
  
  @Override
  public void reconfig(ServiceConfiguration config)
  {
    boolean dbConfigChanged = EmailBlobConverter.reconfig(config);
    // The non-short-circuit |= makes sure the attachment converter is reconfigured even when the
    // first converter already reported a change.
    dbConfigChanged |= EmailAttachmentBlobConverter.reconfig(config);
    if (dbConfigChanged)
    {
      // If closing, cleaning or reopening fails with a DatabaseException, the error is printed to
      // the console and reconfig returns normally, leaving the master database closed or unopened.
      try
      {
        // ensure database is not open before update is tried
        de.elvotec.dbaccess.helper.DatabaseServiceImpl.closeDatabase(DBIdent.RDEMASTER, 4, true);
        // cleanup cached static meta data
        JdbcMetaDataBuilder.cleanStaticMetaData();
        // reopen the master database
        DatabaseService.getDatabase(DBIdent.RDEMASTER);
      }
      catch (DatabaseException ex)
      {
        // not available
        Console.err.println("ERROR: Can not access database - database needs to be created/initialized using the Open Text Delivery Server installation tool - " + DBIdent.RDEMASTER + " error:" + ex.toString());
      }
    }
  }
  
  /**
   * Static wiring of the data access layer, run once from config or directly by callers.
   * DatabaseFactoryUtils and BAOBase are initialized before any extension is set on the BAO
   * accessors.
   */
  public static void staticInit(int level, ServiceConfigContext context)
  {
    DatabaseFactoryUtils.config(context);
    BAOBase.staticInit(level);
    DAOBase.setInterceptorService(new InterceptorServiceImpl());
    Blob.initStatic(new BlobStorageManagerFactoryImpl());
    if(context != null)
    {
      TransactionHandlerImpl.setLockService(context.getService(DSLockService.class));
      TransactionImpl.setTransactionInfoManager(context.getService(TransactionInfoManager.class));
      
      // When the key is absent, the default fetch size limit is 25.
      QueryInterpreter.setDefFetchSizeLimit(context.getInt("reddot.dbsupport.queryinterpreter.fetchsizelimit", 25));
      
      ContentControllerImpl.setLockService(context.getService(DSLockService.class));
      // Each of the three URN consumers gets its service from a separate getService() call on the
      // factory.
      TransactionHandlerImpl.setUrnService(context.getService(URNServiceFactory.class).getService());
      ContentControllerImpl.setUrnService(context.getService(URNServiceFactory.class).getService());
      
      VersionManager.setUrnService(context.getService(URNServiceFactory.class).getService());
    }
    
    //init extensions
    BAO.Attribute().setExtension(new AttributeExtensionImpl());
    BAO.AttributeValue().setExtension(new AttributeValueExtensionImpl());
    BAO.UserGroup().setExtension(new UserGroupExtensionImpl());
    
    BAO.User().setExtension(new UserExtensionImpl());
    
    BAO.StandardContent().setExtension(new StandardContentExtensionImpl());
    BAO.ContentGroup().setExtension(new ContentGroupExtensionImpl());
    BAO.TextContentData().setExtension(new TextContentDataExtensionImpl());
    BAO.ExportContentDefinition().setExtension(new ExportContentDefinitionExtensionImpl());
    BAO.ImportTask().setExtension(new ImportTaskExtensionImpl());
    BAO.ExpressionConstraint().setExtension(new ExpressionConstraintExtensionImpl());
    BAO.UserPermissionConstraint().setExtension(new UserPermissionConstraintExtensionImpl());
    BAO.BLOB().setExtension(new BLOBExtensionImpl());
    BAO.XmlContentData().setExtension(new XmlContentDataExtensionImpl());
    
    VisitorUtils.setExtension(new VisitorExtensionImpl());
    PamRelationUtils.setExtension(new PamRelationExtensionImpl());
    CommonPasswordUtils.setExtension(new PasswordExtensionImpl());
    CommonBlobStreamHandler.setExtension(new CommonBlobStreamHandlerExtensionImpl());
    
    ContentManagerImpl.setExtension(new ContentManagerExtensionImpl());
    // The content group manager gets its own ContentGroupExtensionImpl instance, separate from the
    // one set on BAO.ContentGroup above.
    ContentGroupManagerImpl.setExtension(new ContentGroupExtensionImpl());
    ContentPageImpl.setExtension(new ContentPageExtensionImpl());
    VersionControllerImpl.setExtension(new ContentVersionExtensionImpl());
    CommonProjectPropertyUtils.setExtension(new ProjectPropertyExtensionImpl());
    
    CommonLsRepositoryHelper.setExtenstion(new LsRepositoryExtensionImpl());
    CommonEventDeclarationUtils.setExtension(new EventDeclarationExtensionImpl());
    ContentControllerManagerSETriggerCallback.setExtension(new ContentControllerManagerExtensionImpl());
    // Like the trigger callback above, the task callback gets its own
    // ContentControllerManagerExtensionImpl instance.
    ContentControllerManagerTaskCallback.setExtension(new ContentControllerManagerExtensionImpl());
    
    ConstraintsFilter.setExtension(new ConstraintsFilterExtensionImpl()); 
    
    if (context != null)
    {
      // This runs only after every extension setter above and only when a service context is
      // present.
      DatabaseServiceImpl.staticInit();
    }
    
    // The converters are configured even for a null context. reconfig later asks the same two
    // converters whether their configuration changed.
    EmailBlobConverter.config(context);
    EmailAttachmentBlobConverter.config(context);
  }
  
  @Override
  public void destroy()
  {
    // Shuts down the database layer that init started.
    DatabaseServiceImpl.shutdown();
  }
  
  @Override
  public long getCounterTransactionsBegin()
  {
    // The counters are static in TransactionImpl, so they cover every transaction in the process,
    // not just this service's.
    return TransactionImpl.getCounterTransactionsBegin();
  }
  
  @Override
  public long getCounterTransactionsEnd()
  {
    return TransactionImpl.getCounterTransactionsEnd();
  }
  
  @Override
  public long getCounterTransactionsOpen()
  {
    return TransactionImpl.getCounterTransactionsOpen();
  }
}
