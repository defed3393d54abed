/*
 * Keeps a registry of open database transactions, keyed by transaction name, and reports or aborts
 * entries that have grown old. Callers add an entry with forceTransactionInfo and drop it with
 * removeTransactionInfo. logLostTransactions warns about entries older than the worker's sleeping
 * time and rolls back those older than the timeout. The worker created in init holds this manager
 * and is added to the service context. Every access to the shared map is synchronized on one
 * private monitor, and init must run before the other methods because the map and the worker are
 * only set there.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.Transaction;
import de.elvotec.dbaccess.helper.TransactionInfo;
import de.elvotec.dbaccess.helper.TransactionInfoManager;
import de.elvotec.dbaccess.helper.TransactionInfoWorker;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * @version $Revision: 61735 $
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransactionInfoManagerImpl extends DefaultService implements TransactionInfoManager {
  /**
   * Empty type used only as the lock object for the transaction map, so no outside code can
   * synchronize on the same monitor.
   */
  @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class TransactionLogMonitor {
  }

  public TransactionInfoManagerImpl(){
    // Default timeout in milliseconds: 1000 * 60 * 60 * 48 = 172,800,000, which is 48 hours and
    // still fits in an int; config overwrites it.
    this.transactionTimeout = 1000 * 60 * 60 * 48;
  }
  
  private Logger databasetransactionsLogger = LoggerFactory.getLogger(LoggerConstants.DATABASETRANSACTIONS);

  private final TransactionLogMonitor transactionLogMonitor = new TransactionLogMonitor();
  private Map<String, TransactionInfo> transactionLog;
  private long transactionTimeout;
  private TransactionInfoWorker transactionInfoWorker;

  public void config(ServiceConfigContext context) {
    super.config(context);
    // The setting is read in seconds and scaled to milliseconds, so the default of 172,800 s gives
    // the same 172,800,000 ms as the constructor. A value of 0 or less turns off the timeout
    // rollback in logLostTransactions.
    this.transactionTimeout = 1000L * context.getLong("reddot.idea.db.transactions.timeout", 3600 * 48l/*48 hours*/);
  }

  public void init(ServiceInitContext initcontext) {
    super.init(initcontext);
    // The map is created here rather than at construction, so forceTransactionInfo,
    // removeTransactionInfo and the other readers need init to have run first.
    this.transactionLog = MemoryManager.register(TransactionInfo.class.getName(), new HashMap<String, TransactionInfo>());
    this.transactionInfoWorker = new TransactionInfoWorker(this);
    add(initcontext, transactionInfoWorker);
  }

  public TransactionInfo forceTransactionInfo(Transaction transaction, String transactionName) {
    TransactionInfo info = new TransactionInfo(transaction, transactionName);
    synchronized (transactionLogMonitor) {
      // A second call with the same name replaces the earlier entry, so each name maps to at most
      // one entry.
      transactionLog.put(transactionName, info);
    }
    return info;
  }

  public void removeTransactionInfo(String transactionName) {
    synchronized (transactionLogMonitor) {
      transactionLog.remove(transactionName);
    }
  }

  public int getTransactionLogSize() {
    int transactionLogSize = 0;
    synchronized (transactionLogMonitor) {
      transactionLogSize = transactionLog.size();
    }
    return transactionLogSize;
  }

  /**
   * The values are copied under the lock and all logging and rollbacks run on that copy, so
   * registrations and removals are not blocked meanwhile.
   */
  public boolean logLostTransactions() {
    boolean result = false;
    Collection<TransactionInfo> localLogCopy = new ArrayList<TransactionInfo>();
    synchronized (transactionLogMonitor) {
      localLogCopy.addAll(transactionLog.values());
    }

    for (TransactionInfo info : localLogCopy) {
      // Creation time and sleeping time are compared in milliseconds; for example, with a sleeping
      // time of 60,000 ms an entry created 90 s ago is reported with age=90. Reported entries stay
      // in the map.
      if (info.getCreationtime() + transactionInfoWorker.getSleepingTime() <= System.currentTimeMillis()) {
        databasetransactionsLogger.warn("possibly lost transaction name={} status={} age={} s",
                                        new Object[] {info.getTransactionName(), info.getStatusString(),
          (System.currentTimeMillis() - info.getCreationtime()) / 1000L});
        if(info.getTrace()!=null)
          databasetransactionsLogger.warn("transaction source ",info.getTrace(), new Object[] {});
      }
      if (this.transactionTimeout > 0 && 
          info.getCreationtime() + transactionTimeout <= System.currentTimeMillis()) {
        Transaction transaction = info.getTransaction();
        if (transaction != null) {
          databasetransactionsLogger.warn("transaction name={} status={}timeout reached, call abortTransaction",
                                          new Object[] {info.getTransactionName(), info.getStatusString()});
          try {
            // result is set before the rollback, so the method returns true even when the rollback
            // throws; the RuntimeException is logged and the loop goes on with the next entry.
            result = true;
            transaction.rollback();
          } catch (RuntimeException t){
            databasetransactionsLogger.info("*** timeout reached, call abortTransaction failed", t, new Object[]{});
          }
        }
      }
    }
    return result;
  }
}
