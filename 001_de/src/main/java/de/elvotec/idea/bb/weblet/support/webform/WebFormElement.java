package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlTableDataNode;
import de.elvotec.mlsupport.ml.html.HtmlTableNode;
import de.elvotec.mlsupport.ml.html.HtmlTableRowNode;
import de.elvotec.util.Requestor;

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
 * The abstract base class of all web form elements.
 *
 */
@RevisionInfo(revision = "$Revision: 1.70 $", name = "")
public abstract class WebFormElement implements Serializable, WebFormConstants {

  private static final long serialVersionUID = 1154333483990905644L;

  /**
   * Whether an element follows the write protection of its form: ON (the default) lets a
   * write-protected form disable it, OFF keeps it usable, as navigation and section actions must.
   */
  public enum WriteProtect {
    ON, OFF
  }

  public static final String SID_R = "";

  public static final String GUI_LOCALE_R = "<%GUI_LOCALE%>";

  public static final String GUI_LOCALE = "";

  /**
   * The childs elements.
   */
  protected List<WebFormElement> childs;

  private List<EventElement> eventsList;

  private String fieldName;

  private String submitName;

  private String tooltip;

  /**
   * The table's attributes.
   */
  private Map<String, String> attrTable;

  /**
   * The row's attributes.
   */
  private Map<String, String> attrRow;

  /**
   * This flag identify a webFormWindow.
   */
  private boolean typeWebFormWindow;

  /**
   * The session.
   */
  private WebletSession session;

  private boolean noClosingIndent;

  private boolean noOpeningIndent;

  private boolean noTrim;

  private boolean withBorder;

  private WriteProtect writeProtect;

  private static final Map<String, String[]> sourceHashtable;

  static {
    sourceHashtable = new HashMap<String, String[]>();
    // Maps a button name to its image name and resource key of the label
    sourceHashtable.put("cancel", new String[] { "cancel", "btnCancel" });
    sourceHashtable.put("", new String[] { "cancel", "btnNo" });
    sourceHashtable.put("deletebig", new String[] { "delete", "btnDelete" });
    sourceHashtable.put("", new String[] { "", null });
    sourceHashtable.put("standard", new String[] { "", null });
    sourceHashtable.put("reorganize", new String[] { "", null });
    sourceHashtable.put("help", new String[] { "help", "btnHelp" });
    sourceHashtable.put("preventry", new String[] { "previous", null });
    sourceHashtable.put("nextentry", new String[] { "next", null });
    sourceHashtable.put("verity_user", new String[] { "", "butVerityUser" });
    sourceHashtable.put("search", new String[] { "search", "butSearch" });
    sourceHashtable.put("import", new String[] { "import", "butImport" });
    sourceHashtable.put("selectall", new String[] { "select_all", null });
    sourceHashtable.put("deselectall", new String[] { "unselect_all", null });
    sourceHashtable.put("nofallback", new String[] { "", null });
    sourceHashtable.put("verify_user", new String[] { "", null });
    sourceHashtable.put("yes", new String[] { "", null });
  }

  /**
   * Constructs a new webform element.
   */
  public WebFormElement() {
    init();
  }

  /**
   * Constructs a new webForm element with a session.
   *
   * @param aSession
   */
  public WebFormElement(WebletSession aSession) {
    init();
    session = aSession;
  }

  /**
   * Initializes the members.
   */
  private void init() {
    childs = new ArrayList<WebFormElement>();
    eventsList = null;
    fieldName = null;
    submitName = null;
    isWebFormWindow(false);
    session = null;
    noClosingIndent = false;
    noOpeningIndent = false;
    attrTable = null;
    attrRow = null;
    noTrim = false;
    tooltip = null;
    withBorder = true;
    writeProtect = WriteProtect.ON;
  }

  /**
   * Sets whether the element follows the write protection of its form.
   *
   * @param aWriteProtect the write protection
   * @return this element
   */
  public final WebFormElement setWriteProtect(final WriteProtect aWriteProtect) {
    this.writeProtect = aWriteProtect;
    return this;
  }

