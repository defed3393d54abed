package de.elvotec.idea.bb.weblet.support.webform;

import com.weldero.deliveryserver.security.dialogtoken.DialogToken;
import com.weldero.deliveryserver.security.dialogtoken.DialogTokenUtils;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.IdeaSessionData;
import de.elvotec.idea.bb.weblet.support.MenuContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.ml.MlText;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlBodyNode;
import de.elvotec.mlsupport.ml.html.HtmlDocumentNode;
import de.elvotec.mlsupport.ml.html.HtmlFormNode;
import de.elvotec.mlsupport.ml.html.HtmlFrameNode;
import de.elvotec.mlsupport.ml.html.HtmlFramesetNode;
import de.elvotec.mlsupport.ml.html.HtmlHeadNode;
import de.elvotec.mlsupport.ml.html.HtmlImageNode;
import de.elvotec.mlsupport.ml.html.HtmlMetaNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.mlsupport.ml.html.HtmlText;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.weblet.weblets.WebmasterMenuUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This implementation of "WebForm" manages and builds the delivered page.
 * <p>
 * The interface designs the repetitive parts of a form. From the delivered
 * parameters it's constructing a frame or a frameset. The content parts of a
 * frame are a document body with a main title, a form title, and a formular.
 * Frames are created by different function methods, which have the same calling
 * interface.
 * <p>
 * A formular existing in the context of a frame. It has the tasks and the
 * attributes of an HTML formular.
 * <p>
 * The formular is a data center for displayed form data. The management of
 * the data is managed over the input fields.
 * 
 */

@RevisionInfo( revision = "$Revision: 68913 $", name = "$Name: 16.0.0.687_201612052302 $" )
public final class WebFormImpl implements Serializable, WebFormConstants, WebForm {
  
  private static final long serialVersionUID = 7710496416055098843L;
  private static Logger logLogger = LoggerFactory.getLogger( LoggerConstants.LOG );
  
  /** Parameter identifier for the selected project. **/
  private static final String PARAM_PROJECT = "param.project";
  /** Script language of the generated script nodes. **/
  private static final String JAVA_SCRIPT = "JavaScript";
  /** Default is a Body with no border around. **/
  public static final int BORDER_SIZE = 0;
  
  private String formID;
  private String majorTitle;
  private String minorTitle;
  /** HTML title information of one form call. **/
  private String windowTitle;
  private String webFormHelpID;
  private String helpID;
  
  private String webletName;
  private String webletAction;
  private String webletEnctype;
  private Object[] tabulator;
  private FrameSetType framesetType;
  private List<WebFormElement> desktop;
  private List<WebFormHiddenField> hiddenFields;
  private List<WebFormElement> desktopFields;
  private List<WebFormElement> additionalFields;
  private List<WebFormElement> rightActions;
  private List<WebFormElement> topNavigation;
  private List<WebFormElement> bottomNavigation;
  private List<WebFormTableTreeCell> navigationInfos;
  private List<WebFormDIV> divisionList;
  private List<WebFormKeyboard> keyboardActions;
  private List<String> onLoadList;
  private List<String> scriptNameList;
  private List<String> styleNameList;
  private String clearMethodName;
  private String noTrim;
  private String status_project;
  
  private WebletSession session;
  private String desktopAnchor;
  private String menuAnchor;
  private String submitTimeoutButton;
  private String activeElementId;
  private int timeout;
  private boolean mustReloadNavigation;
  private boolean mustReloadSection;
  private boolean mustReloadDesktop;
  private boolean mustReloadStatus;
  private boolean mustReloadButtons;
  private boolean mustReloadFrameSet;
  
  private boolean displayTabulator;
  private String currentTabDescription;
  private int currentTab;
  
  /** Height of the preview frame-desktop frameset. **/
  private int reddotDebugHeight;
  /** Width of the preview. **/
  private int reddotDebugWidth;
  /** The HTML node containing meta information. **/
  private HtmlMetaNode headMetaNode;
  /** Contains JavaScript to call on onSubmit event on form. **/
  private String onSubmit;
  private String textAreaId;
  private String subjectKey;
  private String objName;
  private Map<String, String> bodyAttr;
  private HtmlNode scriptNode;
  
  /** Constant identifier for the type of Tabulator item. **/
  public static final int TAB_ANCHOR = 0;
  /** Constant identifier for the type of Tabulator item. **/
  public static final int TAB_TEXT = 1;
  /** Constant identifier for the type of Tabulator item. **/
  public static final int TAB_UNVISIBLE = 2;
  
  /** Common URL patterns used in JavaScript code in this class. **/
  private static final String LOCATIONHREF = ".location.href=\"";
  
  /**
   * One-stop constructor for the WebFormImpl.
   * 
   * @param session the object for all client server contacts for all
   *          resource2web interfaces
   * @param aFormId the technical ID of the current form, standing for a
   *          logical session page
   * @param aMajTitle the title of the entire construct of all pages for the
   *          logical session
   * @param aMinTitle the optional title for one page of the logical session
   * @param aWindowTitle the title which appears in the window caption of the
   *          web browser
   */
  private WebFormImpl( final WebletSession session, final String aFormId, final String aMajTitle,
      final String aMinTitle, final String aWindowTitle ) {
    setTitle( aFormId, aMajTitle, aMinTitle );
    
    this.session = session;
    webletName = null;
    webletAction = null;
    webletEnctype = null;
    desktopAnchor = null;
    menuAnchor = null;
    webFormHelpID = null;
    helpID = null;
    windowTitle = aWindowTitle;
    textAreaId = null;
    activeElementId = null;
    
    noTrim = "no";
    mustReloadNavigation = true;
    mustReloadSection = true;
    mustReloadDesktop = false;
    mustReloadStatus = true;
    mustReloadButtons = true;
    mustReloadFrameSet = false;
    displayTabulator = true;
    
    // Create the lists for the page elements.
    desktop = new ArrayList<WebFormElement>();
    hiddenFields = new ArrayList<WebFormHiddenField>();
    desktopFields = new ArrayList<WebFormElement>();
    additionalFields = new ArrayList<WebFormElement>();
    rightActions = new ArrayList<WebFormElement>();
    keyboardActions = null;
    topNavigation = new ArrayList<WebFormElement>();
    bottomNavigation = new ArrayList<WebFormElement>();
    navigationInfos = new ArrayList<WebFormTableTreeCell>();
    scriptNameList = new ArrayList<String>();
    styleNameList = new ArrayList<String>();
    divisionList = null;
    onLoadList = null;
    onSubmit = null;
    
    reddotDebugHeight = 0;
    reddotDebugWidth = 0;
    
    // The tabulator array is created on demand.
    tabulator = null;
    currentTab = -1;
    currentTabDescription = null;
    
    submitTimeoutButton = null;
    timeout = -1;
    subjectKey = null;
    objName = null;
    bodyAttr = null;
    scriptNode = null;
    
    // Every form starts with this hidden field, and clearHiddenFields adds it back.
    addHiddenField( "button", "btExec" );
    headMetaNode = null;
    
    // Value by default.
    framesetType = FrameSetType.MAIN;
  }
  
  /***
   * Constructor for constructing a WebForm object.
   * @param session the WebletSession object
   * @param aFormId the formId
   * @param aMajTitle the major title
   * @param aMinTitle the minor title
   */
  public WebFormImpl( WebletSession session, String aFormId, String aMajTitle, String aMinTitle ) {
    this( session, aFormId, aMajTitle, aMinTitle, null );
  }
  
  /**
   * Creates a WebForm object.
   * 
   * @param session a WebletSession object
   */
  public WebFormImpl( WebletSession session ) {
    this( session, null, null, null, null );
  }
  
  /**
   * Set the meta node for HEAD section.
   * 
   * @param metaNode a metaNode
   */
  public void setHeadMetaNode( HtmlMetaNode metaNode ) {
    headMetaNode = metaNode;
  }
  
  /**
   * Set method for on submit, for example "return check();".
   * 
   * @param aOnSubmit string for onSubmit
   */
  public void setOnSubmit( String aOnSubmit ) {
    onSubmit = aOnSubmit;
  }
  
  /**
   * creates a new window with a new panel.
   * 
   * @param aTitle title of window
   * @return the new panel
   */
  public WebFormPanel createPanel( String aTitle ) {
    WebFormWindow window = new WebFormWindow( session, aTitle );
    WebFormPanel panel = new WebFormPanel( session, aTitle );
    window.appendChild( panel );
    addToDesktop( window );
    return panel;
  }
  
  /**
   * Set the title of the form. Set only the major-title, which is also
   * responsible for creating any document title.
   * 
   * @param aMajTitle the major title for the session that displays on the top
   *          of pages displayed in web browsers
   */
  public void setTitle( String aMajTitle ) {
    setTitle( null, aMajTitle, null );
  }
  
  /**
   * Set the title of the form. Set the major-title, which is also responsible
   * for creating any document title and a minor title for the form.
   * 
   * @param aMajTitle See
   *          {@link #setTitle(String aFormId, String aMajTitle, String aMinTitle)}
   * @param aMinTitle See
   *          {@link #setTitle(String aFormId, String aMajTitle, String aMinTitle)}
   */
  public void setTitle( String aMajTitle, String aMinTitle ) {
    setTitle( null, aMajTitle, aMinTitle );
  }
  
  /**
   * Set the title of the form. Set the form-ID and the major- and minor-titles.
   * The form-ID could be used additionally from another window for
   * communication via JavaScript purpose.
   * 
   * @param aFormId the form-ID responsible by implementation of 'overwriting
   *          the formID'
   * @param aMajTitle The Major Title is responsible for the document title
   *          also. It is cached in this object scope, in the case that the
   *          setTitle method is called another time with no given string
   *          parameter.
   * @param aMinTitle See aMajTitle.
   */
  public void setTitle( String aFormId, String aMajTitle, String aMinTitle ) {
    // The buffer is built but never read. Only the stored major and minor titles matter after this
    // call.
    StringBuilder buffer = new StringBuilder();
    // An empty or null title keeps the previous value, so a later call with null does not erase a
    // title set earlier.
    if ( aMajTitle != null && aMajTitle.length() > 0 ) {
      buffer.append( aMajTitle );
      majorTitle = aMajTitle;
    } else {
      if ( majorTitle != null ) {
        buffer.append( " - " );
        buffer.append( majorTitle );
      } else {
        majorTitle = null;
      }
    }
    if ( aMinTitle != null && aMinTitle.length() > 0 ) {
      buffer.append( " - " );
      buffer.append( aMinTitle );
      minorTitle = aMinTitle;
    } else {
      if ( minorTitle != null ) {
        buffer.append( " - " );
        buffer.append( minorTitle );
      } else {
        minorTitle = null;
      }
    }
    // A new form ID drops any help ID set earlier, because getDesktopFrame would otherwise submit
    // the old help ID instead of this form ID.
    if ( aFormId != null ) {
      webFormHelpID = null;
      formID = aFormId;
    }
  }
  
  /**
   * Returns the reference of the session requestor by the form.
   * 
   * @return the referencing requestor object
   */
  public Requestor getSession() {
    return session;
  }
  
  /**
   * Set the encoding type of the desktop form, for example for file uploads.
   * 
   * @param aEnctype the encoding type string used for displaying the page
   */
  public void setEnctype( String aEnctype ) {
    webletEnctype = aEnctype;
  }
  
  /**
   * Set the forms action method. For each form there are the weblet name and
   * webletAction.
   * 
   * @param aWebletName the Weblet name
   * @param aWebletAction the actions string indicates which weblet is called at
   *          process time of the current session
   */
  public void setAction( String aWebletName, String aWebletAction ) {
    webletName = aWebletName;
    webletAction = aWebletAction;
  }
  
  /*
   * Get the redundant title of the first window of the main desktop.
   */
  private void setWindowTitle() {
    // Takes the title of the first window only if no window title was given. Non-window elements
    // are skipped.
    for ( WebFormElement webFormElement : desktop ) {
      if ( !webFormElement.isWebFormWindow() ) {
        continue;
      }
      WebFormWindow window = ( WebFormWindow ) webFormElement;
      if ( windowTitle == null ) {
        windowTitle = window.getTitle();
        break;
      }
    }
  }
  
  /**
   * Set the technical ID of the corresponding XML help file at the installation
   * directory. A help entry is represented by one single XML file.
   * 
   * @param aHelpID the technical ID of the current information panel
   */
  public void setHelpID( String aHelpID ) {
    webFormHelpID = aHelpID;
  }
  
  /**
   * Add a DIV element to the desktop form.
   * 
   * @param divElement the new DIV appendix for the element list
   */
  public void setElementDIV( WebFormDIV divElement ) {
    if ( divisionList == null ) {
      divisionList = new ArrayList<WebFormDIV>();
    }
    divisionList.add( divElement );
  }
  
  /**
   * Designate the anchor for desktop frame window call. Use this anchor for row
   * designation. The anchor is appended to the desktop frame URL.
   * 
   * @param aAnchor the anchor specifying the row name or optional the first row
   *          engaged
   */
  public void setDesktopAnchor( String aAnchor ) {
    desktopAnchor = aAnchor;
  }
  
  /**
   * Designate the anchor for the menu frame window call. Use this anchor for
   * row directionating. The anchor is appended to the navigation frame URL.
   * 
   * @param aAnchor the anchor specifying the row name or optional the first row
   *          engaged
   */
  public void setMenuAnchor( String aAnchor ) {
    menuAnchor = aAnchor;
  }
  
  /**
   * Returns the weblet name associated to the current session.
   * 
   * @return the name of the weblet session
   */
  public String getWebletName() {
    return webletName;
  }
  
  /**
   * Returns the weblet action associated to the current session.
   * 
   * @return the action string of the button press
   */
  public String getWebletAction() {
    return webletAction;
  }
  
  /**
   * Add one element the internal tabulator information list. Uses this method
   * for navigatable tabulator entries only.
   * 
   * @param aPos the position of the array in the range of 0 - 7
   * @param aText the element text
   * @param anUrl the unready Url for the referenced HTML page
   * @param description the description of the text
   */
  public void addToTabulator( int aPos, String aText, String anUrl, String description ) {
    if ( anUrl != null ) {
      // The URL gets a separator before the dialog token is appended: '?' if it has no query yet,
      // otherwise '&'. For example "a.jsp" becomes "a.jsp?" and "a.jsp?x=1" becomes "a.jsp?x=1&".
      if ( anUrl.indexOf( '?' ) == -1 ) {
        anUrl += "?"; // $NON-NLS-1$
      } else {
        anUrl += "&"; // $NON-NLS-1$
      }
    }
    // Runs even when anUrl is null, because the separator step above is skipped in that case.
    anUrl = DialogTokenUtils.appendDialogToken( null, anUrl );
    HtmlAnchorNode node = HtmlAnchorNode.newInstance( anUrl, null );
    node.appendChild( new HtmlNode( "NOBR" ).append( aText ) ); //$NON-NLS-1$
    node.setRedundantText( aText );
    // Tab links target the control frame, which reloads the other frames from there.
    node.setTarget( Frame.CONTROL );
    if ( description != null ) {
      node.setDescription( description );
    }
    addTabulatorNode( aPos, node );
  }
  
