/*
 * Describes writing an attribute value as a dependency of type WRITE. It keeps a target NameBean,
 * an operation index into AttributeConstants.OPERATOR_LIST, the value as a string, a cookie name,
 * attribute flags and a password flag. It only stores what callers set; HTML output goes through
 * AttributeDependencyHelper, and toString gives a one-line trace form.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WriteAttributeDependency extends AttributeDependency {
  private NameBean nameBean;
  /**
   * Index into OPERATOR_LIST. As an int field it starts at 0, so getOperatorName returns the first
   * list entry until this is set, and only a negative value yields an empty name.
   */
  private int operation;
  private String cookieName;
  private Boolean[] attributeFlags;
  private String value;
  private boolean passwordFlag;

  public WriteAttributeDependency() {
    super(DependencyType.WRITE);
  }

  public Boolean[] getAttributeFlags() {
    return attributeFlags;
  }

  public boolean isPasswordFlag() {
    return passwordFlag;
  }

  public void setPasswordFlag(boolean passwordFlag) {
    this.passwordFlag = passwordFlag;
  }

  public void setAttributeFlags(Boolean[] attributeFlags) {
    this.attributeFlags = attributeFlags;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public NameBean getNameBean() {
    return nameBean;
  }

  public void setNameBean(NameBean nameBean) {
    this.nameBean = nameBean;
  }

  public int getOperation() {
    return operation;
  }

  public void setOperation(int operation) {
    this.operation = operation;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
    AttributeDependencyHelper.appendReportAsHtml(buffer, this);
  }

  public String getOperatorName() {
    String result = "";
    if (operation > -1) result = AttributeConstants.OPERATOR_LIST.get(operation);
    return result;
  }

  public String toString() {
    // Prints the value as stored whatever passwordFlag holds, and adds the base class's origin
    // comment before the WRITE tag.
    return nameBean + " " + getOperatorName() + " " + value + "(cookie=" + cookieName + ")" + getOriginComment() + " [WRITE]";
  }
}
