/*
 * Holds one user-attribute condition: a NameBean naming the attribute, an operator index into
 * AttributeConstants.OPERATOR_LIST, operator and attribute values, and the boolean result that
 * callers store through setResult. Callers fill it through the full constructor or the setters.
 * toString and report then render that state, and toString masks the values as ***** when
 * passwordFlag is set. clone builds a copy that shares the operator and attribute value objects
 * but gets fresh NameBean instances. acceptVisitor hands the object to an XmlViewableVisitor.
 */
package de.elvotec.xmaps.rendering.drp;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

@RevisionInfo(revision = "$Revision: 68570 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserAttributeCondition extends AttributeDependency implements XmlViewable {
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
  private static final Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

  /**
   * Default attribute name; toString treats a condition whose name equals it as unnamed and prints
   * no source, operator or operator value for it.
   */
  public static final NameBean DEFAULT_NAMEBEAN = new NameBean(AttributeConstants.Source.USER, "....");

  /**
   * Labels looked up by mode in report; MODE_CONDITION (0) maps to the first entry.
   */
  private static final String[] MODE_TEXT = {"CONDITION", "WRITE", "DELETE", "REMOVE", "COPY", "FLUSH"};

  public static final int MODE_CONDITION = 0;

  public static final int FLAG_READONLY = 0, FLAG_PASSWORD = 1, FLAG_NONPERSISTENT = 2;

  /** UAC operator value */
  private Object attrOpValue = null;

  /** UAC value */
  private Object attrValue = null;

  /** UAC result of evaluating this condition */
  private boolean result = false;

  /** Rule if this UAC belongs to a rule */
  private String rule = null;

  /** Operator index (-1: none) */
  private int operatorIndex = -1;

  /**
   * Set through setIsConstraint; report adds " [constraint]" to its trace line when this is true.
   */
  boolean isConstraint = false;

  /**
   * When true, toString prints ***** in place of the operator value and the attribute value, and
   * leaves out the default value.
   */
  boolean passwordFlag = false;

  /** default value of the attribute */
  private String defaultAttributeValue;

  private Boolean[] attributeFlags;

  /**
   * Starts as DEFAULT_NAMEBEAN for the no-argument constructor; the full constructor replaces it
   * with the caller's bean.
   */
  private NameBean nameBean = DEFAULT_NAMEBEAN;

  private NameBean targetNameBean;

  /**
   * Only MODE_CONDITION makes toString append the attribute value and result; any other mode adds
   * nothing for this part.
   */
  private int mode = MODE_CONDITION;

  private String originatorComment;

  public UserAttributeCondition() {
    // Tags the dependency as UAC for the base class; the full constructor calls this first, so
    // both constructors set the type.
    super(DependencyType.UAC);
  }

  public UserAttributeCondition(NameBean nameBean, int operatorIndex, Object pattrOpValue, Object pattrValue,
                                boolean passwordFlag, String defaultAttributeValue) {
    this();
    this.nameBean = nameBean;
    this.operatorIndex = operatorIndex;
    this.attrOpValue = pattrOpValue;
    this.attrValue = pattrValue;
    this.passwordFlag = passwordFlag;
    this.defaultAttributeValue = defaultAttributeValue;
  }

  public NameBean getNameBean() {
    return nameBean;
  }

  public void setTargetNameBean(NameBean targetNameBean) {
    this.targetNameBean = targetNameBean;
  }

  public NameBean getTargetNameBean() {
    return targetNameBean;
  }

  public void setRule(String pRule) {
    rule = pRule;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setAttrOpValue(Object pattrOpValue) {
    attrOpValue = pattrOpValue;
  }

  public void setAttrValue(Object pattrValue) {
    attrValue = pattrValue;
  }

  public void setResult(boolean result) {
    this.result = result;
  }

  public void setOriginatorComment(String aOriginatorComment) {
    originatorComment = aOriginatorComment;
  }

  /**
   * Appends with no separator: "a" then "b" gives "ab"; the first call on a null comment just
   * stores its argument.
   */
  public void addOriginatorComment(String aOriginatorComment) {
    if (originatorComment == null) originatorComment = aOriginatorComment;
    else originatorComment = originatorComment + aOriginatorComment;
  }

  public void setIsConstraint(boolean aFlag) {
    isConstraint = aFlag;
  }

  public boolean isConstraint() {
    return isConstraint;
  }

  public String getOriginatorComment() {
    return originatorComment;
  }

  public String getRule() {
    return rule;
  }

  public Object getAttrOpValue() {
    return attrOpValue;
  }

  /**
   * Returns null rather than the text "null" for a null argument.
   */
  public String objectToString(Object o) {
    String result = null;
    if (o != null) result = o.toString();
    return result;
  }

  public Object getAttrValue() {
    return attrValue;
  }

  public boolean getResult() {
    return result;
  }

  /**
   * Builds the message only when trace is enabled on the rendered-site-cache logger, so the string
   * concatenation costs nothing otherwise.
   */
  public void report() {
    if (rendered_site_cacheLogger.isTraceEnabled()) {
      rendered_site_cacheLogger.trace("---- UAC: " + nameBean + ":" + getOperatorName() + " " + MODE_TEXT[mode] + " result=" + result
              + (isConstraint ? " [constraint]" : "") + (rule != null ? "(rule=" + rule : ""));
    }
  }

  /**
   * Operator and value objects are shared by reference, while both name beans are rebuilt with the
   * NameBean copy constructor; the active state comes from the base class. originatorComment,
   * mode, defaultAttributeValue and attributeFlags are not copied, so the clone keeps their
   * initial values.
   */
  public Object clone() {
    UserAttributeCondition newAttributeCondition = new UserAttributeCondition();
    newAttributeCondition.nameBean = new NameBean(getNameBean());
    newAttributeCondition.targetNameBean = getTargetNameBean();
    newAttributeCondition.setOperatorIndex(this.getOperatorIndex());
    newAttributeCondition.setAttrOpValue(this.getAttrOpValue());
    newAttributeCondition.setAttrValue(this.getAttrValue());
    newAttributeCondition.setRule(this.getRule());
    newAttributeCondition.setResult(this.getResult());
    newAttributeCondition.setIsConstraint(this.isConstraint());
    newAttributeCondition.setPasswordFlag(this.isPasswordFlag());
    newAttributeCondition.setActive(this.isActive());
    // Replaces the reference assigned above with a separate NameBean, so the clone does not hold
    // the original's target instance.
    newAttributeCondition.targetNameBean = new NameBean(getTargetNameBean());
    return newAttributeCondition;
  }

  public int getOperatorIndex() {
    return operatorIndex;
  }

  public void setOperatorIndex(int operatorIndex) {
    this.operatorIndex = operatorIndex;
  }

  public String getOperatorName () {
    String result = "";
    // -1 means no operator and yields an empty string; any other index is looked up in
    // OPERATOR_LIST.
    if (operatorIndex > -1) result = AttributeConstants.OPERATOR_LIST.get(operatorIndex);
    return result;
  }

  public boolean isPasswordFlag() {
    return passwordFlag;
  }

  public void setPasswordFlag(boolean passwordFlag) {
    this.passwordFlag = passwordFlag;
  }

  public String toString() {
    StringBuilder buffer = new StringBuilder();
    // The name part is skipped for an UNSPECIFIED source or the default name, so such a condition
    // prints only the mode part and the rule.
    if (nameBean.getSource() != AttributeConstants.Source.UNSPECIFIED && !DEFAULT_NAMEBEAN.equals(nameBean)) {
      // source:value
      buffer.append(nameBean.getSourceName()).append(':');
      buffer.append(nameBean.getValue());

      // ' operator value'
      buffer.append(' ').append(getOperatorName()).append(' ');
      if (passwordFlag) {
        buffer.append("*****");
      } else {
        AttributeDependencyHelper.appendValue(buffer, attrOpValue);
      }
    }

    // Example: a named condition in MODE_CONDITION with passwordFlag false, a non-empty default
    // and result true prints "<source>:<name> <op> <opValue> (<attrValue>
    // [default:<default>]=true)", with values formatted by AttributeDependencyHelper.appendValue.
    switch (mode) {
      case MODE_CONDITION:
        buffer.append(" (");
        if (passwordFlag) {
          buffer.append("*****");
        } else {
          AttributeDependencyHelper.appendValue(buffer, attrValue);
          // An empty default is treated like null and left out.
          if (defaultAttributeValue != null && defaultAttributeValue.length() > 0) {
            buffer.append(" [default:");
            AttributeDependencyHelper.appendValue(buffer, defaultAttributeValue);
            buffer.append("]");
          }
        }
        buffer.append("=").append(result).append(")");
        break;
    }

    // The rule suffix is added in every mode, including its trailing space.
    if (rule != null) {
      buffer.append(" [rule=").append(rule).append("] ");
    }
    return buffer.toString();
  }

  public String getDefaultAttributeValue() {
    return defaultAttributeValue;
  }

  public Object acceptVisitor(Visitor visitor) {
    // Unchecked cast: a visitor that is not an XmlViewableVisitor throws ClassCastException here.
    XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
    return viewableVisitor.visitUserAttributeCondition(this);
  }

  public String getName() {
    return "";
  }

  public Boolean[] getAttributeFlags() {
    return attributeFlags;
  }

  public void setAttributeFlags(Boolean[] attributeFlags) {
    this.attributeFlags = attributeFlags;
  }

  public int getMode() {
    return mode;
  }

  public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
    // Rendering is delegated to AttributeDependencyHelper; the resource bundle is not used here.
    AttributeDependencyHelper.appendReportAsHtml(buffer, this);
  }
}