  /**
   * Returns whether the element follows the write protection of its form.
   *
   * @return the write protection
   */
  public final WriteProtect getWriteProtect() {
    return this.writeProtect;
  }

  /**
   * Stores a table attribute.
   *
   * @param aAttrName
   * @param aAttrValue
   */
  public final void setNodeAttribute(final String aAttrName, final String aAttrValue) {
    if (null != aAttrName && null != aAttrValue) {
      if (null == this.attrTable) {
        this.attrTable = new HashMap<String, String>();
      }
      this.attrTable.put(aAttrName, aAttrValue);
    }
  }

  /**
   *
   * This method sets all the attributes to an HTML node.
   *
   * @param aNode The node in which the attributes will be set.
   */
  public final void setNodeAttribute(final HtmlNode aNode) {
    if (null != this.attrTable) {
      final Iterator<String> it = this.attrTable.keySet().iterator();
      while (it.hasNext()) {
        final String key = it.next();
        aNode.setAttribute(key, this.attrTable.get(key));
      }
    }
  }

  /**
   * Stores a row attribute.
   *
   * @param aAttrName
   * @param aAttrValue
   */
  public final void setRowAttribute(final String aAttrName, final String aAttrValue) {
    if (null != aAttrName && null != aAttrValue) {
      if (null == this.attrRow) {
        this.attrRow = new HashMap<String, String>();
      }
      this.attrRow.put(aAttrName, aAttrValue);
    }
  }

  /**
   *
   * This method sets all the attributes to an HTML node.
   *
   * @param aNode The node in which the attributes will be set.
   */
  public final void setRowAttribute(final HtmlNode aNode) {
    if (null != this.attrRow) {
      final Iterator<String> it = this.attrRow.keySet().iterator();
      while (it.hasNext()) {
        final String key = it.next();
        aNode.setAttribute(key, this.attrRow.get(key));
      }
    }
  }

  /**
   * Adds a child element.
   *
   * @param aWebFormElement
   */
  public final void appendChild(final WebFormElement aWebFormElement) {
    if (null != aWebFormElement) {
      childs.add(aWebFormElement);
    }
  }

  /**
   * Adds an element as the first child.
   *
   * @param aWebFormElement
   */
  public final void addToFirstChild(final WebFormElement aWebFormElement) {
    if (null != aWebFormElement) {
      childs.add(0, aWebFormElement);
    }
  }

  /**
   * Adds a group of child elements.
   *
   * @param webFormElements The webFormElements.
   */
  public final void appendChilds(final WebFormElement[] webFormElements) {
    for (int ptr = 0; ptr < webFormElements.length; ptr++) {
      if (null != webFormElements[ptr]) {
        childs.add(webFormElements[ptr]);
      }
    }
  }

  /**
   * Returns the internal iterator of the childs; it can also be used once in a for-each loop.
   *
   * @return the internal iterator of the childs.
   */
  public final IteratorWrapper<WebFormElement> childIterator() {
    return new IteratorWrapper<WebFormElement>(childs.iterator());
  }

  /**
   * Returns the number of childs.
   *
   * @return the number of childs.
   */
  public final int getChildsSize() {
    return childs.size();
  }

  /**
   * Sets the fieldname.
   *
   * @param aName The name of the input.
   */
  public void setFieldName(final String aName) {
    fieldName = aName;
  }

  /**
   * Returns the field name.
   *
   * @return The name of the input.
   */
  public final String getFieldName() {
    return fieldName;
  }

  /**
   * Sets the submit name.
   *
   * @param aName
   */
  public void setSubmitName(final String aName) {
    submitName = aName;
  }

  /**
   * Returns the submit name.
   *
   * @return the submit name.
   */
  public final String getSubmitName() {
    return submitName;
  }

  /**
   * Set the node indent conditions.
   *
   * @param aFlag True if no closing indent - false otherwise.
   */
  public void setNoClosingIndent(final boolean aFlag) {
    this.noClosingIndent = aFlag;
  }

  /**
   * Returns the node indent conditions.
   *
   * @return True if no closing indent - false otherwise
   */
  public boolean getNoClosingIndent() {
    return this.noClosingIndent;
  }

