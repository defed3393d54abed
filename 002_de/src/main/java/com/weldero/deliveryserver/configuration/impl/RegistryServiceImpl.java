/*
 * Keeps an in-memory snapshot of the registry configuration from the master database and keeps it
 * in step across the cluster through a version number stored in the registry itself. A writer
 * calls beginModification to open a transaction and load the configuration for update, then passes
 * the block to commitModifcation or cancelModification. A commit raises the version, commits,
 * reloads and sends an asynchronous notification with the new version and modified paths. Other
 * nodes reload in handleNotification only for a newer version, and waitForRequirement blocks until
 * a required version is visible. Version changes and reloads synchronize on one private monitor,
 * and counters report modification activity.
 */
package com.weldero.deliveryserver.configuration.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.api.RequirementListener;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RegistryAction;
import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.manager.ConfigurationManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.logging.systemevent.SystemEventLogger;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

@RevisionInfo(
  revision = "$Revision: 68914 $", 
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class RegistryServiceImpl
  extends DefaultService
  implements MessageListener, RequirementListener, RegistryService, RegistryServiceImplMBean
{
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);
  /**
   * Registry parameter holding the version number; readConfiguration parses it into currentVersion
   * and every write stores the raised value under it.
   */
  private static final String VERSIONKEY = "reddot.idea.registry.version";
  /**
   * Replaced whole on every read; null until readConfiguration has run, which getParameterHandler
   * checks.
   */
  private final AtomicReference<Attributes> attributes = new AtomicReference();
  private ClusterCommunicationService clusterCommunicationService;
  /**
   * One handler reused for all reads, with its attributes swapped on each reload, so handlers
   * obtained earlier see the newest snapshot.
   */
  private final AttributesParameterHandler attributesParameterHandler = new AttributesParameterHandler(null, AttributeConstants.Source.REGISTRY);
  
  private final AtomicLong commitFailedCount = new AtomicLong();
  private final AtomicLong commitRetryCount = new AtomicLong();
  private final AtomicLong commitCount = new AtomicLong();
  private final AtomicLong cancelCount = new AtomicLong();
  private final AtomicLong beginModificationCount = new AtomicLong();
  /**
   * Raised in memory before each write and overwritten from the stored value on each reload, so
   * after a commit and reload it equals the version just written.
   */
  private long currentVersion;
  
  /**
   * Private lock object, so outside code cannot synchronize on it or wait on it.
   */
  private static class RegistryMonitor {}
  
  private final RegistryMonitor registryMonitor = new RegistryMonitor();
  
  /**
   * The shipped data is added before the first read so the initial snapshot already contains it;
   * the cluster service must be looked up here before start registers with it.
   */
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    RegistryUtils.config(context);
    this.clusterCommunicationService = ((ClusterCommunicationService)context
      .getService(DSClusterCommunicationService.class));
    // the trees of the registry data shipped with the program that the registry has no entries of
    ManagerService.getConfigurationManager().addShippedData();
    readConfiguration();
  }
  
  public void start()
  {
    super.start();
    this.clusterCommunicationService.registerMessageListener(this);
    this.clusterCommunicationService.registerRequirementListener(this);
  }
  
  /**
   * Unregisters in the reverse order of start before stopping the base service.
   */
  public void stop()
  {
    this.clusterCommunicationService.unregisterRequirementListener(this);
    this.clusterCommunicationService.unregisterMessageListener(this);
    super.stop();
  }
  
  /**
   * Loads a read-only snapshot, points the shared handler at it and parses the version, for
   * example a stored value of "42" gives 42, while a missing or unparsable value gives -1.
   */
  public void readConfiguration()
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.readConfiguration", " Read configuration", new Object[0]))
    {
      SystemEventLogger.info("registry.read: time={}", 
        new Object[] { Long.valueOf(System.currentTimeMillis()) });
      ConfigurationManager configurationManager = ManagerService.getConfigurationManager();
      this.attributes.set(configurationManager.getConfigurationForReadOnly(DBIdent.RDEMASTER, null, 0));
      this.attributesParameterHandler.setAttributes(this.attributes.get());
      
      this.currentVersion = StringUtils.toLong(this.attributesParameterHandler
        .getParameter("reddot.idea.registry.version"), -1L);
      block.setResult(Long.valueOf(this.currentVersion));
    }
  }
  
  @Deprecated
  public Attributes getAttributes()
  {
    return this.attributes.get();
  }
  
  /**
   * Returns null for a null or empty path; otherwise looks up the named attribute in the current
   * snapshot and wraps it with RegistryAttribute.decorate.
   */
  @Deprecated
  public Attribute getAttribute(String aPath)
  {
    Attribute result = null;
    if (!StringUtils.isEmptyString(aPath))
    {
      Attribute attribute = BAO.Attributes().getNamedAttribute(
        this.attributes.get(), aPath);
      
      result = RegistryAttribute.decorate(this, attribute);
    }
    return result;
  }
  
  /**
   * Falls back to a new MapParameterHandler while no snapshot has been read, so callers always get
   * a handler.
   */
  public ParameterHandler getParameterHandler()
  {
    ParameterHandler result = this.attributesParameterHandler;
    if (this.attributes.get() == null) {
      result = new MapParameterHandler();
    }
    return result;
  }
  
  /**
   * The subtree view wraps whichever handler getParameterHandler returns at this moment, scoped to
   * the given path.
   */
  public ParameterHandler getParameterHandler(String path)
  {
    ParameterHandler result = new SubTreeParameterHandler(
      getParameterHandler(), path);
    return result;
  }
  
  /**
   * Always returns the ignore result; only NOTIFICATION messages are examined, and within them
   * only REGISTRY actions cause work.
   */
  public NotificationResult handleNotification(Notification notification)
  {
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    switch (notification.getType())
    {
    case NOTIFICATION: 
      // Throws ClassCastException if a NOTIFICATION-type message is not an ActionNotification.
      ActionNotification actionNotification = 
        ActionNotification.class.cast(notification);
      for (Action action : actionNotification) {
        switch (action.getActionType())
        {
        case REGISTRY: 
          RegistryAction registryAction = (RegistryAction)action;
          try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
            "RegistryServiceImpl.handleNotification", " Listener action", 
            new Object[0]))
          {
            synchronized (this.registryMonitor)
            {
              // For example, with current version 7 an action carrying 8 triggers a reload, while
              // one carrying 7 or less is only logged.
              if (registryAction.getVersion() > this.currentVersion)
              {
                long previousVersion = this.currentVersion;
                loadRegistry();
                
                logger.info("RegistryService.handleNotification: read registry previous version={}, current version={}", new Object[] { Long.valueOf(previousVersion), Long.valueOf(this.currentVersion) });
              }
              else
              {
                logger.info("RegistryService.handleNotification: required version={} is not older than current version={}", new Object[] { Long.valueOf(registryAction.getVersion()), Long.valueOf(this.currentVersion) });
              }
            }
            block.setResult(Long.valueOf(this.currentVersion));
          }
        }
      }
      break;
    }
    return result;
  }
  
  /**
   * Rereads the snapshot and then clears ControllerFactory, so its contents are not carried over
   * from the previous registry state.
   */
  private void loadRegistry()
  {
    readConfiguration();
    ControllerFactory.clear();
  }
  
  public MessageListener.Priority getPriority()
  {
    return MessageListener.Priority.REGISTRYSERVICE;
  }
  
  /**
   * Called by the commit paths while they already hold the monitor; Java monitors are reentrant,
   * so synchronizing again here does not block.
   */
  public void dispatchRegistryUpdateNotification(Collection<String> modifiedAttributePaths)
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.dispatchRegistryUpdateNotification", " Sender action, paths={}", new Object[] { modifiedAttributePaths }))
    {
      synchronized (this.registryMonitor)
      {
        // Reloading first makes currentVersion reflect what the database now holds, so the version
        // sent matches the stored one.
        loadRegistry();
        ActionNotification actionNotification = new ActionNotification(
          "notification");
        // Receivers compare this version with their own in handleNotification.
        actionNotification.add(new RegistryAction(modifiedAttributePaths, this.currentVersion));
        
        actionNotification.setAsynchron(true);
        this.clusterCommunicationService.dispatchNotification(actionNotification);
      }
      block.setResult(modifiedAttributePaths);
    }
  }
  
  /**
   * The configuration manager applies the change and collects affected paths, then incVersion
   * records a version step and broadcasts those paths.
   */
  @Deprecated
  public void setAttribute(String path, Attribute attribute)
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.setAttribute", " Set registry attribute, attr={}", new Object[] { path }))
    {
      synchronized (this.registryMonitor)
      {
        ConfigurationManager configurationManager = ManagerService
          .getConfigurationManager();
        
        Set<String> modifiedPaths = new HashSet();
        
        configurationManager.setAttribute(path, attribute, modifiedPaths);
        
        incVersion(modifiedPaths);
      }
      block.setResult(path);
    }
  }
  
  /**
   * Same flow as setAttribute: delete, collect paths, then bump the version and broadcast through
   * incVersion.
   */
  @Deprecated
  public void deleteAttribute(String path, String name)
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.deleteAttribute", " Delete registry attribute, path={}/name={}", new Object[] { path, name }))
    {
      synchronized (this.registryMonitor)
      {
        ConfigurationManager configurationManager = ManagerService
          .getConfigurationManager();
        
        Set<String> modifiedPaths = new HashSet();
        configurationManager.deleteAttribute(path, name, modifiedPaths);
        
        incVersion(modifiedPaths);
      }
      block.setResult(name);
    }
  }
  
  /**
   * Makes up to three attempts; each one raises the version again before writing it into
   * newConfig, so if the version was 10 and the first attempt fails, the second writes 12. After
   * three failures the method returns without throwing.
   */
  public void updateConfiguration(Attributes newConfig)
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.updateConfiguration", " Update registry ", 
      new Object[0]))
    {
      for (int retry = 0; retry < 3; retry++) {
        try
        {
          synchronized (this.registryMonitor)
          {
            ParameterHandler handler = new AttributesParameterHandler(
              newConfig, AttributeConstants.Source.REGISTRY);
            this.currentVersion += 1L;
            handler.setParameter("reddot.idea.registry.version", 
              Long.toString(this.currentVersion));
            
            ConfigurationManager configurationManager = ManagerService
              .getConfigurationManager();
            Collection<String> modifiedAttributePaths = configurationManager
              .updateConfiguration(newConfig);
            
            dispatchRegistryUpdateNotification(modifiedAttributePaths);
            
            break;
          }
        }
        catch (DatabaseException ex)
        {
          // The catch sits outside the synchronized block, so the pause happens with the monitor
          // released.
          ThreadCenter.sleep(300L);
          logger.warn("registry update failed. retry={}, version={}, message={}", new Object[] {Integer.valueOf(retry), Long.valueOf(this.currentVersion), ex });
        }
      }
    }
  }
  
  /**
   * Not synchronized; the returned block owns an open transaction, and the caller must pass it to
   * commitModifcation or cancelModification.
   */
  public RegistryModificationBlock beginModification()
  {
    this.beginModificationCount.incrementAndGet();
    RegistryModificationBlock result = null;
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.beginModification", " Registry modification start ", new Object[0]))
    {
      ConfigurationManager configurationManager = ManagerService.getConfigurationManager();
      TransactionHandler transactionHandler = 
        CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER);
      
      // Suppresses the transaction handler's exception logging; failures reach callers as
      // exceptions instead.
      transactionHandler.setExceptionLogHandler(new TransactionHandler.ExceptionLogHandler()
      {
        public boolean shouldLog(Throwable ex)
        {
          return false;
        }
      });
      try
      {
        transactionHandler.beginIfFirst();
        Attributes attributesDB = configurationManager
          .getConfigurationForUpdate(DBIdent.RDEMASTER, transactionHandler, 4);
        // A null load is turned into a DatabaseException, so the finally block below cleans up.
        if (attributesDB == null) {
          DatabaseException.throwAsDatabaseException("[runtime]", "RegistryService.beginModification: can not load configuration", null);
        }
        result = new RegistryModificationBlock(attributesDB, this);
        result.setTransactionHandler(transactionHandler);
      }
      finally
      {
        // result is null here only when an exception interrupted the setup; on success the
        // transaction stays open and passes to the block.
        if ((result == null) || (result.getTransactionHandler() == null)) {
          CommonTransactionHandlerUtils.cleanup(transactionHandler);
        }
      }
    }
    return result;
  }
  
  /**
   * Up to three attempts, each raising the version, writing it into the block, committing and
   * broadcasting; if all three fail, the failure count rises and the last DatabaseException is
   * wrapped in RegistryCommitException.
   */
  public void commitModifcation(RegistryModificationBlock registryModificationBlock)
    throws RegistryCommitException
  {
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.commitModification", " Registry modification commit ", new Object[0]))
    {
      synchronized (this.registryMonitor)
      {
        DatabaseException databaseException = null;
        for (int retry = 0; retry < 3; retry++)
        {
          try
          {
            databaseException = null;
            
            this.currentVersion += 1L;
            registryModificationBlock.getParameterHandler().setParameter(
              "reddot.idea.registry.version", Long.toString(this.currentVersion));
            
            // Marks the transaction for commit; the cleanup on the next line then performs it.
            registryModificationBlock.getTransactionHandler().commitOnCleanup();
            CommonTransactionHandlerUtils.cleanup(registryModificationBlock.getTransactionHandler());
            
            dispatchRegistryUpdateNotification(registryModificationBlock.getModifiedAttributePaths());
            break;
          }
          catch (DatabaseException ex)
          {
            this.commitRetryCount.incrementAndGet();
            databaseException = ex;
            
            logger.info("retry={}, version={}, message={}", new Object[] { Integer.valueOf(retry), Long.valueOf(this.currentVersion), ex });
            ThreadCenter.sleep(300L);
          }
        }
        if (databaseException != null)
        {
          this.commitFailedCount.incrementAndGet();
          throw new RegistryCommitException(databaseException);
        }
      }
      // Reached only on success, because the failure path throws before this point.
      this.commitCount.incrementAndGet();
      logger.info("registry updated.");
    }
  }
  
  /**
   * The cancel count rises before cleanup, so it also counts cancellations whose cleanup fails.
   */
  public void cancelModification(RegistryModificationBlock registryModificationBlock)
  {
    this.cancelCount.incrementAndGet();
    try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(logger, 
      "RegistryServiceImpl.commitModification", " Registry modification cancel ", new Object[0]))
    {
      // Passes false to cleanup and does not request a commit, unlike commitModifcation.
      registryModificationBlock.getTransactionHandler().cleanup(false);
    }
  }
  
  public long getVersion()
  {
    return this.currentVersion;
  }
  
  /**
   * Each attempt opens a fresh modification block. The version rises once here and again in
   * commitModifcation, so one successful attempt starting at 5 stores 7. The commit sits in
   * finally so the block's transaction is always handed on. After ten failed commits the error is
   * logged, not thrown.
   */
  private void incVersion(Collection<String> modifiedAttributePaths)
  {
    RegistryCommitException commitException = null;
    for (int retry = 0; retry < 10; retry++)
    {
      commitException = null;
      try
      {
        RegistryModificationBlock block = beginModification();
        try
        {
          this.currentVersion += 1L;
          block.getParameterHandler().setParameter(
            "reddot.idea.registry.version", Long.toString(this.currentVersion));
          // Copies the caller's paths into the block so the broadcast names them.
          block.getModifiedAttributePaths().addAll(modifiedAttributePaths);
        }
        finally
        {
          commitModifcation(block);
        }
        break;
      }
      catch (RegistryCommitException ex)
      {
        commitException = ex;
      }
    }
    if (commitException != null) {
      logger.error("registry update failed.", commitException, new Object[0]);
    }
  }
  
  /**
   * Acts only on a DefaultNotification whose required version is above -1, and only if the local
   * version is behind it.
   */
  public void waitForRequirement(Notification notification)
  {
    if ((notification instanceof DefaultNotification))
    {
      DefaultNotification defaultNotification = (DefaultNotification)notification;
      if (defaultNotification.getRequiredRegistryVersion() > -1L) {
        synchronized (this.registryMonitor)
        {
          if (this.currentVersion < defaultNotification.getRequiredRegistryVersion())
          {
            long previousVersion = this.currentVersion;
            int loops = 0;
            // reload until the required version is visible, giving up after a few attempts
            while (this.currentVersion < defaultNotification.getRequiredRegistryVersion())
            {
              loadRegistry();
              loops++;
              if (this.currentVersion < defaultNotification.getRequiredRegistryVersion()) {
                try
                {
                  // wait releases the monitor, so notification handling and commits can run while
                  // this thread waits up to ten seconds.
                  this.registryMonitor.wait(10000L);
                }
                catch (InterruptedException ex)
                {
                  logger.trace("RegistryService.waitForRequirement", ex, new Object[0]);
                }
              }
              // loops is counted after each reload, so at most six reloads and six waits happen,
              // about one minute, before giving up and logging.
              if (loops > 5) {
                break;
              }
            }
            logger.info("RegistryService.waitForRequirement: read registry required version={}, previous version={}, current version={}", 
              new Object[] { Long.valueOf(defaultNotification.getRequiredRegistryVersion()), Long.valueOf(previousVersion), 
              Long.valueOf(this.currentVersion) });
          }
        }
      }
    }
  }
  
  /**
   * Each counter is read without locking and counts calls since this instance was created.
   */
  public long getCommitFailedCount()
  {
    return this.commitFailedCount.get();
  }
  
  public long getCommitRetryCount()
  {
    return this.commitRetryCount.get();
  }
  
  public long getBeginModificationCount()
  {
    return this.beginModificationCount.get();
  }
  
  public long getCommitCount()
  {
    return this.commitCount.get();
  }
  
  public long getCancelCount()
  {
    return this.cancelCount.get();
  }
}
