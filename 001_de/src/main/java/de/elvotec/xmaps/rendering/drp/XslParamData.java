/*
 * Pairs a NameBean with an XSL parameter name. It has no setters, and its equals and hashCode
 * compare both fields, so it can serve as a key in hash-based collections.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.parameterhandler.NameBean;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslParamData {
  private NameBean nameBean;
  private String paramName;

  public XslParamData(NameBean nameBean, String paramName) {
    this.nameBean = nameBean;
    this.paramName = paramName;
  }

  public NameBean getNameBean() {
    return nameBean;
  }

  public String getParamName() {
    return paramName;
  }

  /**
   * Each field is compared null-safely: two nulls match, and the reference check avoids calling
   * equals on identical fields. A subclass instance never equals a base instance, because the
   * classes must match exactly.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final XslParamData other = (XslParamData) obj;
    if (this.nameBean != other.nameBean && (this.nameBean == null || !this.nameBean.equals(other.nameBean))) {
      return false;
    }
    if (this.paramName != other.paramName && (this.paramName == null || !this.paramName.equals(other.paramName))) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal objects hash alike; with both
    // fields null the result is 29 * 87 = 2523.
    int hash = 3;
    hash = 29 * hash + (this.nameBean != null ? this.nameBean.hashCode() : 0);
    hash = 29 * hash + (this.paramName != null ? this.paramName.hashCode() : 0);
    return hash;
  }

  @Override
  public String toString() {
    return "XslParamData(nameBean=" + getNameBean() + ", paramName=" + getParamName() + ")";
  }

}