  /**
   * Set the node indent conditions.
   *
   * @param aFlag True if no opening indent - false otherwise.
   */
  public void setNoOpeningIndent(final boolean aFlag) {
    this.noOpeningIndent = aFlag;
  }

  /**
   * Returns the node indent conditions.
   *
   * @return True if no opening indent - false otherwise
   */
  public boolean getNoOpeningIndent() {
    return this.noOpeningIndent;
  }

  /**
   * Defines if the actual object is a webFormWindow or not.
   *
   * @param isWindow True if the object is a WebFormWindow otherwise false.
   */
  public final void isWebFormWindow(final boolean isWindow) {
    this.typeWebFormWindow = isWindow;
  }

  /**
   * Returns the type of the element.
   *
   * @return True if the element is a window. Otherwise false.
   */
  public final boolean isWebFormWindow() {
    return this.typeWebFormWindow;
  }

  /**
   * Defines the session.
   *
   * @param aSession
   */
  public final void setWebletSession(final WebletSession aSession) {
    this.session = aSession;
  }

  /**
   * Defines the session from a requestor; a requestor that is no weblet session leaves the element
   * without session.
   *
   * @param aRequestor the requestor, may be null
   */
  public final void setRequestor(final Requestor aRequestor) {
    if (aRequestor instanceof WebletSession) {
      this.session = (WebletSession) aRequestor;
    }
    else {
      this.session = null;
    }
  }

  /**
   * Returns the session.
   *
   * @return The session.
   */
  public final WebletSession getWebletSession() {
    return this.session;
  }

  /**
   * Defines the usage of a border.
   *
   * @param aWithBorder True if the border shall be used otherwise false.
   */
  public final void setWithBorder(final boolean aWithBorder) {
    this.withBorder = aWithBorder;
  }

  /**
   * Returns true if the border shall be used otherwise false.
   *
   * @return True if the border shall be used otherwise false.
   */
  public final boolean withBorder() {
    return this.withBorder;
  }

  /**
   * If set to true the text shall no be trimmed.
   *
   * @param aNoTrim.
   */
  public final void setNoTrim(final boolean aNoTrim) {
    this.noTrim = aNoTrim;
  }

  /**
   * If set to true the text shall no be trimmed.
   *
   * @return true if the text shall not be trimmed otherwise false.
   */
  public final boolean isNoTrim() {
    return this.noTrim;
  }

  /**
   * Sets the tooltip.
   *
   * @param aTooltip
   */
  public final void setToolTip(final String aTooltip) {
    this.tooltip = aTooltip;
  }

  /**
   * Sets the tooltip.
   *
   * @param node
   */
  public final void setToolTip(final HtmlNode node) {
    if (null != this.tooltip) {
      node.setAttribute("onMouseover", "showtooltip( this, event, '" + this.tooltip + "' )");
      node.setAttribute("onMouseOut", "hidetooltip()");
    }
  }

  /**
   * Returns the HTML node of the element.
   *
   * @return the HTML node
   */
  public abstract HtmlNode getHtmlNode();

  /**
   * This methods collects the names and values of the input fields.
   *
   * @param inputFields The inputFields.
   * @param buffer The buffer.
   * @return the inputFields.
   */
  public final Map<String, String> getInputFields(Map<String, String> inputFields, StringBuilder buffer) {
    Iterator<WebFormElement> iter = childIterator();

    while (iter.hasNext()) {
      WebFormElement child = iter.next();
      if (child instanceof WebFormInput ||
        child instanceof WebFormRadioButton ||
        child instanceof WebFormSelect ||
        child instanceof WebFormHiddenField ||
        child instanceof WebFormCheckbox) {
        String name = child.getFieldName();
        String value = child.getValue();
        // The name is not empty and the element is a
        // WebFormInput or a WebFormSelect or
        // WebFormHiddenField a checkbox and the checkbox is checked are a
        // radiobutton and the radiobutton is checked.
        if (!BasicStringTool.isEmptyString(name) &&
          (child instanceof WebFormInput ||
           child instanceof WebFormSelect ||
           child instanceof WebFormHiddenField ||
           child.isChecked())) {
          if (null != buffer && child.isNoTrim()) {
            buffer.append(";").append(name);
          }
          if (null == value) {
            value = "";
          }
          if (null == inputFields) {
            inputFields = new HashMap<String, String>();
          }
          inputFields.put(name, value);
        }
      }

      inputFields = child.getInputFields(inputFields, buffer);
    }
    return inputFields;
  }

