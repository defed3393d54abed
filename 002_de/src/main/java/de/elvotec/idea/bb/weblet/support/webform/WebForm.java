package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.FrameSetType;
import de.elvotec.mlsupport.ml.html.HtmlAnchorNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A dialog form of the administration user interface: its title, desktop, actions, hidden
 * fields and the frames it is rendered into. Implemented by {@link WebFormImpl}.
 */
public interface WebForm extends Serializable {

  /** @return the session (requestor) the form belongs to */
  Requestor getSession();

  /** Sets the weblet and weblet action the form submits to. */
  void setAction( String aWebletName, String aWebletAction );

  /** @return the name of the weblet the form submits to */
  String getWebletName();

  /** Adds a division element to the form. */
  void setElementDIV( WebFormDIV divElement );

  /** Sets the anchor the desktop frame jumps to. */
  void setDesktopAnchor( String aAnchor );

  /** Sets the id of the element that gets the focus. */
  void setActiveElement( String elementId );

  /** @return whether an element to get the focus is set */
  boolean hasActiveElement();

  /** Sets the id of the online help of the form. */
  void addOnlineHelp( String aHelpId );

  /** Adds an element to the right-hand actions. */
  void addToRightActions( WebFormElement anElement );

  /** Marks the desktop to be reloaded. */
  void reloadDesktop();

  /** Creates a window with the given title on the desktop. */
  WebFormWindow createWindow( String aTitle );

  /** Adds a hidden field with the given name and value. */
  void addHiddenField( String aName, String aValue );

  /** @return the HTML of the control frame */
  String getControlFrame();

  /** Adds a row with a spacer image to the given table. */
  HtmlTableRowNode setRow( HtmlTableNode table, String aImage, String css, boolean rowTop, String rowH, int imageH, int imageW, int colSpan, int td_W );

  /** @return the anchor of the next tabulator, or null */
  HtmlAnchorNode getNextTabulator();

  /** @return a short description of the form for log output */
  String getStringForLog();

  /** @return the input fields of the form */
  Collection<WebFormElement> getInputFields();

  /** @return the names of the input fields whose name contains the given part */
  Set<String> getInputFieldsWithName( String subName );

  /** Sets the frameset type of the form. */
  void setFramesetType( FrameSetType aType );

  /** @return the frameset type of the form */
  FrameSetType getFramesetType();

  /** @return whether the frameset must be reloaded */
  boolean isReloadFrameSet();

  /** Changes the frameset type and marks the frameset to be reloaded if it differs. */
  void updateFrameset( FrameSetType aType );

  /** @return the script that changes the frameset */
  String getChangedFrameSet();

  /** Adds an entry to the breadcrumb navigation. */
  void addToBreadcrumbNavigation( String aSubjectKey, String aObjName );

  /** Takes over the breadcrumb of the given form. */
  void setOldBreadcrumb( WebForm webForm );

  /** Sets the project shown in the status frame. */
  void setStatusProject( String val );

  /** @return the additional fields of the form */
  List<WebFormElement> getAdditionalFields();
}
