/*
 * Delivery strategy that returns the cached rendering from lookup when present, and otherwise
 * enters a block on the shared monitor key queue for its page key before rendering. Both handle
 * methods derive optional sub-keys from the weblet's inline notation and pass this object as
 * callback. canContinue, the callback method, repeats the lookup and stores a hit in resultSite,
 * the field the handle methods read after entering. A rendering that appears during the wait is
 * therefore used instead of rendering again.
 */
package de.elvotec.idea.bb.weblet;

import com.weldero.deliveryserver.util.queue.monitorkeys.MonitorKeyCallback;
import com.weldero.deliveryserver.util.queue.monitorkeys.MonitorKeysBlock;
import com.weldero.deliveryserver.util.queue.monitorkeys.MonitorKeysQueue;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.InternalWeblet;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.logging.model.Level;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.rendering.RenderedSite;

/**
 * This deliver strategy is based on the following idea: we only want execute
 * the weblet if there is not another thread allready executing it.
 * 
 * @revision $Revision: 1.1 $
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class MonitorKeyBlockWebletDeliverStrategy extends WebletDeliverStrategy implements MonitorKeyCallback {

    /**
     * Shared by all instances and set only by config, which must run before any handle method;
     * until then it is null.
     */
    private static MonitorKeysQueue monitorKeysQueue;
    private RenderedSite resultSite;
    private InlineFunctionParser inlineFunctionParser;

    public static void config(ServiceConfigContext context) {
        monitorKeysQueue = (MonitorKeysQueue) context.getService(SingletonEnum.MONITORKEYQUEUE);
    }

    @Override
    public RenderedSite handleRequest() throws Exception {
        resultSite = lookup();
        if (resultSite == null) {
            String[] subKeys = executeRequestSubKeys();

            MonitorKeysBlock monitorKeysBlock = monitorKeysQueue.enterBlock(getPageKey(), subKeys, this);
            try {
                // resultSite may already be set here by canContinue during the wait. Only when it
                // is still null is the cache checked once more, since a rendering may have been
                // cached meanwhile.
                if (resultSite == null) {
                    resultSite = lookup();
                }
                if (monitorKeysBlock != null) {
                    Level level = Level.INFO;
                    // More than three loops raises the log level: four loops logs WARN, three logs
                    // INFO.
                    if (monitorKeysBlock.getLoops() > 3) {
                        level = Level.WARN;
                    }
                    logger.log(level,
                            "MonitorKeyBlockWebletDeliverStrategy.handleRequest: execute={}, monitorKeysBlock={}, ",
                            resultSite != null, monitorKeysBlock);
                }
                if (resultSite == null) {
                    resultSite = executeRequest();
                } else {
                    // Appends "cached " to the execution message; handlePSX has no such branch.
                    getExecutionMessage().append("cached ");
                }
            } finally {
                // Runs even when lookup or executeRequest throws, so the entered block is always
                // exited; it receives whatever enterBlock returned, null included.
                monitorKeysQueue.exitBlock(monitorKeysBlock);
            }
        }
        return resultSite;
    }

    @Override
    public RenderedSite handlePSX() throws Exception {
        resultSite = lookup();
        if (resultSite == null) {
            String[] subKeys = null;
            // With a caching time of zero no sub-keys are computed, and the block is entered with
            // null.
            if (getCachingtime() != 0) {
                subKeys = executeRequestSubKeys(getPsxInformation().getProject(), getPsxInformation().getContent());
            }
            MonitorKeysBlock monitorKeysBlock = monitorKeysQueue.enterBlock(getPageKey(), subKeys, this);
            try {
                if (resultSite == null) {
                    resultSite = lookup();
                }
                if (monitorKeysBlock != null) {
                    Level level = Level.INFO;
                    if (monitorKeysBlock.getLoops() > 3) {
                        level = Level.WARN;
                    }
                    logger.log(level, "MasterWeblet.getPSXModule: execute={}, monitorKeysBlock={}, ", resultSite != null,
                            monitorKeysBlock);
                }
                if (resultSite == null) {
                    resultSite = executePSX();
                }
            } finally {
                monitorKeysQueue.exitBlock(monitorKeysBlock);
            }
        }
        return resultSite;
    }

    private String[] executeRequestSubKeys() {
        String[] result = null;
        if (getWeblet() instanceof InternalWeblet) {
            InternalWeblet internalWeblet = (InternalWeblet) getWeblet();
            // Builds the parser on first use and keeps it on this instance for later calls of
            // either sub-key method.
            if (inlineFunctionParser == null) {
                inlineFunctionParser = buildInlineFunctionParser();
            }
            String inlineNotation = internalWeblet.getUserProfileFastApproachInlineNotation(getRequest());
            // There are no sub-keys for an empty inline notation or for a weblet that is not an
            // InternalWeblet; the result is then null.
            if (!BasicStringTool.isEmptyString(inlineNotation)) {
                result = inlineFunctionParser.handleInlineExpression(inlineNotation);
            }
        }
        return result;
    }

    public boolean canContinue(String monitorKey) {
        resultSite = lookup();
        boolean result = resultSite != null;
        return result;
    }

    private String[] executeRequestSubKeys(String project, String contentName) {
        String[] result = null;
        if (getWeblet() instanceof InternalWeblet) {
            InternalWeblet internalWeblet = (InternalWeblet) getWeblet();
            if (inlineFunctionParser == null) {
                inlineFunctionParser = buildInlineFunctionParser();
            }
            String inlineNotation = internalWeblet.getUserProfileFastApproachInlineNotation(project, contentName);
            if (!BasicStringTool.isEmptyString(inlineNotation)) {
                result = inlineFunctionParser.handleInlineExpression(inlineNotation);
            }
        }
        return result;
    }

}