  /**
   * This methods collects the input field elements below this element: inputs, selects, hidden
   * fields, checkboxes and radio buttons with a name, whether checked or not.
   *
   * @param inputFields The collection the elements are added to.
   * @param buffer The buffer collecting the names of the fields not to be trimmed, may be null.
   * @return the inputFields.
   */
  public final Collection<WebFormElement> getInputFields(Collection<WebFormElement> inputFields, StringBuilder buffer) {
    Iterator<WebFormElement> iter = childIterator();

    while (iter.hasNext()) {
      WebFormElement child = iter.next();
      if (child instanceof WebFormInput ||
        child instanceof WebFormRadioButton ||
        child instanceof WebFormSelect ||
        child instanceof WebFormHiddenField ||
        child instanceof WebFormCheckbox) {
        String name = child.getFieldName();
        if (!BasicStringTool.isEmptyString(name)) {
          if (null != buffer && child.isNoTrim()) {
            buffer.append(";").append(name);
          }
          inputFields.add(child);
        }
      }

      child.getInputFields(inputFields, buffer);
    }
    return inputFields;
  }

  /**
   * This methods fills a set with values from checkboxes with a given name.
   *
   * @param set A previous set which will be modified if necessary.
   * @param subName The name of the input field.
   * @return The set with all current values of checkboxes with the given name or a new set if the given set was null.
   */
  public final Set<String> getInputFieldsWithName(Set<String> set, String subName) {

    if ((null != subName) && (subName.trim().length() > 0)) {
      Iterator<WebFormElement> iter = childIterator();

      while (iter.hasNext()) {
        WebFormElement child = iter.next();
        // This is a checkbox.
        if (child instanceof WebFormCheckbox) {
          String name = child.getFieldName();
          String value = child.getValue();
          if (subName.equals(name)) {
            if (null == set) {
              set = new HashSet<String>();
            }
            set.add(value);
          }
        }

        set = child.getInputFieldsWithName(set, subName);
      }
    }
    return set;
  }

  /**
   * Determines the name of the first writable text input field, skipping hidden panels.
   *
   * @return The field name if a text input was found otherwise null.
   */
  public final String getFirstTextInputFieldName() {

    if ((this instanceof WebFormInput) && (null != this.fieldName) && !this.fieldName.trim().isEmpty() && ((WebFormInput) this).isWritable()) {
      return this.fieldName;
    }
    else if ((this instanceof WebFormPanel) && ((WebFormPanel) this).isHidden()) {
      return null;
    }

    Iterator<WebFormElement> iter = childIterator();
    String firstTextFieldName;

    while (iter.hasNext()) {
      firstTextFieldName = iter.next().getFirstTextInputFieldName();

      if (firstTextFieldName != null) {
        return firstTextFieldName;
      }
    }

    return null;
  }

  /**
   * Returns whether the element is checked; false by default.
   *
   * @return True if the element is checked otherwise false.
   */
  public boolean isChecked() {
    return false;
  }

  /**
   * Returns the value of the element; null by default.
   *
   * @return The value of the element or null.
   */
  public String getValue() {
    return null;
  }

  /**
   * Creates the image source.
   *
   * @param aName The image name.
   * @return the image src
   */
  public static String buildSource(final String aName) {
    final StringBuilder url = getImagePath();

    url.append(aName);

    return url.toString();
  }

  /**
   * Returns the image path.
   *
   * @return the image path.
   */
  public static StringBuilder getImagePath() {
    final StringBuilder url = new StringBuilder();

    url.append(ServerInfoImpl.getInstance().getIdeaAbsolutePrefix()).append(GUI_LOCALE)
      .append("").append("/get/");

    return url;
  }

