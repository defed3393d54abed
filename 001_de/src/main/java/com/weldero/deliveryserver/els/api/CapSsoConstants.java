/*
 * Holds the string keys used for CapSso settings: a registry root, a diagnostic id, a label
 * prefix, the names of the cookie settings and a table that lays out a settings dialog.
 */
package com.weldero.deliveryserver.els.api;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CapSsoConstants
{
  public static final String WEBLET_DIAG_ID = "CAP";
  public static final String REGISTRY_ROOT = "reddot.idea.capsso";
  public static final String MAIN_COOKIE = "main-cookie";
  public static final String DEFAULT_TAB = "defaultTab";
  public static final String DESC = "description";
  public static final String ACTIVE = "active";
  public static final String COOKIENAME = "cookieName";
  public static final String COOKIEPATH = "cookiePath";
  public static final String COOKIEDOMAIN = "cookieDomain";
  public static final String LABEL_PREFIX = "hflCapSSO-";
  /**
   * Five rows, one for each setting key above, and each row has seven entries: the key comes
   * first, a control type string third and the tab name defaultTab last. The other entries are
   * kept as given.
   */
  public static final String[][] DIALOG_DEFINITION = { { "description", null, "cis-textbox", "display-ever", "", null, "defaultTab" }, { "active", null, "cis-checkbox", "display-ever", "", null, "defaultTab" }, { "cookieName", null, "cis-text", "display-ever", "", null, "defaultTab" }, { "cookiePath", null, "cis-text", "display-ever", "", null, "defaultTab" }, { "cookieDomain", null, "cis-text", "display-ever", "", null, "defaultTab" } };
}
