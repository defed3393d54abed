/*
 * Accepts a value whose float parse equals the stored number, so "1", "1.0" and "1e0" all match an
 * entry of 1.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class NumberValueEntry implements ValidValueListEntry {
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  private float floatValue;

  NumberValueEntry(float floatValue) {
    this.floatValue = floatValue;
  }

  public boolean match(String value) {
    boolean result = false;
    try {
      result = floatValue == Float.parseFloat(value);
    } catch (Exception e) {
      // Unparsable or null text ends up here and is only logged, so match returns false.
      logLogger.info("", e);
    }

    return result;
  }

}
