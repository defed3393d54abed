package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlSelectNode;
import de.elvotec.util.Requestor;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Diese Klasse stellt eine Auswahlliste (einfach oder Mehrfach) dar.
 *
 * @revision $Revision: 1.32 $
 * @revision $Name: 11.0.0.329_201201102318 $
 */
@RevisionInfo(revision = "$Revision: 1.32 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WebFormSelect extends WebFormElement {

    private static final long serialVersionUID = -4564986549029432363L;

    // properties file keys
    /** key fÃ¼r in property-file hinterlegte Beschriftung der {@link #addOption leeren} Auswahlliste */
    public static String EMPTY_LIST = "hflEmptyList";
    /** key fÃ¼r in property-file hinterlegte Beschriftung fÃ¼r das {@link WebFormSelectOption leere Element} */
    public static String SELECT_FROM_LIST = "hflSelectFromList";

    private boolean multiple;
    private int size;
    private String selectedOption;
    private String targetField;
    private String actionName;
    private String tooltip;
    private String disabled;
    private String style;

    private String eventName;
    private String actionParameter;

    /**
     * Der Konstruktor. Ist der Parameter <CODE>param</CODE> gesetzt, so wird der Wert des Elements mit
     * entsprechendem Ergebnis des Vorgï¿½ngers belegt. Andernfalls wird der Wert der
     * Paramater <CODE>aSelection</CODE> benutzt.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param isMultiple mit <CODE>true</CODE> wird eine Mehrfachauswahlliste eingestellt, mit <CODE>false</CODE>
     *            eine Einzelauswahlliste
     * @param aSelection aufgewï¿½hlte Zeile
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName,
            int aSize,
            boolean isMultiple,
            String aSelection,
            Map<String, String[]> param) {

        // The name must be set before setSelectedOption, which looks up the previous request's
        // parameters by getFieldName().
        setFieldName(aName);
        size = aSize;
        // Called from the constructor, which is one reason setSelectedOption is final: a subclass
        // override would run before the subclass's own fields are set.
        setSelectedOption(aSelection, param);
        multiple = isMultiple;
        targetField = null;
        actionName = null;
        tooltip = null;
        disabled = null;
        style = null;

        //onChange als Default
        eventName = null;
        actionParameter = null;
    }

    /**
     * Der Konstruktor.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param isMultiple mit <CODE>true</CODE> wird eine Mehrfachauswahlliste eingestellt, mit <CODE>false</CODE>
     *            eine Einzelauswahlliste
     * @param aSelection aufgewï¿½hlte Zeile
     */
    public WebFormSelect(String aName, int aSize, boolean isMultiple, String aSelection) {
        this(aName, aSize, isMultiple, aSelection, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName, int aSize, boolean isMultiple, String aSelection) {
        this(aName, aSize, isMultiple, aSelection);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param isMultiple mit <CODE>true</CODE> wird eine Mehrfachauswahlliste eingestellt, mit <CODE>false</CODE>
     *            eine Einzelauswahlliste
     */
    public WebFormSelect(String aName, int aSize, boolean isMultiple) {
        this(aName, aSize, isMultiple, null, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName, int aSize, boolean isMultiple) {
        this(aName, aSize, isMultiple);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param isMultiple mit <CODE>true</CODE> wird eine Mehrfachauswahlliste eingestellt, mit <CODE>false</CODE>
     *            eine Einzelauswahlliste
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName, int aSize, boolean isMultiple, Map<String, String[]> param) {
        this(aName, aSize, isMultiple, null, param);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste erzeugt.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param aSelection aufgewï¿½hlte Zeile
     */
    public WebFormSelect(String aName, int aSize, String aSelection) {
        this(aName, aSize, false, aSelection, null);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste erzeugt.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param aSelection aufgewï¿½hlte Zeile
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName, int aSize, String aSelection, Map<String, String[]> param) {
        this(aName, aSize, false, aSelection, param);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste ohne Auswahl erzeugt.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     */
    public WebFormSelect(String aName, int aSize) {
        this(aName, aSize, false, null, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName, int aSize) {
        this(aName, aSize);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste ohne Auswahl erzeugt.
     *
     * @param aName Feldname
     * @param aSize Anzahl der sichtbaren Zeilen
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName, int aSize, Map<String, String[]> param) {
        this(aName, aSize, false, null, param);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste bzw. ein Dropdown-Feld erzeugt.
     *
     * @param aName Feldname
     * @param aSelection aufgewï¿½hlte
     */
    public WebFormSelect(String aName, String aSelection) {
        this(aName, 1, false, aSelection, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName, String aSelection) {
        this(aName, aSelection);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der eine Einzelauswahlliste bzw. ein Dropdown-Feld erzeugt.
     *
     * @param aName Feldname
     * @param aSelection aufgewï¿½hlte
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName, String aSelection, Map<String, String[]> param) {
        this(aName, 1, false, aSelection, param);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName, String aSelection, Map<String, String[]> param) {
        this(aName, aSelection, param);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der ein ï¿½ffentliche Dropdown-Feld erzeugt.
     *
     * @param aName Feldname
     */
    public WebFormSelect(String aName) {
        this(aName, 1, false, null, null);
    }

    /**
     * Constructs the element for the given session.
     */
    public WebFormSelect(Requestor aSession, String aName) {
        this(aName);
        setRequestor(aSession);
    }

    /**
     * Der Konstruktor, der ein ï¿½offentliches Dropdown-Feld mit Parameter des
     * Vorgï¿½ngers erzeugt. Ist der Parameter <CODE>param</CODE> gesetzt, so wird
     * der Wert des Elements mit entsprechendem Ergebnis des Vorgï¿½ngers belegt.
     *
     * @param aName Feldname
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public WebFormSelect(String aName, Map<String, String[]> param) {
        this(aName, 1, false, null, param);
    }

    /**
     * This method allows to set the onChange event handler to any given event
     * provided by HTML.
     *
     * @param eventName The name of the event
     * @param actionParameter The parameter which is transfered to the event
     *            handler
     */
    public void setEventName(String eventName, String actionParameter) {
        this.eventName = eventName;
        this.actionParameter = actionParameter;
    }

    private String getEventName() {
        String tmpEventName;
        // 1. Was the event handler set?
        if (eventName == null) {
            // 2. If not, then use onChange as default
            tmpEventName = "onChange";
        } else {
            // 3. Use the pre-set event handler
            tmpEventName = eventName;
        }
        return tmpEventName;
    }

    private String getActionParameter() {
        String tmpActionParameter;
        // 1. Was the action paramter set?
        if (actionParameter == null) {
            // 2. If not, then use the default parameter
            tmpActionParameter = "this.value";
        } else {
            // 3. Use the preset parameter
            tmpActionParameter = actionParameter;
        }
        return tmpActionParameter;
    }

    /**
     * Setzt die ausgewï¿½hlte Zeile. Ist der Parameter <CODE>param</CODE> gesetzt, so wird
     * der Wert des Elements mit entsprechendem Ergebnis des Vorgï¿½ngers belegt.
     *
     * @param aSelection aufgewï¿½hlte Zeile
     * @param param Parameter des letzten Aufrufs. <CODE>null</CODE>, falls keine vorliegen.
     */
    public final void setSelectedOption(String aSelection, Map<String, String[]> param) {
        if (param == null) {
            selectedOption = aSelection;
        } else {
            // A parameter entry for this field takes precedence over aSelection; only its first
            // value is kept, so for a multiple list the other submitted selections are dropped
            // here.
            String[] values = param.get(getFieldName());

            if (values != null) {
                // An empty array here throws ArrayIndexOutOfBoundsException; the code assumes a
                // present entry has at least one value.
                selectedOption = values[0];
            } else {
                selectedOption = aSelection;
            }
        }
    }

    /**
     * @return selektierten Wert der {@link WebFormSelectOption}
     */
    @Override
    public final String getValue() {
        return selectedOption;
    }

    /**
     * Hï¿½ngt eine {@link WebFormSelectOption} an, die eine Zeichenkette als Wert und fï¿½r die textuelle
     * Darstellung im Browser hat.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay textuelle Darstellung im Browser
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(String aValue, String aDisplay) {
        // aValue must not be null (NullPointerException). The selected flag is fixed when the
        // option is created, so setSelectedOption has to be called before the options are added,
        // not after.
        if (aValue.equals(selectedOption)) {
            return addOption(aValue, aDisplay, null, true);
        } else {
            return addOption(aValue, aDisplay, null, false);
        }
    }

    /**
     * Hï¿½ngt eine {@link WebFormSelectOption} an, die einen Integer als Wert und fï¿½r die textuelle
     * Darstellung im Browser hat.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay textuelle Darstellung im Browser
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(int aValue, String aDisplay) {
        return addOption(String.valueOf(aValue), aDisplay);
    }

    /**
     * Hï¿½ngt eine neue {@link WebFormSelectOption} an. Hierbei wird der Parameter <CODE>aDisplay</CODE>
     * fï¿½r Wert und die textuelle Darstellung im Browser.
     *
     * @param aDisplay Wert und textuelle Darstellung im Browser
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(String aDisplay) {
        return addOption(aDisplay, aDisplay);
    }

    /**
     * FÃ¼gt mehrere Optionen auf einmal zu einer Liste von Werten hinzu. Allerdings wird keine Optionsgruppe gebildet. <br>
     * <br>
     * Das Array, das per Parameter uebergeben wird, hat folgende Struktur: <br>
     * <br>
     * {[value1, text1], [value2, text2], .... [valueN, textN]} <br>
     * <br>
     * Hierbei muss das erste Element unbedingt auf den Wert zeigen <br>
     * und das zweite Element koennte auf eine Beschriftung im Browser zeigen. <br>
     * <br>
     * Falls nur ein Element bei einem Eintrag im Array definiert wird, wird dieses Element sowohl fuer Wert <br>
     * als auch fuer Beschriftung im Browser genutzt werden. Beispiel: <br>
     * <br>
     * {"Shipping", "Taxes" , "Item number" } <br>
     *
     * @param options {@code String[][]}
     */
    public final void addOptions(String[][] options) {
        for (int i = 0; i < options.length; i++) {
            // Each row must have at least one element; an empty row throws
            // ArrayIndexOutOfBoundsException. Elements beyond the second are ignored.
            String value = options[i][0];
            String display;
            if (options[i].length > 1) {
                display = options[i][1];
            } else {
                display = value;
            }
            // Goes through the two-argument addOption, so each value is compared with the current
            // selectedOption.
            addOption(value, display);
        }
    }

    /**
     * Hï¿½ngt eine {@link WebFormSelectOption} an, die eine Zeichenkette als Wert und fï¿½r die textuelle
     * Darstellung im Browser hat. Optional kann sie bereits als ausgewï¿½hlte Option ausgezeichnet werden.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay textuelle Darstellung im Browser
     * @param isSelected mit <CODE>true</CODE> wird die {@link WebFormSelectOption} als bereits selektiert
     *            angezeigt
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(String aValue, String aDisplay, boolean isSelected) {
        return addOption(aValue, aDisplay, null, isSelected);
    }

    /**
     * Hï¿½ngt eine {@link WebFormSelectOption} an, die eine Zeichenkette als Wert und fï¿½r die textuelle
     * Darstellung im Browser hat. Optional kann sie bereits als ausgewï¿½hlte Option ausgezeichnet werden
     * und ein ToolTipp angegeben werden.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay textuelle Darstellung im Browser
     * @param aTooltip the tooltip for this entry
     * @param isSelected mit <CODE>true</CODE> wird die {@link WebFormSelectOption} als bereits selektiert
     *            angezeigt
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(String aValue, String aDisplay, String aTooltip, boolean isSelected) {
        WebFormSelectOption selOption = new WebFormSelectOption(aValue, aDisplay, aTooltip, isSelected);
        appendChild(selOption);
        return selOption;
    }

    /**
     * Hï¿½ngt eine {@link WebFormSelectOption} an, die einen Integer als Wert und fï¿½r die textuelle
     * Darstellung im Browser hat. Optional kann sie bereits als ausgewï¿½hlte Option ausgezeichnet werden.
     *
     * @param aValue Wert der {@link WebFormSelectOption}
     * @param aDisplay textuelle Darstellung im Browser
     * @param isSelected mit <CODE>true</CODE> wird die {@link WebFormSelectOption} als bereits selektiert
     *            angezeigt
     * @return erstellte {@link WebFormSelectOption}
     */
    public final WebFormSelectOption addOption(int aValue, String aDisplay, boolean isSelected) {
        return addOption(String.valueOf(aValue), aDisplay, null, isSelected);
    }

    /**
     * Sortierung der Elemente der Auswahlliste
     */

    public final void sort(WebFormSelectComparator aComparator) {
        // Sorts the child list in place; the order changes what getHtmlNode treats as the first
        // child. With BY_DISPLAY, every child must be a WebFormSelectOption, otherwise the
        // comparator throws ClassCastException.
        Collections.sort(childs, aComparator);
    }

    /**
     * Setzt einen Formularfeldnamen als Ziel-Feld fï¿½r Selektion.<BR>
     * D.h. sobald die Auswahlliste selektiert wird, wird der Inhalt dieses Feldes
     * auf den Wert dieses Optionsfelds gesetzt.
     *
     * @param aTargetField Feldname
     */
    public final void setTargetField(String aTargetField) {
        targetField = aTargetField;
    }

    /**
     * Returns the number of visible rows.
     *
     * @return the number of visible rows
     */
    public int getSize() {
        return size;
    }

    /**
     * Returns the action name.
     *
     * @return actionName
     */
    public String getActionName() {
        return actionName;
    }

    /**
     * {@link WebFormSubmit}
     *
     * @param actionName name of the action submitted on the event
     */
    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    /**
     * Liefert den ToolTipp dieses Elements.
     *
     * @return tooltip
     */
    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    /**
     * Sets the style attribute of the select field.
     *
     * @param aStyle
     */
    public void setStyle(String aStyle) {
        this.style = aStyle;
    }

    /**
     * Setzt die Optionsfelder passiv.
     */
    public void setDisable() {
        this.disabled = "disabled";
    }

    /**
     * Be carefull with this. Connot get to the other options because of the WebFormElement type.
     *
     * @return first option
     */
    public WebFormSelectOption getFirstOption() {
        WebFormSelectOption option = null;
        Iterator<WebFormElement> childIterator = childIterator();
        if ((childIterator != null) && childIterator.hasNext()) {
            // Throws ClassCastException if the first child is a WebFormSelectOptionGroup.
            option = (WebFormSelectOption) childIterator.next();
        }
        return option;
    }

    /**
     * Liefert den HTML-Knoten fï¿½r die Auswahlliste bzw. das Select-Element.<BR>
     * Sollten keine Optionen hinzugefï¿½gt worden sein, wird eine Selektionsmï¿½glichkeit
     * mit dem Hinweistext {@link #EMPTY_LIST} eingesetzt.<BR>
     * Falls ein Selektionsfeld angemeldet worden ist, so wird ein weiteres Event
     * eingeschaltet. Der Inhalt dieser Liste wird dann auf ein anderes Element
     * ï¿½bertragen.
     *
     * @return HTML-Knoten
     */
    @Override
    public final HtmlNode getHtmlNode() {
        HtmlSelectNode htmlNode = new HtmlSelectNode(getFieldName(), size, multiple, selectedOption);

        // actionName takes precedence: when it is set, targetField is ignored. The submit call
        // receives the quoted action name plus either the custom action parameter or this.value.
        if (actionName != null) {
            // not only handling onChange but propagating the type
            setEventHandler(getEventName(),
                    "localSubmit",
                    new String[] { '\'' + actionName + '\'', getActionParameter() });
        } else if (targetField != null) {
            // Copies this list's value into the named field of the form ioForm; the target field
            // name is inserted into the script as is.
            setEventHandler("onClick", "document.ioForm." + targetField + ".value=" + getFieldName() + ".value");
        }

        // Must run after the setEventHandler calls above so that the handler ends up as an
        // attribute. Each getHtmlNode call sets the handler again.
        setEventAsAttributes(htmlNode);

        if (tooltip != null) {
            htmlNode.setAttribute("title", tooltip);
        }

        if (disabled != null) {
            htmlNode.setAttribute("disabled", disabled);
        }

        if (style != null) {
            htmlNode.setAttribute("style", style);
        }

        // Without a session, the empty-list text and the special check on the first option are
        // skipped, and all children are rendered unchanged by the loop below.
        WebletSession session = getWebletSession();
        Iterator<WebFormElement> childIterator = childIterator();
        if (session != null) {
            CisResourceBundle rsrc = session.getResourceBundle();

            if (childIterator.hasNext()) {
                //if childlist contains any options, remember first option to decide if we need to add the emptylist text
                WebFormElement element = childIterator.next();
                if (element instanceof WebFormSelectOptionGroup) {
                    htmlNode.appendChild(element.getHtmlNode());
                } else {
                    WebFormSelectOption selectOption = (WebFormSelectOption)element;
                    //check if the first option is empty and so, if we want to display the list empty list message
                    if ((selectOption.getValue().length() == 0) && (selectOption.getDisplay().length() == 0)) {
                        //check if there is more than one Element if so append just an empty Option the list
                        if (childIterator.hasNext()) {
                            htmlNode.appendChild(new WebFormSelectOption("", "", null, false).getHtmlNode());
                        } else {
                            htmlNode.appendChild(new WebFormSelectOption("", rsrc.get(EMPTY_LIST), null, false)
                                    .getHtmlNode());
                        }
                    } else {
                        htmlNode.appendChild(selectOption.getHtmlNode());
                    }
                }
            } else {
                //add the emptylist - message
                htmlNode.appendChild(new WebFormSelectOption("", rsrc.get(EMPTY_LIST), null, false).getHtmlNode());
            }
        }
        //append all other childnodes of the select (option groups)  in any other case
        while (childIterator.hasNext()) {
            htmlNode.appendChild(childIterator.next().getHtmlNode());
        }
        return htmlNode;
    }
}
