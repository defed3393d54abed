/*
 * Accepts a value that equals the stored literal exactly, case included; StandardActionHelper
 * stores it with the outer quotes and backslash escapes already removed.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class StringValueEntry implements ValidValueListEntry {
  private String entryValue;

  /**
   * quotation marks must not be replaced
   */
  public StringValueEntry(String entryValue) {
    this.entryValue = entryValue;
  }

  public boolean match(String value) {
    return entryValue.equals(value);
  }

  @Override
  public String toString() {
    return entryValue;
  }
}
