/*
 * Prepares the system when the service is configured. It checks that the main database is
 * initialised and can build the system databases through an installer helper loaded by reflection.
 * It then loads the configuration, installs a system-property configuration on the context, and
 * reopens the main database when the email blob converters report changed settings. After start()
 * it listens for cluster configuration notifications and reloads the configuration when a reload
 * is announced; stop() removes the listener.
 */
package de.elvotec.idea.bb.div;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.installer.utils.IDatabaseConfiguration;
import com.weldero.installer.utils.IDdlScript;
import com.weldero.installer.utils.IInstallationHelper;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.config.api.LsConfigurationHelper;
import de.elvotec.config.model.ConfigurationNotification;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.EmailAttachmentBlobConverter;
import de.elvotec.dbsupport.oajdo.helper.EmailBlobConverter;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.weblet.support.WebletRequestDebugLogger;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.security.crypto.ext.CipherManagerUtils;
import de.elvotec.liveserver.security.crypto.impl.DatabaseKeyStore;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.versant.openaccess.core.jdbc.JdbcMetaDataBuilder;
import de.elvotec.versant.openaccess.core.metadata.parser.MetaDataParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Service which initializes the system configuration and databases and reloads the configuration on cluster
 * notifications.
 * 
 */
@RevisionInfo(revision = "$Revision: 68262 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StartupService extends DefaultService implements MessageListener
{
    protected static final String TARGET_ATTRIBUTES_TREE = "LSCONFIGURATION";

    /** Configuration root registry key. */
    public static final String ROOT_CONFIG__REGISTRY_KEY = "config";

    /** Global configuration registry key. */
    public static final String GLOBAL_CONFIG_REGISTRY_KEY = "config.global";


    /**
     * Fetched in config(); start() and stop() skip listener handling while it is null.
     */
    private ClusterCommunicationService dsClusterCommunicationService;


    @Override
    public void config(ServiceConfigContext context)
    {
        try
        {
            super.config(context);

            this.dsClusterCommunicationService = (ClusterCommunicationService) context.getService(
                DSClusterCommunicationService.class);
            // reads and stores all properties into configuration for service proplist
            LsConfigurationHelper helper = new LsConfigurationHelper();

            boolean databasesCheckFailed = false;
            // Automatic database creation is off unless this system parameter holds a positive
            // value; the default is "false".
            final boolean doInitializeSystemDatabases = StringUtils.isPositive(DatabaseFactoryUtils.getSystemParameter(
                "WSMDS_INITIALIZESYSTEMDATABASES", "false"));
            try
            {
                databasesCheckFailed = this.checkDatabases();
            }
            catch (DatabaseException dbe)
            {
                // These two error codes count as an uninitialised database: the check is treated
                // as failed, and the error is printed only when automatic initialisation will not
                // follow. Any other code stops startup with IllegalStateException.
                if (dbe.getErrorCode() == -100
                    || dbe.getErrorCode() == -111)
                {

                    databasesCheckFailed = true;
                    if (!doInitializeSystemDatabases)
                    {
                        Console.err.println("ERROR: Can not access database - database needs to be created/initialized"
                            + " using the Open Text Delivery Server installation tool - " + DBIdent.RDEMASTER
                            + " error:" + dbe.toString());
                        dbe.printStackTrace(Console.err);
                    }
                }
                else
                {
                    Console.err.println("ERROR: Can not access database - database needs to be created/initialized"
                        + " using the Open Text Delivery Server installation tool - " + DBIdent.RDEMASTER + " error:"
                        + dbe.toString());
                    throw new IllegalStateException("Can not access/create database " + DBIdent.RDEMASTER + " error:"
                        + dbe.toString(), dbe);
                }
            }

            // Installation runs only when the check failed and automatic initialisation is
            // enabled; otherwise startup continues with the existing database state.
            if (databasesCheckFailed && doInitializeSystemDatabases)
            {
                this.initializeSystemDatabases(context);
            }

            // Runs whether or not the databases were just created.
            helper.initconfiguration();

            // The context's configuration is backed by system properties through
            // SysPropConfiguration.
            SysPropConfiguration result = new SysPropConfiguration();
            context.setConfiguration(result);


            // initialize the email blob converter
            boolean dbConfigChanged = EmailBlobConverter.reconfig(context);
            // |= always evaluates the second reconfig, even when the first already reported a
            // change, so both converters are reconfigured.
            dbConfigChanged |= EmailAttachmentBlobConverter.reconfig(context);
            if (dbConfigChanged)
            {
                // A DatabaseException in the close, cache-clear and reopen sequence is only
                // printed, and startup carries on.
                try
                {
                    // close RDEMASTER (including all connections)
                    DatabaseServiceImpl.closeDatabase(DBIdent.RDEMASTER, 4, true);

                    // clear meta data cache (because of DB specific mapping) to re-create connection
                    JdbcMetaDataBuilder.cleanStaticMetaData();
                    MetaDataParser.clearStaticMetadata();

                    // reopen RDEMASTER database
                    DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);
                }
                catch (DatabaseException dbe)
                {
                    Console.err.println("ERROR: Can not access database - database needs to be created/initialized"
                        + " using the Open Text Delivery Server installation tool - " + DBIdent.RDEMASTER + " error:"
                        + dbe.toString());
                }
            }
        }
        catch (IOException ex)
        {
            // Unrecover service errors
            // wrap error in IllegalStateException
            throw new IllegalStateException("IOException occurs. Deliveryserver stopped.", ex);
        }
    }



    /** Checks databases.
     * @throws DatabaseException */
    private boolean checkDatabases() throws DatabaseException
    {
        // Returns true when the database is reachable but has no key store root attribute, which
        // is treated as uninitialised; false when the attribute is found. Access errors reach
        // config() as DatabaseException.
        boolean result = false;

        // the databases count as uninitialized when the key store root attribute is missing
        final Database database = DatabaseServiceImpl.getDatabase(DBIdent.RDEMASTER);

        // Fetches the first record whose filtered field equals the key store's root attribute
        // name, supplied as the single string parameter.
        final Query query = database.newDaoQuery(45);
        query.setFilter(FilterImpl.eq(4, FilterImpl.param(String.class)));
        final Attributes keyStoreAttributes = (Attributes) database.getFirst(null, query,
            DatabaseKeyStore.ROOT_ATTRIBUTE_NAME, 0);

        if (keyStoreAttributes == null)
        {
            result = true;
        }

        return result;
    }


    /** Initialization databases
     * @throws DatabaseException */
    private void initializeSystemDatabases(ServiceConfigContext context) throws DatabaseException
    {
        // Becomes true only when every installer step below completes; any Throwable along the way
        // is printed and leaves it false.
        boolean initialize = false;
        try
        {
            // Initialize our databases here using the installers database code
            final Class<IInstallationHelper> installationHelper = ReflectionHelper.forName(
                "StartupService.config", "com.weldero.installer.ds101.InstallationHelper101");
            // The installer class is resolved by name at runtime and built through its (File,
            // File) constructor with the web application base directory and the writable area.
            final Constructor<IInstallationHelper> constructor = installationHelper.getConstructor(File.class,
                File.class);
            final IInstallationHelper iih = constructor.newInstance(FileNames.getWebAppBaseDir(),
                FileNames.getWritableArea());
            ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
            // Stores the helper as a parameter of the current thread's info, keyed by the
            // IInstallationHelper interface.
            threadInfo.setParameter(IInstallationHelper.class, iih);

            iih.setLogger(new IInstallerLoggerAdaptor());
            iih.setMigration(false);

            final IDatabaseConfiguration config = iih.readConfiguration();
            // The WSMDS_INSTANCEPREFIX system parameter overrides the schema prefix read from the
            // installer configuration; without it, the read value is kept.
            final String instancePrefix = DatabaseFactoryUtils.getSystemParameter("WSMDS_INSTANCEPREFIX",
                config.getSchemaPrefix());
            config.setSchemaPrefix(instancePrefix);

            iih.setDatabaseConfiguration(config);

            IDdlScript script = iih.getDdlScript();
            iih.setDdlScript(script);

            // Order: system database, user database, then initialisation and server start,
            // followed by the admin user and licences.
            iih.createSystemDatabase("RDEMASTER");
            iih.createUserDatabase("RDEUSER");
            iih.initializeSystemDatabasesAndStartServer();

            // Admin name and password come from system parameters and fall back to admin/admin;
            // the user is created with language en.
            final String adminName = DatabaseFactoryUtils.getSystemParameter("WSMDS_ADMINNAME", "admin");
            final String adminPassword = DatabaseFactoryUtils.getSystemParameter("WSMDS_ADMINPASSWORD", "admin");
            iih.createAdminUser(adminName, adminPassword, "en");

            // and also install the licence
            final File licenceFile = new File(FileNames.getWritableArea(), "install/licensekeys");
            // Licences are installed only when the licensekeys file exists in the writable area's
            // install folder. Each UTF-8 line is one entry passed to the helper, and
            // try-with-resources closes the stream.
            if (licenceFile.exists())
            {
                try (InputStream licenceStream = DSIOMonitorUtils.newInputStream(licenceFile))
                {
                    final List<String> licences = IOUtils.readLines(licenceStream, "UTF-8");
                    iih.createLicenses(licences);
                }
            }

            initialize = true;
        }
        catch (Throwable ex)
        {
            ex.printStackTrace(Console.err);
        }

        // After a successful install the context is asked to reconfigure; after any failure, the
        // main database is created directly and the key store is initialised instead.
        if (initialize)
        {
            // Only try reconfig if no errors occurred
            context.setReconfig(true);
        }
        else
        {


            // initialize our database
            DatabaseServiceImpl.createDatabase(DBIdent.RDEMASTER);

            // init key store
            CipherManagerUtils.initKeyStore();
        }
    }

    @Override
    public MessageListener.Priority getPriority()
    {
        return MessageListener.Priority.STARTUPSERVICE;
    }


    /**
     * Acts only on configuration notifications of the RELOAD kind and leaves all others alone. It
     * always returns the ignore result, even after a reload, and an IOException during the reload
     * surfaces from this call as IllegalStateException.
     */
    @Override
    public NotificationResult handleNotification(Notification notification)
    {
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        if (notification.getType() == Notification.NotificationType.CONFIGURATION)
        {
            ConfigurationNotification configurationNotification = (ConfigurationNotification) notification;
            if (configurationNotification.getConfigurationType() == ConfigurationNotification.ConfigurationType.RELOAD)
            {
                this.reloadConfiguration();
            }
        }
        return result;
    }


    /**
     * Reloads the stored configuration, reconfigures the startup singleton with a fresh context
     * whose configuration reads system properties, and then re-initialises the weblet request
     * debug logger.
     */
    private void reloadConfiguration()
    {
        try
        {
            LsConfigurationHelper helper = new LsConfigurationHelper();
            helper.reloadConfiguration();

            ServiceConfigContext serviceConfigContext = new ServiceConfigContext();
            serviceConfigContext.setConfiguration(new SysPropConfiguration());
            Startup.getInstance().reconfig(serviceConfigContext);

            // re-initialize the weblet request debug logger
            WebletRequestDebugLogger.getInstance().init();
        }
        catch (IOException ex)
        {
            throw new IllegalStateException("IOException occurs. Deliveryserver stopped.", ex);
        }
    }


    /**
     * Registers after the base start, so notifications are received only once the service has
     * started.
     */
    @Override
    public void start()
    {
        super.start();

        if (this.dsClusterCommunicationService != null)
        {
            this.dsClusterCommunicationService.registerMessageListener(this);
        }
    }

    /**
     * Unregisters after the base stop; without a cluster service nothing was registered.
     */
    @Override
    public void stop()
    {
        super.stop();

        if (this.dsClusterCommunicationService != null)
        {
            this.dsClusterCommunicationService.unregisterMessageListener(this);
        }
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }

    private static final boolean dumpUsedSystemConfigurationKeys = false;
}
