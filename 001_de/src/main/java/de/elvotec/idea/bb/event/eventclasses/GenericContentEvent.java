/*
 * Abstract base for content events that offers one constraint, the content type, with a choice of
 * three types. init() builds that constraint array, which getConstraintParameterTypes returns for
 * every declaration level. checkParameterAsString reads the content type from the StandardContent
 * in the EventContext, or from the ContentType value when no content object is there, and matches
 * only the type constraint.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.event.ContentEventLookupStrategy;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.xmaps.content.ContentConstants;

import java.util.LinkedList;
import java.util.List;

/**
 * Base for content events, constrained by the content type.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class GenericContentEvent extends Event {
  
  /**
   * One instance shared by every instance of every subclass.
   */
  private final static LookupStrategy CONTENT_LOOKUP_STRATEGY = new ContentEventLookupStrategy();

  /**
   * null until init() runs.
   */
  private EventParameter[] constraintParamTypes;

  private static final String CONSTRAINT_PARAM_CONTENT_TYPE = "type";

  // ---- methods -----

  @Override
  public void init() {
    super.init();
    initConstraintParameterTypes();
  }

  @Override
  protected LookupStrategy getLookupStrategy() {
    return CONTENT_LOOKUP_STRATEGY;
  }

  private void initConstraintParameterTypes() {
    List<EventParameter> paramList = new LinkedList<EventParameter>();

    // all content types
    EventParameter param =
        new EventParameter(CONSTRAINT_PARAM_CONTENT_TYPE, 4, "",
            ContentConstants.CONTENT_TYPES[7]);
    // Each row pairs a content type with an option name; the first row's type is also the
    // parameter's default value.
    String[][] selValues =
        new String[][] {
            {
                ContentConstants.CONTENT_TYPES[7], "optHTML"
            }, {
                ContentConstants.CONTENT_TYPES[0], "optXML"
            },
            {
                ContentConstants.CONTENT_TYPES[1], "optXSL"
            }
        };

    param.setSelectValues(selValues);
    paramList.add(param);

    constraintParamTypes = paramList.toArray(new EventParameter[paramList.size()]);
  }

  @Override
  protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
    boolean result = false;

    // A null value never matches, and neither does any parameter name other than type.
    if (value != null) {
      // content type
      StandardContent content = (StandardContent) eventCtx
          .getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
      
      String contentType = null;

      // The content object takes precedence over the ContentType context value when both are
      // present.
      if (content != null) {
        contentType = BAO.StandardContent().getTypeName(content);
      } else {
        contentType =
            (String) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentType");
      }

      if (CONSTRAINT_PARAM_CONTENT_TYPE.equals(paramName)) {
        // content type equals value
        result = value.equals(contentType);
      }
    }

    return result;
  }

  @Override
  public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
    return constraintParamTypes;
  }

  /**
   * Same array as above, without a declaration level, for subclasses.
   */
  protected EventParameter[] getConstraintParameterTypes() {
    return constraintParamTypes;
  }

}
