package de.elvotec.xmaps.content.events;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterProcessor;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Iterator;
import java.util.Locale;

/**
 * This class represents a content event rule. A rule can define an action
 * for a content event. The action is currently limited to external processing
 * which only allows for one transfer and request operation per content.
 * 
 * <p>A content event rule may optionally provide conditions for content name
 * patterns, content groups and content attribute values. These conditions are
 * jointly ANDed and if they are all true the action will be executed. If a
 * condition constraint is not provided (empty set), that rule only part can
 * be ignored.</p>
 */
@RevisionInfo(
  revision="$Revision: 61735 $",
  name="$Name: 16.0.0.687_201612052302 $")
public class ContentEventRule
implements ContentEventRulesConstants {

  private static Logger external_processingLogger = LoggerFactory.getLogger(LoggerConstants.EXTERNAL_PROCESSING);

  private String ruleId;
  private String projectId;
  private Attribute attr;
  private ContentAction action;

  /**
   * Creates a content event rule (CER). The supplied <em>ruleAttr</em> can
   * (and should!) have the following attributes:
   *  - active: boolean, if section is active
   *  - event: the event
   *  - namefilter: a set of content names leading to this event. Patterns are
   *      replaced to ''contains'' search
   *  - groupfilter: a set of groups leading to this event. Hierarchical
   *      groups can be provided as well
   *  - attrfilter: a list of content attributes that must have a specific
   *      value to lead to the execution of the given action
   * 
   * @param ruleAttr the attribute that represents the collection of
   *          attributes that define the name, conditions and action of
   *          this content event rule
   * @param prjId the project id that owns this content event rule
   */
  public ContentEventRule(
    Attribute ruleAttr,
    String prjId) {
    attr = ruleAttr;
    projectId = prjId;
    // The rule id is the name of the rule attribute.
    ruleId = attr.getName();

    // create the action
    int actionIndex = 0; //always only one action allowed
    // Every rule gets exactly one external processing action, with id "0".
    action =
      new ContentActionExternalProcessing(
        String.valueOf(actionIndex),
        attr,
        this);
  }
  
  /**
   * Checks if the current status of this condition set is active or not. This
   * can be used to define a rule that is currently not used, or temporarily
   * turned off.
   * 
   * @return <b>true</b> if the conditions are in an active state, <b>false</b>
   *          otherwise
   */
  public boolean isActive() {
    Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(attr, "active");
    // A missing "active" child means the rule is inactive.
    return ((activeAttr != null) && BasicStringTool.isPositive(BAO.Attribute().get(activeAttr)));
  }
  
  /**
   * Return the ID for this content event condition. If
   * <em>complete</em> is set an identifier for the condition is returned
   * (e.g. myCER-5 for a condition with 'myCER' as name in project 5). If
   * it is not set the name of the content event rule is returned (in the
   * above example the returned string would be 'myCER'
   * 
   * @param complete <b>true</b> if a complete identifier must be provided,
   *          <b>false</b> otherwise
   * @return the string that represents this specific condition set rule
   */
  public String getId(boolean complete) {
    return complete ? projectId + "-" + ruleId : ruleId;
  }

  /**
   * Checks the conditions against the provided content and if all of the
   * contained conditions are true, the action that was defined in this rule
   * is returned. If at least one of the contained conditions is false (i.e.
   * not true) <b>null</b> is returned.
   * 
   * <p><b>Note</b>: If none of the contained conditions is <i>checked</i>
   * (for example if there are no content names, no groups and no attribute
   * conditions) a match is assumed and the defined action is returned.</p>
   *   
   * @param content the content that is tested against this condition
   * @param locale the locale used for testing the content attribute values of
   *          the given <em>content</em>
   * @return <b>null</b> if the provided content does not match at least one
   *          condition or the corresponding ContentAction to be executed if
   *          all conditions are true
   */
  public ContentAction check(
    StandardContent content,
    Locale locale) {
    
    ContentAction result = null;

    boolean checked = false; //have a check at least for one (possible) condition
    String contentIdentity = BAO.StandardContent().getIdentity(content);
    
    // if there are name conditions test them
    Attribute nameConditions = BAO.Attribute().getAttributeByNameNoEx(attr, "namefilter");
    if ((nameConditions != null) && !nameConditions.childsIsEmpty()) {
      external_processingLogger.trace("External Processing: Checking name conditions ..., rule='{}'", new Object[] { getId(true) });
      checked = true;

      boolean match = false;
      Iterator<Attribute> children = BAO.Attribute().getChildEnumeration(nameConditions);
      while(!match && children.hasNext()) {
        Attribute condAttr = children.next();
        Attribute valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "contentname");
        // A condition lacking "contentname" makes valueAttr null and throws here.
        String matchName = valueAttr.getValue();

        // use contains-search for the moment
        match = (contentIdentity.indexOf(matchName) >= 0);
      }

      if (match && external_processingLogger.isDebugEnabled())
        external_processingLogger.debug("External Processing: Matching condition (name condition) for '{}', rule='{}'", new Object[] { contentIdentity, getId(true) });
      // The conditions are ANDed, so one failed category rejects the whole rule at once.
      if (!match)
        return null;

      result = action;
    }

    // if there are groups test them
    Attribute groupsConditions = BAO.Attribute().getAttributeByNameNoEx(attr, "groupfilter");
    if ((groupsConditions != null) && !groupsConditions.childsIsEmpty()) {
      external_processingLogger.trace("External Processing: Checking group conditions ..., rule='{}'", new Object[] { getId(true) });
      checked = true;

      boolean match = false;
      ContentGroup contentGroup = content.getContentGroup();
      // Content without a group is compared against an empty path.
      String contentGroupPath = (contentGroup == null) ? "" : contentGroup.getPath();
      String pathSeparator = "/";

      // if the project is a unique project, the paths of groups and contents
      // in hierarchy are separated by a dot, not by the slash, therefore
      // consider that here
      DBIdent dbIdent = content.getDbIdent();
      if (ProjectPropertyUtils.getProjectUniquess(dbIdent)) {
        contentGroupPath = BasicStringTool.replace(
          contentGroupPath,
          "/",
          ".");
        pathSeparator = ".";
      }

      Iterator<Attribute> children = BAO.Attribute().getChildEnumeration(groupsConditions);
      while(!match && children.hasNext()) {
        
        Attribute condAttr = children.next();
        
        Attribute valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "groupname");
        String matchName = (valueAttr != null) ? valueAttr.getValue() : "";

        // regardless if the group is hierarchical the complete path can match
        // the group name
        valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "hierarchical");
        String hierarchical = (valueAttr != null) ? BAO.Attribute().get(valueAttr) : null;

        // A missing "hierarchical" flag counts as hierarchical, so "a" matches both "a" and "a/b"
        // but not "ab".
        if ((hierarchical == null) || BasicStringTool.isPositive(hierarchical)) {
          //this is the default assumption (depending on parameter and given condi)
          match = contentGroupPath.equals(matchName);
          if (!match) {
            match = contentGroupPath.startsWith(matchName + pathSeparator);
          }
        }
        else {
          match = contentGroupPath.equals(matchName); //only direct group path matches
        }
      }

      if (match && external_processingLogger.isTraceEnabled())
        external_processingLogger.trace("External Processing: Matching condition (group condition) for '{}', rule='{}'", new Object[] { contentIdentity, getId(true)} );
      if (!match)
        return null;

      result = action;
    }

    // if there are attribute conditions test them
    Attribute attrConditions = BAO.Attribute().getAttributeByNameNoEx(attr, "attrfilter");
    if ((attrConditions != null) && !attrConditions.childsIsEmpty()) {
      external_processingLogger.trace("External Processing: Checking attribute conditions ..., rule='{}'", new Object[] { getId(true) });

      ParameterProcessor attrsProcessor = new ParameterProcessor();
      // access the content-parameter-factory to get a handler for the content
      // and pass the flag that the dialog must not be used for retrieving
      // attribute values
      ContentParameterHandlerFactory contentParameterHandlerFactory = DSHelperProvider.get(ContentParameterHandlerFactory.class);
      ParameterHandler handler = contentParameterHandlerFactory.newInstance(content, locale, false); //don't use dialog

      // Note that this category's trace is logged before checked is set, unlike the others.
      checked = true;
      boolean match = false;

      for(Attribute condAttr: BAO.Attribute().getChildEnumeration(attrConditions)) {
        Attribute valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "attrname");
        String attrPath = (valueAttr != null) ? BAO.Attribute().get(valueAttr) : "";

        valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "value");
        String opValue = (valueAttr != null) ? BAO.Attribute().get(valueAttr) : "";

        valueAttr = BAO.Attribute().getChildByNameNoEx(condAttr, "operator");
        String opStr = (valueAttr != null) ? BAO.Attribute().get(valueAttr) : "";
        // An unknown operator string gives index -1, passed on unchanged.
        int opIndex = AttributeConstants.OPERATOR_LIST.indexOf(opStr);

        NameBean nameInfo = new NameBean(AttributeConstants.Source.CONTENT, attrPath);
        // A result of 0 is treated as the condition holding; within this category conditions are
        // ORed.
        match = (0 == attrsProcessor.getResult(handler, nameInfo, opIndex, opValue, null));

        // stop at the first matching condition
        if (match)
          break;
      }

      if (match && external_processingLogger.isTraceEnabled())
        external_processingLogger.trace("External Processing: Matching condition (attr condition) for '{}', rule='{}'", new Object[] { contentIdentity, getId(true) } );
      if (!match)
        return null;

      result = action;
    }

    // if no condition was checked at all the action applies
    if (!checked && (result == null)) {
      result = action;
    }
    return result;
  }
}
