/*
 * Wires the database access layer at startup and handles its reconfiguration and shutdown. config
 * runs staticInit once per service instance: it initializes the base access objects, injects lock,
 * transaction and URN services and a query fetch-size limit from the service context, installs the
 * extension implementations used by access objects, managers and controllers, and then prepares
 * the database service and the email blob converter. reconfig reopens the master database only
 * when the email blob converter reports a changed database setting, and destroy shuts the database
 * service down.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.project.content.ContentControllerImpl;
import de.elvotec.db.access.controller.project.content.ContentControllerManagerSETriggerCallback;
import de.elvotec.db.access.controller.project.content.ContentControllerManagerTaskCallback;
import de.elvotec.db.access.controller.project.content.ContentPageImpl;
import de.elvotec.db.access.controller.urlmapping.UrlMappingControllerImpl;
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
import de.elvotec.dbaccess.manager.ContentManager;
import de.elvotec.dbsupport.oajdo.helper.EmailBlobConverter;
import de.elvotec.dbsupport.oajdo.helper.QueryInterpreter;
import de.elvotec.idea.apiutil.common.connector.CommonPasswordUtils;
import de.elvotec.idea.bb.cache.blob.ChunkedBlobStream;
import de.elvotec.idea.bb.cache.blob.CommonBlobStreamHandler;
import de.elvotec.idea.bb.event.CommonEventDeclarationUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.lsrepository.CommonLsRepositoryHelper;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.versant.openaccess.core.jdbc.JdbcMetaDataBuilder;
import de.elvotec.xmaps.project.CommonProjectPropertyUtils;
import de.elvotec.xmaps.project.ProjectPropertyExtensionImpl;

/**
 * Service container of DbAccess - simple util
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "")
public class DbAccessService extends DefaultService {

    /**
     * Guards staticInit for this instance only; the state staticInit sets is static, so another
     * service instance runs it again.
     */
    private boolean initialized = false;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        if (!initialized) {
            // Level 3 is the default; a matching caller lowers it to 1, and the level is passed to
            // BAOBase.staticInit.
            int level = 3;
            if ("".equals(context.getCaller())) {
                level = 1;
            }
            staticInit(level, context);
            // Set only after staticInit returns, so an exception there leaves the flag false and a
            // later config call tries again.
            initialized = true;
        }
    }

    @Override
    public void reconfig(ServiceConfiguration config) {
        boolean dbConfigChanged = EmailBlobConverter.reconfig(config);

        // The master database is closed before cached JDBC metadata is cleared, and reopened only
        // after that, so the reopen starts with the metadata already cleared.
        if (dbConfigChanged) {
            try {
                DatabaseServiceImpl.closeDatabase(DBIdent.RDEMASTER, DatabaseServiceImpl.CLOSE_FORCE, true);
                JdbcMetaDataBuilder.cleanStaticMetaData();
                DatabaseService.getDatabase(DBIdent.RDEMASTER);
            } catch (DatabaseException ex) {
                Console.err.println("ERROR: Can not access database - database needs to be created/initialized using the Open Text Delivery Server installation tool - " + DBIdent.RDEMASTER + " error:"
                        + ex.toString());
            }

        }
    }

    /**
     * Public and static so it can run without a context: with context null, service injection and
     * DatabaseServiceImpl.staticInit are skipped, while the base objects and extensions are still
     * set up and EmailBlobConverter.config receives null.
     */
    public static void staticInit(int level, ServiceConfigContext context) {
        // Runs first, ahead of the BAO accessors used below.
        BAOBase.staticInit(level);
        DAOBase.setInterceptorService(new InterceptorServiceImpl());
        Blob.initStatic(new BlobStorageManagerFactoryImpl());
        if (context != null) {
            TransactionHandlerImpl.setLockService((LockService) context.getService(SingletonEnum.LOCKSERVICE));
            TransactionImpl.setTransactionInfoManager((TransactionInfoManager) context.getService(SingletonEnum.TRANSACTIONINFOMANAGER));
            // The query fetch-size limit comes from the context, with 25 as the default.
            QueryInterpreter.setDefFetchSizeLimit(context.getInt("reddot.dbsupport.queryinterpreter.fetchsizelimit", 25));
            ContentControllerImpl.setLockService((LockService) context.getService(SingletonEnum.LOCKSERVICE));
            // Each of the three URN consumers gets its service from its own getServiceI call on
            // the factory.
            TransactionHandlerImpl.setUrnService(((URNServiceFactory) context.getService(SingletonEnum.URN_SERVICE_FACTORY)).getServiceI());
            ContentControllerImpl.setUrnService(((URNServiceFactory) context.getService(SingletonEnum.URN_SERVICE_FACTORY)).getServiceI());
            VersionManager.setUrnService(((URNServiceFactory) context.getService(SingletonEnum.URN_SERVICE_FACTORY)).getServiceI());
        }
        // Each setExtension installs one new implementation object into its target;
        // ContentManagerExtensionImpl and ContentControllerManagerExtensionImpl are each installed
        // twice as separate instances.
        BAO.Attribute().setExtension(new AttributeExtensionImpl());
        BAO.AttributeValue().setExtension(new AttributeValueExtensionImpl());
        BAO.UserGroup().setExtension(new UserGroupExtensionImpl());
        BAO.User().setExtension(new UserExtensionImpl());
        BAO.StandardContent().setExtension(new StandardContentExtensionImpl());
        BAO.ContentGroup().setExtension(new ContentGroupExtensionImpl());
        BAO.TextContentData().setExtension(new TextContentDataExtensionImpl());
        BAO.ExportContentDefinition().setExtension(new ExportContentDefinitionExtensionImpl());
        BAO.ImportTask().setExtension(new ImportTaskExtensionImpl());
        BAO.IoletConstraint().setExtension(new IoletConstraintExtensionImpl());
        BAO.ExpressionConstraint().setExtension(new ExpressionConstraintExtensionImpl());
        BAO.UserPermissionConstraint().setExtension(new UserPermissionConstraintExtensionImpl());
        BAO.AttributeConstraint().setExtension(new AttributeConstraintExtensionImpl());
        BAO.BLOB().setExtension(new BLOBExtensionImpl());
        BAO.XmlContentData().setExtension(new XmlContentDataExtensionImpl());
        VisitorUtils.setExtension(new VisitorExtensionImpl());
        PamRelationUtils.setExtension(new PamRelationExtensionImpl());
        CommonPasswordUtils.setExtension(new PasswordExtensionImpl());
        CommonBlobStreamHandler.setExtension(new CommonBlobStreamHandlerExtensionImpl());
        ContentManagerImpl.setExtension(new ContentManagerExtensionImpl());
        ContentManager.setExtension(new ContentManagerExtensionImpl());
        ContentGroupManagerImpl.setExtension(new ContentGroupExtensionImpl());
        ContentPageImpl.setExtension(new ContentPageExtensionImpl());
        VersionControllerImpl.setExtension(new ContentVersionExtensionImpl());
        CommonProjectPropertyUtils.setExtension(new ProjectPropertyExtensionImpl());
        CommonLsRepositoryHelper.setExtenstion(new LsRepositoryExtensionImpl());
        CommonEventDeclarationUtils.setExtension(new EventDeclarationExtensionImpl());
        ContentControllerManagerSETriggerCallback.setExtension(new ContentControllerManagerExtensionImpl());
        ContentControllerManagerTaskCallback.setExtension(new ContentControllerManagerExtensionImpl());
        UrlMappingControllerImpl.setExtension(new UrlMappingControllerExtensionImpl());
        ChunkedBlobStream.setExtension(new BlobStreamExtensionImpl());
        ConstraintsFilter.setExtension(new ConstraintsFilterExtensionImpl());

        if (context != null) {
            // The database service is prepared only after all extensions are in place, and only
            // when a context was given.
            DatabaseServiceImpl.staticInit();
        }

        // Called even when the context is null.
        EmailBlobConverter.config(context);
    }

    @Override
    public void destroy() {
        // Shuts down the database service; the installed extensions and the initialized flag are
        // left as they are.
        DatabaseServiceImpl.shutdown();
    }

}
