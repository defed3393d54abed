/*
 * Background worker that batches login names queued by other threads and sends each one to the
 * remote collaboration service on every processing cycle. Producers call addUserLogin under a
 * shared monitor; process swaps the pending set out under the same monitor and then sends outside
 * the lock, so producers are not held up by network calls. Each cycle borrows a pooled session,
 * builds a controller and an inline function parser bound to that session, and returns the session
 * when done. A running count and the pending size are exposed through the management interface.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

/**
 * This worker sends queued <code>Login</code> changes to Vignette 
 */
@RevisionInfo(revision = "$Revision: 66193 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteSendUserUpdater extends DefaultWorker implements VignetteSendUserUpdaterMBean {
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.VIGNETTESERVICE);

    /**
     * Returned by getSleepingTime and fixed at 10000 by the constructor.
     */
    private long sleepingTime;
    /**
     * A set, so a login queued several times between cycles is sent only once.
     */
    private Collection<String> userLogins;  
    /**
     * Counts send attempts, including those that failed with an IOException.
     */
    private long totalUpdates;

    private final Object MONITOR = new Object();

    /**
     * Constructs an instance of VignetteSendUserUpdater with set default
     * values
     */
    public VignetteSendUserUpdater() {
        sleepingTime = 10000;
        userLogins = new HashSet<>();
    }

    @Override
    public String getThreadName() {
        return "VignetteSendUserUpdater";
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public long getSleepingTime() {
        return sleepingTime;
    }

    /**
     * add new Login to the internal queue
     */
    public void addUserLogin(String userLogin) {
        synchronized (MONITOR) {
            userLogins.add(userLogin);
        }
    }

    /**
     * gets the Size of the internal queue.
     */
    @Override
    public int getQueueSize() {
        return userLogins.size();
    }
    
    @Override
    public void process(WorkerProcessContext context) {
        Collection<String> processLogins;
        synchronized (MONITOR) {
            // Copy and clear happen in one locked block, so a login added meanwhile is neither
            // lost nor sent twice.
            processLogins = new HashSet<>(userLogins);
            userLogins.clear();
        }
        
        // Only a warning in the log: the oversized batch is still processed in full.
        if ( processLogins.size() > 5000 ) {
            logger.error("login queue is too large! Please check the collab<->ds comunication.");
        }
        
        if (!processLogins.isEmpty() ) {
            InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser();
            MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
            IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);


            try (TimerLogger.TimerBlock tb = TimerLogger.enterInfo(logger, "VignetteSendUserUpdater.process", "")) {
                inlineFunctionParser.setDatas(new BasicInlineFunctionParserDatas(session, null, null));
                // Marked processed only when there was at least one login to send.
                context.setProcessed(true);
                VignetteSocialMediaHttpController controller = VignetteSocialMediaHttpController.newInstance(session);
                for (String login : processLogins) {
                    logger.trace("login={}", login);
                    // A failure for one login is logged and the loop moves on to the next.
                    try {
                        totalUpdates++;
                        controller.sendUserUpdate(login, inlineFunctionParser);
                    } catch ( IOException ex) {
                        logger.warn("{}", ex, login);
                    }
                }
                tb.setResult("send count: "+processLogins.size());
            } finally {
                // Runs even if controller creation or a send throws, so the borrowed session
                // always goes back to the pool.
                sessionPoolHelper.returnIoletSession(session);
            }
        }
    }
    
    @Override
    public long getTotalUpdates() {
        return totalUpdates;
    }
    
}
