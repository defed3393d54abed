/*
 * Adapts the installer logging interface to the platform logger, forwarding each warning, info,
 * trace and error message unchanged to the matching level.
 */
package de.elvotec.idea.bb.div;

import com.weldero.installer.utils.IInstallerLogger;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IInstallerLoggerAdaptor implements IInstallerLogger {
  
  private Logger logger;

  public IInstallerLoggerAdaptor() {
    // The logger is fetched once here, so every message from this adaptor lands in the database
    // category.
    logger = LoggerFactory.getLogger(LoggerConstants.DATABASE);
  }

  public void logWarning(String msg) {
    logger.warn(msg);
  }

  public void logInfo(String msg) {
    logger.info(msg);
  }

  public void logTrace(String msg) {
    logger.trace(msg);
  }

  public void logError(String msg) {
    logger.error(msg);
  }

}
