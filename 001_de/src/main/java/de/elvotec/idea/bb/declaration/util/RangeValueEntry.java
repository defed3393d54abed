/*
 * Accepts a value whose float parse lies between the two bounds, both inclusive: for 1..5, "5"
 * matches and "5.1" does not.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
class RangeValueEntry implements ValidValueListEntry {
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  private float firstValue;

  private float secondValue;

  public RangeValueEntry(float firstValue, float secondValue) {
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }

  public boolean match(String value) {
    boolean result = false;
    try {
      float floatValue = Float.parseFloat(value);
      // The bounds are not swapped, so when firstValue exceeds secondValue no value can match.
      result = floatValue >= firstValue & floatValue <= secondValue;
    } catch (Exception e) {
      // Unparsable or null text is only logged and counts as outside the range.
      logLogger.info("", e);
    }

    return result;
  }

}
