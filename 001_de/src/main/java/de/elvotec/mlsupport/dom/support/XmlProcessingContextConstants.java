package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This class contains a set of constant strings for the xml processing context.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlProcessingContextConstants {

  // Xml variables (starting with "rde-rd"), containing content specific variables.
  /** Variable containing the name of the actual user.                                 */
  public static final String VALUE_USER = "rde-rd:user";
  /** Variable containing the name of the project, the current content is contained in. */
  public static final String VALUE_PROJECT = "rde-rd:projectname";
  /** Variable containing the name of the root element of the current content.         */
  public static final String VALUE_CONTENT = "rde-rd:content";
  /** Variable containing the name of the current content.                             */
  public static final String VALUE_CONTENTNAME = "rde-rd:contentname";
  /** Variable containing the contenttype of the current content.                      */
  public static final String VALUE_CONTENTTYPE = "rde-rd:contenttype";
  /** Variable indicating whether any locale is allowed. */
  public static final String VALUE_ALLOWANYLOCALE = "rde-rd:allowAnyLocale";
  /** Variable containing the parsing result of a <COA_DynamentResult>                  */
  public static final String VALUE_COA_DYNAMENTRESULT = "rde-rd:COA_DynamentResult";
  /** Variable containing the parsing result of a <dynamentprocessinformations>         */
  public static final String VALUE_DYNAMENTPROCESSINFORMATIONS = "rde-rd:dynamentprocessinformations";
  /** Variable containing the id which determines the processing mode when processing a rde-rd:process loop.*/
  public static final String VALUE_PROCESS_MODE="rdeProcessMode";
  /** Variable containing the element where to reset rdeProcessMode **/
  public static final String VALUE_PROCESS_MODE_ELEMENT="rdeProcessModeElement";
  /** Additional Variable containing the id to distinguish different 'rde-rd:process' loops **/
  public static final String VALUE_PROCESS_MODE_ID="rdeProcessModeId";
  
  
  /**
   * The errors level of a dynamic error report can be one of 
   * <ul>
   * <li>info</li>
   * <li>warn</li>
   * <li>error</li>
   * <li>fatal</li>
   * </ul>
   */
  public static final String XML_ERROR_LEVEL_INFO = "Info";
  /**
   * The level values are capitalized although the list above names them in lower case; consumers
   * compare against these exact strings.
   */
  public static final String XML_ERROR_LEVEL_WARN = "Warn";
  public static final String XML_ERROR_LEVEL_ERROR = "Error";
  public static final String XML_ERROR_LEVEL_FATAL = "Fatal";
  
  /**
   * Names of the attributes and elements of a dynamic error report; all but this one share the
   * "rde-rd" prefix with the content variables.
   */
  public static final String XML_ERROR_AS_COMMENT = "rde-rd:as-comment";
  public static final String XML_ERROR_REPORT = "rde-rd:detail";
  public static final String XML_ERROR_LEVEL = "rde-rd:level";
  public static final String XML_ERROR_CODE = "rde-rd:code";
  public static final String XML_ERROR_MSG = "rde-rd:message";  
  
  //Possible Process modes
  public static final String PROCESS_MODE_REDIRECT = "redirect";
  /**
   * Each mode string sits at the position given by its _INDEX constant in PROCESS_MODE_LIST, e.g.
   * "break" at 2.
   */
  public static final String PROCESS_MODE_FORWARD = "forward";
  public static final String PROCESS_MODE_BREAK = "break";
  public static final String PROCESS_MODE_CONTINUE = "continue";
  public static final String PROCESS_MODE_EXIT = "exit";
  /**
   * These indexes must match the order of PROCESS_MODE_LIST; reordering either side breaks lookups
   * by index.
   */
  public static final int PROCESS_MODE_REDIRECT_INDEX = 0;
  public static final int PROCESS_MODE_FORWARD_INDEX = 1;
  public static final int PROCESS_MODE_BREAK_INDEX = 2;
  public static final int PROCESS_MODE_CONTINUE_INDEX = 3;
  public static final int PROCESS_MODE_EXIT_INDEX = 4;
  /**
   * Process mode list for the process modes 
   */
  public static final List<String> PROCESS_MODE_LIST= Collections.unmodifiableList
  (Arrays.asList(PROCESS_MODE_REDIRECT,PROCESS_MODE_FORWARD,PROCESS_MODE_BREAK,PROCESS_MODE_CONTINUE,PROCESS_MODE_EXIT));
  
  /**
   * Process id name
   */
  public static final String PROCESS_ID_NAME="rdeProcessId";
  
  //Service variables
  /** Service variable for the weblet request. */
  public static final String VALUE_WEBLETREQUEST = "webletrequest";
  /** Service variable containing the actual session. */
  public static final String VALUE_SESSION = "session";
  
  /**
   * Holds constants only, so it is never instantiated.
   */
  private XmlProcessingContextConstants() {
    // Prevent instantiation of the class.
  }
}