  /**
   * Returns the image source according to a given input name and the session.
   *
   * @param aName The input name.
   * @param aSession The webletSession.
   * @return The image source.
   */
  public String[] getImgSource(final String aName, final WebletSession aSession) {
    String button = null;
    String value = null;

    if (sourceHashtable.containsKey(aName)) {
      String[] source = sourceHashtable.get(aName);

      button = source[0];
      if ((null != aSession) && (null != source[1])) {
        CisResourceBundle rsrc = aSession.getResourceBundle();

        value = rsrc.get(source[1]);
      }
    }
    else {
      button = aName;
    }

    return new String[] { button, value };
  }

  /**
   * Returns the button text, falling back to the tooltip if the value is empty.
   *
   * @param aValue The value.
   * @param aTooltip The tooltip.
   * @return The button text.
   */
  private String getValue(final String aValue, final String aTooltip) {
    String value = aValue;

    if ((value.length() == 0) && (null != aTooltip)) {
      value = aTooltip;
    }

    if (null == value) {
      value = "";
    }

    return value;
  }

  /**
   * Returns a buttonsTable node.
   *
   * @param buttonId The button id.
   * @param tooltip The tooltip.
   * @param value The value.
   * @param node The buttonsTable node.
   * @return The buttonsTable node.
   */
  public final HtmlNode getButtonsTable(final String buttonId, final String tooltip, final String value, final HtmlNode node) {
    return getButtonsTable(buttonId, tooltip, value, node, false);
  }

  /**
   * Returns a buttonsTable node.
   *
   * @param buttonId The button id.
   * @param tooltip The tooltip.
   * @param value The value.
   * @param node The buttonsTable node.
   * @param imagePositionLeft
   * @return The buttonsTable node.
   */
  public final HtmlNode getButtonsTable_1(final String buttonId, final String tooltip, final String value, final HtmlNode node,
    final boolean imagePositionLeft) {
    String cssText;
    HtmlTableRowNode outRow;
    HtmlTableDataNode outData;
    HtmlTableDataNode displayData;
    HtmlNode brNode, textNode;
    HtmlTableDataNode nodeData;
    HtmlTableRowNode displayRow;
    HtmlTableNode displayTable;
    HtmlTableNode table = new HtmlTableNode(0, 0, 0, "buttonBorder");
    String imagePath = getImagePath().toString();

    table.setAttribute("background", imagePath + "image.action.buttons_bg");
    if (hasEvent()) {

      cssText = "buttonInternal";
      if (null != tooltip) {
        table.setAttribute("title", tooltip);
      }
      table.setAttribute("onmouseover", new StringBuilder().append("btnMouseOver(this,'").append(imagePath).append("image.action.buttons_active_bg").append("');")
        .toString());
      table.setAttribute("onmouseout", new StringBuilder().append("btnMouseOut(this,'").append(imagePath).append("image.action.buttons_bg").append("');")
        .toString());

      table.setAttribute("", buttonId);

      setEventAsAttributes(table);
    }
    else {

      cssText = "buttonInternalInactive";
    }

    outRow = table.createRow();
    outRow.setAttribute("valign", "middle");

    // The row contains a table with the display text or/and the
    // image icon, followed by a spacer.
    displayTable = new HtmlTableNode(1, 0, 0, null);

    outRow.createData(displayTable);
    outData = outRow.createData();
    outData.setClass("buttonSpacer");

    displayRow = displayTable.createRow();
    nodeData = null;
    if ((null != node) && !imagePositionLeft) {
      // An image icon is available.
      nodeData = displayRow.createData(node);
      nodeData.setAttribute("align", "middle");
      nodeData.setNoClosingIndent(true);
    }

    if (null != value) {
      brNode = new HtmlNode("nobr");
      textNode = new HtmlNode("label");
      textNode.append(getValue(value, tooltip));
      brNode.appendChild(textNode);
      displayData = displayRow.createData(brNode);
      displayData.setNoClosingIndent(true);
      displayData.setClass(cssText);
    }

    if ((null != node) && imagePositionLeft) {
      // An image icon is available.
      nodeData = displayRow.createData(node);
      nodeData.setAttribute("align", "middle");
      nodeData.setNoClosingIndent(true);
    }
    return table;
  }