  /**
   * Add one element the internal tabulator information list. Uses this method
   * for navigatable tabulator entries only.
   * @param aPos the position of the array in the range of 0 - 7
   * @param aText the element text
   * @param aButtonSigel the button name
   * @param aParameters the parameters in pairs of name/value
   * @param description the description of the tab item
   */
  public void addToTabulator( int aPos, String aText, String aButtonSigel, String[][] aParameters, String description ) {
    // With a button name the tab submits through localSubmit with the parameters as a query
    // string, and the href "#" plus "return false" keep the browser from following the link.
    // Without a button name the tab is plain text.
    if ( aButtonSigel != null ) {
      if ( aParameters == null ) {
        // A null parameter array becomes empty, so the query string is just "?".
        aParameters = new String[0][];
      }
      HtmlAnchorNode node = HtmlAnchorNode.newInstance( "#", null ); //$NON-NLS-1$
      node.appendChild( new HtmlNode( "NOBR" ).append( aText ) ); //$NON-NLS-1$
      node.setRedundantText( aText );
      node.setAttribute( "onClick", "localSubmit( '" + aButtonSigel + "', '?" + URIHelper.stringArrayToQueryString( aParameters ) + "' ); return false" ); // $NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      if ( description != null ) {
        node.setDescription( description );
      }
      addTabulatorNode( aPos, node );
    } else {
      HtmlText node = new HtmlText( aText );
      addTabulatorNode( aPos, node );
    }
  }
  
  /**
   * Lazily creates the fixed eight-slot tabulator array and clamps the position into 0..7, so -3
   * lands in slot 0 and 12 in slot 7. A later call for the same slot replaces the earlier node.
   */
  private void addTabulatorNode( int aPos, Object node ) {
    if ( tabulator == null ) {
      tabulator = new Object[8];
    }
    if ( aPos < 0 ) {
      aPos = 0;
    } else {
      if ( aPos > 7 ) {
        aPos = 7;
      }
    }
    tabulator[aPos] = node;
  }
  
  /**
   * Set the index of the current page position in the series of possible tab
   * positions. To set the position of the pointer outside of the range of the
   * tabulator, set the pointer at the end of the tabulator line. Then the
   * tabulator line seems constantly.
   * 
   * @param aTabNo the index of the full tab information
   */
  public void setCurrentTab( int aTabNo ) {
    setCurrentTab( aTabNo, TAB_TEXT );
  }
  
  /**
   * If set no tabulator in first window of desktop will be displayed at all.
   * 
   * @param aDisplayTabulator true for display tabulator
   */
  public void setDisplayTabulator( boolean aDisplayTabulator ) {
    displayTabulator = aDisplayTabulator;
  }
  
  /**
   * Set the tabulator position to the current tab for display in the header.
   * Use the visibility-mode for standard text only in the header
   * visualization. Set the mode to buttons, if the current tab should be able
   * to call again.
   * 
   * @param aTabNo the index of the full tab information
   * @param aTabMode the tab navigation mode button or text
   */
  public void setCurrentTab( int aTabNo, int aTabMode ) {
    // The tab index is clamped the same way as in addTabulatorNode, so 9 becomes 7. The tabulator
    // array is read without a null check, so a tab must be added before this is called.
    if ( aTabNo < 0 ) {
      aTabNo = 0;
    } else {
      if ( aTabNo > 7 ) {
        aTabNo = 7;
      }
    }
    currentTab = aTabNo;
    // In text mode the current tab's anchor is swapped for plain text, so the active tab is no
    // longer clickable. Its description is kept first, because the anchor is discarded here.
    if ( aTabMode == TAB_TEXT ) {
      Object entry = tabulator[currentTab];
      if ( entry instanceof HtmlAnchorNode ) {
        HtmlAnchorNode anchor = ( HtmlAnchorNode ) entry;
        currentTabDescription = anchor.getDescription();
        String text = anchor.getRedundantText();
        tabulator[currentTab] = new HtmlText( text );
      }
    } else {
      // In invisible mode the slot is emptied, so the tab line skips that entry entirely.
      if ( aTabMode == TAB_UNVISIBLE ) {
        tabulator[currentTab] = null;
      }
    }
  }
  
  /**
   * Set the Javascript's timeout function with the local submit button
   * alignment. A negative timeout uses 3000 milli seconds.
   * 
   * @param aTimeout milli seconds
   * @param aButton the submit button name
   */
  public void setTimeout( int aTimeout, String aButton ) {
    // A negative timeout means the default of 3000 ms. 0 is kept as 0.
    submitTimeoutButton = aButton;
    if ( aTimeout < 0 ) {
      timeout = 3000;
    } else {
      timeout = aTimeout;
    }
  }
  
  /***
   * If the flag is set to 'yes' all dialog inputs not be trim at server side.
   * @param aNoTrim Possible values are 'yes' or 'no'
   */
  public void setNoTrim( String aNoTrim ) {
    noTrim = aNoTrim;
  }
  
  /**
   * Set the form element so that take initially the keyboard focus. The
   * parameter has to be the form entry field's unique ID.
   * 
   * @param elementId The ID for the input field of the generated HTML document
   *          that should be gets the keyboard focus initially.
   */
  public void setActiveElement( String elementId ) {
    activeElementId = elementId;
  }
  
  /**
   * Returns whether we have a valid element ID for the initial focus.
   * 
   * @return true if we have a valid activeElementId
   */
  public boolean hasActiveElement() {
    // Whitespace-only IDs count as no ID, just as in appendScriptNode and setOnLoadAttribute.
    return activeElementId != null && activeElementId.trim().length() > 0;
  }
  
  /**
   * A focus set explicitly always wins. Otherwise the first text input gets focus.
   */
  private void setActiveElement() {
    if ( activeElementId == null ) {
      String firstTextInputName = getFirstTextInputFieldName();
      if ( firstTextInputName != null ) {
        setActiveElement( firstTextInputName );
      }
    }
  }
  
  /**
   * Add new elements to the desktop table. Uses this method for input- and form
   * elements which also are be necessary for entering for and providing
   * information.
   * 
   * @param anElement a method to add a new element to the desktop table
   */
  public void addToDesktop( WebFormElement anElement ) {
    mustReloadDesktop = true;
    desktop.add( anElement );
  }
  
  /**
   * Add each item to the right side of the action bar.
   * 
   * @param anElement a method to add a new item to the right side of the
   *          action bar
   */
  public void addToRightActions( WebFormElement anElement ) {
    mustReloadButtons = true;
    rightActions.add( anElement );
  }
  
  /**
   * Add a keyboard action to this form.
   * 
   * @param anElement a WebFormKeyboard
   */
  public void addToKeyboardActions( WebFormKeyboard anElement ) {
    if ( keyboardActions == null ) {
      keyboardActions = new ArrayList<WebFormKeyboard>();
    }
    keyboardActions.add( anElement );
  }
  
  /**
   * Add a new script file to this forms.
   * 
   * @param scriptName script file to add
   */
  public void addToScriptNameList( String scriptName ) {
    if ( scriptName != null ) {
      scriptNameList.add( scriptName );
    }
  }
  
  /**
   * Add a new CSS file to this form.
   * 
   * @param styleName CSS file to add
   */
  public void addToStyleNameList( String styleName ) {
    if ( styleName != null ) {
      styleNameList.add( styleName );
    }
  }
  
  /**
   * Clear all keyboard actions belonging to this form.
   */
  public void clearKeyboardActions() {
    keyboardActions = null;
  }
  
  /*
   * Get JavaScript code for handling keyboard events.
   */
  private String getKeyboardActions() {
    // Without keyboard actions only a newline is returned. appendScriptNode checks the same
    // condition before calling.
    if ( keyboardActions == null ) {
      return "\n"; //$NON-NLS-1$
    }
    boolean first = true;
    StringBuilder buffer = new StringBuilder();
    // The handler starts with the shared submit function. The actions are chained with "else", and
    // the closing brace ends that function, so every action must be a bare if-statement.
    buffer.append( WebFormKeyboard.getFunctionKeySubmit() );
    Iterator<WebFormKeyboard> iter = keyboardActions.iterator();
    while ( iter.hasNext() ) {
      WebFormKeyboard keyboardForm = iter.next();
      if ( !first ) {
        buffer.append( "    else \n" ); //$NON-NLS-1$
      }
      buffer.append( keyboardForm.getKeyboardAction() );
      first = false;
    }
    buffer.append( "  }\n" ); //$NON-NLS-1$
    return buffer.toString();
  }
  
  /**
   * Adds a JavaScript call to the onload attribute of the HTML body tag.
   * 
   * @param name Name of the entry
   */
  public void addToOnLoad( String name ) {
    if ( onLoadList == null ) {
      onLoadList = new ArrayList<String>();
    }
    onLoadList.add( name );
  }
  
  /**
   * Resets the onload calls, the active element and the timeout button.
   */
  public void clearOnLoadList() {
    // The focus and timeout button are reset together with the onload calls, because all three
    // feed the body onload attribute.
    onLoadList = null;
    activeElementId = null;
    submitTimeoutButton = null;
  }
  
  /**
   * Add new object to the upper navigation table. For more informations see the
   * addToDesktop(...) method.
   * 
   * @param anElement a method to add a new object to the upper navigation table
   */
  public void addToTopNavigation( WebFormElement anElement ) {
    mustReloadNavigation = true;
    topNavigation.add( anElement );
  }
  
  /**
   * Add the navigation entries at display bottom.
   * 
   * @param anElement the general navigation at bottom display
   */
  public void addToBottomNavigation( WebFormElement anElement ) {
    mustReloadNavigation = true;
    bottomNavigation.add( anElement );
  }
  
  /**
   * Set the online help ID used for the help button.
   * 
   * @param aHelpId the online help ID
   */
  public void addOnlineHelp( String aHelpId ) {
    helpID = aHelpId;
  }
  
  /**
   * Returns the online help id belonging to this form.
   * 
   * @return the help id for the form.
   */
  public String getHelpId() {
    return helpID;
  }
  
  /**
   * Clear the desktop table from all items. Use this method to reuse the
   * WebForm multiple within one page creation.
   */
  public void clearDesktop() {
    // Also resets focus, timeout, script and style lists and the noTrim flag, so a reused form
    // does not carry them into the next page.
    mustReloadDesktop = true;
    desktop.clear();
    
    // Set again by form in any new page version.
    clearOnLoadList();
    
    scriptNameList = new ArrayList<String>();
    styleNameList = new ArrayList<String>();
    
    noTrim = "no"; //$NON-NLS-1$
  }
  
  public void reloadDesktop() {
    mustReloadDesktop = true;
  }
  
  public void notReloadStatus() {
    mustReloadStatus = false;
  }
  
  /**
   * Clear the action table from all items. Use this method, if try to exchange
   * all entries in the current view.
   */
  public void clearActions() {
    mustReloadButtons = true;
    rightActions.clear();
  }
  
  /**
   * Clear both of the navigation tables from any items. Use this method, if try
   * to exchange the navigation items in the current view.
   */
  public void clearNavigation() {
    mustReloadNavigation = true;
    topNavigation.clear();
    bottomNavigation.clear();
    navigationInfos.clear();
  }
  
  /**
   * Use this method, if the window sector is already redefined.
   */
  public void dontReloadNavigation() {
    mustReloadNavigation = false;
  }
  
  /**
   * Returns whether the top navigation has entries.
   * 
   * @return true if the navigation tree is not empty
   */
  public boolean isNavigation() {
    return !topNavigation.isEmpty();
  }
  
  /**
   * A method to create a new window in the desktop region.
   * 
   * @param aTitle a Title of the Window
   * @return the new Window
   */
  public WebFormWindow createWindow( String aTitle ) {
    WebFormWindow window = new WebFormWindow( session, aTitle );
    addToDesktop( window );
    return window;
  }
  
  /**
   * The method provides easily adding of a new hidden field. For details about
   * hidden fields please see WebFormHiddenElement class and interface
   * WebFormElement.<br>
   * The method is a wrapper of the <code>WebFormhiddenField</code> constructor
   * and adds the new element to an internal list of hidden fields. The list
   * will be processed in the <code>getDesktopFrame(String)</code> method.<br>
   * For faster usage of the method, the first parameter has to be the name of
   * the hidden field and the second has to be the value of the field.
   * 
   * @param aName the name of the hidden field
   * @param aValue the value of the hidden field
   */
  public void addHiddenField( String aName, String aValue ) {
    hiddenFields.add( new WebFormHiddenField( aName, aValue ) );
  }
  
  /**
   * The method provides easily adding of a new hidden field. For details about
   * hidden fields please see WebFormHiddenElement class and interface
   * WebFormElement.<br>
   * The method is a wrapper of the <code>WebFormhiddenField</code> constructor
   * and adds the new element to an internal list of hidden fields. The list
   * will be processed in the <code>getDesktopFrame(String)</code> method.<br>
   * For faster usage of the method, the first parameter has to be the name of
   * the hidden field and the second has to be the value of the field.<br>
   * If the value is null, then it is taken from the given parameter map.
   * 
   * @param aName the name of the hidden field
   * @param aValue the value of the hidden field
   * @param param the parameter map to get the value from when aValue is null
   */
  public void addHiddenField( final String aName, final String aValue, final Map<String, String[]> param ) {
    String value = aValue;
    // A null value is looked up in the request parameters and takes the first value. A parameter
    // that is missing gives an empty string.
    if ( value == null && param != null ) {
      String[] values = param.get( aName );
      if ( values == null ) {
        value = ""; //$NON-NLS-1$
      } else {
        value = values[0];
      }
    }
    hiddenFields.add( new WebFormHiddenField( aName, value ) );
  }
  
  /**
   * Clear the hidden fields from all entries. Use only for newly writing
   * hidden-fields back to the forms inner structures.
   */
  public void clearHiddenFields() {
    // The default "button" field is always added again, so the list never ends up without it.
    hiddenFields = new ArrayList<WebFormHiddenField>();
    addHiddenField( "button", "btExec" );
  }
  
  /**
   * Get the frameset definition for the current frameset type. This method
   * only defines the frameset for the frames.
   * 
   * @param webletInfo the help tool tip information of the weblet call
   * @param webletName the weblets name by appears in the help tool tip
   *          information
   * @return returns the frameset definition as String object
   */
  public String getFrameset( final String webletInfo, final String webletName ) {
    String result;
    
    switch ( framesetType ) {
    case LOGIN:
      result = getFrameset_login( webletInfo, webletName );
      break;
    
    case POPUP:
      result = getFrameset_popup( webletInfo, webletName );
      break;
    
    case REDDOT:
      result = getFrameset_reddot( webletInfo, webletName, false );
      break;
    
    case REDDOT_DEBUG:
      result = getFrameset_reddot( webletInfo, webletName, true );
      break;
    
    case DYNAMENT:
      result = getFrameset_dynament( webletInfo, webletName );
      break;
    
    case CMS:
      result = getFrameset_cms( webletInfo, webletName, false );
      break;
    
    case CMS_POPUP:
      result = getFrameset_cms( webletInfo, webletName, true );
      break;
    
    case OTSC:
    case OTSC_2:
      result = getFrameset_otsc( webletInfo, webletName );
      break;
    
    case MAIN:
    case MAIN_2:
    default:
      result = getFrameset_main( webletInfo, webletName );
      break;
    }
    return result;
  }
  
  /*
   * Create the standard frameset with header, section, navigation, desktop, buttons and status frames.
   */
  private String getFrameset_main( final String webletInfo, final String webletName ) {
    boolean previewSession = false;
    boolean withButtons = true;
    // A running preview hides navigation and separator. The column list shrinks from "250, 18, *,
    // 0" to "*, 0", so the last zero-width column still holds the control frame.
    if ( SessionUtils.isPreviewRunning( session ) ) {
      previewSession = true;
    }
    if ( framesetType == FrameSetType.MAIN_2 ) {
      withButtons = false;
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    HtmlFramesetNode topFrameset = doc.createFrameset();
    HtmlFrameNode headerFrame = createFrame( topFrameset, session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) );
    HtmlFrameNode sectionFrame = createFrame( topFrameset, session, Frame.SECTION, WebletSessionUtils.buildUrl( session, webletName, "frame/section" ) );
    HtmlFramesetNode mainFrameset = topFrameset.createFrameset();
    HtmlFrameNode statusFrame = createFrame( topFrameset, session, Frame.STATUS, WebletSessionUtils.buildUrl( session, webletName, "frame/status" ) );
    HtmlFrameNode navigationFrame = null;
    HtmlFrameNode separatorFrame = null;
    if ( !previewSession ) {
      String url = WebletSessionUtils.buildUrl( session, webletName, "frame/navigation" );
      if ( menuAnchor != null ) {
        url += "#" + menuAnchor; //$NON-NLS-1$
      }
      navigationFrame = createFrame( mainFrameset, session, Frame.NAVIGATION, url );
      separatorFrame = createFrame( mainFrameset, session, Frame.SEPARATOR, WebletSessionUtils.buildUrl( session, webletName, "frame/separator" ) );
    }
    HtmlFramesetNode workFrameset = mainFrameset.createFrameset();
    HtmlFrameNode controlFrame = createFrame( mainFrameset, session, Frame.CONTROL, getControlUrl( webletName ) );
    String url = WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" );
    if ( desktopAnchor != null ) {
      url += "#" + desktopAnchor; //$NON-NLS-1$
    }
    HtmlFrameNode desktopFrame = createFrame( workFrameset, session, Frame.DESKTOP, url );
    HtmlFrameNode buttonsFrame = null;
    if ( withButtons ) {
      buttonsFrame = createFrame( workFrameset, session, Frame.BUTTONS, WebletSessionUtils.buildUrl( session, webletName, "frame/buttons" ) );
    }
    // Rows are header 50, section 35, the main area, and status 32, in the order the frames were
    // created. The creation order must match the size lists.
    topFrameset.setRows( "50, 35, *, 32" );
    topFrameset.setBorder( BORDER_SIZE );
    topFrameset.setFrameSpacing( 0 );
    topFrameset.setFrameBorder( false );
    // Columns are navigation 250, separator 18, work area, and a hidden zero-width control frame.
    mainFrameset.setCols( previewSession ? "*, 0" : "250, 18, *, 0" );
    mainFrameset.setBorder( BORDER_SIZE );
    mainFrameset.setFrameSpacing( 0 );
    mainFrameset.setFrameBorder( false );
    // MAIN_2 keeps the second row at 0 because no buttons frame is created there.
    workFrameset.setRows( withButtons ? "*, 45" : "*, 0" );
    workFrameset.setBorder( BORDER_SIZE );
    workFrameset.setFrameSpacing( 0 );
    workFrameset.setFrameBorder( false );
    
    if ( !previewSession ) {
      navigationFrame.setName( Frame.NAVIGATION );
      navigationFrame.setFrameID( Frame.NAVIGATION );
      navigationFrame.setAttribute( "accesskey", "n" );
      navigationFrame.setBorder( BORDER_SIZE );
      navigationFrame.setFrameBorder( false );
      navigationFrame.setNoResize();
      navigationFrame.setMarginHeight( 0 );
      navigationFrame.setMarginWidth( 0 );
      navigationFrame.setScrolling( "auto" ); //$NON-NLS-1$
      separatorFrame.setName( Frame.SEPARATOR );
      separatorFrame.setBorder( BORDER_SIZE );
      separatorFrame.setFrameBorder( false );
      separatorFrame.setNoResize();
      separatorFrame.setMarginHeight( 0 );
      separatorFrame.setMarginWidth( 0 );
    }
    headerFrame.setName( Frame.HEADER );
    headerFrame.setFrameID( Frame.HEADER );
    headerFrame.setAttribute( "accesskey", "h" );
    headerFrame.setBorder( BORDER_SIZE );
    headerFrame.setFrameBorder( false );
    headerFrame.setNoResize();
    headerFrame.setMarginHeight( 0 );
    headerFrame.setMarginWidth( 0 );
    headerFrame.setScrolling( false );
    sectionFrame.setName( Frame.SECTION );
    sectionFrame.setFrameID( Frame.SECTION );
    sectionFrame.setAttribute( "accesskey", "s" );
    sectionFrame.setBorder( BORDER_SIZE );
    sectionFrame.setFrameBorder( false );
    sectionFrame.setNoResize();
    sectionFrame.setMarginHeight( 0 );
    sectionFrame.setMarginWidth( 0 );
    sectionFrame.setScrolling( false );
    if ( withButtons ) {
      buttonsFrame.setName( Frame.BUTTONS );
      buttonsFrame.setFrameID( Frame.BUTTONS );
      buttonsFrame.setAttribute( "accesskey", "b" );
      buttonsFrame.setBorder( BORDER_SIZE );
      buttonsFrame.setFrameBorder( false );
      buttonsFrame.setNoResize();
      buttonsFrame.setMarginHeight( 0 );
      buttonsFrame.setMarginWidth( 0 );
      buttonsFrame.setScrolling( false );
    }
    statusFrame.setName( Frame.STATUS );
    statusFrame.setAttribute( "accesskey", "v" );
    statusFrame.setBorder( BORDER_SIZE );
    statusFrame.setFrameBorder( false );
    statusFrame.setNoResize();
    statusFrame.setMarginHeight( 4 );
    statusFrame.setMarginWidth( 0 );
    statusFrame.setScrolling( false );
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setFrameID( Frame.DESKTOP );
    desktopFrame.setAttribute( "accesskey", "d" );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( false );
    desktopFrame.setNoResize();
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    return doc.toString();
  }
  
  /*
   * Create the frameset for the preview, optionally with the debug frames.
   */
  private String getFrameset_reddot( final String webletInfo, final String webletName, final boolean debug ) {
    boolean isCMS = false;
    // Any CMS connection value in the session drops header, section and status frames. The outer
    // rows then shrink from five to two values to match.
    if ( session.getValue( "session.cms.connection" ) != null ) {
      isCMS = true;
    }
    HtmlFrameNode headerFrame = null;
    HtmlFrameNode sectionFrame = null;
    HtmlFrameNode statusFrame = null;
    HtmlDocumentNode doc = new HtmlDocumentNode();
    String mainFramesetSize = "70, *";
    // The debug layout adds a third row for the debug frames. A positive configured height
    // replaces the default 200; 0 or a negative value keeps it.
    if ( debug ) {
      // Use the configured debug height, otherwise 200.
      if ( reddotDebugHeight > 0 ) {
        mainFramesetSize = "70, *, " + reddotDebugHeight;
      } else {
        mainFramesetSize = "70, *, 200";
      }
    }
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    HtmlFramesetNode outerFrameset = doc.createFrameset();
    HtmlFrameNode controlFrame = createFrame( outerFrameset, session, Frame.CONTROL, WebletSessionUtils.buildUrl( session, webletName, "frame/control" ) );
    if ( !isCMS ) {
      headerFrame = createFrame( outerFrameset, session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) );
      sectionFrame = createFrame( outerFrameset, session, Frame.SECTION, WebletSessionUtils.buildUrl( session, webletName, "frame/section" ) );
    }
    HtmlFramesetNode mainFrameset = outerFrameset.createFrameset();
    HtmlFrameNode previewTopFrame = createFrame( mainFrameset, session, Frame.PREVIEW_TOP, WebletSessionUtils.buildUrl( session, webletName, "frame/preview/top" ) );
    HtmlFrameNode desktopFrame = createFrame( mainFrameset, session, Frame.DESKTOP, WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" ) );
    if ( !isCMS ) {
      statusFrame = createFrame( outerFrameset, session, Frame.STATUS, WebletSessionUtils.buildUrl( session, webletName, "frame/status" ) );
    }
    // The debug frames.
    if ( debug ) {
      HtmlFramesetNode debugFrameset = mainFrameset.createFrameset();
      HtmlFrameNode previewLeftFrame = createFrame( debugFrameset, session, Frame.PREVIEW_LEFT, WebletSessionUtils.buildUrl( session, webletName, "frame/empty" ) );
      HtmlFrameNode previewRightFrame = createFrame( debugFrameset, session, Frame.PREVIEW_RIGHT, WebletSessionUtils.buildUrl( session, webletName, "frame/empty" ) );
      // A positive configured width gives the left debug frame a fixed width, for example 300
      // gives "300, *". Otherwise the two halves split equally.
      if ( reddotDebugWidth > 0 ) {
        debugFrameset.setCols( reddotDebugWidth + ", *" );
      } else {
        debugFrameset.setCols( "50%, 50%" );
      }
      // The border size property defaults to 1 when it is unset or not a number.
      debugFrameset.setBorder( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
      debugFrameset.setFrameSpacing( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
      debugFrameset.setFrameBorder( true );
      previewLeftFrame.setName( Frame.PREVIEW_LEFT );
      previewLeftFrame.setFrameID( Frame.PREVIEW_LEFT );
      previewLeftFrame.setBorder( BORDER_SIZE );
      previewLeftFrame.setAttribute( "accesskey", "l" );
      previewLeftFrame.setFrameBorder( true );
      previewLeftFrame.setMarginHeight( 0 );
      previewLeftFrame.setMarginWidth( 0 );
      previewLeftFrame.setScrolling( true );
      previewRightFrame.setName( Frame.PREVIEW_RIGHT );
      previewRightFrame.setFrameID( Frame.PREVIEW_RIGHT );
      previewRightFrame.setBorder( BORDER_SIZE );
      previewRightFrame.setAttribute( "accesskey", "r" );
      previewRightFrame.setFrameBorder( true );
      previewRightFrame.setMarginHeight( 0 );
      previewRightFrame.setMarginWidth( 0 );
      previewRightFrame.setScrolling( true );
    }
    // Each desktop load notifies the control script in the parent frame.
    desktopFrame.setAttribute( "onLoad", "parent.ioWebFormControl.updateFrame()" ); //$NON-NLS-1$
    outerFrameset.setRows( isCMS ? "0, *" : "0, 50, 35, *, 32" );
    outerFrameset.setBorder( 1 );
    outerFrameset.setFrameSpacing( 1 );
    outerFrameset.setFrameBorder( true );
    mainFrameset.setRows( mainFramesetSize );
    mainFrameset.setBorder( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
    mainFrameset.setFrameSpacing( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
    mainFrameset.setFrameBorder( true );
    previewTopFrame.setName( Frame.PREVIEW_TOP );
    previewTopFrame.setFrameID( Frame.PREVIEW_TOP );
    previewTopFrame.setBorder( BORDER_SIZE );
    previewTopFrame.setAttribute( "accesskey", "t" );
    previewTopFrame.setFrameBorder( false );
    previewTopFrame.setNoResize();
    previewTopFrame.setMarginHeight( 0 );
    previewTopFrame.setMarginWidth( 0 );
    previewTopFrame.setScrolling( false );
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setFrameID( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setAttribute( "accesskey", "d" );
    desktopFrame.setFrameBorder( true );
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    if ( !isCMS ) {
      headerFrame.setName( Frame.HEADER );
      headerFrame.setFrameID( Frame.HEADER );
      headerFrame.setBorder( BORDER_SIZE );
      headerFrame.setAttribute( "accesskey", "h" );
      headerFrame.setFrameBorder( false );
      headerFrame.setNoResize();
      headerFrame.setMarginHeight( 0 );
      headerFrame.setMarginWidth( 0 );
      headerFrame.setScrolling( false );
      sectionFrame.setName( Frame.SECTION );
      sectionFrame.setFrameID( Frame.SECTION );
      sectionFrame.setBorder( BORDER_SIZE );
      sectionFrame.setAttribute( "accesskey", "s" );
      sectionFrame.setFrameBorder( false );
      sectionFrame.setNoResize();
      sectionFrame.setMarginHeight( 0 );
      sectionFrame.setMarginWidth( 0 );
      sectionFrame.setScrolling( false );
      statusFrame.setName( Frame.STATUS );
      statusFrame.setFrameID( Frame.STATUS );
      statusFrame.setBorder( BORDER_SIZE );
      statusFrame.setAttribute( "accesskey", "v" );
      statusFrame.setFrameBorder( false );
      statusFrame.setNoResize();
      statusFrame.setMarginHeight( 4 );
      statusFrame.setMarginWidth( 0 );
      statusFrame.setScrolling( false );
    }
    return doc.toString();
  }
  
  /*
   * Create the frameset for the dynament preview including the debug frames.
   */
  private String getFrameset_dynament( final String webletInfo, final String webletName ) {
    // A positive configured height replaces the default of 200 for the debug row below the
    // desktop.
    String workFramesetSize = "*, 200";
    // Use the configured debug height, otherwise 200.
    if ( reddotDebugHeight > 0 ) {
      workFramesetSize = "*, " + reddotDebugHeight;
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    HtmlFramesetNode topFrameset = doc.createFrameset();
    HtmlFrameNode controlFrame = createFrame( topFrameset, session, Frame.CONTROL, WebletSessionUtils.buildUrl( session, webletName, "frame/control" ) );
    HtmlFrameNode headerFrame = createFrame( topFrameset, session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) );
    HtmlFrameNode sectionFrame = createFrame( topFrameset, session, Frame.SECTION, WebletSessionUtils.buildUrl( session, webletName, "frame/section" ) );
    HtmlFramesetNode mainFrameset = topFrameset.createFrameset();
    HtmlFrameNode statusFrame = createFrame( topFrameset, session, Frame.STATUS, WebletSessionUtils.buildUrl( session, webletName, "frame/status" ) );
    HtmlFrameNode navigationFrame = createFrame( mainFrameset, session, Frame.NAVIGATION, WebletSessionUtils.buildUrl( session, webletName, "frame/navigation" ) );
    HtmlFrameNode separatorFrame = createFrame( mainFrameset, session, Frame.SEPARATOR, WebletSessionUtils.buildUrl( session, webletName, "frame/separator" ) );
    HtmlFramesetNode workFrameset = mainFrameset.createFrameset();
    HtmlFrameNode desktopFrame = createFrame( workFrameset, session, Frame.DESKTOP, WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" ) );
    desktopFrame.setAttribute( "onLoad", "parent.ioWebFormControl.updateFrame()" ); //$NON-NLS-1$
    HtmlFramesetNode debugFrameset = workFrameset.createFrameset();
    HtmlFrameNode previewLeftFrame = createFrame( debugFrameset, session, Frame.PREVIEW_LEFT, WebletSessionUtils.buildUrl( session, webletName, "frame/empty" ) );
    HtmlFrameNode previewRightFrame = createFrame( debugFrameset, session, Frame.PREVIEW_RIGHT, WebletSessionUtils.buildUrl( session, webletName, "frame/empty" ) );
    if ( reddotDebugWidth > 0 ) {
      debugFrameset.setCols( reddotDebugWidth + ", *" );
    } else {
      debugFrameset.setCols( "50%, 50%" );
    }
    debugFrameset.setBorder( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
    debugFrameset.setFrameSpacing( BasicStringTool.toInt( SysProp.getProperty( "de.elvotec.preview.debug.border.size" ), 1 ) );
    debugFrameset.setFrameBorder( true );
    topFrameset.setRows( "0, 50, 35, *, 32" );
    topFrameset.setBorder( 1 );
    topFrameset.setFrameSpacing( 1 );
    topFrameset.setFrameBorder( true );
    mainFrameset.setCols( "250, 18, *" );
    mainFrameset.setBorder( 1 );
    mainFrameset.setFrameSpacing( 0 );
    mainFrameset.setFrameBorder( true );
    workFrameset.setRows( workFramesetSize );
    workFrameset.setBorder( 1 );
    workFrameset.setFrameSpacing( 0 );
    workFrameset.setFrameBorder( true );
    navigationFrame.setName( Frame.NAVIGATION );
    navigationFrame.setBorder( BORDER_SIZE );
    navigationFrame.setFrameBorder( false );
    navigationFrame.setNoResize();
    navigationFrame.setMarginHeight( 0 );
    navigationFrame.setMarginWidth( 0 );
    navigationFrame.setScrolling( "auto" ); //$NON-NLS-1$
    separatorFrame.setName( Frame.SEPARATOR );
    separatorFrame.setBorder( BORDER_SIZE );
    separatorFrame.setFrameBorder( false );
    separatorFrame.setNoResize();
    separatorFrame.setMarginHeight( 0 );
    separatorFrame.setMarginWidth( 0 );
    headerFrame.setName( Frame.HEADER );
    headerFrame.setBorder( BORDER_SIZE );
    headerFrame.setFrameBorder( false );
    headerFrame.setNoResize();
    headerFrame.setMarginHeight( 0 );
    headerFrame.setMarginWidth( 0 );
    headerFrame.setScrolling( false );
    sectionFrame.setName( Frame.SECTION );
    sectionFrame.setBorder( BORDER_SIZE );
    sectionFrame.setFrameBorder( false );
    sectionFrame.setNoResize();
    sectionFrame.setMarginHeight( 0 );
    sectionFrame.setMarginWidth( 0 );
    sectionFrame.setScrolling( false );
    statusFrame.setName( Frame.STATUS );
    statusFrame.setBorder( BORDER_SIZE );
    statusFrame.setFrameBorder( false );
    statusFrame.setNoResize();
    statusFrame.setMarginHeight( 4 );
    statusFrame.setMarginWidth( 0 );
    statusFrame.setScrolling( false );
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( true );
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    previewLeftFrame.setName( Frame.PREVIEW_LEFT );
    previewLeftFrame.setBorder( BORDER_SIZE );
    previewLeftFrame.setFrameBorder( true );
    previewLeftFrame.setMarginHeight( 0 );
    previewLeftFrame.setMarginWidth( 0 );
    previewLeftFrame.setScrolling( true );
    previewRightFrame.setName( Frame.PREVIEW_RIGHT );
    previewRightFrame.setBorder( BORDER_SIZE );
    previewRightFrame.setFrameBorder( true );
    previewRightFrame.setMarginHeight( 0 );
    previewRightFrame.setMarginWidth( 0 );
    previewRightFrame.setScrolling( true );
    return doc.toString();
  }
  
  /*
   * Create the frameset for popup windows.
   */
  private String getFrameset_popup( final String webletInfo, final String webletName ) {
    boolean previewSession = false;
    
    if ( SessionUtils.isPreviewRunning( session ) ) {
      previewSession = true;
    }
    
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    HtmlFramesetNode topFrameset = doc.createFrameset();
    HtmlFrameNode headerFrame = createFrame( topFrameset, session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) );
    HtmlFrameNode sectionFrame = createFrame( topFrameset, session, Frame.SECTION, WebletSessionUtils.buildUrl( session, webletName, "frame/section" ) );
    HtmlFramesetNode mainFrameset = topFrameset.createFrameset();
    HtmlFrameNode statusFrame = createFrame( topFrameset, session, Frame.STATUS, WebletSessionUtils.buildUrl( session, webletName, "frame/status" ) );
    HtmlFrameNode navigationFrame = null;
    HtmlFrameNode separatorFrame = null;
    if ( !previewSession ) {
      String url = WebletSessionUtils.buildUrl( session, webletName, "frame/navigation" );
      if ( menuAnchor != null ) {
        url += "#" + menuAnchor; //$NON-NLS-1$
      }
      navigationFrame = createFrame( mainFrameset, session, Frame.NAVIGATION, url );
      separatorFrame = createFrame( mainFrameset, session, Frame.SEPARATOR, WebletSessionUtils.buildUrl( session, webletName, "frame/separator" ) );
    }
    
    String url = WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" );
    if ( desktopAnchor != null ) {
      url += "#" + desktopAnchor; //$NON-NLS-1$
    }
    HtmlFrameNode desktopFrame = createFrame( mainFrameset, session, Frame.DESKTOP, url );
    HtmlFrameNode controlFrame = createFrame( mainFrameset, session, Frame.CONTROL, getControlUrl( webletName ) );
    topFrameset.setRows( "50, 35, *, 32" );
    topFrameset.setBorder( BORDER_SIZE );
    topFrameset.setFrameSpacing( 0 );
    topFrameset.setFrameBorder( false );
    mainFrameset.setCols( previewSession ? "*, 0" : "250, 18, *, 0" );
    mainFrameset.setBorder( BORDER_SIZE );
    mainFrameset.setFrameSpacing( 0 );
    mainFrameset.setFrameBorder( false );
    if ( !previewSession ) {
      navigationFrame.setName( Frame.NAVIGATION );
      navigationFrame.setBorder( BORDER_SIZE );
      navigationFrame.setFrameBorder( false );
      navigationFrame.setNoResize();
      navigationFrame.setMarginHeight( 0 );
      navigationFrame.setMarginWidth( 0 );
      navigationFrame.setScrolling( "auto" ); //$NON-NLS-1$
      separatorFrame.setName( Frame.SEPARATOR );
      separatorFrame.setBorder( BORDER_SIZE );
      separatorFrame.setFrameBorder( false );
      separatorFrame.setNoResize();
      separatorFrame.setMarginHeight( 0 );
      separatorFrame.setMarginWidth( 0 );
    }
    headerFrame.setName( Frame.HEADER );
    headerFrame.setBorder( BORDER_SIZE );
    headerFrame.setFrameBorder( false );
    headerFrame.setNoResize();
    headerFrame.setMarginHeight( 0 );
    headerFrame.setMarginWidth( 0 );
    headerFrame.setScrolling( false );
    sectionFrame.setName( Frame.SECTION );
    sectionFrame.setBorder( BORDER_SIZE );
    sectionFrame.setFrameBorder( false );
    sectionFrame.setNoResize();
    sectionFrame.setMarginHeight( 0 );
    sectionFrame.setMarginWidth( 0 );
    sectionFrame.setScrolling( false );
    
    statusFrame.setName( Frame.STATUS );
    statusFrame.setBorder( BORDER_SIZE );
    statusFrame.setFrameBorder( false );
    statusFrame.setNoResize();
    statusFrame.setMarginHeight( 4 );
    statusFrame.setMarginWidth( 0 );
    statusFrame.setScrolling( false );
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( false );
    desktopFrame.setNoResize();
    desktopFrame.setMarginHeight( 50 );
    desktopFrame.setMarginWidth( 0 );
    
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    
    return doc.toString();
  }
  
  /*
   * Create the frameset for the login page.
   */
  private String getFrameset_login( final String webletInfo, final String webletName ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    
    HtmlFramesetNode topFrameset = doc.createFrameset();
    HtmlFrameNode controlFrame = createFrame( topFrameset, session, Frame.CONTROL, getControlUrl( webletName ) );
    
    HtmlFrameNode headerFrame = createFrame( topFrameset, session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) );
    HtmlFrameNode desktopFrame = createFrame( topFrameset, session, Frame.DESKTOP, WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" ) );
    
    // The control frame is first and hidden with height 0, above a 50-pixel header and the
    // desktop.
    topFrameset.setRows( "0, 50, *" );
    topFrameset.setBorder( BORDER_SIZE );
    topFrameset.setFrameSpacing( 0 );
    topFrameset.setFrameBorder( false );
    
    headerFrame.setName( Frame.HEADER );
    headerFrame.setBorder( BORDER_SIZE );
    headerFrame.setFrameBorder( false );
    headerFrame.setNoResize();
    headerFrame.setMarginHeight( 0 );
    headerFrame.setMarginWidth( 0 );
    headerFrame.setScrolling( false );
    
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( false );
    desktopFrame.setNoResize();
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    return doc.toString();
  }
  
  /**
   * Get the logo frame HTML content.
   * 
   * @param webletInfo the help tool tip information of the weblet call
   * @return the logo frame HTML String
   */
  public String getLogoFrame( final String webletInfo ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    HtmlBodyNode body = doc.createBody();
    // The logo tooltip carries the build string and build date in brackets.
    HtmlImageNode logo = WebFormElementUtils.getImageNode( session, "image.logo", "OpenText Delivery Server [" + BuildProperties.getBuildString() + " " + BuildProperties.getBuildDate() + "]" );
    WebFormElementUtils.createHeader( head, webletInfo );
    
    body.setBackgroundImage( WebFormElementUtils.buildSource( session, "image.navigation" ) );
    body.setBackgroundColor( "#FFFFFF" );
    body.setTextColor( "#000000" );
    body.appendChild( logo );
    return doc.toString();
  }
  
  /**
   * Get the hidden control frame.
   * 
   * @return a frame HTML String
   */
  public String getControlFrame() {
    boolean isCMS = false;
    
    // Check if CMS session is running.
    if ( session != null && session.getValue( "session.cms.connection" ) != null ) {
      isCMS = true;
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    doc.createBody();
    head = WebFormElementUtils.createHeader( head, null );
    
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    StringBuilder buffer = new StringBuilder();
    // Time stamp:
    String timeStamp = "time=" + System.currentTimeMillis();
    // Update info area:
    if ( mustReloadSection && !isCMS && ( framesetType == FrameSetType.MAIN || framesetType == FrameSetType.MAIN_2 || framesetType == FrameSetType.POPUP ) ) {
      buffer.append( " parent." ).append( Frame.SECTION.getTarget() ).append( LOCATIONHREF );
      // Only the section URL gets the token placeholder from buildUrl. The other frames get their
      // token through WebFormUtils.appendDialogToken.
      buffer.append( WebletSessionUtils.buildUrl( session, webletName, "frame/section", DialogToken.REQUESTPARAMETERPLACEHODLER ) );
      buffer.append( '&' ).append( timeStamp );
      buffer.append( "\";" );
    }
    // Update desktop:
    if ( mustReloadDesktop ) {
      buffer.append( " parent." ).append( Frame.DESKTOP.getTarget() ).append( LOCATIONHREF );
      buffer.append( WebFormUtils.appendDialogToken( session, Frame.DESKTOP, WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" ) ) );
      // The anchor must come after the time stamp, because anything after '#' is not sent as a
      // query parameter.
      buffer.append( '&' ).append( timeStamp );
      if ( desktopAnchor != null ) {
        buffer.append( "#" );
        buffer.append( desktopAnchor );
      }
      buffer.append( "\";" );
    }
    // Update buttons:
    if ( mustReloadButtons && ( framesetType == FrameSetType.MAIN || framesetType == FrameSetType.CMS || framesetType == FrameSetType.OTSC ) ) {
      buffer.append( " parent." ).append( Frame.BUTTONS.getTarget() ).append( LOCATIONHREF );
      buffer.append( WebFormUtils.appendDialogToken( session, Frame.BUTTONS, WebletSessionUtils.buildUrl( session, webletName, "frame/buttons" ) ) );
      buffer.append( '&' ).append( timeStamp );
      buffer.append( "\";" );
    }
    // Update navigation:
    if ( mustReloadNavigation && !isCMS && framesetType != FrameSetType.CMS ) {
      buffer.append( " parent." ).append( Frame.NAVIGATION.getTarget() ).append( LOCATIONHREF );
      buffer.append( WebFormUtils.appendDialogToken( session, Frame.NAVIGATION, WebletSessionUtils.buildUrl( session, webletName, "frame/navigation" ) ) );
      buffer.append( '&' ).append( timeStamp );
      buffer.append( "\";" );
    }
    // Update header:
    if ( framesetType != FrameSetType.CMS && !isCMS ) {
      buffer.append( " parent." ).append( Frame.HEADER.getTarget() ).append( LOCATIONHREF );
      buffer.append( WebFormUtils.appendDialogToken( session, Frame.HEADER, WebletSessionUtils.buildUrl( session, webletName, "frame/header" ) ) );
      buffer.append( '&' ).append( timeStamp );
      buffer.append( "\";" );
    }
    // Update status:
    if ( !isCMS && mustReloadStatus && ( framesetType == FrameSetType.MAIN || framesetType == FrameSetType.MAIN_2 || framesetType == FrameSetType.CMS || framesetType == FrameSetType.POPUP ) ) {
      buffer.append( " parent." ).append( Frame.STATUS.getTarget() ).append( LOCATIONHREF );
      buffer.append( WebFormUtils.appendDialogToken( session, Frame.STATUS, WebletSessionUtils.buildUrl( session, webletName, "frame/status" ) ) );
      buffer.append( '&' ).append( timeStamp );
      buffer.append( "\";" );
    }
    script.addScriptCode( buffer.toString() );
    head.appendChild( script );
    return doc.toString();
  }
  
  /*
   * When mustReloadFrameSet is not active it's back to the urls of the list of the historical stored URLs.
   */
  private String getControlUrl( String webletName ) {
    String result;
    // Without a frameset change, the control frame reopens the last stored URL from the session
    // history, so that pending action continues after the frameset is rebuilt. popUrl removes that
    // entry.
    if ( !mustReloadFrameSet ) {
      String url = session.getIdeaSessionData().popUrl();
      result = DialogTokenUtils.appendDialogToken( null, url );
    } else {
      result = WebletSessionUtils.buildUrl( session, webletName, "frame/empty", DialogToken.REQUESTPARAMETERPLACEHODLER );
    }
    return result;
  }
  
  /**
   * Get the navigation frame HTML content.
   * 
   * @param req a WebletRequest
   * @param aTable if not null, this table is displayed as navigation table.
   * @param webletInfo the help tool tip information of the weblet call
   * @return the navigation frame HTML String
   */
  public String getNavigationFrame( final WebletRequest req, HtmlNode aTable, final String webletInfo ) {
    HtmlNode table = aTable;
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "navigstyle.css" );
    appendNavigationScriptNode( "", head );
    WebFormElementUtils.setScriptBlob( session, head, "mainscript.js" );
    HtmlBodyNode body = new HtmlBodyNode();
    body.setAttribute( "style", "overflow: auto;" );
    doc.appendChild( body );
    if ( table == null ) {
      table = NavigationMenuHelper.getNavigationTable( session, req );
    }
    body.appendChild( table );
    return doc.toString();
  }
  
  /*
   * Help function to construct a row with image.
   */
  public HtmlTableRowNode setRow( HtmlTableNode table, String aImage, String css, boolean rowTop, String rowH, int imageH, int imageW, int colSpan, int td_W ) {
    // Without an image name the "shim" image is used as a spacer. A column span or width of -1
    // leaves that attribute unset.
    String image = "shim";
    if ( aImage != null ) {
      image = aImage;
    }
    HtmlImageNode imageNode = WebFormElementUtils.getImageNode( session, image, null, imageW, imageH );
    HtmlTableRowNode row = table.createRow();
    imageNode.setShortClosing();
    imageNode.setNoOpeningIndent( true );
    if ( rowTop ) {
      row.setAttribute( "valign", "top" );
    }
    if ( rowH != null ) {
      row.setAttribute( "height", rowH );
    }
    HtmlTableDataNode data = row.createData( imageNode );
    if ( colSpan > -1 ) {
      data.setColSpan( colSpan );
    }
    if ( css != null ) {
      data.setClass( css );
    }
    if ( td_W > -1 ) {
      data.setWidth( td_W );
    }
    data.setNoClosingIndent( true );
    return row;
  }
  
  /**
   * Get the page-separator/border frame HTML content.
   * 
   * @param webletInfo the help tool tip information of the weblet call.
   * @return the separator-frame or border -frame as HTML String
   */
  public String getSeparatorFrame( final String webletInfo ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "emptystyle.css" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    HtmlTableNode table = new HtmlTableNode( 0, 0, 0, "frame" );
    table.setWidthInPercent( 100 );
    table.setHeightInPercent( 100 );
    body.appendChild( table );
    HtmlTableRowNode mRow = table.createRow();
    mRow.setAttribute( "valign", "top" );
    HtmlTableNode lTable = new HtmlTableNode( 0, 0, 0, null );
    lTable.setWidthInPercent( 13 );
    lTable.setHeightInPercent( 100 );
    lTable.setAttribute( "background", WebFormElementUtils.buildSource( session, "image.separator_bg" ) );
    lTable.createRow().createData( WebFormElementUtils.getImageNode( session, "shim", null, 12, 1 ) );
    mRow.createData( lTable );
    return doc.toString();
  }
  
  /*
   * HTML setting of the content title and formular title fields.
   */
  public String getTitleFrame( final String webletInfo ) {
    // START framesets produce no title, header, buttons or desktop content. The methods return an
    // empty string.
    if ( framesetType == FrameSetType.START ) {
      return ""; //$NON-NLS-1$
    }
    setWindowTitle();
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    HtmlMetaNode formIdNode = new HtmlMetaNode( "formid", formID );
    head.appendChild( formIdNode );
    WebFormElementUtils.setStyleSheetBlob( session, head, "infostyle.css" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    if ( framesetType == FrameSetType.POPUP || framesetType == FrameSetType.LOGIN || framesetType == FrameSetType.CMS_POPUP ) {
      // background image from top in pop ups.
      body.setClass( "topPop" );
    } else {
      body.setClass( "top" );
      HtmlTableNode infoTable = new HtmlTableNode( 0, 0, 0, "topFrame" );
      infoTable.setWidthInPercent( 100 );
      infoTable.setHeightInPercent( 100 );
      body.appendChild( infoTable );
      // CMS pages get neither the spacer row nor the title fields.
      if ( framesetType != FrameSetType.CMS ) {
        setRow( infoTable, null, "emptyTop", false, "15", 15, 1, -1, -1 );
      }
      HtmlTableRowNode infoTableRow = infoTable.createRow();
      infoTableRow.setAttribute( "valign", "top" );
      HtmlTableDataNode infoTableData = infoTableRow.createData();
      HtmlTableNode borderTable = new HtmlTableNode( 0, 0, 0, null );
      borderTable.setWidthInPercent( 100 );
      borderTable.setBackgroundColor( "#FFFFFF" );
      infoTableData.appendChild( borderTable );
      HtmlTableRowNode borderTableRow = borderTable.createRow();
      HtmlTableDataNode borderTableData = borderTableRow.createData();
      HtmlTableNode outerTable = new HtmlTableNode( 0, 0, 0, "topTableOuter" );
      borderTableData.appendChild( outerTable );
      if ( framesetType != FrameSetType.CMS ) {
        borderTableData.setClass( "topBorder" );
        fillTitleFrameInfoFields( outerTable );
      }
    }
    return doc.toString();
  }
  
  /*
   * The header frame with the logo and the settings, online help and logout buttons.
   */
  public String getHeaderFrame( final String webletAlias, final String webletInfo ) {
    if ( framesetType == FrameSetType.START ) {
      return ""; //$NON-NLS-1$
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "headerstyle.css" );
    WebFormElementUtils.setScriptBlob( session, head, "navigscript.js" );
    appendNavigationScriptNode( webletAlias, head );
    head.appendChild( setOnlineHelpFunction() );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    HtmlTableNode outTable = new HtmlTableNode( 0, 0, 0, "topFrame" );
    outTable.setWidthInPercent( 100 );
    outTable.setHeightInPercent( 100 );
    outTable.setAttribute( "background", WebFormElementUtils.buildSource( session, "header_bg" ) );
    body.appendChild( outTable );
    HtmlTableRowNode row = outTable.createRow();
    row.setAttribute( "height", "50" );
    setLogo( row, FrameSetType.LOGIN != framesetType );
    if ( FrameSetType.LOGIN != framesetType ) {
      HtmlTableNode actionTable = new HtmlTableNode( 0, 0, 0, null );
      actionTable.setHeight( 28 );
      actionTable.setAttribute( "class", "actionBorder" );
      actionTable.setAttribute( "background", WebFormElementUtils.buildSource( session, "support_bg" ) );
      HtmlTableDataNode actionData = row.createData( actionTable );
      actionData.setVAlign( 1 );
      actionData.setHAlign( 2 );
      HtmlTableRowNode actRow = actionTable.createRow();
      actRow.setAttribute( "height", "28" );
      actRow.createData( getSettingAction() );
      createSeparator( actRow );
      actRow.createData( getOnlineHelpAction() );
      createSeparator( actRow );
      actRow.createData( getLogOutAction() );
    }
    return doc.toString();
  }
  
  /*
   * Add the logo to the header.
   */
  private void setLogo( HtmlTableRowNode row, boolean withLink ) {
    String popupHeight = "520";
    // An anonymous or empty login gets a shorter info popup, 200 instead of 520 pixels high.
    if ( !isUserLogon() ) {
      popupHeight = "200";
    }
    HtmlImageNode logo = WebFormElementUtils.getImageNode( session, "logo", null );
    if ( withLink ) {
      logo.setAttribute( "onClick", "executePopupWindow('" + WebletSessionUtils.buildUrl( session, "iam", "info", DialogToken.REQUESTPARAMETERPLACEHODLER ) + "', 450, " + popupHeight + " ); return false;" );
    }
    HtmlTableDataNode logoData = row.createData( logo );
    logoData.setVAlign( 1 );
    logoData.setHAlign( 0 );
  }
  
  /*
   * Add separator images to the header.
   */
  private void createSeparator( HtmlTableRowNode row ) {
    HtmlTableDataNode data = row.createData( WebFormElementUtils.getImageNode( session, "support_button_separator", null, -1, 24 ) );
    data.setVAlign( 1 );
    data.setHAlign( 1 );
    data.setAttribute( "style", "padding-left: 10px; padding-right: 10px;" );
  }
  
  /*
   * The buttons frame with the right actions of the current form.
   */
  public String getButtonsFrame( final String webletInfo ) {
    if ( framesetType == FrameSetType.START ) {
      return ""; //$NON-NLS-1$
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendScriptNode( head );
    WebFormElementUtils.setScriptBlob( session, head, "mainscript.js" );
    WebFormElementUtils.setStyleSheetBlob( session, head, "buttonsstyle.css" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    body.setClass( "bottom" );
    HtmlTableNode topTable = new HtmlTableNode( 0, 0, 0, "topFrame" );
    topTable.setWidthInPercent( 100 );
    body.appendChild( topTable );
    if ( framesetType == FrameSetType.MAIN || framesetType == FrameSetType.CMS || framesetType == FrameSetType.OTSC ) {
      HtmlTableRowNode topTableRow = topTable.createRow();
      topTableRow.setAttribute( "valign", "top" );
      HtmlTableDataNode topTableData = topTableRow.createData();
      HtmlTableNode borderTable = new HtmlTableNode( 0, 0, 0, null );
      borderTable.setWidthInPercent( 100 );
      borderTable.setBackgroundColor( "#FFFFFF" );
      topTableData.appendChild( borderTable );
      HtmlTableRowNode borderTableRow = borderTable.createRow();
      borderTableRow.setAttribute( "valign", "middle" );
      if ( !rightActions.isEmpty() ) {
        // The buttons bar is drawn only when right actions exist. The CMS help icon appears only
        // in that case too.
        HtmlTableNode table = new HtmlTableNode( 2, 3, 0, "bottomTableOuter" );
        table.setAttribute( "bgcolor", "red" );
        HtmlTableDataNode borderTableData = borderTableRow.createData( table );
        borderTableData.setClass( "bottomBorder" );
        HtmlTableRowNode row = table.createRow();
        row.setAttribute( "valign", "middle" );
        HtmlTableNode bottomTable = new HtmlTableNode( 0, 0, 0, "bottomTableSubCaption" );
        HtmlTableRowNode bottomRow = bottomTable.createRow();
        bottomRow.setAttribute( "valign", "middle" );
        row.createData( bottomTable );
        HtmlTableNode actionTable = new HtmlTableNode();
        actionTable.setHeightInPercent( 100 );
        actionTable.setWidthInPercent( 100 );
        actionTable.setHAlign( 1 );
        HtmlTableDataNode actionData = bottomRow.createData( actionTable );
        actionData.setClass( "bottomTableSubCaptionCol" );
        HtmlTableRowNode actionRow = actionTable.createRow();
        if ( framesetType == FrameSetType.CMS && helpID != null ) {
          HtmlTableDataNode tableLeftData = actionRow.createData( "" );
          tableLeftData.setClass( "ioWebFormLeftActions" );
          tableLeftData.appendChild( getOnlineHelp() );
        }
        boolean first = true;
        for ( WebFormElement action : rightActions ) {
          if ( first ) {
            first = false;
            HtmlTableDataNode tableRightData = actionRow.createData( " " );
            tableRightData.setClass( "buttonSpacerFirst" );
          }
          HtmlTableDataNode tableRightData = actionRow.createData( action.getHtmlNode() );
          tableRightData.setClass( "ioWebFormRightActions" );
        }
      }
    } else {
      setRow( topTable, null, "bottomBorderMenu", false, "3", 3, 1, -1, -1 );
    }
    return doc.toString();
  }
  
  /**
   * Gets an empty frame.
   * 
   * @return an HTML document as string.
   */
  public String getEmptyFrame() {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    WebFormElementUtils.createHeader( doc.createHead(), "" );
    return doc.toString();
  }
  
  /**
   * Gets an empty frame with a border either to the left or right.
   * 
   * @param webletInfo the help tool tip information of the weblet call
   * @param left returns a left or right border.
   * @return an HTML document as string.
   */
  public String getEmptyFrame( final String webletInfo, final boolean left ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "emptystyle.css" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    body.setClass( "base" );
    doc.appendChild( body );
    HtmlTableNode table = new HtmlTableNode( 0, 0, 0, "frame" );
    table.setWidthInPercent( 100 );
    table.setHeightInPercent( 100 );
    body.appendChild( table );
    HtmlTableRowNode row;
    // A left border puts a 13-pixel spacer before a 2-pixel border cell. A right border puts the
    // 2-pixel border first and the 13-pixel spacer after it.
    if ( left ) {
      row = setRow( table, null, null, false, null, 1, 13, -1, 13 );
      HtmlTableDataNode data = row.createData( WebFormElementUtils.getImageNode( session, "shim", null, 2, 1 ) );
      data.setClass( "border" );
      data.setWidth( 2 );
    } else {
      row = setRow( table, null, "border", false, null, 1, 2, -1, 2 );
      HtmlTableDataNode data = row.createData( WebFormElementUtils.getImageNode( session, "shim", null, 13, 1 ) );
      data.setWidth( 13 );
    }
    row.setAttribute( "valign", "top" );
    setRow( table, null, null, false, "15", 15, 15, 2, 15 );
    return doc.toString();
  }
  
  /*
   * Builds the info block right in the header, build around the major-title of
   * the WebForm.
   */
  private void fillTitleFrameInfoFields( HtmlTableNode outerTable ) {
    HtmlTableRowNode outerTableRow = outerTable.createRow();
    outerTableRow.setHeight( 25 );
    HtmlTableDataNode outerTableData = outerTableRow.createData();
    HtmlTableNode titleTable = new HtmlTableNode( 0, 0, 0, "topTableCaption" );
    titleTable.setAttribute( "background", WebFormElementUtils.buildSource( session, "image.bg.titlebar" ) );
    outerTableData.appendChild( titleTable );
    HtmlTableRowNode titleTableRow = titleTable.createRow();
    titleTableRow.setHeight( 25 );
    HtmlTableDataNode titleTableDataSpace = titleTableRow.createData( " " );
    titleTableDataSpace.setWidth( 10 );
    HtmlTableDataNode titleTableData = titleTableRow.createData( getDialogName() );
    titleTableData.setClass( "topTableCaptionCol" );
    HtmlTableRowNode infoRow = outerTable.createRow();
    infoRow.createData();
  }
  
  /**
   * Returns the major title of the document.
   * 
   * @return the title for the document
   */
  public String getDialogName() {
    return majorTitle;
  }
  
  public String getDesktopFrame( final String webletInfo ) {
    if ( framesetType == FrameSetType.START ) {
      return ""; //$NON-NLS-1$
    }
    HtmlDocumentNode doc = new HtmlDocumentNode();
    try ( TimerLogger.TimerBlock block = TimerLogger.enterDebug( logLogger, "WebForm.getDesktopFrame", "{}", new Object[] { webletInfo } ) ) {
      // This must run before the head script and the onload attribute are built, because both read
      // activeElementId.
      setActiveElement();
      HtmlHeadNode head = doc.createHead();
      head = WebFormElementUtils.createHeader( head, webletInfo );
      if ( headMetaNode != null ) {
        head.appendChild( headMetaNode );
      }
      // These names are appended on every call to this method, so calling it twice without
      // clearDesktop lists mainscript.js again.
      scriptNameList.add( "mainscript.js" );
      if ( divisionList != null ) {
        scriptNameList.add( "popup.js" );
      }
      // Style sheets are added before the inline script and the script files. mainstyle.css comes
      // last, so it overrides earlier sheets.
      Iterator<String> cssIter = styleNameList.iterator();
      while ( cssIter.hasNext() ) {
        WebFormElementUtils.setStyleSheetBlob( session, head, cssIter.next() );
      }
      // The inline script that sets emptyUrl, focusId and timeoutButton must come before the
      // script files, which may read those variables.
      appendScriptNode( head );
      Iterator<String> iter = scriptNameList.iterator();
      while ( iter.hasNext() ) {
        WebFormElementUtils.setScriptBlob( session, head, iter.next() );
      }
      if ( scriptNode != null ) {
        head.appendChild( scriptNode );
      }
      if ( textAreaId != null ) {
        setEditorScript( head );
      }
      WebFormElementUtils.setStyleSheetBlob( session, head, "mainstyle.css" );
      
      // Building the page body.
      HtmlBodyNode body = new HtmlBodyNode( -1, null );
      body.setAttribute( "style", "overflow: auto;" );
      // Custom body attributes are applied first, so the style, class and background set below
      // override them where the keys overlap.
      if ( bodyAttr != null ) {
        for ( String key : bodyAttr.keySet() ) {
          body.setAttribute( key, bodyAttr.get( key ) );
        }
      }
      doc.appendChild( body );
      body.setClass( "content" );
      // For the login page the style attribute is replaced, so a custom "style" from bodyAttr is
      // lost there.
      if ( framesetType == FrameSetType.LOGIN ) {
        body.setAttribute( "style", "background: #D4D4D4 url(" + WebFormElementUtils.buildSource( session, "intro_bg" ) + ") no-repeat fixed left bottom; overflow: hidden;" );
      } else {
        body.setBackgroundColor( "#FFFFFF" );
      }
      setOnLoadAttribute( body );
      
      // Internal form construction.
      HtmlFormNode form = new HtmlFormNode();
      body.appendChild( form );
      form.setMethod( "post" );
      form.setName( "ioForm" );
      // For file upload enctype must set to e.g. "multipart/form-data".
      if ( webletEnctype != null ) {
        form.setEnctype( webletEnctype );
      }
      if ( onSubmit != null ) {
        form.setOnSubmit( onSubmit );
      }
      form.setAction( WebletSessionUtils.buildUrl( session, webletName, webletAction ) );
      // The form posts into the control frame, which then decides which frames to reload.
      form.setTarget( Frame.CONTROL );
      
      // Add the DIV objects if they are there.
      if ( divisionList != null ) {
        for ( WebFormDIV elem : divisionList ) {
          if ( elem.hasHeader() ) {
            form.appendChild( elem.getHeaderWebFormDIV().getHtmlNode() );
          }
          form.appendChild( elem.getHtmlNode() );
        }
      }
      HtmlTableNode table = null;
      // For popup, popup-CMS and login pages the right actions are drawn inside the desktop, since
      // these framesets have no buttons frame. The first action is preceded by a spacer cell, and
      // an empty cell ends the row.
      if ( ( framesetType == FrameSetType.POPUP || framesetType == FrameSetType.CMS_POPUP || framesetType == FrameSetType.LOGIN ) && rightActions.size() > 0 ) {
        WebFormTable tableForm = new WebFormTable( session );
        table = ( HtmlTableNode ) tableForm.getHtmlNode();
        table.setHeight( 40 );
        table.setHAlign( 1 );
        table.setWidthInPercent( 100 );
        HtmlTableRowNode row = table.createRow();
        boolean first = true;
        for ( WebFormElement webFormElement : rightActions ) {
          if ( first ) {
            first = false;
            HtmlTableDataNode tableRightData = row.createData( " " );
            tableRightData.setClass( "buttonSpacerFirst" );
          }
          HtmlTableDataNode tableRightData = row.createData( webFormElement.getHtmlNode() );
          tableRightData.setClass( "ioWebFormRightActions" );
        }
        row.createData( "" );
      }
      // The dialog token field is written first in the form. The same object is also recorded in
      // desktopFields so that getInputFields returns it.
      WebFormElement desktopElement = new WebFormHiddenField( "txDialogToken", "#rde1738token#" );
      desktopFields.add( desktopElement );
      form.appendChild( desktopElement.getHtmlNode() );
      
      boolean firstWindow = true;
      Iterator<WebFormElement> desktopIter = desktop.iterator();
      while ( desktopIter.hasNext() ) {
        WebFormElement webFormElement = desktopIter.next();
        if ( webFormElement.isWebFormWindow() ) {
          WebFormWindow window = ( WebFormWindow ) webFormElement;
          window.setFramesetType( framesetType );
          // Only the first window gets the tabulator, and only when a tab exists and display has
          // not been turned off.
          if ( firstWindow ) {
            firstWindow = false;
            if ( tabulator != null && displayTabulator ) {
              // Add Tabulator to first window
              window.insertTabulator( getTabulatorNode() );
            }
          }
          
          // The action table goes into the last desktop element, and only if that element is a
          // window that has no action of its own.
          if ( ( framesetType == FrameSetType.POPUP || framesetType == FrameSetType.CMS_POPUP || framesetType == FrameSetType.LOGIN ) && table != null && !desktopIter.hasNext() && !window.hasAction() ) {
            window.insertAction( table );
          }
        }
        form.appendChild( webFormElement.getHtmlNode() );
      }
      
      // An explicit help ID takes precedence over the form ID as the submitted form identifier.
      desktopElement = new WebFormHiddenField( "txWebFormId", webFormHelpID != null ? webFormHelpID : formID );
      desktopFields.add( desktopElement );
      form.appendChild( desktopElement.getHtmlNode() );
      
      for ( WebFormElement element : hiddenFields ) {
        desktopFields.add( element );
        form.appendChild( element.getHtmlNode() );
      }
      // noTrim is null only if a caller set it that way. The constructor and clearDesktop reset it
      // to "no".
      if ( noTrim != null ) {
        desktopElement = new WebFormHiddenField( "rdenotrim", noTrim );
        desktopFields.add( desktopElement );
        form.appendChild( desktopElement.getHtmlNode() );
      }
    }
    return doc.toString();
  }
  
  /**
   * Returns the first window in this form if available.
   * 
   * @return the first webform window of the form
   */
  public WebFormWindow getFirstWindow() {
    // Returns the first window among the desktop elements, or null if there is none.
    if ( desktop != null && desktop.size() > 0 ) {
      Iterator<WebFormElement> it = desktop.iterator();
      while ( it.hasNext() ) {
        WebFormElement element = it.next();
        if ( element.isWebFormWindow() ) {
          return ( WebFormWindow ) element;
        }
      }
    }
    return null;
  }
  
  /**
   * Creates an empty border frame with white background and black text color.
   * 
   * @return the new border frame data structure
   */
  public String getBorderFrame() {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    WebFormElementUtils.createHeader( head, null );
    HtmlBodyNode body = doc.createBody();
    body.setBackgroundColor( "#FFFFFF" ); //$NON-NLS-1$
    body.setTextColor( "#000000" ); //$NON-NLS-1$
    
    return doc.toString();
  }
  
  /*
   * the JavaScript calls for the Javascript header.
   */
  private void appendNavigationScriptNode( String webletAlias, HtmlHeadNode head ) {
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    StringBuilder buffer = new StringBuilder();
    String emptyUrl = WebletSessionUtils.buildUrl( session, webletName, "frame/empty", DialogToken.REQUESTPARAMETERPLACEHODLER );
    buffer.append( "      var emptyUrl = \"" ).append( emptyUrl ).append( "\";\n" );
    buffer.append( WebFormUtils.getBrowserCaptionTitleScript( session, webletAlias, true ) );
    script.addScriptCode( buffer.toString() );
    head.appendChild( script );
  }
  
  /*
   * the JavaScript calls for the Javascript header.
   */
  private void appendScriptNode( HtmlHeadNode head ) {
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    StringBuilder buffer = new StringBuilder();
    String emptyUrl = WebletSessionUtils.buildUrl( session, webletName, "frame/empty", DialogToken.REQUESTPARAMETERPLACEHODLER );
    buffer.append( "      var emptyUrl = \"" ).append( emptyUrl ).append( "\";\n" );
    if ( submitTimeoutButton != null ) {
      buffer.append( "      var timeoutButton = \"" ).append( submitTimeoutButton ).append( "\";\n" );
    }
    if ( activeElementId != null && activeElementId.trim().length() > 0 ) {
      buffer.append( "      var focusId  = \"" ).append( activeElementId ).append( "\";\n" );
    }
    
    if ( keyboardActions != null ) {
      buffer.append( getKeyboardActions() );
    }
    
    script.addScriptCode( buffer.toString() );
    head.appendChild( script );
  }
  
  /**
   * Return the tabulator entry in the next position after the current tab.
   * 
   * @return HTML data as an HtmlNode object
   */
  public HtmlAnchorNode getNextTabulator() {
    // Return the next tabulator entry to the given index in tabulator array.
    if ( tabulator != null && currentTab >= 0 ) {
      // Returns the slot after the current one cast to an anchor. An entry that is HtmlText there
      // would fail the cast, and an empty slot yields null.
      int tab = currentTab + 1;
      if ( tab < tabulator.length ) {
        return ( HtmlAnchorNode ) tabulator[tab];
      }
    }
    return null;
  }
  
  /*
   * Builds the tabulator line.
   */
  private HtmlTableNode getTabulatorNode() {
    HtmlTableNode outerTable = new HtmlTableNode();
    outerTable.setBackgroundColor( "#FFFFFF" );
    outerTable.setBorder( BORDER_SIZE );
    outerTable.setCellSpacing( 0 );
    outerTable.setCellPadding( 0 );
    outerTable.setWidthInPercent( 100 );
    HtmlTableNode innerTable = new HtmlTableNode();
    HtmlTableDataNode tabData = outerTable.createRow().createData( innerTable );
    
    innerTable.setBackgroundColor( "#FFFFFF" );
    innerTable.setBorder( BORDER_SIZE );
    innerTable.setCellSpacing( 0 );
    innerTable.setCellPadding( 0 );
    innerTable.setWidthInPercent( 100 );
    HtmlTableRowNode innerRow = innerTable.createRow();
    innerRow.setHeight( 27 );
    HtmlTableRowNode bottomLineRow = innerTable.createRow();
    
    // A simple table for description.
    HtmlTableNode descTable = new HtmlTableNode( 0, 0, 0, null );
    descTable.setWidthInPercent( 100 );
    tabData.appendChild( descTable );
    HtmlTableRowNode descRow = descTable.createRow();
    descRow.setHeight( 25 );
    // Spacer.
    HtmlTableDataNode data = descRow.createData();
    data.setClass( "tabulatorDescription" );
    data.setAttribute( "background", WebFormElementUtils.buildSource( session, "image.dialog_bg_middle" ) );
    data.setWidth( 5 );
    data.appendChild( new MlText( "\uf777&nbsp;" ) );
    
    // The current tab is highlighted before the loop. If setCurrentTab was never called,
    // currentTab stays -1 and this is skipped.
    if ( currentTab != -1 && tabulator[currentTab] instanceof HtmlNode ) {
      ( ( HtmlNode ) tabulator[currentTab] ).setClass( "ioWebFormTabHigh" );
    }
    
    for ( int ptr = 0; ptr < tabulator.length; ptr++ ) {
      boolean hasHref = false;
      if ( tabulator[ptr] != null ) {
        boolean active = ptr == currentTab;
        
        HtmlTableDataNode entry = new HtmlTableDataNode();
        entry.setNoClosingIndent( true );

        // Construct the tab item.
        Object obj = tabulator[ptr];
        // Every node entry gets the highlight class here, and the cell class set further down is
        // what tells active, linked and plain tabs apart.
        if ( obj instanceof HtmlNode ) {
          ( ( HtmlNode ) obj ).setClass( "ioWebFormTabHigh" );
          entry.appendChild( ( HtmlNode ) obj );
          if ( ( ( HtmlNode ) obj ).hasAttribute( "href" ) ) {
            hasHref = true;
            ( ( HtmlNode ) obj ).setClass( "ioWebFormTabHigh" );
          }
        } else {
          // Anything that is not an HtmlNode is cast to HtmlText, so the array may only hold
          // HtmlNode or HtmlText values.
          HtmlNode node1 = new HtmlNode( "NOBR" );
          node1.appendChild( ( HtmlText ) obj );
          entry.appendChild( node1 );
        }
        // Construct own tab border.
        HtmlTableDataNode borderTd = innerRow.createData();
        borderTd.setWidth( "6px" );
        borderTd.setNoClosingIndent( true );
        // Modes 0 and 1 are the active left and right borders, and 2 and 3 the inactive ones. Both
        // borders are 6 by 27 pixels, matching the row height of 27.
        HtmlImageNode image = getTabulatorImageNode( active ? 0 : 2 );
        image.setNoOpeningIndent( true );
        borderTd.appendChild( image );
        HtmlTableDataNode bottomLineData = bottomLineRow.createData( "" );
        if ( active ) {
          bottomLineData.setClass( "ioWebFormTabBottomLineActive" );
        } else {
          bottomLineData.setClass( "ioWebFormTabBottomLineInactive" );
        }
        // Each tab takes three cells in the upper row (left border, entry, right border), so its
        // bottom line spans three columns to stay aligned.
        bottomLineData.setColSpan( 3 );
        bottomLineData.setHAlign( 1 );

        // Construct active tabs with different style.
        if ( active ) {
          entry.setClass( "ioWebFormTabHigh" );
        } else {
          if ( hasHref ) {
            entry.setClass( "ioWebFormTabActive" );
          } else {
            entry.setClass( "ioWebFormTabInactive" );
          }
        }
        
        // Construct tab-title-line.
        String text = getTabNodeText( tabulator[ptr] );
        // Only the active tab writes the description row. A stored description wins over the tab's
        // own text.
        if ( active ) {
          if ( currentTabDescription != null ) {
            data = descRow.createData( currentTabDescription );
          } else if ( text != null ) {
            data = descRow.createData( text );
          }
          // If neither a description nor text exists, data still points to the spacer cell created
          // above, and the style is applied to that cell instead.
          if ( framesetType == FrameSetType.CMS ) {
            data.setAttribute( "style", " text-align: left; COLOR: #ffffff;" );
          } else {
            data.setClass( "tabulatorDescription" );
          }
          data.setAttribute( "background", WebFormElementUtils.buildSource( session, framesetType == FrameSetType.CMS ? "image.dialog_bg_middle" : BG_GROUPBAR ) );
        }
        
        // The tab cell background image.
        entry.setBackgroundImage( WebFormElementUtils.buildSource( session, "image." + ( active ? "tab_active_center" : "tab_inactive_center" ) ) );
        innerRow.appendChild( entry );

        // Construct own tab border.
        borderTd = innerRow.createData();
        borderTd.setWidth( "6px" );
        borderTd.setNoClosingIndent( true );
        image = getTabulatorImageNode( active ? 1 : 3 );
        image.setNoOpeningIndent( true );
        borderTd.appendChild( image );
      }
    }
    
    // Add empty tab item to fill line with nothing:
    HtmlTableDataNode entry = new HtmlTableDataNode();
    entry.setClass( "ioWebFormTabEmpty" );
    entry.setMaxWidth();
    HtmlTableDataNode bottomLineData = bottomLineRow.createData( "" );
    bottomLineData.setClass( "ioWebFormTabBottomLineInactive" );
    bottomLineData.setHAlign( 1 );
    innerRow.appendChild( entry );
    
    return outerTable;
  }
  
  /*
   * Get the redundant text from a anchor object.
   */
  private String getTabNodeText( Object obj ) {
    String text;
    if ( obj instanceof HtmlAnchorNode ) {
      text = ( ( HtmlAnchorNode ) obj ).getRedundantText();
    } else if ( obj instanceof HtmlText ) {
      text = ( ( HtmlText ) obj ).toString();
    } else {
      text = null;
    }
    return text;
  }
  
  /*
   * Returns the border or center image of a tab for the given mode.
   */
  private HtmlImageNode getTabulatorImageNode( int mode ) {
    HtmlImageNode result = null;
    switch ( mode ) {
    case 0:
      result = WebFormElementUtils.getImageNode( session, "image.tab_active_left_border", null, 6, 27 );
      break;
    case 1:
      result = WebFormElementUtils.getImageNode( session, "image.tab_active_right_border", null, 6, 27 );
      break;
    case 2:
      result = WebFormElementUtils.getImageNode( session, "image.tab_inactive_left_border", null, 6, 27 );
      break;
    case 3:
      result = WebFormElementUtils.getImageNode( session, "image.tab_inactive_right_border", null, 6, 27 );
      break;
    case 4:
      result = WebFormElementUtils.getImageNode( session, "image.tab_active_center", null );
      break;
    case 5:
      result = WebFormElementUtils.getImageNode( session, "image.tab_inactive_center", null );
      break;
    default:
    }
    return result;
  }
  
  /**
   * Returns a string representation of the Webform.
   * 
   * @return the string representation of the form
   */
  public String getStringForLog() {
    return formID + "-" + majorTitle + "/" + webletName; //$NON-NLS-1$ //$NON-NLS-2$
  }
  
  /**
   * Returns the form's ID.
   * 
   * @return the formID as string.
   */
  public String getFormID() {
    return formID;
  }
  
  /**
   * Returns an collection with all WebFormElements and their surrounding
   * WebFormElements which have the type of input fields.
   * 
   * @return collection with all input fields
   */
  public Collection<WebFormElement> getInputFields() {
    // getInputFields gets the noTrim value in a mutable buffer, so the elements can extend it. The
    // result is written back into noTrim afterwards. If noTrim is null, null is passed and nothing
    // is written back.
    StringBuilder buffer = null;
    if ( noTrim != null ) {
      buffer = new StringBuilder( noTrim );
    }
    
    Collection<WebFormElement> inputFields = new ArrayList<WebFormElement>();
    if ( desktop != null ) {
      for ( WebFormElement element : desktop ) {
        element.getInputFields( inputFields, buffer );
      }
      // The desktop hidden fields are added only after the elements. desktopFields is filled by
      // getDesktopFrame, so before that call only the element fields are returned.
      inputFields.addAll( desktopFields );
    }
    if ( buffer != null ) {
      noTrim = buffer.toString();
    }
    return inputFields;
  }
  
  /**
   * Searches for all WebFormElements with the subname in name and returns a Set
   * of them or null if there are no fields belonging to that name.
   * 
   * @param subName searches for fields which have this String in their name
   * @return the fields belonging to this subName
   */
  public Set<String> getInputFieldsWithName( String subName ) {
    // Stays null when no element matches, so callers must check for null rather than an empty set.
    Set<String> set = null;
    if ( desktop != null ) {
      Iterator<WebFormElement> iter = desktop.iterator();
      while ( iter.hasNext() ) {
        set = WebFormElementUtils.getInputFieldsWithName( iter.next(), set, subName );
      }
    }
    return set;
  }
  
  /**
   * Returns the first text field name that could be found in this form. Can be
   * used to set the focus to that field when loading.
   * 
   * @return the first text field found for that form
   */
  public String getFirstTextInputFieldName() {
    // Searches the desktop elements in order and returns the first text field name found.
    if ( desktop != null ) {
      Iterator<WebFormElement> iter = desktop.iterator();
      while ( iter.hasNext() ) {
        WebFormElement element = iter.next();
        String firstTextInputFieldName = WebFormElementUtils.getFirstTextInputFieldName( element );
        if ( firstTextInputFieldName != null ) {
          return firstTextInputFieldName;
        }
      }
    }
    return null;
  }
  
  /**
   * Sets the type of the frameset to be created.
   * 
   * @param aType the frameset type
   */
  @Override
  public void setFramesetType( FrameSetType aType ) {
    framesetType = aType;
  }
  
  /**
   * Returns the type of the frameset of this form.
   * 
   * @return the framesetType
   */
  public FrameSetType getFramesetType() {
    return framesetType;
  }
  
  /**
   * Returns the flag indicating a frameset reloading.
   * 
   * @return mustReloadFrameSet
   */
  public boolean isReloadFrameSet() {
    return mustReloadFrameSet;
  }
  
  /**
   * Requests a frameset reload if the given type differs from the current one.
   * 
   * @param aType the frameset type to compare with
   */
  public void updateFrameset( FrameSetType aType ) {
    // Compares with equals, so a null framesetType throws. The constructor sets MAIN, so it is
    // null only if set to null explicitly.
    if ( !framesetType.equals( aType ) ) {
      setReloadFrameSet();
    }
  }
  
  /**
   * Sets the flag indicating a frameset reloading.
   */
  public void setReloadFrameSet() {
    // The flags chosen per frameset type decide which frames getControlFrame reloads. For example,
    // LOGIN reloads only the desktop because its frameset has just control, header and desktop
    // frames.
    mustReloadFrameSet = true;
    switch ( framesetType ) {
    case MAIN:
    case MAIN_2:
      mustReloadNavigation = true;
      mustReloadSection = true;
      mustReloadDesktop = true;
      // Inside the MAIN/MAIN_2 case this excludes MAIN_2, which has no buttons frame. The flag is
      // left unchanged rather than cleared.
      if ( framesetType != FrameSetType.MAIN_2 ) {
        mustReloadButtons = true;
      }
      break;
    case LOGIN:
      mustReloadNavigation = false;
      mustReloadSection = false;
      mustReloadDesktop = true;
      mustReloadButtons = false;
      break;
    case POPUP:
    case CMS_POPUP:
    case DYNAMENT:
      mustReloadNavigation = true;
      mustReloadSection = true;
      mustReloadDesktop = true;
      mustReloadButtons = false;
      break;
    case CMS:
      mustReloadNavigation = false;
      mustReloadSection = false;
      mustReloadDesktop = true;
      mustReloadButtons = true;
      break;
    case REDDOT:
    case REDDOT_DEBUG:
      mustReloadNavigation = false;
      mustReloadSection = true;
      mustReloadDesktop = true;
      mustReloadButtons = false;
      break;
    case OTSC:
    case OTSC_2:
      mustReloadNavigation = true;
      mustReloadSection = false;
      mustReloadDesktop = true;
      // OTSC_2 likewise has no buttons frame, so the flag is left as it was.
      if ( framesetType != FrameSetType.OTSC_2 ) {
        mustReloadButtons = true;
      }
      break;
    default:
      break;
    }
  }
  
  public String getChangedFrameSet() {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    doc.createBody();
    head = WebFormElementUtils.createHeader( head, null );
    
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    script.addScriptCode( "top.location.href=\"" + WebletSessionUtils.buildUrl( session, webletName, "change/frameset", DialogToken.REQUESTPARAMETERPLACEHODLER ) + "\";" );
    head.appendChild( script );
    
    return doc.toString();
  }
  
  /**
   * A login counts only when it is non-empty and not "anonymous". Without a session the result is
   * always false.
   */
  public boolean isUserLogon() {
    if ( session != null ) {
      // Assumes the session user data and user are present once a session exists.
      String login = session.getSessionUserData().getUser().getLogin();
      if ( login != null && login.length() > 0 && !"anonymous".equals( login ) ) {
        return true;
      }
    }
    return false;
  }
  
  public void setClearMethodName( String methodName ) {
    clearMethodName = methodName;
  }
  
  public String getClearMethodName() {
    return clearMethodName;
  }
  
  /*
   * Sets the script node needed for making the element with the given name an FCK editor.
   */
  private void setEditorScript( HtmlHeadNode head ) {
    HtmlNode styleNode = new HtmlNode( "SCRIPT" );
    styleNode.setAttribute( "type", "text/javascript" );
    styleNode.setAttribute( "src", "/fckeditor/fckeditor.js" );
    head.appendChild( styleNode );
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    script.setAttribute( "type", "text/javascript" );
    StringBuilder buffer = new StringBuilder();
    buffer.append( "    window.onload = function()\n" );
    buffer.append( "    {\n" );
    buffer.append( "      var oFCKeditor = new FCKeditor( '" );
    buffer.append( textAreaId );
    buffer.append( "' );\n" );
    buffer.append( "      oFCKeditor.DisplayErrors = true;\n" );
    buffer.append( "      oFCKeditor.Height = 400;\n" );
    buffer.append( "      oFCKeditor.ReplaceTextarea();\n" );
    buffer.append( "    }\n" );
    script.addScriptCode( buffer.toString() );
    head.appendChild( script );
  }
  
  public void setTextAreaNameForFCK( String aTextAreaId ) {
    textAreaId = aTextAreaId;
  }
  
  /*
   * Sets onload call and onfocus for active element.
   */
  private void setOnLoadAttribute( HtmlBodyNode body ) {
    // The onload code runs in this order: focus, registered calls, then the timeout. Each part
    // ends with ';'. If nothing is set, no onload attribute is written.
    StringBuilder buffer = new StringBuilder();
    if ( activeElementId != null && activeElementId.trim().length() > 0 ) {
      buffer.append( "setFocus('" ).append( activeElementId ).append( "');" );
    }
    if ( onLoadList != null ) {
      Iterator<String> iter = onLoadList.iterator();
      while ( iter.hasNext() ) {
        buffer.append( iter.next() );
        buffer.append( ";" );
      }
    }
    // A button set through setTimeout without a later timeout value would use -1. setTimeout
    // always stores a non-negative value.
    if ( submitTimeoutButton != null ) {
      buffer.append( "setTimeout( 'timeOut()', " );
      buffer.append( timeout );
      buffer.append( " );" );
    }
    if ( buffer.length() > 0 ) {
      body.setOnLoad( buffer.toString() );
    }
  }
  
  /**
   * Returns the title of the document.
   * 
   * @return the title for the document
   */
  public String getMajorTitle() {
    return majorTitle;
  }
  
  /**
   * Set the height and width of the preview frame-desktop frameset.
   * 
   * @param aReddotDebugHeight height of desktop frame
   * @param aReddotDebugWidth width of desktop
   */
  public void setReddotDebugSize( int aReddotDebugHeight, int aReddotDebugWidth ) {
    reddotDebugHeight = aReddotDebugHeight;
    reddotDebugWidth = aReddotDebugWidth;
  }
  
  private void appendLockedParameter( HtmlHeadNode head ) {
    // Every frameset page declares these lock variables and the key handler, so the frames'
    // scripts can rely on them existing in the top document.
    CisResourceBundle rsrc = session.getResourceBundle();
    HtmlScriptNode script = new HtmlScriptNode( JAVA_SCRIPT );
    StringBuilder buffer = new StringBuilder();
    buffer.append( "var locked = false;\n" ); //$NON-NLS-1$
    buffer.append( "var lockedTime = " ).append( getLockedTime() ).append( ";\n" ); //$NON-NLS-1$ //$NON-NLS-2$
    buffer.append( "var lockedMessage = '" ).append( rsrc.get( "pmtRepeatLock" ) ).append( "';\n" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    buffer.append( "var helpWindow=null;\n" ); //$NON-NLS-1$
    script.addScriptCode( buffer.toString() );
    head.appendChild( script );
    head.appendChild( setButtonFX() );
  }
  
  /**
   * The property is given in seconds and returned in milliseconds: "45" gives 45000. A missing or
   * non-numeric value is logged and the default of 30000 is kept.
   */
  private String getLockedTime() {
    String lockedTimeStr = SysProp.getProperty( "reddot.gui.repeatlock" );
    int lockedTime = 30000;
    try {
      // Multiplying after the parse means a parse failure never multiplies the default.
      lockedTime = Integer.parseInt( lockedTimeStr );
      lockedTime *= 1000;
    } catch ( Exception e ) {
      logLogger.info( "", e, new Object[0] ); //$NON-NLS-1$
    }
    return Integer.toString( lockedTime );
  }
  
  private String getFrameset_cms( final String webletInfo, final String webletName, boolean isPopup ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    
    HtmlFramesetNode outerFrameset = doc.createFrameset();
    HtmlFramesetNode mainFrameset = outerFrameset.createFrameset();
    
    HtmlFrameNode controlFrame = createFrame( outerFrameset, session, Frame.CONTROL, getControlUrl( webletName ) );
    
    String url = WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" );
    if ( desktopAnchor != null ) {
      url += "#" + desktopAnchor; //$NON-NLS-1$
    }
    HtmlFrameNode desktopFrame = createFrame( mainFrameset, session, Frame.DESKTOP, url );
    HtmlFrameNode buttonsFrame = null;
    if ( !isPopup ) {
      buttonsFrame = createFrame( mainFrameset, session, Frame.BUTTONS, WebletSessionUtils.buildUrl( session, webletName, "frame/buttons" ) );
    }
    
    // The main area takes all the width, and the control frame sits in a hidden zero-width column.
    outerFrameset.setCols( "*, 0" );
    outerFrameset.setBorder( BORDER_SIZE );
    outerFrameset.setFrameSpacing( 0 );
    outerFrameset.setFrameBorder( false );
    
    // The popup variant has no buttons frame, so the second row is 0.
    mainFrameset.setRows( isPopup ? "*, 0" : "*, 45" );
    mainFrameset.setBorder( BORDER_SIZE );
    mainFrameset.setFrameSpacing( 0 );
    mainFrameset.setFrameBorder( false );
    
    if ( !isPopup ) {
      buttonsFrame.setName( Frame.BUTTONS );
      buttonsFrame.setBorder( BORDER_SIZE );
      buttonsFrame.setFrameBorder( false );
      buttonsFrame.setNoResize();
      buttonsFrame.setMarginHeight( 0 );
      buttonsFrame.setMarginWidth( 0 );
      buttonsFrame.setScrolling( false );
    }
    
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( false );
    desktopFrame.setNoResize();
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    return doc.toString();
  }
  
  public void mustReloadNavigation( boolean reload ) {
    mustReloadNavigation = reload;
  }
  
  public void mustReloadSection( boolean reload ) {
    mustReloadSection = reload;
  }
  
  public String getSectionFrame( final String webletInfo ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "section.css" );
    WebFormElementUtils.setScriptBlob( session, head, "section.js" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    // Internal form construction.
    HtmlFormNode form = new HtmlFormNode();
    body.appendChild( form );
    form.setMethod( "post" );
    form.setName( "ioForm" );
    form.setAction( WebletSessionUtils.buildUrl( session, "xwm", "section" ) );
    form.setTarget( Frame.CONTROL );
    // Login and CMS popup pages show only the background. All others get the section tabs plus the
    // button and token hidden fields, because the section form posts on its own into the control
    // frame.
    if ( framesetType == FrameSetType.LOGIN || framesetType == FrameSetType.CMS_POPUP ) {
      // background image from top in pop ups.
      body.setClass( "topPop" );
    } else {
      body.setClass( "top" );
      HtmlNode table = getSectionTable();
      form.appendChild( table );
      
      // Add the hidden fields to the form
      form.appendChild( new WebFormHiddenField( "button", "btExec" ).getHtmlNode() );
      form.appendChild( new WebFormHiddenField( "txDialogToken", "#rde1738token#" ).getHtmlNode() );
    }
    
    return doc.toString();
  }
  
  /*
   * The online help button in the header.
   */
  private HtmlNode getOnlineHelpAction() {
    CisResourceBundle rsrc = session.getResourceBundle();
    String helpTooltip = rsrc.get( "btnHelp" ); //$NON-NLS-1$
    // The help URL includes the dialog token placeholder, and the image anchor opens it through
    // onlineHelpWindow.
    final WebFormImageAnchor imageAnchor = new WebFormImageAnchor( session, WebletSessionUtils.buildUrl( session, webletName, "online help", new String[][] { {
        "txHelpID", helpID }, DialogToken.REQUESTPARAMETERPLACEHODLER } ), "help", helpTooltip, "onlineHelpWindow", rsrc.get( "btnHelp" ) );
    imageAnchor.setWriteProtect( WebFormElement.WriteProtect.OFF );
    imageAnchor.setWithBorder( false );
    imageAnchor.addAttribute( "tabIndex", "0" );
    return imageAnchor.getHtmlNode();
  }
  
  /*
   * return the HTML content for the online help button in the buttons frame.
   */
  private HtmlNode getOnlineHelp() {
    CisResourceBundle rsrc = session.getResourceBundle();
    String helpTooltip = rsrc.get( "btnHelp" ); //$NON-NLS-1$
    // In contrast to the header variant, this URL is built without the dialog token placeholder.
    WebFormImageAnchor anc = new WebFormImageAnchor( session, WebletSessionUtils.buildUrl( session, webletName, "online help", new String[] { "txHelpID", helpID } ), "help", helpTooltip, "onlineHelpWindow", rsrc.get( "btnHelp" ) );
    return anc.getHtmlNode();
  }
  
  /*
   * The "Log out" button.
   */
  private HtmlNode getLogOutAction() {
    CisResourceBundle rsrc = session.getResourceBundle();
    String logOutTooltip = rsrc.get( "btnLogoff" ); //$NON-NLS-1$
    MenuContext context = getMenuContext();
    HtmlNode result;
    // With active navigation the logout is a remote-submit image link. Otherwise it is a plain
    // action button named "logout".
    if ( context.isNavigationActive() ) {
      final WebFormImageAnchor imageAnchor = new WebFormImageAnchor( session, WebletSessionUtils.buildUrl( session, "iauth", "logoff", DialogToken.REQUESTPARAMETERPLACEHODLER ), "logout", logOutTooltip,
          "remoteSubmit", rsrc.get( "btnLogoff" ) );
      imageAnchor.setWithBorder( false );
      imageAnchor.setWriteProtect( WebFormElement.WriteProtect.OFF );
      imageAnchor.addAttribute( "tabIndex", "0" );
      result = imageAnchor.getHtmlNode();
    } else {
      WebFormAction button = new WebFormAction( session, "logout", null, rsrc.get( "btnLogoff" ), ( String[][] ) null, rsrc.get( "btnLogoff" ) );
      button.setWithBorder( false );
      button.setWriteProtect( WebFormElement.WriteProtect.OFF );
      result = button.getHtmlNode();
    }
    return result;
  }
  
  /*
   * The settings button.
   */
  private HtmlNode getSettingAction() {
    CisResourceBundle rsrc = session.getResourceBundle();
    MenuContext context = getMenuContext();
    HtmlNode result;
    // Same split as logout: an image link to the password page when navigation is active,
    // otherwise a "settings" action button.
    if ( context.isNavigationActive() ) {
      final WebFormImageAnchor imageAnchor = new WebFormImageAnchor( session, WebletSessionUtils.buildUrl( session, "xwm", "password", DialogToken.REQUESTPARAMETERPLACEHODLER ), "settings", rsrc.get( "lblSettings" ),
          "remoteSubmit", rsrc.get( "lblSettings" ) );
      imageAnchor.setWithBorder( false );
      imageAnchor.addAttribute( "tabindex", "0" );
      result = imageAnchor.getHtmlNode();
    } else {
      WebFormAction button = new WebFormAction( session, "settings", null, rsrc.get( "lblSettings" ), ( String[][] ) null, rsrc.get( "lblSettings" ) );
      button.setWithBorder( false );
      result = button.getHtmlNode();
    }
    return result;
  }
  
  /*
   * The status line content in the footer.
   */
  public String getStatusFrame( final String webletInfo ) {
    CisResourceBundle rsrc = session.getResourceBundle();
    // The session's selected project takes priority, and the default project is used as a
    // fallback.
    String project = ( String ) session.getValue( "xmaps.project.id" );
    if ( project == null ) {
      project = ( String ) session.getValue( "pfs.xmaps.default.project" );
    }
    MenuContext context = getMenuContext();
    
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    head = WebFormElementUtils.createHeader( head, webletInfo );
    WebFormElementUtils.setStyleSheetBlob( session, head, "status.css" );
    WebFormElementUtils.setScriptBlob( session, head, "status.js" );
    HtmlBodyNode body = new HtmlBodyNode( -1, null );
    doc.appendChild( body );
    
    HtmlTableNode upperTable = new HtmlTableNode( 0, 0, 0, null );
    upperTable.setHeight( 1 );
    upperTable.setWidthInPercent( 100 );
    HtmlTableRowNode upperRow = upperTable.createRow();
    upperRow.createData( new HtmlImageNode( WebFormElementUtils.buildSource( session, "image.pixel" ), null ) );
    
    HtmlTableNode table = new HtmlTableNode( 0, 0, 0, null );
    body.appendChild( table );
    table.setHeight( 23 );
    table.setWidthInPercent( 100 );
    table.setAttribute( "color", "#000000" );
    HtmlTableRowNode row = table.createRow();
    // show limited developer license string in status line.
    if ( ( Startup.getDiscoverSingleton().get( ServerLicenses.class ) ).hasLimitedDeveloperLicense() ) {
      String isDeveloperLicense = rsrc.get( "hflIsDeveloperLicense" );
      setStatusInfo( session, row, isDeveloperLicense, null, "status_bg_middle" );
      setStatusInfo( session, row, null, "status_button_separator", "status_bg_middle" );
    }
    setStatusInfo( session, row, rsrc.get( "lblUser" ) + ": " + session.getSessionUserData().getUser().getLogin(), null, "status_bg_middle" );
    setStatusInfo( session, row, null, "status_button_separator", "status_bg_middle" );
    
    // A null status_project shows the session project. An empty string hides the project entry.
    // Any other value replaces it verbatim.
    if ( status_project == null ) {
      if ( project != null ) {
        setStatusInfo( session, row, rsrc.get( "lblProject" ) + ": " + project, null, "status_bg_middle" );
        setStatusInfo( session, row, null, "status_button_separator", "status_bg_middle" );
      }
    } else if ( status_project.length() > 0 ) {
      setStatusInfo( session, row, status_project, null, "status_bg_middle" );
      setStatusInfo( session, row, null, "status_button_separator", "status_bg_middle" );
    }
    setBreadcrumbNavigation( session, row, rsrc );
    // Create space.
    HtmlTableDataNode nodeData = setStatusInfo( session, row, null, "image.pixel", "status_bg_middle" );
    nodeData.setMaxWidth();
    // Create separator and right background:
    setStatusInfo( session, row, null, "status_separator", null );
    setStatusInfo( session, row, null, "status_bg_middle_view", null );
    
    String previewUrl = null;
    String buttonTitle = "";
    // The preview button appears only in the project section. It starts a preview when navigation
    // is active and no preview runs, and ends the preview from the ireddot weblet. Otherwise the
    // URL stays null and getStatusButton draws a non-clickable image.
    if ( "project".equals( context.getSectionName() ) ) { //$NON-NLS-1$
      if ( context.isNavigationActive() && !context.isPreview() ) {
        previewUrl = WebletSessionUtils.buildUrl( session, "xwm", "preview", new String[] { "txDialogToken", "#rde1738token#" } );
        buttonTitle = rsrc.get( "btnPreview" ); //$NON-NLS-1$
      } else {
        if ( context.isPreview() && "ireddot".equals( webletName ) ) { //$NON-NLS-1$ 
          previewUrl = WebletSessionUtils.buildUrl( session, "xwm", "end preview", new String[] { "txDialogToken", "#rde1738token#" } );
          buttonTitle = rsrc.get( "btnBack" ); //$NON-NLS-1$ 
        }
      }
    }
    getStatusButton( row, previewUrl, buttonTitle, "image.action.view_button_preview" );
    return doc.toString();
  }
  
  /*
   * Add image if text is null otherwise add text, background is set if != null.
   */
  private HtmlTableDataNode setStatusInfo( Requestor session, HtmlTableRowNode row, String text, String imgUrl, String background ) {
    HtmlTableDataNode nodeData;
    if ( text != null ) {
      nodeData = row.createData( ( HtmlNode ) new HtmlNode( "NOBR" ).append( text ) );
      nodeData.setClass( "ioWebFormStatusTab" );
    } else {
      nodeData = row.createData( new HtmlImageNode( WebFormElementUtils.buildSource( session, imgUrl ), null ) );
    }
    if ( background != null ) {
      nodeData.setAttribute( "background", WebFormElementUtils.buildSource( session, background ) );
    }
    nodeData.setNoClosingIndent( true );
    nodeData.setNoOpeningIndent( true );
    return nodeData;
  }
  
  /*
   * Creates an image button in the last column of the status line.
   */
  private HtmlTableDataNode getStatusButton( HtmlTableRowNode row, String url, String title, String image ) {
    HtmlNode node = getStatusButton( session, url, title, image );
    // Add separator and image button to the status line:
    HtmlTableDataNode dataNode = row.createData( node );
    dataNode.setAttribute( "background", WebFormElementUtils.buildSource( session, "status_bg_middle_view" ) );
    dataNode.setAttribute( "style", "padding-right: 10px;" );
    dataNode.setNoClosingIndent( true );
    dataNode.setNoOpeningIndent( true );
    dataNode.setVAlign( 1 );
    dataNode.setHAlign( 2 );
    return dataNode;
  }
  
  /**
   * Returns the status preview or end preview button.
   * 
   * @param session a WebletSession.
   * @param url the url
   * @param title the title of the button tooltip
   * @param image the image
   * @return the button node
   */
  public static HtmlNode getStatusButton( Requestor session, String url, String title, String image ) {
    HtmlNode node;
    // With a URL the result is a rollover image link with the fixed ID "status_preview". With a
    // null URL it is a static image.
    if ( url != null ) {
      WebFormImageAnchor anch = new WebFormImageAnchor( session, url, image, title );
      anch.setImageID( "status_preview" );
      node = anch.getHtmlNode();
      node.setAttribute( "onmouseover", "btnMouseOver( 'status_preview','" + WebFormElementUtils.buildSource( session, image ) + "');" );
      node.setAttribute( "onmouseout", "btnMouseOut( 'status_preview','" + WebFormElementUtils.buildSource( session, image ) + "');" );
    } else {
      WebFormImage img = new WebFormImage( session, WebFormElementUtils.buildSource( session, image ), title );
      node = img.getHtmlNode();
    }
    return node;
  }
  
  /**
   * Add breadcrumb navigation.
   * 
   * @param aSubjectKey - subject key
   * @param aObjName - object name
   */
  @Override
  public void addToBreadcrumbNavigation( String aSubjectKey, String aObjName ) {
    // A null subject key clears both values, so an object name is never kept without its key.
    if ( aSubjectKey != null ) {
      this.subjectKey = aSubjectKey;
      this.objName = aObjName;
    } else {
      this.subjectKey = null;
      this.objName = null;
    }
  }
  
  /**
   * Set bread crumb status from session to this form.
   * 
   * @param requestor a Requestor
   */
  public void setPreviewBreadcrumb( Requestor requestor ) {
    // Copies breadcrumb and project status from the form stored in the session into this form. The
    // requestor must be a WebletSession.
    WebletSession aSession = ( WebletSession ) requestor;
    WebForm oldWebForm = aSession.getIdeaSessionData().getWebForm();
    if ( oldWebForm != null ) {
      oldWebForm.setOldBreadcrumb( this );
    }
  }
  
  /**
   * Set old bread crumbs from this form to requester form.
   * 
   * @param webForm the new web form.
   */
  @Override
  public void setOldBreadcrumb( WebForm webForm ) {
    // The transfer runs in the opposite direction to the method name's reading: the other form
    // receives this form's values.
    webForm.addToBreadcrumbNavigation( subjectKey, objName );
    webForm.setStatusProject( status_project );
  }
  
  /**
   * An empty or null object name is shown as "[]". The subject key is a resource bundle key, not
   * display text.
   */
  private void setBreadcrumbNavigation( Requestor session, HtmlTableRowNode row, CisResourceBundle rsrc ) {
    if ( subjectKey != null ) {
      String displayName = "[]";
      if ( !BasicStringTool.isEmptyString( objName ) ) {
        displayName = objName;
      }
      setStatusInfo( session, row, rsrc.get( subjectKey ) + ": " + displayName, null, "status_bg_middle" );
      setStatusInfo( session, row, " | ", null, "status_bg_middle" );
    }
  }
  
  /**
   * Set the project name.
   * 
   * @param val - project name.
   */
  @Override
  public void setStatusProject( String val ) {
    status_project = val;
  }
  
  /**
   * Returns the menu context belonging to this webform.
   * 
   * @return the menu context
   */
  public MenuContext getMenuContext() {
    MenuContext context = ( MenuContext ) session.getIdeaSessionData().getContext( IdeaSessionData.Context.MENU );
    // With no menu context in the session, one is forced into existence so the header and status
    // code never get null.
    if ( context == null ) {
      // Create a dummy context.
      context = WebmasterMenuUtils.forceMenuContext( session );
    }
    return context;
  }
  
  /**
   * Reloads only the navigation and the desktop frames.
   */
  public void reloadMedia() {
    // Reloads only navigation and desktop, and cancels a pending frameset reload.
    mustReloadNavigation = true;
    mustReloadSection = false;
    mustReloadDesktop = true;
    mustReloadStatus = false;
    mustReloadButtons = false;
    mustReloadFrameSet = false;
  }
  
  /*
   * Create the frameset with navigation, desktop and optional buttons frames.
   */
  public String getFrameset_otsc( final String webletInfo, final String webletName ) {
    HtmlDocumentNode doc = new HtmlDocumentNode();
    HtmlHeadNode head = doc.createHead();
    
    boolean withButtons = true;
    if ( framesetType == FrameSetType.OTSC_2 ) {
      withButtons = false;
    }
    
    head.createTitle( "OpenText Delivery Server" ); //$NON-NLS-1$
    head = WebFormElementUtils.createHeader( head, webletInfo );
    appendLockedParameter( head );
    HtmlFramesetNode mainFrameset = doc.createFrameset();
    HtmlFrameNode navigationFrame = createFrame( mainFrameset, session, Frame.NAVIGATION, WebletSessionUtils.buildUrl( session, webletName, "frame/navigation" ) );
    HtmlFrameNode separatorFrame = createFrame( mainFrameset, session, Frame.SEPARATOR, WebletSessionUtils.buildUrl( session, webletName, "frame/separator" ) );
    HtmlFramesetNode workFrameset = mainFrameset.createFrameset();
    HtmlFrameNode controlFrame = createFrame( mainFrameset, session, Frame.CONTROL, getControlUrl( webletName ) );
    HtmlFrameNode desktopFrame = createFrame( workFrameset, session, Frame.DESKTOP, WebletSessionUtils.buildUrl( session, webletName, "frame/desktop" ) );
    HtmlFrameNode buttonsFrame = null;
    if ( withButtons ) {
      buttonsFrame = createFrame( workFrameset, session, Frame.BUTTONS, WebletSessionUtils.buildUrl( session, webletName, "frame/buttons" ) );
    }
    // There is no header or status here. Columns are navigation 250, separator 18, work area, and
    // a hidden control column.
    mainFrameset.setCols( "250, 18, *, 0" );
    mainFrameset.setBorder( BORDER_SIZE );
    mainFrameset.setFrameSpacing( 0 );
    mainFrameset.setFrameBorder( false );
    workFrameset.setRows( withButtons ? "*, 45" : "*, 0" );
    workFrameset.setBorder( BORDER_SIZE );
    workFrameset.setFrameSpacing( 0 );
    workFrameset.setFrameBorder( false );
    navigationFrame.setName( Frame.NAVIGATION );
    navigationFrame.setBorder( BORDER_SIZE );
    navigationFrame.setFrameBorder( false );
    navigationFrame.setNoResize();
    navigationFrame.setMarginHeight( 0 );
    navigationFrame.setMarginWidth( 0 );
    navigationFrame.setScrolling( "auto" ); //$NON-NLS-1$
    separatorFrame.setName( Frame.SEPARATOR );
    separatorFrame.setBorder( BORDER_SIZE );
    separatorFrame.setFrameBorder( false );
    separatorFrame.setNoResize();
    separatorFrame.setMarginHeight( 0 );
    separatorFrame.setMarginWidth( 0 );
    if ( buttonsFrame != null ) {
      buttonsFrame.setName( Frame.BUTTONS );
      buttonsFrame.setBorder( BORDER_SIZE );
      buttonsFrame.setFrameBorder( false );
      buttonsFrame.setNoResize();
      buttonsFrame.setMarginHeight( 0 );
      buttonsFrame.setMarginWidth( 0 );
      buttonsFrame.setScrolling( false );
    }
    desktopFrame.setName( Frame.DESKTOP );
    desktopFrame.setBorder( BORDER_SIZE );
    desktopFrame.setFrameBorder( false );
    desktopFrame.setNoResize();
    desktopFrame.setMarginHeight( 0 );
    desktopFrame.setMarginWidth( 0 );
    controlFrame.setName( Frame.CONTROL );
    controlFrame.setBorder( BORDER_SIZE );
    controlFrame.setFrameBorder( false );
    controlFrame.setNoResize();
    controlFrame.setScrolling( false );
    return doc.toString();
  }
  
  /**
   * Sets the body attribute. For example 'style' with value “overflow: auto;”.
   * 
   * @param attrName the attribute name
   * @param attrValue the attribute value
   */
  public void setBodyAttribute( String attrName, String attrValue ) {
    // Pairs with a null name or value are ignored. A repeated name overwrites the earlier value.
    if ( attrName != null && attrValue != null ) {
      if ( bodyAttr == null ) {
        bodyAttr = new HashMap<String, String>();
      }
      bodyAttr.put( attrName, attrValue );
    }
  }
  
  /**
   * Sets a script node to the head node of the web form.
   * 
   * @param node the script node
   */
  public void setScriptNode( HtmlNode node ) {
    scriptNode = node;
  }
  
  /**
   * Every frame URL gets the dialog token for its frame before the frame is attached to the parent
   * node.
   */
  private HtmlFrameNode createFrame( HtmlNode htmlNode, WebletSession session, Frame frame, String aSource ) {
    String url = WebFormUtils.appendDialogToken( session, frame, aSource );
    HtmlFrameNode frameNode = new HtmlFrameNode( url );
    htmlNode.appendChild( frameNode );
    return frameNode;
  }
  
  private HtmlNode getSectionTable() {
    CisResourceBundle rsrc = session.getResourceBundle();
    MenuContext context = WebmasterMenuUtils.forceMenuContext( session );
    WebFormTable table = new WebFormTable( session );
    table.setWriteProtect( WebFormElement.WriteProtect.OFF );
    table.setWidthInPercent( 100 );
    table.setCellSpacing( 0 );
    table.setCellPadding( 0 );
    table.setHeight( 27 );
    // all menu sections depending on the user roles
    boolean projectAdminRole = session.getIdeaSessionData().isProjectAdminRole();
    for ( int i = 0, len = MENU_SECTION.length; i < len; i++ ) {
      createSectionItem( session, context, table, MENU_SECTION[i], projectAdminRole, rsrc );
    }
    WebFormTableCell cell = table.createAndAppendCell( new WebFormSpace( session, "main_bg_middle", true ) );
    cell.setNoClosingIndent( true );
    cell.setNoOpeningIndent( true );
    cell = table.createAndAppendCell( new WebFormSpace( session, "main_separator", true ) );
    cell.setNoClosingIndent( true );
    cell.setNoOpeningIndent( true );
    WebFormTable prjTable = new WebFormTable( session );
    prjTable.setCellSpacing( 0 );
    prjTable.setCellPadding( 0 );
    prjTable.createAndAppendCell( rsrc.get( "lblProject" ) + ":", "ioWebFormSectionText" );
    prjTable.createAndAppendCell( new WebFormSpace( session, 5, null ) );
    prjTable.createAndAppendCell( getProjectSelectBox( session, context, rsrc ) );
    cell = table.createAndAppendCell( prjTable );
    cell.setBackground( WebFormElementUtils.buildSource( session, "main_right" ) );
    cell.setHAlign( 2 );
    cell.setMaxWidth();
    // Fields of the section table are collected into the additional fields of the form stored in
    // the session, not necessarily this form.
    table.getInputFields( session.getIdeaSessionData().getWebForm().getAdditionalFields(), null );
    return table.getHtmlNode();
  }
  
  private void createSectionItem( WebletSession session, MenuContext context, WebFormTable table, String name, boolean projectAdminRole, CisResourceBundle rsrc ) {
    if ( NavigationMenuHelper.getMenuAttribute( name ) != null ) {
      String imageSuffix = getImageSuffix( context, name );
      boolean withOutProject = context.getProject() == null && "project".equals( name );
      String title = getSectionTitle( name );
      WebFormTableCell cell;
      // A section is drawn as plain text instead of a link when the user has the project-admin
      // role, when it is the project section without a project, when it is the current section,
      // when navigation is inactive, or when the licence check fails.
      if ( projectAdminRole || withOutProject || name.equals( context.getSectionName() ) || !context.isNavigationActive() || !checkLicence( name ) ) {
        // Only an empty suffix is turned into "_disabled". The "_active" suffix of the current
        // section is kept.
        if ( BasicStringTool.isEmptyString( imageSuffix ) ) {
          imageSuffix = "_disabled";
        }
        createLinkCell( table, name, imageSuffix );
        cell = table.createAndAppendCell( rsrc.get( title ), "ioWebFormSectionTab" );
        cell.setId( name );
        // The current section is drawn white only while navigation is inactive. Otherwise plain
        // text is black.
        if ( name.equals( context.getSectionName() ) && !context.isNavigationActive() ) {
          cell.setStyle( "COLOR: #FFFFFF;" );
        } else {
          cell.setStyle( "COLOR: #000000;" );
        }
      } else {
        createLinkCell( table, name, imageSuffix );
        String url = WebletSessionUtils.buildUrl( session, "xwm", "call section", new String[][] { { "txMenu", name }, DialogToken.REQUESTPARAMETERPLACEHODLER } );
        WebFormAnchor anch = new WebFormAnchor( url, rsrc.get( title ) );
        cell = table.createAndAppendCell( anch, "ioWebFormSectionTab" );
        cell.setId( name );
        cell.setNodeAttribute( "onmouseover", "btnMouseOver('" + name + "','" + WebFormElementUtils.buildSource( session, "main_button" ) + "');" );
        cell.setNodeAttribute( "onmouseout", "btnMouseOut('" + name + "','" + WebFormElementUtils.buildSource( session, "main_button" ) + "');" );
      }
      cell.setBackground( WebFormElementUtils.buildSource( session, "main_button_middle" + imageSuffix ) );
      cell.setHeight( 27 );
      cell.setNoBreak();
      WebFormImage image = new WebFormImage( session, "main_button_right" + imageSuffix, null, true );
      image.setID( name + "_R" );
      cell = table.createAndAppendCell( image );
      cell.setHeight( 27 );
      cell.setWidth( 4 );
      cell.setNoClosingIndent( true );
      cell.setNoOpeningIndent( true );
    }
  }
  
  private String getSectionTitle( String name ) {
    String title = "";
    Attribute attr = NavigationMenuHelper.getMenuAttribute( name );
    if ( attr != null ) {
      title = attr.getValue();
    }
    return title;
  }
  
  private void createLinkCell( WebFormTable table, String name, String imageSuffix ) {
    WebFormImage image = new WebFormImage( table.getWebletSession(), "main_button_left" + imageSuffix, null, true );
    image.setID( name + "_L" );
    WebFormTableCell cell = table.createAndAppendCell( image );
    cell.setHeight( 27 );
    cell.setWidth( 4 );
    cell.setNoClosingIndent( true );
    cell.setNoOpeningIndent( true );
  }
  
  /**
   * "_disabled" overrides "_active": with navigation inactive, even the current section looks
   * disabled.
   */
  private String getImageSuffix( MenuContext context, String name ) {
    String result = "";
    if ( !context.isNavigationActive() ) {
      result = "_disabled";
    } else if ( name.equals( context.getSectionName() ) ) {
      result = "_active";
    }
    return result;
  }
  
  private WebFormSelect getProjectSelectBox( WebletSession session, MenuContext context, CisResourceBundle rsrc ) {
    IdeaSessionData sessionData = session.getIdeaSessionData();
    String project = ( String ) session.getValue( "xmaps.project.id" );
    String defProject = ProjectPropertyUtils.getDefaultProject();
    if ( defProject != null ) {
      context.setDefaultProject( defProject );
    }
    // The project is resolved in order: session value, then context project, then default project.
    // The result may still be null.
    if ( project == null ) {
      project = context.getProject();
    }
    if ( project == null ) {
      project = defProject;
    }
    WebFormSelect selectBox = new WebFormSelect( session, PARAM_PROJECT, project == null ? "" : project );
    
    // Project names come from a HashSet, so their order is arbitrary unless sorted below. Project
    // admins get no sort.
    for ( String prjName : getProjectSet( sessionData ) ) {
      WebFormSelectOption selOption = selectBox.addOption( prjName );
      if ( prjName.equals( defProject ) ) {
        selOption.setStyle( "background-color:#d5d5d5;" ); //$NON-NLS-1$
      }
    }
    
    // The import and new-project entries are each inserted at the top, so the one inserted last
    // (new project) comes first.
    if ( !ThreadCenter.isReadOnly() && !sessionData.isProjectAdminRole() ) {
      selectBox.sort( new WebFormSelectComparator( 1, false, session.getGuiLocale() ) );
      WebFormSelectOption selOption = new WebFormSelectOption( session, "#", rsrc.get( "optImportProject" ), null, false ); //$NON-NLS-1$
      selOption.setStyle( "background-color:#FFFFB3;" ); //$NON-NLS-1$
      selectBox.addToFirstChild( selOption );
      selOption = new WebFormSelectOption( session, "", rsrc.get( "optNewProject" ), null, false ); //$NON-NLS-1$
      selOption.setStyle( "background-color:#FFFFB3;" ); //$NON-NLS-1$
      selectBox.addToFirstChild( selOption );
    }
    selectBox.setWriteProtect( WebFormElement.WriteProtect.OFF );
    // With no project, a blank first option is added so that nothing looks selected.
    if ( project == null ) {
      WebFormSelectOption selOption = new WebFormSelectOption( session, "", "", null, false );
      selectBox.addToFirstChild( selOption );
    }
    if ( context.isNavigationActive() ) {
      selectBox.setEventHandler( "onChange", "iframeSubmit", new String[] { "'btSelectproject'", "' '" }, true );
    } else {
      selectBox.setDisable();
    }
    
    return selectBox;
  }
  
  private boolean checkLicence( String name ) {
    boolean result = true;
    // Only the social_media section is licence-checked. Every other name passes.
    if ( "social_media".equals( name ) ) {
      // criteria for the social media activity
      result = ( Startup.getDiscoverSingleton().get( ServerLicenses.class ) ).hasLicenseModule( "HTRE", System.currentTimeMillis() );
      if ( result ) {
        result = NavigationMenuHelper.isSocialMediaActive();
      }
    }
    return result;
  }
  
  /*
   * Returns the currently available projects for the current session depending on the context and the user role set.
   */
  private Set<String> getProjectSet( IdeaSessionData sessionData ) {
    Set<String> result = new HashSet<String>();
    // Project admins see only projects that exist and are also in their admin list.
    if ( sessionData.isProjectAdminRole() ) {
      List<String> projectFromRole = sessionData.getProjectAdminList();
      for ( String prjName : ProjectPropertyUtils.getProjectNames() ) {
        if ( projectFromRole.contains( prjName ) ) {
          result.add( prjName );
        }
      }
    } else {
      result.addAll( ProjectPropertyUtils.getProjectNames() );
    }
    return result;
  }
  
  /*
   * Returns a script node with a key handler that opens the online help for key code 113.
   */
  private HtmlNode setButtonFX() {
    // The handler opens the online help for key code 113 and returns false so the browser does not
    // also handle the key.
    final String scriptStr = "function buttonFX(keyAction) {\n" + "  if(keyAction==113){\n" + "      self.ioWebFormHeader.onlineHelp();\n"
        + "      return false;\n" + "  }\n" + "}\n";
    WebFormScript script = new WebFormScript( scriptStr );
    return script.getHtmlNode();
  }
  
  /*
   * JavaScript for online help in the header row.
   */
  private HtmlNode setOnlineHelpFunction() {
    // The help ID is read now. A later addOnlineHelp call does not change a header that has
    // already been rendered.
    String url = WebletSessionUtils.buildUrl( session, webletName, "online help", new String[] { "txHelpID", helpID } );
    final String scriptStr = "function " + "onlineHelp" + "() {\n" // $NON-NLS-0$
        + "  onlineHelpWindow('" + url + "');\n" // $NON-NLS-1$
        + "}\n"; //$NON-NLS-1$
    WebFormScript script = new WebFormScript( scriptStr );
    return script.getHtmlNode();
  }
  
  /**
   * Returns the contents of the additional fields.
   * 
   * @return a List of WebFormElements
   */
  @Override
  public List<WebFormElement> getAdditionalFields() {
    return additionalFields;
  }
  
  /**
   * Has been set the next step to reload the frameset at all for a new frameset type.
   * 
   * @param mustReloadFrameSet the mustReloadFrameSet to set
   */
  public void setMustReloadFrameSet( boolean mustReloadFrameSet ) {
    this.mustReloadFrameSet = mustReloadFrameSet;
  }
  
}
