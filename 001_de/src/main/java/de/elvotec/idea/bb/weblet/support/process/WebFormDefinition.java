/*
 * Describes one web form entry: the weblet alias and action it belongs to, the form id, a dialog
 * name key, and whether it appears in lists. The dialog name key may hold two resource keys
 * separated by a colon. These keys are resolved through the session's resource bundle, either to
 * create the WebForm or to build a display title. A static lookup also maps a fixed set of test
 * keys to sample values.
 */
package de.elvotec.idea.bb.weblet.support.process;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormUtils;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.util.Properties;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class WebFormDefinition {
  protected String webFormId;
  protected String webletAction;
  /**
   * A resource key, optionally in the form major:minor. It must be non-null before newWebForm or
   * getDialogName is called, since both call indexOf on it.
   */
  protected String dialogName;
  protected String parameter;
  protected boolean showInList;
  protected String webletAliasName;
  protected String webletClassName;
  /**
   * Filled on the first call to get() from testDataArray and shared by all instances.
   */
  protected static Properties testDataProperties = null;
  /**
   * These constants are the keys of testDataArray; pass one to get() to fetch its sample value.
   */
  public static final String TEST_PROJECT = "project";
  public static final String TEST_USER = "edit-user";
  public static final String TEST_USERGROUP = "edit-usergroup";
  public static final String TEST_CONTENT_XML = "edit-content-xml";
  public static final String TEST_CONTENT_BLOB = "edit-content-blob";
  public static final String TEST_CONTENTGROUP = "edit-contentgroup";
  public static final String TEST_DEF_ALIAS = "default-alias";
  protected static final String testDataArray[][] = new String[][]{{"project", "trails"}, {"edit-content-xml", "controller.xml"}, {"edit-content-blob", "arrow.gif"}, {"edit-user", "expert"}, {"edit-usergroup", "RegularUsers"}, {"edit-contentgroup", "/includes"}, {"default-alias", "dialog-test"}};

  public WebFormDefinition(String aliasname, String formid, String dialogname, String action) {
    this.showInList = true;
    this.init(aliasname, formid, dialogname, action, null, true);
  }

  public WebFormDefinition(String aliasname, String formid, String dialogname, String action, String parameter) {
    this.showInList = true;
    this.init(aliasname, formid, dialogname, action, parameter, true);
  }

  /**
   * The field is set here and then overwritten by init with the argument, so the argument decides
   * the final value.
   */
  public WebFormDefinition(String aliasname, String formid, String dialogname, String action, String parameter, boolean showInList) {
    this.showInList = true;
    this.init(aliasname, formid, dialogname, action, parameter, showInList);
  }

  /**
   * webletClassName always starts as null and changes only through setWebletClassname.
   */
  private void init(String aliasname, String formid, String dialogname, String action, String parameter, boolean showInList) {
    this.webletClassName = null;
    this.webletAliasName = aliasname;
    this.webFormId = formid;
    this.dialogName = dialogname;
    this.webletAction = action;
    this.parameter = parameter;
    this.showInList = showInList;
  }

  public WebForm newWebForm(WebletSession session) {
    return this.newWebForm(session, (DSWebletRequest)null);
  }

  /**
   * Splits the key at the first colon. For example, dlg.main:dlg.sub gives major dlg.main and
   * minor dlg.sub, while dlg.main: leaves the minor empty.
   */
  public WebForm newWebForm(WebletSession session, DSWebletRequest request) {
    String major = this.dialogName;
    String minor = "";
    int index = this.dialogName.indexOf(58);
    if(index >= 0) {
      major = this.dialogName.substring(0, index);
      if(index + 1 < this.dialogName.length()) {
        minor = this.dialogName.substring(index + 1);
      }
    }

    // A non-empty txDlgName request parameter replaces only the major key; the minor key from the
    // definition is kept.
    if(request != null) {
      String requestedDialogNameKey = request.getParameter("txDlgName");
      if(requestedDialogNameKey != null && requestedDialogNameKey.length() > 0) {
        major = requestedDialogNameKey;
      }
    }

    // Blank keys become null instead of being looked up, so WebFormUtils receives null for any
    // part that is missing.
    CisResourceBundle rsrc = session.getResourceBundle();
    if(major.trim().length() > 0) {
      major = rsrc.get(major);
    } else {
      major = null;
    }

    if(minor.trim().length() > 0) {
      minor = rsrc.get(minor);
    } else {
      minor = null;
    }

    WebForm form = WebFormUtils.newInstance(session, this.webFormId, major, minor);
    return form;
  }

  public void setWebletClassname(String classname) {
    this.webletClassName = classname;
  }

  public String getWebFormId() {
    return this.webFormId;
  }

  /**
   * Applies the same split as newWebForm, without the request override, and joins the resolved
   * parts as major - minor.
   */
  public String getDialogName(CisResourceBundle rsrc) {
    String major = this.dialogName;
    String minor = "";
    int index = this.dialogName.indexOf(58);
    if(index >= 0) {
      major = this.dialogName.substring(0, index);
      if(index + 1 < this.dialogName.length()) {
        minor = this.dialogName.substring(index + 1);
      }
    }

    if(major.trim().length() > 0) {
      major = rsrc.get(major);
    } else {
      major = null;
    }

    if(minor.trim().length() > 0) {
      minor = rsrc.get(minor);
    } else {
      minor = null;
    }

    // A blank major gives an empty title even when a minor exists, and a blank minor gives the
    // major text alone. For a:b the result is rsrc.get(a) + " - " + rsrc.get(b).
    String result = "";
    if(major != null) {
      result = major;
      if(minor != null) {
        result = major + " - " + minor;
      }
    }

    return result;
  }

  public String getDialogNameKey() {
    return this.dialogName;
  }

  public String getWebletClassname() {
    return this.webletClassName;
  }

  public String getWebletAlias() {
    return this.webletAliasName;
  }

  public String getWebletAction() {
    return this.webletAction;
  }

  public String getParameter() {
    return this.parameter;
  }

  public boolean showInList() {
    return this.showInList;
  }

  /**
   * Returns the sample value for a key such as edit-user, or null for an unknown key. The table is
   * built on the first call and reused after that.
   */
  public static String get(String name) {
    String result = null;
    if(testDataProperties == null) {
      testDataProperties = new Properties();

      for(int i = 0; i < testDataArray.length; ++i) {
        testDataProperties.put(testDataArray[i][0], testDataArray[i][1]);
      }
    }

    if(testDataProperties != null) {
      result = testDataProperties.getProperty(name);
    }

    return result;
  }

  /**
   * Produces formId: 'alias:action' followed by the weblet class name in parentheses, as
   * StringTool.getPureClassName renders it.
   */
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append(this.getWebFormId());
    buf.append(": \'");
    buf.append(this.getWebletAlias());
    buf.append(":");
    buf.append(this.getWebletAction());
    buf.append("\' (");
    buf.append(StringTool.getPureClassName(this.getWebletClassname()));
    buf.append(")");
    return buf.toString();
  }

  /**
   * Changes the key used by later newWebForm and getDialogName calls; both apply the colon split
   * again each time.
   */
  public void setDialogNameKey(String nameKey) {
    this.dialogName = nameKey;
  }
}