  /**
   * Copies all event handler to the specified HTML node.
   *
   * @param node the HTML node
   */
  public final void setEventAsAttributes(HtmlNode node) {
    if (null != this.eventsList) {
      Iterator iter = this.eventsList.iterator();
      while (iter.hasNext()) {
        EventElement eventElement = (EventElement) iter.next();
        eventElement.setNodeAttribute(node);
      }
    }
  }

  /**
   *
   * EXPLANATION : Sample of use : setEventHandler( _SUBMIT, "validate", null ); setEventHandler( _SUBMIT, "verify", toParameters(new Object[] {
   * value1 , value2,...}, checked, checkbox )); CODE SAMPLE : when use like : setEventHandler( _CHANGE, "validate", String[] { value1 , value2 } );
   * _CHANGE = validate( value1, value2) as value for propertie onchange (eventName).
   *
   * @param eventName
   * @param methodName
   * @param parameters
   */
  public final void setEventHandler(final String eventName, final String methodName, final String[] parameters) {
    if ((null != eventName) && (null != methodName)) {
      if (null == this.eventsList) {
        this.eventsList = new ArrayList<EventElement>();
      }

      this.eventsList.add(new EventElement(eventName, methodName, parameters));
    }
  }

  /**
   * Set the eventhandler. * EXPLANATION : Sample of use : setEventHandler( _SUBMIT, "validate", null ); setEventHandler( _SUBMIT, "verify",
   * toParameters(new Object[] { value1 , value2,...}, checked, checkbox )); CODE SAMPLE : when use like : setEventHandler( _CHANGE, "validate", new
   * String[] { value1, value2 } ); _CHANGE = validate( value1, value2) as value for propertie onchange ( eventName ).
   *
   * @param eventName The event name.
   * @param methodName The method name.
   * @param parameters The parameter.
   * @param returnParam No interruption of the event handler.
   */
  public final void setEventHandler(final String eventName, final String methodName, final String[] parameters, boolean returnParam) {
    if ((null != eventName) && (null != methodName)) {
      if (null == this.eventsList) {
        this.eventsList = new ArrayList<EventElement>();
      }

      this.eventsList.add(new EventElement(eventName, methodName, parameters, returnParam));
    }
  }

  /**
   * Set the eventhandler.
   *
   * @param eventName The event name.
   * @param command The command.
   */
  public final void setEventHandler(final String eventName, final String command) {
    if ((null != eventName) && (null != command)) {
      if (null == this.eventsList) {
        this.eventsList = new ArrayList<EventElement>();
      }

      this.eventsList.add(new EventElement(eventName, command));
    }
  }

  /**
   * Check if an event exist.
   *
   * @return True when an event exist otherwise false.
   */
  public boolean hasEvent() {
    return (null != this.eventsList);
  }

  @RevisionInfo(revision = "$Revision: 1.70 $", name = "")
  private static class EventElement {
    private String eventName;
    private String methodName;
    private String command;
    private String[] parameters;
    private boolean returnParam;

    /**
     * Creates an event calling a method.
     *
     * @param aEventName java.lang.String
     * @param aMethodName java.lang.String
     * @param aParameters String[]
     * @param retParam Whether the event handler is not interrupted
     */
    public EventElement(final String aEventName, final String aMethodName, final String[] aParameters, final boolean retParam) {
      super();

      this.eventName = aEventName;
      this.methodName = aMethodName;
      this.parameters = aParameters;
      this.command = null;
      this.returnParam = retParam;
    }

    /**
     * Creates an event calling a method.
     *
     * @param aEventName java.lang.String
     * @param aMethodName java.lang.String
     * @param aParameters String[]
     */
    public EventElement(final String aEventName, final String aMethodName, final String[] aParameters) {
      this(aEventName, aMethodName, aParameters, false);
    }

    /**
     * Creates an event executing a command.
     *
     * @param aEventName String
     * @param aCommand String
     */
    public EventElement(final String aEventName, final String aCommand) {
      super();

      this.eventName = aEventName;
      this.command = aCommand;
      this.methodName = null;
      this.parameters = null;
      this.returnParam = false;
    }

