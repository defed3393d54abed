package de.elvotec.xmaps.reddotmode;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;

/**
 * Common Constants used to communications between RedDotMode.xsl und
 * reddot.java.
 * @noinspection ConstantNamingConvention
 */
@RevisionInfo(revision = "$Revision: 67145 $",
name = "$Name: 16.0.0.687_201612052302 $")
public interface RedDotConstants
{
    /**
     * The Max number of column for general use
     */
    int COLSPANMAX = 40;
    
    /**
     * The session key of preview context
     */
    String SESSION_PREVIEW_CONTEXT = "session.reddot.preview.context";
    
    /**
     * The session key of last reddot mode request
     */
    String SESSION_REQUEST = "session.reddot.preview.request";
    
    /**
     * The session key of the dynament names
     */
    String DYNAMENT_NAMES = "session.reddot.dynament.names";
    
    /**
     * Request parameter name for xmi content
     */
    String PARAM_CONTENT_NAME = "reddot_select_content";

    /**
     * Request parameter name sid of the selected url
     */
    String PARAM_SID_URL = "reddot_sid_url";

    /**
     * Request parameter name of the previous sid
     */
    String PARAM_OLD_SID = "reddot_old_sid";

    /**
     * Request parameter name weblet value
     */
    String PARAM_VALUE = "reddot_value";

    /**
     * Request parameter name updabeBox
     */
    String PARAM_UPDATE_BOX = "reddot_update_box";

    /**
     * Request parameter name weblet name
     */
    String PARAM_WEBLET_NAME = "reddot_weblet_name";

   /**
     * Request parameter name project box
     */
    String PARAM_PROJECT = "reddot_project";

   /**
     * Request parameter name selected project box
     */
    String PARAM_SELECTED_PROJECT = "reddot_selected_project";

   /**
     * Request parameter name xml content
     */
    String PARAM_CONTENT = "reddot_content";

   /**
     * Request parameter name locale
     */
    String PARAM_LOCALE = "reddot_locale";

   /**
     * Request parameter name attribute mode
     */
    String ATTRIBUTE_MODE = "reddot_attribute_mode";
    
   /**
     * used to show the password at edit mode
     */
    String PASSWORD = "*****";
    
    /**
     * Request parameter tree path of a weblet item to use as initial path after 
     * opening RedDot Mode as sub weblet within tree weblet 
     */
    String OPEN_PATH="reddot_open_path";    
    
    /**
     * When opening an item, where the item comes from.
     * 0 == USER Mode
     * 1 == URL
     * 2 == Content XML from preview context
     * 3 == creation of new preview context, when xml-Object isn't deliverable
     */
   String SELECT_MODE = "reddot_select_mode";
   
   /**
    * Mode of user Selection
    */
   int MODE_USER = 0;

   /**
    * Mode of URL-Selection
    */
   int MODE_URL = 1;
   
   /**
    * Mode of XML_Content-Selection
    */
   int MODE_XML_CONTENT = 2;
   
   /**
    * Mode for integration of given XML Content in new session (used in favorites)
    */
   int MODE_INTEGRATE_XML = 3;
   
   /**
    * Mode of XSL_Content-Selection
    */
   int MODE_XSL_CONTENT = 4;
   
   /**
    * Mode for integration of given XSL Content in new session (used in favorites)
    */
   int MODE_INTEGRATE_XSL = 5;
   
   /**
    * Debug mode
    */
   int MODE_DEBUG = 6;
   
   /**
    * New session mode
    */
   int MODE_NEW_SESSION = 7;

   /**
    * Start mode
    */
   int MODE_START = 8;

   /**
    * Mode of Source-Selection
    */
   int MODE_SOURCE = 9;

   /**
    * Mode for integration of given Source View in new session (used in favorites)
    */
   int MODE_INTEGRATE_SOURCE = 10;

   /**
    * Request parameter name of the attribute path
    */
   String ATTRIBUTE_PATH = "reddot_attribute_path";

   /**
    * Name of Attribute, similar to attribute path, but for name only
    */
   String ATTRIBUTE_NAME = "reddot_attribute_name";

   /**
    * Request parameter name of the attribute value
    */
   String ATTRIBUTE_VALUE = "reddot_attribute_value";

   /**
    * Request parameter name of the attribute values
    */
   String ATTRIBUTE_VALUES = "reddot_attribute_values";

   /**
    * Current mode of Edit Window
    */
   String EDIT_MODE = "reddot_edit_mode";

   /**
    * Current mode of Edit Window, stands for no kind of edit mode
    * that is intended for that edit window shows only information
    */
   int EDIT_MODE_INFO = -2;

   /**
    * Current mode of Edit Window, editing mode is not concretized
    */
   int EDIT_MODE_DEFAULT = -1;

   /**
    * Current mode of Edit Window, creates new item (empty)
    */
   int EDIT_MODE_NEW = 0;

   /**
    * Current mode of Edit Window, creates new item upon existing data
    */
   int EDIT_MODE_COPY = 1;

   /**
    * Current mode of Edit Window, notice somebody that mode is in edit
    */
   int EDIT_MODE_NOTICE = 2;

   /**
    * Current mode of Edit Window, asks to approve deletion
    */
   int EDIT_MODE_DELETE = 3;

   /**
    * Current mode of Edit Window, used to validate
    */
   int EDIT_MODE_SAVE = 4;
   
   /**
    * Attribute tab modes; each mode maps to an attribute source.
    */
   public enum AttributeMode
   {
       SYSTEM(AttributeConstants.Source.SYSTEM),
       CONTENT(AttributeConstants.Source.CONTENT),
       GROUP(AttributeConstants.Source.GROUP),
       REGISTRY(AttributeConstants.Source.REGISTRY),
       COOKIE(AttributeConstants.Source.COOKIE),
       RESPONSE(AttributeConstants.Source.RESPONSE),
       SESSION(AttributeConstants.Source.SESSION),
       USER(AttributeConstants.Source.USER),
       REQUEST(AttributeConstants.Source.REQUEST),
       
       /**
        * These modes are views with no single source of their own, so they map to UNSPECIFIED.
        */
       USED(AttributeConstants.Source.UNSPECIFIED),
       FAVORITE(AttributeConstants.Source.UNSPECIFIED),
       DYNAMENTS(AttributeConstants.Source.UNSPECIFIED),
       LOCATION(AttributeConstants.Source.UNSPECIFIED),
       UNSPEZIFIED(AttributeConstants.Source.UNSPECIFIED);

       /**
        * Encapsulate the attribute source
        */
       private AttributeConstants.Source source;
       
       private String name; 
       
       private AttributeMode(AttributeConstants.Source source)
       {
           this.source = source;
           // The name is the lower-case constant name, e.g. "favorite"; renaming a constant
           // changes this value.
           this.name = StringUtils.toLowerCase(this.name());
       }
       
       public AttributeConstants.Source getSource()
       {
           return source;
       }
       
       public String getName()
       {
           return name;
       }
       
   }
}
