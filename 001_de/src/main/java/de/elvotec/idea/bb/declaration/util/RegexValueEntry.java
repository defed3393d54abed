package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.RegExHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegexValueEntry implements ValidValueListEntry {

  private String pattern;

  /**
   * @param pattern must not contain surrounding quotation marks (") and double quotation marks (\") must not be replaced.
   */
  public RegexValueEntry(String pattern) {
    this.pattern = pattern;
  }

  public boolean match(String value) {
    // A new helper is built on every call, so the compiled pattern is not kept between calls.
    RegExHelper regExHelper = new RegExHelper(RegExHelper.Type.PERL5, true);

    boolean result = regExHelper.match(pattern, value, false);

    return result;
  }

  @Override
  public String toString() {
    return pattern;
  }

}