    /**
     * Sets the event as attribute of the node.
     *
     * @param aNode
     */
    public final void setNodeAttribute(HtmlNode aNode) {
      if (null != this.command) {
        aNode.setAttribute(this.eventName, this.command);
      }
      else {
        String methodStr = getMethodAsString();

        aNode.setAttribute(this.eventName, methodStr);
      }
    }

    /**
     * Builds the method call.
     *
     * @return the method call as string
     */
    private String getMethodAsString() {
      StringBuilder buffer = new StringBuilder();
      int size;
      int i;

      buffer.append(this.methodName);

      if (this.parameters == null) {
        buffer.append("();");
        if (!this.returnParam) {
          buffer.append(" return false");
        }
      }
      else {
        buffer.append("( ");
        size = this.parameters.length;
        for (i = 0; i < size; i++) {
          if (i > 0) {
            buffer.append(", ");
          }
          buffer.append(this.parameters[i]);
        }
        buffer.append(" );");
        if (!this.returnParam) {
          buffer.append(" return false");
        }
      }

      return buffer.toString();
    }
  }

  /**
   * WebFormElement.getButtonsTable Return a buttonsTable node.
   *
   * @param buttonId The button id.
   * @param tooltip The tooltip.
   * @param value The value.
   * @param node The buttonsTable node.
   * @param imagePositionLeft
   * @return The buttonsTable node.
   */
  public final HtmlNode getButtonsTable(final String buttonId, final String tooltip, final String value, final HtmlNode node,
    final boolean imagePositionLeft) {
    String cssText;
    HtmlTableRowNode outRow;
    HtmlTableDataNode outData;
    HtmlTableDataNode nodeData;
    HtmlTableDataNode displayData;
    HtmlNode brNode, textNode;
    HtmlTableNode table = new HtmlTableNode(0, 0, 0, "buttonBorder");
    String imagePath = getImagePath().toString();

    if (withBorder) {
      table.setAttribute("background", imagePath + "image.action.buttons_bg");
    }
    if (hasEvent()) {

      cssText = "buttonInternal";
      if (null != tooltip) {
        table.setAttribute("title", tooltip);
      }

      if (withBorder) {
        table.setAttribute("onmouseover", new StringBuilder().append("btnMouseOver(this,'").append(imagePath).append("image.action.buttons_active_bg")
          .append("');").toString());
        table.setAttribute("onmouseout", new StringBuilder().append("btnMouseOut(this,'").append(imagePath).append("image.action.buttons_bg").append("');")
          .toString());
      }
      else {
        table.setAttribute("onmouseover", "btnMouseOver(this);");
        table.setAttribute("onmouseout", "btnMouseOut(this);");
      }

      setEventAsAttributes(table);
      table.setAttribute("", buttonId);
    }
    else {

      cssText = "buttonInternalInactive";
    }

    outRow = table.createRow();
    outRow.setAttribute("valign", "middle");

    nodeData = null;
    if ((null != node) && !imagePositionLeft) {
      // An image icon is available.
      nodeData = outRow.createData(node);
      nodeData.setAttribute("align", "middle");
      nodeData.setNoClosingIndent(true);
    }

    if (null != value) {
      brNode = new HtmlNode("nobr");
      textNode = new HtmlNode("label");
      textNode.append(getValue(value, tooltip));
      brNode.appendChild(textNode);
      displayData = outRow.createData(brNode);
      displayData.setNoClosingIndent(true);
      displayData.setClass(cssText);
      // For a button that contains only text. A spacing is needed
      if (null == node) {
        displayData.setAttribute("style", "padding-right: 15px; padding-left: 15px;");
      }
    }

    if ((null != node) && imagePositionLeft) {
      // An image icon is available.
      nodeData = outRow.createData(node);
      nodeData.setAttribute("align", "middle");
      nodeData.setNoClosingIndent(true);
    }

    if (null != node) {
      outData = outRow.createData();
      outData.setClass("buttonSpacer");
    }

    return table;
  }

}
