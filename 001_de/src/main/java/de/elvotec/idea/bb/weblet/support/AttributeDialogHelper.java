package de.elvotec.idea.bb.weblet.support;

import com.weldero.deliveryserver.security.dialogtoken.DialogToken;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.weblet.AttributeEditorUtils;
import de.elvotec.idea.bb.weblet.SessionData;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormCheckbox;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormDesktopAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElementUtils;
import de.elvotec.idea.bb.weblet.support.webform.WebFormFieldSet;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormRadioButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOption;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelectOptionGroup;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTextArea;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.AttributePathSeparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.LinkedMap;

/**
 * Implements the two constant interfaces so their constants, such as MULTIVALUE_SEPARATOR_TRIM
 * used when joining option-list values, can be used unqualified.
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeDialogHelper
    implements AttributeConstants, WebFormConstants
{
    /**
     * Exceptions raised while building a single form row or sub-dialog are logged here at info
     * level and then skipped, so one failing row does not abort rendering of the rest of the
     * dialog.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final boolean ECONOMIC_UPDATE = false;

    /**
     * Owning editor: source of dialog definitions, display overrides, style sheets, labels and
     * change callbacks. It is null for helpers built with the definition-only constructor, which
     * is why most delegating methods check it and fall back to a built-in default.
     */
    private AttributeEditorAdapter parentWeblet;

    /**
     * Edit data shared by every helper of one tree: the child constructor copies the parent's
     * reference, so replacing the edit entry in it is seen by all helpers at once.
     */
    private AttributeDialogData diagData = null;
    /**
     * Path of this helper's edit attribute relative to the shared edit entry; null for the root,
     * whose edit attribute is the edit entry itself. A path rather than an attribute is stored, so
     * it is re-resolved on every getEditAttribute call.
     */
    private String diagSubEditAttrPath = null;
    /**
     * Dialog definition, one row per control. Columns as read here: 0 field id and label-key
     * suffix, 1 attribute name (falls back to column 0), 2 control type, 3 display mode, 4 default
     * or option value (image for buttons), 5 secondary label, sub-dialog name, list size or button
     * text, 6 tab name, where a leading '#' marks a tab whose rows are shown on every page.
     */
    private String[][] dialogDefArray;
    /**
     * Bundle used for toolbar, action and localisation labels; field labels are looked up in the
     * session's bundle instead.
     */
    private CisResourceBundle diagRsrc;
    /**
     * Prepended to field ids and dialog names to form resource keys; copied once from the editor
     * at construction.
     */
    private String labelPrefix;
    /**
     * Fixed sub-dialog helpers keyed by their path relative to the shared edit entry. It is
     * created as a LinkedMap, so iteration follows insertion order, and that order decides the
     * order of navigation rows and of searches.
     */
    private Map<String, AttributeDialogHelper> childDialogRef;

    // hold dynamic createable dialogs
    private List<AttributeDialogHelper> dynamicDialogs;

    // Display
    private boolean display;

    // help variables
    private String currentTab = null;
    /**
     * Full parameter name of the element that should receive focus; an empty string requests the
     * first text or password field drawn. setActiveElementInWebForm consumes it by setting it back
     * to null.
     */
    private String activeElement = null;
    /**
     * Previous values of the attributes changed by the last updateEditAttribute, keyed by
     * attribute path; a new map is created on each update and it is null before the first one.
     */
    private Map<String, String> oldAttributeValue = null;

    /**
     * Null for the root; set by the child constructor and followed upward for change flags, tab
     * names, labels and anchor marks.
     */
    private AttributeDialogHelper parentHelper;
    /**
     * Root tab on which this sub-dialog's navigation entry appears. Only direct children of the
     * root receive it through setParentTabulator; deeper helpers find it with
     * getParentTabulatorName.
     */
    private String parentTabulator;

    // for history list
    private String selectedKey;
    /**
     * When true, the next navigation row drawn for this helper gets the "selected" desktop anchor
     * instead of its numbered one; createDialogRow clears it again after drawing.
     */
    private boolean selectedAnchor;
    /**
     * Label of this dialog in navigation rows and breadcrumbs; it is computed while rows are
     * drawn, so it stays null until createDialogRow, startMultiDialog or createMultiDialogTable
     * has run.
     */
    private String dialogLabel;

    /**
     * Request parameter name carrying the selected dialog key in navigation URLs built by
     * createDialogPathInfo and setKnotElement.
     */
    public static final String CURRENT_ITEM = "current_item";

    /** Display states of the tabulator map */
    public static final int DISPLAY_NONE = 0;
    /**
     * Stored as a string for tabs that hold sub, dynamic or multi dialogs, and set by
     * updateTabulatorDisplay when structure.close arrives.
     */
    public static final int DISPLAY_OFF = 1;
    /**
     * Set by updateTabulatorDisplay when a structure.open sub-action arrives for a tab.
     */
    public static final int DISPLAY_ON = 2;
    /**
     * Recorded by initTabulatorMap for every tab name starting with '#', whatever its rows
     * contain.
     */
    public static final int DISABLE = 3;

    // info for changed contents
    private boolean isChanged;
    /**
     * Root tabs on which the root's own fields changed. Only the root fills it, and setChanged
     * appends without checking, so a tab can appear more than once.
     */
    private List<String> changedTabContents;
    /**
     * True when any descendant reported a change; setChangedChilds sets it here and in every
     * ancestor up to the root.
     */
    private boolean hasChangedChilds;
    /**
     * Root tabs under which changed descendants live, appended by setChangedChilds when it reaches
     * the root.
     */
    private List<String> changedChildsTab;

    // interne map
    private LinkedMap tabulatorMap;

    // temp changed for update attributes
    private boolean tempChanged;

    /**
     * Set for helpers created from a cis-multidialogue row. Their entries are drawn as rows of a
     * table rather than as one form, and their navigation node never shows an open/close knot.
     */
    private boolean multiDialog;

    // blocks the dialog against changes
    private boolean dialogProtected;

    /** Allowed action constants for the method actionToolbar() */
    public static final int BUTTON_NEW = 0x01;
    /**
     * Flags can be combined with bitwise or; actionToolbar tests each with a bitwise and.
     */
    public static final int BUTTON_DELETE = 0x02;
    public static final int BUTTON_COPY = 0x04;
    public static final int BUTTON_POSITION_CHANGE = 0x08;
    /**
     * Union of the four flags above: 1 | 2 | 4 | 8.
     */
    public static final int ALL_BUTTONS = 0x0F;

    /**
     * Creates the root helper for an editor. init runs first so every tree field starts cleared;
     * the protection flag is then read from the data's edit entry, so the entry must already be
     * set for protection to take effect at this point.
     */
    public AttributeDialogHelper(AttributeEditorAdapter aParentWeblet, String[][] aDiagDefinitionArray,
                                 AttributeDialogData aData, CisResourceBundle aDiagRsrc)
    {
        init();
        diagData = aData;
        diagRsrc = aDiagRsrc;
        parentWeblet = aParentWeblet;
        dialogDefArray = aDiagDefinitionArray;
        labelPrefix = parentWeblet.getLabelPrefix();
        checkDialogProtected();
    } // AttributeDialogHelper


    /**
     * Creates a child helper for aDataAttr below aParentHelper, sharing its data, resource bundle
     * and editor. The attribute's absolute path is reduced to one relative to the shared edit
     * entry, for example root.item.sub under edit entry root.item becomes sub.
     */
    public AttributeDialogHelper(AttributeDialogHelper aParentHelper, String[][] aDiagDefinitionArray,
                                 Attribute aDataAttr)
    {
        init();
        parentHelper = aParentHelper;

        diagData = parentHelper.getDialogData();
        diagSubEditAttrPath = BAO.Attribute().getPath(aDataAttr);
        String editAttrPath = BAO.Attribute().getPath(diagData.getEditEntry());
        // When the edit entry has no path, the absolute path is kept unchanged as the relative
        // path.
        if (!BasicStringTool.isEmptyString(editAttrPath))
        {
            if (diagSubEditAttrPath.startsWith(editAttrPath))
            {
                // The extra character skips the dot that separates the edit entry's path from the
                // rest; the test before it is a plain prefix check.
                diagSubEditAttrPath = diagSubEditAttrPath.substring(editAttrPath.length() + 1);
            }
        }

        dialogDefArray = aDiagDefinitionArray;
        diagRsrc = parentHelper.getDialogResourceBundle();
        parentWeblet = parentHelper.getParentWeblet();
        labelPrefix = parentWeblet.getLabelPrefix();

        // Reads attr_protected from the shared edit entry, so every helper of one tree ends up
        // with the same protection state.
        checkDialogProtected();
    } // AttributeDialogHelper



    /**
     * Creates a helper with a definition but no editor, data or parent; methods that consult
     * parentWeblet then use their built-in defaults, and methods that need the edit entry return
     * null.
     */
    public AttributeDialogHelper(String[][] aDiagDefinitionArray)
    {
        init();
        dialogDefArray = aDiagDefinitionArray;
    } // AttributeDialogHelper



    /**
     * Resets tree links, display state, selection and change tracking; every constructor calls it
     * first, so the assignments that follow override these defaults.
     */
    private void init()
    {
        parentHelper = null;
        childDialogRef = null;
        dynamicDialogs = null;
        display = false;
        currentTab = null;
        tabulatorMap = null;
        parentTabulator = null;
        selectedKey = null;
        selectedAnchor = false;
        dialogLabel = null;
        isChanged = false;
        changedTabContents = null;
        hasChangedChilds = false;
        changedChildsTab = null;
        oldAttributeValue = null;
        dialogProtected = false;
    } // init



    /**
     * Sets dialogProtected from the edit entry's attr_protected child when both data and entry
     * exist; otherwise the previous value is kept. The flag only enables the editor's per-field
     * protection check in isAttributeProtected.
     */
    private void checkDialogProtected()
    {
        if (diagData != null)
        {
            Attribute editAttr = diagData.getEditEntry();
            if (editAttr != null)
            {
                String value = BAO.Attribute().getChildValueNoEx(editAttr, "attr_protected");
                dialogProtected = BasicStringTool.isPositive(value);
            }
        }
    } // checkDialogProtected



    public AttributeEditorAdapter getParentWeblet()
    {
        return parentWeblet;
    } // getParentWeblet



    public CisResourceBundle getDialogResourceBundle()
    {
        return diagRsrc;
    } // getDialogResourceBundle



    public String[][] getDialogDefArray()
    {
        return dialogDefArray;
    } // getDialogDefArray



    /**
     * Replacing the definition does not rebuild the tab map, default values or child helpers that
     * were created from the previous one.
     */
    public void setDialogDefArray(String[][] dialogDefArray)
    {
        this.dialogDefArray = dialogDefArray;
    } // setDialogDefArray



    /**
     * Follows parentHelper links recursively; the helper without a parent is the root.
     */
    public AttributeDialogHelper getRootParent()
    {
        if (parentHelper == null)
        {
            return this;
        }
        return parentHelper.getRootParent();
    } // getRootParent



    /**
     * Builds a debug description of this helper and, recursively, of its fixed sub-dialogs, each
     * nested report on a new line prefixed with its key; dynamic entries are only counted, not
     * expanded.
     */
    public String reportToString(String indent)
    {
        String result = "AttributeDialogHelper name=" + getDialogName()
                        + " parentHelper="
                        + (parentHelper == null ? "" : parentHelper.getDialogName())
                        + " seq=" + getDynSeqAttribute() + " " + indent
                        + " display=" + display
                        + " labelPrefix=" + labelPrefix
                        + " parentWeblet="
                        + (parentWeblet != null ? parentWeblet.getAlias() : null)
                        + " childs="
                        + (childDialogRef == null ? "none" : Integer.toString(childDialogRef.size()))
                        + " dynchilds="
                        + (dynamicDialogs == null ? "none" : Integer.toString(dynamicDialogs.size()))
                        + " diagPath="
                        + getDialogPath();

        if (childDialogRef != null)
        {
            Iterator<String> iter = childDialogRef.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                AttributeDialogHelper child = childDialogRef.get(key);
                if (child != null)
                {
                    result += "\n  " + child.reportToString("\n  CHILD=" + key + "  " + indent);
                }
            }
        }
        return result;
    } // reportToString



    public AttributeDialogData getDialogData()
    {
        return diagData;
    } // getDialogData



    /**
     * Child helpers look their stored relative path up under the shared edit entry on each call,
     * so a replaced entry is followed automatically and a missing child yields null. The root
     * returns the edit entry itself, or null when there is no data.
     */
    public Attribute getEditAttribute()
    {
        Attribute result = null;
        if (diagSubEditAttrPath != null)
        {
            Attribute editAttr = diagData.getEditEntry();
            result = BAO.Attribute().getAttributeByNameNoEx(editAttr, diagSubEditAttrPath);
        }
        else if (diagData != null)
        {
            result = diagData.getEditEntry();
        }
        return result;
    } // getEditAttribute



    /**
     * Wraps the current edit attribute in a new parameter handler reading from the registry
     * source; each call creates a fresh handler.
     */
    public ParameterHandler getEditParameterHandler()
    {
        ParameterHandler result = new AttributeParameterHandler(getEditAttribute(), AttributeConstants.Source.REGISTRY);
        return result;
    } // getEditParameterHandler



    /**
     * Force the edit attribute if null for a new item handling.
     * if itemId is null a default error id "unknown_itemid_error" will setup.
     *
     * @param session the actual WebletSession
     * @param itemId the current item id
     * @return edit attribute
     */
    public Attribute forceEditAttribute(WebletSession session, String itemId)
    {
        // Guarantees a non-null id for the replication lookup and the creation below.
        if (itemId == null)
        {
            itemId = "unknown_itemid_error";
        }

        Attribute attr = null;
        // Without data nothing can be obtained and null is returned.
        if (diagData != null)
        {
            // An existing edit entry is returned as it is; defaults are only filled when the entry
            // has to be obtained here.
            attr = diagData.getEditEntry();
            if (attr == null)
            {
                // check replication
                attr = diagData.setEditEntryAndReplicate(itemId);
                // When replication yields nothing, the editor creates a fresh attribute for the
                // id, which is then registered as the edit entry.
                if (attr == null)
                {
                    attr = parentWeblet.createAttribute(session, itemId);
                    diagData.setEditEntry(attr);
                }

                // Protection is read again because the edit entry just changed; defaults are
                // filled afterwards so the new item gets a child for every definition row.
                checkDialogProtected();
                initForNewItem(session, attr);
            }
        }
        return attr;
    } // forceEditAttribute



    /**
     * Create the default attributes for a new item
     * @param currentItem current item attribute
     */
    public void initForNewItem(Attribute currentItem)
    {
        // Fills defaults without a session, then removes from the new item every child named in
        // column 1 of a cis-param-button or cis-param-button-nolock row, so the new entry carries
        // no attribute named after a button row.
        initForNewItem(null, currentItem);

        // delete all doIt-Buttons from new entry
        int dialogSize = dialogDefArray.length;
        for (int i = 0; i < dialogSize; i++)
        {
            if (("cis-param-button".equals(dialogDefArray[i][2])) ||
                ("cis-param-button-nolock".equals(dialogDefArray[i][2])))
            {
                Attribute childAttr =
                    BAO.Attribute().getAttributeByNameNoEx(
                    currentItem, dialogDefArray[i][1]);
                if (childAttr != null)
                {
                    BAO.Attribute().removeChild(currentItem, childAttr);
                }
            }
        }
    } // initForNewItem



    /**
     * Recursively creates default child attributes for every definition row that has none yet;
     * existing attributes are never overwritten, so calling it again only adds what is missing.
     * Dynamic entries are processed first with their own definitions. A null definition makes it a
     * no-op.
     */
    private void initForNewItem(WebletSession session, Attribute currentItem)
    {
        if (dialogDefArray == null)
        {
            return;
        }

        // Each dynamic entry is initialised against its own edit attribute and definition.
        int size = dynamicDialogs != null ? dynamicDialogs.size() : 0;
        for (int j = 0; j < size; j++)
        {
            AttributeDialogHelper subDialogHelper = dynamicDialogs.get(j);
            if (subDialogHelper != null)
            {
                Attribute dynItem = subDialogHelper.getEditAttribute();
                subDialogHelper.initForNewItem(session, dynItem);
            }
        }

        int len = dialogDefArray.length;
        Set<String> visitedSelectBoxes = new HashSet<String>();
        boolean initTabMap = false;
        // Only the root builds the tab map, and only when it does not exist yet, reusing this loop
        // over the rows to register each row's tab.
        if (parentHelper == null && len > 0 && tabulatorMap == null)
        {
            tabulatorMap = new LinkedMap();
            initTabMap = true;
        }

        for (int i = 0; i < len; i++)
        {
            // attribute name
            String fieldAttr = dialogDefArray[i][1];
            // Rows without an attribute name fall back to the field id; rows with neither are
            // skipped entirely.
            if (fieldAttr == null)
            {
                fieldAttr = dialogDefArray[i][0];

            }

            if (fieldAttr == null)
            {
                continue;
            }
            String currentControlType = dialogDefArray[i][2];
            boolean isDynDialog = "cis-dyndialogue".equals(currentControlType);
            boolean isSubDialog = "cis-subdialogue".equals(currentControlType);
            boolean isMultiDialog = "cis-multidialogue".equals(currentControlType);
            String tabulatorName = dialogDefArray[i][6];

            // Tabs are registered before the existence check so that rows whose attribute already
            // exists still contribute their tab.
            if (initTabMap)
            {
                initTabulatorMap(tabulatorName, isDynDialog || isSubDialog || isMultiDialog);
            }

            Attribute childAttr =
                BAO.Attribute().getAttributeByNameNoEx(currentItem, fieldAttr);

            // An existing attribute keeps its value; nothing below runs for it.
            if (childAttr != null)
            {
                continue;
            }
            // Absolute path of the field, used to look up an already created sub-dialog helper by
            // its relative key.
            String fullParamName =
                (new AttributePathSeparator(BAO.Attribute().getPath(currentItem),
                                            fieldAttr)).getFullPath();

            String defaultValue = dialogDefArray[i][4];

            if (("cis-selectbox".equals(currentControlType)) ||
                ("cis-selectbox_event".equals(currentControlType)) ||
                ("cis-dyn-selectbox".equals(currentControlType)) ||
                ("cis-dyn-selectbox_event".equals(currentControlType)))
            {
                // Several option rows can share one select-box attribute; only the first row's
                // default is stored, for example rows with defaults A and B for field f leave f =
                // A.
                if (visitedSelectBoxes.contains(fieldAttr))
                {
                    continue;
                }
                if (defaultValue == null)
                {
                    defaultValue = "";
                }
                updateChildAttribute(currentItem, fieldAttr, defaultValue, i, session, null);
                visitedSelectBoxes.add(fieldAttr);
                continue;
            }
            // Groups and separators are layout rows and carry no value.
            if (("cis-group".equals(currentControlType)) ||
                ("cis-separator".equals(currentControlType)))
            {
                continue;
            }

            if (("cis-checkbox".equals(currentControlType)) ||
                ("cis-checkbox_event".equals(currentControlType)))
            {
                // Checkboxes without a default start as false.
                if (defaultValue == null)
                {
                    defaultValue = "false";
                }
                updateChildAttribute(currentItem, fieldAttr, defaultValue, i, session, null);
                continue;
            }
            // Dynamic and multi dialog containers are created with their control type as value;
            // their entries are added later as child attributes.
            if ((isDynDialog) || (isMultiDialog))
            {
                updateChildAttribute(currentItem, fieldAttr, currentControlType, i, session, null);
                continue;
            }

            // A sub-dialog gets a container attribute, then its own helper, reused from
            // childDialogRef or created from the editor's definition named in column 5, and is
            // filled recursively.
            if (isSubDialog)
            {
                // create child attribute
                childAttr = updateChildAttribute(currentItem, fieldAttr, currentControlType, i, session, null);

                AttributeDialogHelper subDialogHelper = null;
                if (childDialogRef != null)
                {
                    String key = getSubDialogKey(diagData, fullParamName);
                    subDialogHelper = childDialogRef.get(key);
                }
                // Creation failures are logged; the sub-dialog then simply stays without defaults.
                if ((subDialogHelper == null) && (parentWeblet != null))
                {
                    try
                    {
                        String subDialogName = dialogDefArray[i][5];

                        subDialogHelper = forceSubDialogHelper(childAttr, subDialogName,
                                                               isDynDialog || isMultiDialog,
                                                               session, tabulatorName,
                                                               currentControlType);
                    }
                    catch (Exception ex)
                    {
                        logLogger.info("", ex);
                    }
                }

                if (subDialogHelper != null)
                {
                    Attribute childItem = subDialogHelper.getEditAttribute();
                    // fill all default entries to BO
                    subDialogHelper.initForNewItem(session, childItem);
                }
            }
            else
            {
                // Every other control defaults to column 4, or to an empty string when that is
                // null.
                if (defaultValue == null)
                {
                    defaultValue = "";
                }
                updateChildAttribute(currentItem, fieldAttr, defaultValue, i, session, null);
            }
        } // for
    } // initForNewItem



    /**
     * Renders the edit rows for the given tab into table and adds hidden fields to form for values
     * that must survive a submit. Consecutive rows with the same field id and control type are
     * merged into one select box or radio group. With two locales active each localisable field is
     * rendered twice, once per locale suffix. Multi dialogs delegate to startFirstMultiDialog
     * instead of the row loop.
     */
    public void createTableControls(WebletSession session, WebForm form, WebFormTable table,
                                    String activeTab, boolean notEditMode, boolean isReadOnlyTotal)
    {
        CisResourceBundle rsrc = session.getResourceBundle();
        Object elementValue = null;
        List<WebFormElement> options = null;

        boolean hidden = false;
        boolean isDisabled = false;

        // global flag subDialogue entry
        boolean isSubDialog = isSubDialog();
        WebFormTable dataEntryTable = table;
        WebFormTable fieldSetTable = null;
        Attribute currentItem = getEditAttribute();

        String localisePath = null;
        // A missing definition is requested from the editor for this item, and defaults are filled
        // for it before any row is drawn.
        if (dialogDefArray == null)
        {
            // read optional weblet specific form
            dialogDefArray = parentWeblet.getDynDialogDefinition(session, currentItem);
            if (dialogDefArray != null)
            {
                // fill all default entries to BO
                initForNewItem(session, currentItem);
            }
        }
        // The first locale may stay an empty string, which renders the field without suffix; an
        // empty second locale becomes null and so disables the second pass.
        String localise_1 = getLocalise(session, true, false);
        String localise_2 = getLocalise(session, false, true);

        int len = dialogDefArray.length;
        boolean isLocalise = false;
        int elmSize = 0;
        SessionData sessionData = AttributeEditorUtils.forceSessionData(session);

        // An empty definition shows the dialog's Empty_ resource text in place of fields.
        if (len == 0)
        {
            table.createAndAppendCell(
                rsrc.get(labelPrefix + "Empty_" + getDialogName()), "ioWebFormGroupTableEntryFieldLightLeft");
        }

        if (multiDialog)
        {
            startFirstMultiDialog(session, form, table, notEditMode, isReadOnlyTotal, rsrc);
        }
        else
        {
            for (int i = 0; i < len; i++)
            {
                // suffix and number of the localisation shown for this field
                String localiseSuffix = "";
                int localiseNr = 0;
                try
                {
                    String tabName = dialogDefArray[i][6];
                    // Only '#' tabs bypass the tab filter; every other row, including one without
                    // a tab, is shown only in a sub-dialog, when no tab is active, or when its tab
                    // matches.
                    if ((tabName == null) || (tabName.charAt(0) != '#'))
                    {
                        if (isSubDialog || activeTab == null || activeTab.equals(tabName))
                        {
                            // do nothing
                        }
                        else
                        {
                            // next
                            continue;
                        }
                    }
                    String currentControlType = dialogDefArray[i][2];
                    // A row without control type ends rendering of the whole remaining definition,
                    // not just of this row.
                    if (currentControlType == null)
                    {
                        return;
                    }

                    String fieldId = dialogDefArray[i][0];

                    // attribute name
                    String fieldAttr = dialogDefArray[i][1];
                    if (fieldAttr == null)
                    {
                        fieldAttr = fieldId;
                    }
                    // localisePath is the unsuffixed field path matched against the editor's
                    // localise patterns; it stays set after the try block for the locale rewind.
                    localisePath = BAO.Attribute().getPath(currentItem) + '.' + fieldAttr;
                    // Second pass: the same field with the second locale's suffix, for example
                    // attribute name becomes name.rdeloc.en.
                    if (isLocalise)
                    {
                        fieldAttr += getLocalisePath(localise_2);
                        localiseSuffix = " [" + localise_2 + "]";
                        localiseNr = 2;
                    }
                    else if ((localise_1 != null) && isLocaliseField(session, localisePath))
                    {
                        if (localise_1.trim().length() > 0)
                        {
                            fieldAttr += getLocalisePath(localise_1);
                            localiseSuffix = " [" + localise_1 + "]";
                            localiseNr = 1;
                        }
                    }

                    // Container rows are drawn as navigation entries elsewhere, not as form rows.
                    if (("cis-subdialogue".equals(currentControlType)) ||
                        ("cis-dyndialogue".equals(currentControlType)) ||
                        ("cis-multidialogue".equals(currentControlType)))
                    {
                        // nothing to do
                        continue;
                    }

                    String attrPath = BAO.Attribute().getPath(currentItem) + '.' + fieldAttr;
                    // The editor's display-mode override for this field, else column 3.
                    String displayValue = getDialogDefDisplayValue(session, currentItem, fieldAttr, i);

                    // Hidden rows: never displayed, filtered by the editor, or non-localisable
                    // fields while only localised fields are shown. Their stored value is still
                    // posted as a hidden field (passwords masked), because the update reads every
                    // row from the request and a missing parameter would clear it.
                    if (("display-never".equals(displayValue) ||
                        getParentWeblet().filterDisplayField(session, currentItem, fieldAttr)) ||
                        (sessionData.isDialogDisable() && !isLocaliseField(session, localisePath)))
                    {
                        String attrValue = BAO.Attribute().getChildValueNoEx(currentItem, fieldAttr);
                        if (attrValue != null)
                        {
                            if (!isReadOnlyTotal)
                            {
                                boolean isPassword = ("cis-password".equals(dialogDefArray[i][2]));

                                if ((isPassword) && (attrValue.length() > 0))
                                {
                                    attrValue = "*****";
                                }
                                form.addHiddenField(attrPath, attrValue);
                            }
                        }
                        continue;
                    }

                    String labelName = null;
                    String fieldLabel = null;
                    // The label key is labelPrefix plus field id; a missing resource shows the key
                    // itself.
                    if ((fieldId != null) && (fieldId.trim().length() > 0))
                    {
                        labelName = labelPrefix + fieldId;
                        fieldLabel = rsrc.get(labelName);
                        if (fieldLabel == null)
                        {
                            fieldLabel = labelName;
                        }
                    }

                    // Button rows draw nothing on their own; the preceding row with the same field
                    // id attaches them as its action button further down.
                    if (("cis-param-button".equals(currentControlType)) ||
                        ("cis-param-button-nolock".equals(currentControlType)))
                    {
                        // buttons are appended to the preceding field
                        continue;
                    }
                    else if ("cis-group".equals(currentControlType))
                    {
                        // groups produce no row
                        continue;
                    }
                    else if ("cis-separator".equals(currentControlType))
                    {
                        // A separator is a spacer in a row of its own.
                        WebFormElement sepElement = new WebFormSpace(session, 10, 10, null);
                        String style = "ioWebFormTblData";
                        dataEntryTable.createAndAppendCell(sepElement, style);
                        dataEntryTable.appendRow();
                        continue;
                    }
                    else if ("cis-fieldset".equals(currentControlType))
                    {
                        // A fieldset row with a field id opens a fieldset cell spanning two
                        // columns and redirects the following rows into a table nested inside it;
                        // a fieldset row with a null id switches back to the saved outer table. A
                        // blank id gives a fieldset without legend.
                        String fieldSet = dialogDefArray[i][0];

                        if (dataEntryTable == null)
                        {
                            dataEntryTable = new WebFormTable(session);
                        }

                        if (fieldSet != null)
                        {
                            if (fieldSet.trim().length() == 0)
                            {
                                fieldSet = null;
                            }
                            else
                            {
                                fieldSet = fieldLabel;
                            }

                            // Remembered so a later closing fieldset row can switch back to the
                            // outer table.
                            fieldSetTable = dataEntryTable;

                            WebFormFieldSet fieldSetSource =
                                new WebFormFieldSet(fieldSet, "ioWebFormFieldSetLegend", "ioWebFormFieldSet");

                            // the fieldset is placed in its own cell spanning both columns
                            WebFormTableCell cell =
                                new WebFormTableCell(fieldSetSource, "ioWebFormTblData");
                            cell.setMaxWidth();
                            cell.setColSpan(2);

                            dataEntryTable.createAndAppendCell(cell);
                            dataEntryTable.appendRow();

                            dataEntryTable = new WebFormTable(session);
                            fieldSetSource.appendChild(dataEntryTable);
                        }
                        else if (fieldSetTable != null)
                        {
                            dataEntryTable = fieldSetTable;
                            fieldSetTable = null;
                        }

                        continue;
                    }
                    String defValue = dialogDefArray[i][4];

                    // noWrite covers display-nowrite and display-nochange; readOnly adds
                    // display-readonly and, when not in the "not edit" mode,
                    // display-edit-readonly.
                    boolean noWrite = ("display-nowrite".equals(displayValue) ||
                                       "display-nochange".equals(displayValue));

                    boolean readOnly = noWrite
                                       || ("display-readonly".equals(displayValue))
                                       || (("display-edit-readonly".equals(displayValue))
                                           && (!notEditMode));

                    // Choice controls read their value without default, so the definition
                    // preselects nothing; other controls fall back to column 4.
                    if (currentItem != null)
                    {
                        if (("cis-option".equals(currentControlType)) ||
                            ("cis-option_event".equals(currentControlType)) ||
                            ("cis-selectbox".equals(currentControlType)) ||
                            ("cis-selectbox_event".equals(currentControlType)) ||
                            ("cis-dyn-selectbox".equals(currentControlType)) ||
                            ("cis-dyn-selectbox_event".equals(currentControlType)) ||
                            ("cis-optionlist".equals(currentControlType)))
                        {
                            elementValue = getChildsValue(currentItem, fieldAttr, null, session);
                        }
                        else
                        {
                            // elementValue is a string value
                            elementValue = getChildsValue(currentItem, fieldAttr, defValue, session);
                        }

                        // Disabled when the protected dialog's editor protects this field, or when
                        // the editor disables it for its own reasons.
                        isDisabled = isElementDisabled(session, currentItem, attrPath, fieldAttr);
                    }

                    // Dynamic select boxes and option lists take their entries from the editor as
                    // rows of value, display text and an optional group; a null array renders the
                    // field read-only.
                    if (("cis-dyn-selectbox".equals(currentControlType)) ||
                        ("cis-dyn-selectbox_event".equals(currentControlType)) ||
                        ("cis-optionlist".equals(currentControlType)))
                    {
                        String[][] array = null;

                        if (parentWeblet != null)
                        {
                            if ("cis-optionlist".equals(currentControlType))
                            {
                                array = parentWeblet.getOptionsList(session,
                                                                    fieldId, fieldAttr,
                                                                    this, (String) elementValue);
                            }
                            else
                            {
                                array = parentWeblet.getDynamicSelectBoxContent(session, fieldId, this);
                            }
                        }

                        if (array == null)
                        {
                            readOnly = true;
                        }
                        else
                        {
                            WebFormSelect select;

                            // options is null at the first row of a group; later rows of the same
                            // field reuse the select created here.
                            if (options == null)
                            {
                                options = new ArrayList<WebFormElement>();

                                if ("cis-optionlist".equals(currentControlType))
                                {
                                    // The option-list height is the number of entries capped by
                                    // column 5.
                                    int size = array.length;
                                    size = getOptionListSize(i, size);

                                    // The option list is built under a placeholder name; its value
                                    // reaches the server through the hidden field posted under the
                                    // real path below.
                                    select = new WebFormSelect(session, "dummy", size, true);
                                }
                                else
                                {
                                    select = new WebFormSelect(session, attrPath);
                                    select.setNoTrim(true);
                                    if (isDisabled)
                                    {
                                        select.setDisable();
                                    }
                                }

                                // get the actionKey of the sub-dialog
                                if ("cis-dyn-selectbox_event".equals(currentControlType))
                                {
                                    String diaKey = getSubDialogKey();
                                    if (diaKey != null)
                                    {
                                        // the dialog key contains the path to the dialog parameter
                                        // define constant id and action
                                        String[][] parameter = {
                                                               {"txSubDialogue", diaKey},
                                                               {"txSubAction", "onChange"},
                                                               {"txEvtId", fieldAttr}};
                                        // set jscript function call
                                        select.setEventHandler(
                                            "onChange", "localSubmit",
                                            new String[] {"'btAction'",
                                                         "'?" +
                                                         URIHelper.stringArrayToQueryString(parameter) + "'"});
                                    }
                                }
                                options.add(select);
                            }
                            else
                            {
                                select = (WebFormSelect) options.get(0);
                            }

                            // more than one selected keys?
                            StringBuilder valueBuffer = null;
                            boolean isFirst = true;
                            String separator = MULTIVALUE_SEPARATOR_TRIM;
                            // Option lists collect every entry value, joined by the editor's
                            // separator (default "; "), into one hidden field, e.g. entries a, b
                            // and c give a; b; c.
                            if ("cis-optionlist".equals(currentControlType))
                            {
                                valueBuffer = new StringBuilder();
                                // check for hidden to get the current value
                                separator = getOptionsListSeparator(session, fieldId);
                            }
                            Map<String, WebFormSelectOptionGroup> groupMap = null;


                            for (String[] anArray : array)
                            {
                                // key value 1; description (display) value 2; 
                                // optional group (null allowed) value 3
                                String valueString = anArray[0];
                                String displayString = anArray[1];
                                String selGroup = null;
                                if (anArray.length >= 3)
                                {
                                    selGroup = anArray[2];
                                    if (groupMap == null)
                                    {
                                        groupMap = new HashMap<String, WebFormSelectOptionGroup>();
                                    }
                                }

                                if (valueString != null)
                                {
                                    boolean isSelected = false;
                                    // Option lists never preselect; other selects mark the entry
                                    // equal to the stored value.
                                    if (!"cis-optionlist".equals(currentControlType))
                                    {
                                        isSelected = (valueString.equals(elementValue));
                                    }
                                    setSelectBoxOption(select, valueString, displayString, isSelected, selGroup, groupMap);

                                    // check for hidden build value for the selected options
                                    if (valueBuffer != null)
                                    {
                                        if (!isFirst)
                                        {
                                            valueBuffer.append(separator);
                                        }
                                        isFirst = false;
                                        valueBuffer.append(valueString);
                                    }
                                }
                            } // array

                            if (valueBuffer != null)
                            {
                                // The editor can veto this hidden field; updateChangedAttributes
                                // then skips the same field, so the stored list is kept.
                                if ("cis-optionlist".equals(currentControlType))
                                {
                                    // check for a special weblet function
                                    if ((!parentWeblet.dontChangedOptionsList(session, attrPath, fieldAttr)) &&
                                        !isReadOnlyTotal)
                                    {
                                        form.addHiddenField(attrPath, valueBuffer.toString());
                                    }
                                }
                                else if (!isReadOnlyTotal)
                                {
                                    form.addHiddenField(attrPath, valueBuffer.toString());
                                }
                            }
                        }
                    }
                    else if (("cis-option".equals(currentControlType)) ||
                             ("cis-option_event".equals(currentControlType)) ||
                             ("cis-selectbox".equals(currentControlType)) ||
                             ("cis-selectbox_event".equals(currentControlType)))
                    {
                        // Static select boxes and radio buttons: each row adds one choice whose
                        // value is column 4 and whose text is the resource named by labelPrefix
                        // plus column 5, or a blank when column 5 is empty.
                        defValue = dialogDefArray[i][4];
                        String label2 = dialogDefArray[i][5];

                        String labelStr = " ";
                        if((label2 != null) && (label2.length() > 0))
                        {
                            labelStr = rsrc.get(labelPrefix + label2);
                        }
                        
                        // radio button or combo box
                        WebFormSelect select;
                        
                        // Select-box rows share one select element; option rows each become a
                        // separate radio button.
                        if ((!"cis-option".equals(currentControlType)) && 
                            (!"cis-option_event".equals(currentControlType)))
                        {
                            if (options == null)
                            {
                                options = new ArrayList<WebFormElement>();
                                select = new WebFormSelect(session, attrPath);
                                if(isDisabled)
                                {
                                    select.setDisable();
                                }

                                // get the actionKey of the sub-dialog
                                if ("cis-selectbox_event".equals(currentControlType))
                                {
                                    String diaKey = getSubDialogKey();
                                    if (diaKey != null)
                                    {
                                        // the dialog key contains the path to the dialog parameter
                                        // define constant id and action
                                        String[][] parameter = {
                                                               {"txSubDialogue", diaKey},
                                                               {"txSubAction", "onChange"},
                                                               {"txEvtId", fieldAttr}};
                                        // set jscript function call
                                        select.setEventHandler(
                                            "onChange",
                                            "localSubmit",
                                            new String[] {"'btAction'",
                                                         "'?" +
                                                         URIHelper.stringArrayToQueryString(parameter) +
                                                         "'"
                                        });
                                    }
                                }
                                
                                options.add(select);
                            }
                            else
                            {
                                select = (WebFormSelect) options.get(0);
                            }
                            
                            // The choice is selected when its value equals the stored value.
                            select.addOption(defValue, " " + labelStr + " ",
                                defValue != null &&
                                defValue.equals(elementValue));
                        }
                        else
                        {
                            WebFormRadioButton radio = new WebFormRadioButton(
                                attrPath, defValue, " " + labelStr + " ");
                            // With no stored value the editor may name the radio value to check by
                            // default.
                            if(elementValue != null)
                            {
                                if(defValue != null &&
                                    defValue.equals(elementValue))
                                {
                                    radio.setChecked();
                                }
                            }
                            else
                            {
                                setDefaultRadioChecked(session, radio, fieldAttr, defValue);
                            }
                            // When the editor links this radio to elements it enables or disables,
                            // that client-side wiring replaces the submit-on-change event.
                            String elementForDisable = getIdForDisableElement(
                                session, attrPath, fieldAttr, radio.getValue());
                            String elementForEnable = getIdForEnableElement(
                                session, attrPath, fieldAttr, radio.getValue());
                            if(elementForDisable == null && elementForEnable == null)
                            {
                                // get the actionKey of the sub-dialog
                                if ("cis-option_event".equals(currentControlType))
                                {
                                    String diaKey = getSubDialogKey();
                                    if (diaKey != null)
                                    {
                                        // the dialog key contains the path to the dialog parameter
                                        // define constant id and action
                                        String[][] parameter = {
                                                               {"txSubDialogue", diaKey},
                                                               {"txSubAction", "onChange"},
                                                               {"txEvtId", fieldAttr}};
                                        // set jscript function call
                                        radio.setEventHandler(
                                            "onClick",
                                            "localSubmit",
                                            new String[] {"'btAction'",
                                                         "'?" +
                                                         URIHelper.stringArrayToQueryString(parameter) +
                                                         "'"
                                        });
                                    }
                                }
                            }
                            else
                            {
                                radio.setDisableElement(elementForDisable);
                                radio.setEnableElement(elementForEnable);
                                // Element ids handed to the client are relative, so the item path
                                // plus a dot is given as prefix.
                                radio.setDisablePrefix(BAO.Attribute().getPath(currentItem) + '.');
                            }
                        
                            if (isReadOnlyTotal || isDisabled)
                            {
                                radio.setDisabled();
                            }
                        
                            if (options == null)
                            {
                                options = new ArrayList<WebFormElement>();
                            }
                            options.add(radio);
                        }
                    }
                    // An optiontext row appends a free text input under the same attribute path to
                    // the current group of controls.
                    if ("cis-optiontext".equals(currentControlType))
                    {
                        // following input text field
                        WebFormElement info = new WebFormInput(attrPath, 48, 255, false, true, (String) elementValue);
                        options.add(info);
                    }

                    if (options != null)
                    {
                        // A group continues while the next row has the same field id and control
                        // type; the row is emitted only at the group's last member. elmSize counts
                        // the continued rows so the second-locale pass can rewind to the group's
                        // first row.
                        if ((i + 1 != len) && fieldId.equals(dialogDefArray[i + 1][0]) &&
                            currentControlType.equals(dialogDefArray[i + 1][2]))
                        {
                            // create more than one radio button
                            if (!isLocalise)
                            {
                                if ((localise_2 != null) && isLocaliseField(session, localisePath))
                                {
                                    elmSize++;
                                }
                            }
                            continue;
                        }

                        // Only editable groups hand their controls on as an element array; for
                        // read-only ones elementValue keeps the stored string.
                        if (!readOnly)
                        {
                            int lenOptions = options.size();
                             
                            elementValue = new WebFormElement[lenOptions];
                            for (int j = 0; j < lenOptions; j++)
                            {
                                ((WebFormElement[]) elementValue)[j] = options.get(j);
                            }
                        }
                        // Reset so the next field starts a new group.
                        options = null;
                    }

                    String secondaryLabel = dialogDefArray[i][5];

                    // if the secondary label have a resource identifier
                    if ((secondaryLabel != null) && (secondaryLabel.length() > 0))
                    {
                        // A non-empty column 5 is a resource name below labelPrefix.
                        secondaryLabel = rsrc.get(labelPrefix + secondaryLabel);
                    }

                    if (dataEntryTable == null)
                    {
                        dataEntryTable = new WebFormTable(session);
                    }
                    WebFormAction button = null;
                    // A directly following button row with the same field id becomes an action
                    // button on this row. Its column 1 holds weblet and action separated by "::",
                    // e.g. Picker::choose gives weblet Picker and action choose; column 4 is the
                    // image and column 5 the suffix of the btt and but resource keys.
                    if (i + 1 < len)
                    {
                        // next entry
                        String id = dialogDefArray[i + 1][0];
                        String controlType = dialogDefArray[i + 1][2];
                        // check for the same constant id and a button type
                        if (fieldId.equals(id) &&
                            (("cis-param-button".equals(controlType)) ||
                             ("cis-param-button-nolock".equals(controlType))))
                        {
                            // update button
                            String image = dialogDefArray[i + 1][4];
                            String text = dialogDefArray[i + 1][5];
                            String webletStr = dialogDefArray[i + 1][1];

                            int separatorPos = webletStr.indexOf("::");
                            String webletName = (webletStr != null) ? webletStr.substring(0, separatorPos) : "";
                            String webletAction = (webletStr != null) ? webletStr.substring(separatorPos + 2) : "";

                            String anchorKey = getSubDialogKey();
                            boolean isDisabledButton = isDisabled;
                            if(!isDisabled)
                            {
                                isDisabledButton = isElementDisabled(session, currentItem, attrPath, fieldAttr);
                            }

                            // A null action name makes the button inactive when the whole form is
                            // read-only or the field is disabled.
                            button = new WebFormAction(session, image,
                                                       (isReadOnlyTotal || isDisabledButton) ? null : "btAction",
                                                       rsrc.get("btt" + text),
                                                       new String[][]{{"txSubAction", controlType},
                                                       {"txWeblet", webletName},
                                                       {"txWebletAction", webletAction},
                                                       {"txWebletAttr", attrPath},
                                                       {"anchorKey", ((anchorKey != null) ? anchorKey : "")}},
                                                       rsrc.get("but" + text));

                            if ("cis-param-button-nolock".equals(controlType))
                            {
                                // The nolock variant marks the button with setNoLocked.
                                button.setNoLocked();
                            }
                        }
                    }
                    createTableControlRow(session, i, form, dataEntryTable, fieldLabel, attrPath, elementValue, secondaryLabel,
                                          button, hidden, readOnly, noWrite,
                                          fieldAttr, isReadOnlyTotal, localiseSuffix,
                                          localiseNr, isDisabled);

                    // next
                    elementValue = null;
                }
                catch (Exception ex)
                {
                    // A failing row is logged and skipped; the locale check below still runs for
                    // it.
                    logLogger.info("", ex);
                }

                // After the first pass of a localisable field the loop rewinds so the same rows
                // are drawn again with the second locale. Example: a three-row radio group at rows
                // 4 to 6 arrives here at row 6 with elmSize 2, so i becomes 3 and the loop resumes
                // at row 4. Rows that leave through continue never reach this rewind.
                if (!isLocalise)
                {
                    if (localise_2 != null)
                    {
                        if (isLocaliseField(session, localisePath))
                        {
                            isLocalise = true;
                            i = i - (1 + elmSize);
                            elmSize = 0;
                        }
                    }
                }
                else
                {
                    // The second pass is done; the next row starts a new field in first-locale
                    // mode.
                    isLocalise = false;
                }
            } // for
        }
    } // createTableControls



    /**
     * Creates a child helper for dynItem from the editor's definition named subDialogName and
     * registers it in childDialogRef under its relative key, replacing any earlier helper for that
     * key. It also assigns the root tab, lets the editor set the display state and flags multi
     * dialogs. For dynamic containers each existing child attribute becomes an entry, sorted with
     * the helper comparator rather than kept in attribute order.
     */
    private AttributeDialogHelper forceSubDialogHelper(Attribute dynItem,
                                                       String subDialogName, boolean isDynDialog,
                                                       WebletSession session,
                                                       String tabulatorName, String currentControlType)
    {
        String[][] subDiagDef = parentWeblet.getDialogDefinition(session, subDialogName);
        AttributeDialogHelper subDialogHelper =
            new AttributeDialogHelper(this, subDiagDef, dynItem);
        if (isDynDialog)
        {
            if (subDialogHelper.dynamicDialogs == null)
            {
                subDialogHelper.dynamicDialogs = new ArrayList<AttributeDialogHelper>();

                // Entries are only built once, when the new helper has no list yet and the
                // container already has children.
                if (!dynItem.childsIsEmpty())
                {
                    Iterator<Attribute> iter = BAO.Attribute().getChildIterator(dynItem);
                    if (iter != null)
                    {
                        while (iter.hasNext())
                        {
                            Attribute child = iter.next();
                            subDialogHelper.addDynamicDialog(child, false);
                        }
                    }
                    Collections.sort(subDialogHelper.dynamicDialogs,
                                     new AttributeDialogHelperComparator(0));
                }
            }
        }
        if (childDialogRef == null)
        {
            childDialogRef = new LinkedMap(3);
        }

        // store as child node
        String key = getSubDialogKey(diagData, BAO.Attribute().getPath(dynItem));
        // Has an effect only when this helper is the root; deeper helpers inherit the root's tab.
        setParentTabulator(subDialogHelper, tabulatorName);
        childDialogRef.put(key, subDialogHelper);

        // The editor decides whether the new node starts expanded.
        setDisplayForDialog(session, subDialogHelper);

        subDialogHelper.setMultiDialog("cis-multidialogue".equals(currentControlType));
        return subDialogHelper;
    } // forceSubDialogHelper



    /**
     * Emits the label cell and the control cell of one definition row. Read-only values become
     * plain text except for controls with a read-only form of their own; text, password, textarea
     * and checkbox controls are built here, while select and radio groups arrive ready made in
     * value as an element array.
     */
    private void createTableControlRow(WebletSession session, int controlNr, WebForm form,
                                       WebFormTable table,
                                       String label, String fullName,
                                       Object value,
                                       String secLabel, WebFormAction button,
                                       boolean hidden, boolean readOnly, boolean noWrite,
                                       String fieldAttr, boolean isReadOnlyTotal,
                                       String localiseSuffix, int localiseNr,
                                       boolean isDisabled)
    {
        String controlType = dialogDefArray[controlNr][2];
        CisResourceBundle rsrc = session.getResourceBundle();

        if (fullName != null)
        {
            String style = "ioWebFormTblData";

            // A hidden, writable row contributes only a hidden field, and nothing on fully
            // read-only forms.
            if (hidden && !noWrite)
            {
                if (value != null && !isReadOnlyTotal)
                {
                    form.addHiddenField(fullName, value.toString());
                }
            }
            else
            {
                String useLabel1 = label;
                String useLabel2 = " ";

                // Label placement: a secondary label equal to the label moves it to the second
                // slot; choice rows keep the field label on the left; any other row shows the
                // secondary label on the left and the field label second, which a checkbox uses as
                // its caption.
                if (secLabel != null)
                {
                    if (secLabel.equals(label))
                    {
                        useLabel1 = " ";
                        useLabel2 = secLabel;
                    }
                    else if (("cis-option".equals(controlType)) ||
                             ("cis-option_event".equals(controlType)) ||
                             ("cis-selectbox".equals(controlType)) ||
                             ("cis-selectbox_event".equals(controlType)) ||
                             ("cis-dyn-selectbox".equals(controlType)) ||
                             ("cis-dyn-selectbox_event".equals(controlType)) ||
                             ("cis-optionlist".equals(controlType)) ||
                             ("cis-optiontext".equals(controlType)))
                    {
                        useLabel1 = label;
                        useLabel2 = " ";
                    }
                    else
                    {
                        useLabel1 = secLabel;
                        useLabel2 = label;
                    }
                }

                if (useLabel1 != null)
                {
                    // Label style depends on control type and locale pass, and the editor may
                    // replace it.
                    String cellClass = getStyleSheet(controlType, localiseNr);
                    cellClass = getLabelStyleSheet(session, fieldAttr, fullName, cellClass);

                    // The editor may supply label elements, which are stacked in a nested table
                    // and switch the control cell to top alignment; otherwise a text label,
                    // possibly replaced by the editor, is looked up as a resource.
                    WebFormElement[] elem = getLabelElements(session, fieldAttr, fullName, useLabel1 + localiseSuffix);
                    if (elem == null)
                    {
                        useLabel1 = getAttributeLabel(session, fieldAttr, fullName, useLabel1 + localiseSuffix);
                        table.createAndAppendCell(rsrc.get(useLabel1), cellClass);
                    }
                    else
                    {
                        style = "ioWebFormLabelLeftTop";
                        setElements(table, elem, cellClass);
                    }
                }

                int maxSize = getInputMaxSize(session, fieldAttr, fullName);
                style = getElementStyleSheet(session, fieldAttr, fullName, style);
                // Only editable rows can receive the pending focus.
                if (!readOnly)
                {
                    setActiveElementInWebForm(form, this, fullName, controlType);
                }

                WebFormSpace spacer = null;
                WebFormElement[] elements = null;
                
                // A read-only but writable field reposts its value as a hidden field, since the
                // update reads every row from the request and a missing parameter would clear it;
                // option lists post even an empty value.
                if(readOnly && form != null && !noWrite && !isReadOnlyTotal)
                {
                    if(("cis-optionlist".equals(controlType) || (value != null)))
                    {
                        form.addHiddenField(fullName, (value == null ? "" : value.toString()));
                    }
                }

                // Read-only controls other than textarea, checkbox and radio are replaced by plain
                // text, with newlines turned into the line-break markup string.
                if (readOnly && !isReadOnlyElement(controlType))
                {
                    String contentText = getLocalizedValue(session, (String) value, fullName);
                    contentText = StringTool.replace(contentText, "\n", "\uf777<br\uf777>");
                        
                    elements = new WebFormElement[1];
                    // When a select button follows, an empty value shows the hflNoAssigned
                    // resource, and a spacer is placed before the button.
                    if (isControlSelectButtonNext(controlNr))
                    {
                        if ((contentText == null) || (contentText.trim().length() == 0))
                        {
                            contentText = rsrc.get("hflNoAssigned");
                        }
                        spacer = new WebFormSpace(session, 10, style);
                    }
                    elements[0] = new WebFormSinglelineText(contentText);
                }
                else if ("cis-label".equals(controlType))
                {
                    // Labels write the localised value straight into the control cell; elements
                    // stays null, so only the row is closed below.
                    String locValue = getLocalizedValue(session, (String) value, fullName);
                    table.createAndAppendCell(locValue, style);
                }
                else if ("cis-label-textifnew".equals(controlType))
                {
                    // no element for this type
                }
                else if (("cis-text".equals(controlType)) || ("cis-text-notrim".equals(controlType)))
                {
                    elements = new WebFormElement[1];
                    value = getLocalizedValue(session, (String) value, fullName);

                    // Text inputs are 48 wide with the editor's maximum length, 255 without
                    // editor.
                    WebFormInput webFormInput = new WebFormInput(fullName, 48, maxSize, (String) value);
                    if ("cis-text-notrim".equals(controlType))
                    {
                        webFormInput.setNoTrim(true);
                    }
                    if (isReadOnlyTotal)
                    {
                        webFormInput.setReadOnly();
                    }
                    // Browsers do not submit disabled controls, so a disabled input's value is
                    // reposted as a hidden field to keep it on update.
                    if (isDisabled)
                    {
                        webFormInput.setDisabled(isDisabled);
                        form.addHiddenField(fullName, (String) value);
                    }
                    elements[0] = webFormInput;
                }
                else if ("cis-optiontextline".equals(controlType))
                {
                    elements = new WebFormElement[2];
                    elements[0] = new WebFormSpace(session, 36, null);
                    WebFormInput webFormInput = new WebFormInput(fullName, 48, maxSize, (String) value);
                    if (isReadOnlyTotal)
                    {
                        webFormInput.setReadOnly();
                    }
                    elements[1] = webFormInput;
                }
                else if ("cis-password".equals(controlType))
                {
                    // A stored password is never sent back: it is shown as five asterisks, which
                    // updateChildAttribute recognises and ignores.
                    String pwdValue = (String) value;
                    if ((pwdValue != null) && (pwdValue.length() > 0))
                    {
                        pwdValue = "*****";
                    }

                    elements = new WebFormElement[1];
                    elements[0] = new WebFormInput(fullName, 48, maxSize, isReadOnlyTotal, true, pwdValue);
                }
                else if (("cis-textbox".equals(controlType)) || ("cis-textbox-notrim".equals(controlType)))
                {
                    elements = new WebFormElement[1];
                    String contentText = getLocalizedValue(session, (String) value, fullName);
                    // Textarea rows and columns come from the editor, 3 and 48 without one.
                    int row = getTextAreaRow(session, fullName, fieldAttr, (String) value);
                    int col = getTextAreaCol(session, fullName, fieldAttr, (String) value);

                    boolean z = readOnly || isDisabled || isReadOnlyTotal;
                    elements[0] = new WebFormTextArea(fullName, 1, col, row, z,
                                                      contentText);
                    if ("cis-textbox-notrim".equals(controlType))
                    {
                        elements[0].setNoTrim(true);
                    }
                }
                else if (("cis-checkbox".equals(controlType)) ||
                         ("cis-checkbox_event".equals(controlType)))
                {
                    elements = new WebFormElement[1];

                    // string 'true' without null value
                    String field = (value != null) ? StringUtils.toLowerCase((String) value) : "false";
                    field = reverseCheckBox(fullName, fieldAttr, field);
                    WebFormCheckbox checkbox =
                        new WebFormCheckbox(
                            fullName, "true", useLabel2, BasicStringTool.isPositive(field) && !isDisabled);

                    String elementForDisable = getIdForDisableElement(
                        session, fullName, fieldAttr, null);
                    String elementForEnable = getIdForEnableElement(
                        session, fullName, fieldAttr, null);
                    if(elementForDisable == null && elementForEnable == null)
                    {
                        // A disabled checked box would not be submitted and would read as false on
                        // update, so its value is reposted.
                        if(isDisabled && BasicStringTool.isPositive(field))
                        {
                            form.addHiddenField(fullName, field);
                        }

                        checkbox.setChecked(BasicStringTool.isPositive(field), null);
 
                        // get the actionKey of the sub-dialog
                        if ("cis-checkbox_event".equals(controlType))
                        {
                            String diaKey = getSubDialogKey();
                            if (diaKey != null)
                            {
                                // the dialog key contains the path to the dialog parameter
                                // define constant id and action
                                String[][] parameter = {
                                                       {"txSubDialogue", diaKey},
                                                       {"txSubAction", "onChange"},
                                                       {"txEvtId", fieldAttr}};
                                // set jscript function call
                                checkbox.setEventHandler(
                                    "onClick",
                                    "localSubmit",
                                    new String[] {"'btAction'",
                                                 "'?" +
                                                 URIHelper.stringArrayToQueryString(parameter) + "'"
                                });
                            }
                        }
                    }
                    else
                    {
                        // When the editor links the checkbox to elements it enables or disables,
                        // that wiring replaces the submit-on-change event.
                        checkbox.setDisableElement(elementForDisable);
                        checkbox.setEnableElement(elementForEnable);
                        Attribute currentItem = getEditAttribute();
                        checkbox.setDisablePrefix(BAO.Attribute().getPath(currentItem) + '.');
                    }

                    if (readOnly || isReadOnlyTotal || isDisabled)
                    {
                        checkbox.setDisabled(true);
                    }
                    elements[0] = checkbox;
                }
                else if (("cis-selectbox".equals(controlType)) ||
                         ("cis-selectbox_event".equals(controlType)) ||
                         ("cis-dyn-selectbox".equals(controlType)) ||
                         ("cis-dyn-selectbox_event".equals(controlType)) ||
                         ("cis-optionlist".equals(controlType)))
                {
                    // Choice rows receive the element array assembled in createTableControls.
                    elements = (WebFormElement[]) value;
                }
                else if (("cis-option".equals(controlType)) ||
                         ("cis-option_event".equals(controlType)) ||
                         ("cis-optiontext".equals(controlType)))
                {
                    elements = (WebFormElement[]) value;
                }

                if (elements != null)
                {
                    // Editor hook that may add node attributes to the first element.
                    setNodeAttribute(elements[0], this, session, fieldAttr);
                    if (button != null)
                    {
                        // With a button the array grows by one, or by two when a spacer was made:
                        // e.g. one text element plus spacer and button gives text, spacer, button.
                        int increment = (spacer == null) ? 1 : 2;
                        WebFormElement[] newElements = new WebFormElement[elements.length + increment];
                        System.arraycopy(elements, 0, newElements, 0, elements.length);
                        newElements[newElements.length - 1] = button;
                        if (spacer != null)
                        {
                            newElements[newElements.length - 2] = spacer;
                        }
                        elements = newElements;
                    }

                    WebFormElement cellElement;
                    // A single element may be replaced by its selected text on fully read-only
                    // forms; several elements are laid out in a nested table without cell padding.
                    if (elements.length == 1)
                    {
                        cellElement = getSelectBoxElement(elements[0], isReadOnlyTotal && !"cis-optionlist".equals(controlType));
                    }
                    else
                    {
                        cellElement = new WebFormTable(session);
                        ((WebFormTable) cellElement).setCellPadding(0);
                        for (WebFormElement element : elements)
                        {
                            ((WebFormTable) cellElement).createAndAppendCell(element);
                        }
                    }
                    table.createAndAppendCell(cellElement, style);
                }
                // The row is always closed, even when no control cell was added.
                table.appendRow();
            }
        }
    } // createTableControlRow



    /**
     * Builds a toolbar action posting btAction with the dialog key and sub-action, plus txAnchorId
     * when an anchor is given. A disabled button gets a null action name, and its tooltip is the
     * btt resource for labelKey.
     */
    private WebFormAction createActionButton(WebletSession session, String button, String action,
                                             String labelKey, String diaKey,
                                             boolean enable, String anchor)
    {
        String[][] parameters;
        if (BasicStringTool.isEmptyString(anchor))
        {
            parameters = new String[][] {
                         {"txSubDialogue", diaKey},
                         {"txSubAction", action}};
        }
        else
        {
            parameters = new String[][] {
                         {"txSubDialogue", diaKey},
                         {"txSubAction", action},
                         {"txAnchorId", anchor}};
        }
        return new WebFormAction(
            session,
            button,
            enable ? "btAction" : null,
            diagRsrc.get("btt" + labelKey),
            parameters, null);
    } // createActionButton



    /**
     * Returns the help suffix _T plus the position of the active tab in the root's tab map, e.g.
     * the second registered tab gives _T1; an unknown or blank tab gives _T0. The found tab is
     * stored as currentTab, or an empty string otherwise.
     */
    public String getHelpCodeSuffix(String activeTab, AttributeDialogHelper subDiaHelper)
    {
        currentTab = "";
        String result = "_T0";
        if (tabulatorMap != null && activeTab != null && activeTab.trim().length() > 0)
        {
            int id = tabulatorMap.indexOf(activeTab);
            if (id > -1)
            {
                currentTab = activeTab;
                result = "_T" + Integer.toString(id);
            }
        }
        return result;
    } // getHelpCodeSuffix



    /**
     * Copies submitted values into the edit attribute; the root uses the request's active tab,
     * while sub-dialogs process every row. Changed attributes are reported to the editor, but the
     * changed flag for the tab is raised only when tempChanged shows a real value difference.
     */
    public Message updateEditAttribute(WebletSession session, DSWebletRequest req,
                                       DSWebletResponse editAttr)
    {
        Attribute currentItem = getEditAttribute();
        // A fresh map per update, so getOldAttributeValue only reflects this submit.
        oldAttributeValue = new HashMap<String, String>();
        List<Attribute> changedList = new ArrayList<Attribute>();

        String activeTab = req.getParameter("txTab");
        if (parentHelper != null)
        {
            activeTab = null;
        }

        // Reset before the walk; setTempChanged can only turn it on.
        tempChanged = false;
        updateChangedAttributes(currentItem, session, req, activeTab, changedList);

        if (changedList.size() > 0)
        {
            if (tempChanged)
            {
                setChanged(true, activeTab);
            }
            parentWeblet.onValuesChanged(session, changedList);
        }

        Message message = null;
        return message;
    } // updateEditAttribute



    /**
     * Writes each editable row's request value into editAttr; an empty tab name counts as no tab.
     * Buttons, containers, display-nochange rows and option lists kept by the editor are skipped.
     * Localisable fields run a second time with the second locale by stepping i back one.
     */
    private Attribute updateChangedAttributes(Attribute editAttr, WebletSession session,
                                              DSWebletRequest req, String activeTab,
                                              List<Attribute> changedList)
    {
        if (activeTab != null && activeTab.length() == 0)
        {
            activeTab = null;
        }

        if (dialogDefArray != null)
        {
            boolean isLocalise = false;
            // Both locales treat an empty value as absent here, so a blank first locale updates
            // the unsuffixed attribute, matching what rendering shows.
            String localise_1 = getLocalise(session, true, true);
            String localise_2 = getLocalise(session, false, true);
            String localisePath = null;

            int len = dialogDefArray.length;
            for (int i = 0; i < len; i++)
            {
                if (activeTab == null)
                {
                    // cool but no changes when calling
                }
                else if (!activeTab.equals(dialogDefArray[i][6]))
                {
                    continue;
                }

                // Column 3 is read directly here; the editor's display override is applied per
                // child later in updateChildAttribute.
                String displayValue = dialogDefArray[i][3];

                // attribute name
                String fieldId = dialogDefArray[i][0];
                String fieldAttr = dialogDefArray[i][1];
                if (fieldAttr == null)
                {
                    fieldAttr = fieldId;
                }

                localisePath = BAO.Attribute().getPath(editAttr) + '.' + fieldAttr;
                if (isLocalise)
                {
                    fieldAttr += getLocalisePath(localise_2);
                }
                else if ((localise_1 != null) && isLocaliseField(session, localisePath))
                {
                    fieldAttr += getLocalisePath(localise_1);
                }

                String fullParamName = BAO.Attribute().getPath(editAttr) + '.' + fieldAttr;
                String currentControlType = dialogDefArray[i][2];

                if ("display-nochange".equals(displayValue) ||
                    ("cis-param-button".equals(currentControlType)) ||
                    ("cis-param-button-nolock".equals(currentControlType)) ||
                    ("cis-subdialogue".equals(currentControlType)) ||
                    ("cis-dyndialogue".equals(currentControlType)) ||
                    ("cis-multidialogue".equals(currentControlType)))
                {
                    // next
                    continue;
                }
                // Mirrors the rendering side, which omits the hidden field for such lists; an
                // update would otherwise find no parameter and clear the list.
                if ("cis-optionlist".equals(currentControlType) &&
                    parentWeblet.dontChangedOptionsList(session, fullParamName, fieldAttr))
                {
                    // special weblet function keeps the options list
                    continue;
                }

                updateChildAttribute(req, editAttr, fieldAttr, i, session, changedList);

                // Same second-locale pass as in rendering, without group counting: each row
                // repeats immediately, e.g. row 5 runs with the first and then with the second
                // locale before row 6.
                if (!isLocalise)
                {
                    if (localise_2 != null)
                    {
                        if (isLocaliseField(session, localisePath))
                        {
                            isLocalise = true;
                            i--;
                        }
                    }
                }
                else
                {
                    isLocalise = false;
                }
            } // for
        }

        return editAttr;
    } // updateChangedAttrbutes



    /**
     * Reads the request parameter of one field and stores it. In a multi dialog the field repeats
     * for every child attribute, so the parameter name is parent path, child name and field joined
     * with dots, e.g. root.list.item-0.name; otherwise it is parent path plus field. Returns the
     * last attribute written, or the parent when nothing was written.
     */
    private Attribute updateChildAttribute(DSWebletRequest req, Attribute parentAttr,
                                           String childAttrName, int idx,
                                           WebletSession session, List<Attribute> changedList)
    {
        Attribute editAttr = parentAttr;
        if (multiDialog)
        {
            Attribute child;
            Iterator iter = parentAttr.childsIterator();
            String attrValue;
            String name;
            while (iter.hasNext())
            {
                child = (Attribute)iter.next();
                name = child.getName();

                // Display-nochange is judged per child, so the editor can lock a field in some
                // entries only.
                String displayValue = getDialogDefDisplayValue(session, child, childAttrName, idx);
                if ("display-nochange".equals(displayValue))
                {
                    continue;
                }
                String fullParamName = BAO.Attribute().getPath(parentAttr) + '.' + name + '.' + childAttrName;
                attrValue = req.getParameter(fullParamName);
                editAttr = updateChildAttribute(child, childAttrName, attrValue, idx,
                                                session, changedList);
            }
        }
        else
        {
            String displayValue = getDialogDefDisplayValue(session, parentAttr, childAttrName, idx);
            if (!"display-nochange".equals(displayValue))
            {
                String fullParamName = BAO.Attribute().getPath(parentAttr) + '.' + childAttrName;
                String attrValue = req.getParameter(fullParamName);
                editAttr = updateChildAttribute(parentAttr, childAttrName, attrValue, idx,
                                                session, changedList);
            }
        }
        return editAttr;
    } // updateChildAttribute



    /**
     * Stores one value under parentAttr and records whether it changed. A dotted name is split at
     * its last dot into a directory and a leaf, e.g. name.rdeloc.de gives name.rdeloc and de. A
     * password submitted as the mask is ignored entirely. Returns the attribute, or null for a
     * null name or an ignored password.
     */
    private Attribute updateChildAttribute(Attribute parentAttr,
                                           String childAttrName,
                                           String childAttrValue, int idx,
                                           WebletSession session,
                                           List<Attribute> changedList)
    {
        if (childAttrName == null)
        {
            return null;
        }

        String oldValue = null;
        String childAttrPath = childAttrName;
        String childAttrDir = null;
        int index = childAttrPath.lastIndexOf('.');
        if (index >= 0)
        {
            childAttrDir = childAttrPath.substring(0, index);
            childAttrName = childAttrPath.substring(index + 1);
        }

        // Control type and display mode come from row idx, which must index this helper's own
        // definition.
        boolean isPassword = ("cis-password".equals(dialogDefArray[idx][2]));
        boolean isCheckbox = (("cis-checkbox".equals(dialogDefArray[idx][2])) ||
                              ("cis-checkbox_event".equals(dialogDefArray[idx][2])));
        boolean isNoWrite = "display-nowrite".equals(dialogDefArray[idx][3]);

        Attribute item = null;
        String oldAttrValue = null;

        if (isCheckbox)
        {
            // Inverted checkboxes are flipped back before comparing and storing.
            childAttrValue = reverseCheckBox(parentAttr.getPath(), childAttrName, childAttrValue);
        }

        if ((!isPassword) || (!"*****".equals(childAttrValue)))
        {
            boolean changed = true;

            item = BAO.Attribute().getAttributeByNameNoEx(parentAttr, childAttrPath);
            if (parentWeblet != null)
            {
                // The editor's display value can differ from the stored one when it is computed;
                // such a difference also counts as a change below.
                oldAttrValue = parentWeblet.getAttributeDisplayValue(parentAttr, childAttrPath, item, session);
            }

            if (item != null)
            {
                oldValue = BAO.Attribute().get(item);

                if (isCheckbox)
                {
                    changed = isCheckBoxChanged(oldValue, childAttrValue, isNoWrite);
                }
                else
                {
                    changed = isValueChanged(oldValue, childAttrValue, isNoWrite);
                    if (!changed)
                    {
                        if ((oldAttrValue != null) && (!oldAttrValue.equals(oldValue)))
                        {
                            // old value changed by a value computation
                            changed = true;
                        }
                    }
                }
                // The old value is removed first; the submitted value is appended afterwards, or
                // nothing when the submitted value is null.
                if (oldValue != null)
                {
                    item.removeValue(oldValue);
                }
            }

            if (childAttrValue != null)
            {
                // A new attribute is created under the directory for dotted names, else appended
                // directly to the parent.
                if (item == null)
                {
                    item = BAO.Attribute().newAttribute(childAttrName, childAttrValue, false);
                    if (childAttrDir != null)
                    {
                        BAO.Attribute().forceAttribute(parentAttr, childAttrDir, item);
                    }
                    else
                    {
                        BAO.Attribute().appendChild(parentAttr, item);
                    }

                }
                else if ((!isPassword) || (!BasicStringTool.isEmptyString(childAttrValue)))
                {
                    item.appendValue(childAttrValue);
                }

                // Password attributes are flagged, and encrypted on store when not yet encrypted.
                item.setPasswordFlag(isPassword);
                if (isPassword)
                {
                    // check encryption
                    if (!item.isEncrypted())
                    {
                        BAO.Attribute().changeEncryptionState(item, 1);
                    }
                }
            }
            else
            {
                // A missing checkbox parameter is stored as false; a new false checkbox counts as
                // unchanged and is attached to the parent only for dynamic entries.
                if (isCheckbox)
                {
                    // check as false
                    childAttrValue = "false";
                    if (item == null)
                    {
                        changed = false;
                        item = BAO.Attribute().newAttribute(childAttrName, childAttrValue, false);
                        if (isDynamic())
                        {
                            if (childAttrDir != null)
                            {
                                BAO.Attribute().forceAttribute(parentAttr, childAttrDir, item);
                            }
                            else
                            {
                                BAO.Attribute().appendChild(parentAttr, item);
                            }
                        }
                    }
                    else
                    {
                        changed = isCheckBoxChanged(oldValue, childAttrValue, isNoWrite);
                        item.appendValue(childAttrValue);
                    }
                }
            }

            // Changes are recorded only when a list is passed, which initForNewItem does not do;
            // the previous value is kept by attribute path.
            if ((changed) && (item != null))
            {
                if (changedList != null)
                {
                    oldAttributeValue.put(item.getPath(), oldValue);
                    changedList.add(item);
                    // tempChanged is raised only by a real difference: against the computed
                    // display value when that differs from the stored one, else against the stored
                    // value.
                    if ((oldAttrValue != null) && (!oldAttrValue.equals(oldValue)))
                    {
                        // old value changed by a value computation
                        setTempChanged(isValueChanged(oldAttrValue, childAttrValue, isNoWrite));
                    }
                    else
                    {
                        if (isCheckbox)
                        {
                            setTempChanged(isCheckBoxChanged(oldValue, childAttrValue, isNoWrite));
                        }
                        else
                        {
                            setTempChanged(isValueChanged(oldValue, childAttrValue, isNoWrite));
                        }
                    }
                }
            }
        } // if ( (!isPassword) || (!"*****".equals( childAttrValue )) ) {

        return item;
    } // updateChildAttribute



    /**
     * Return the display value of the child attribute. If the attribute does
     * not exist, the display value of a temporary attribute holding the
     * default value is returned.
     *
     * @param parentAttr      parent Attribute
     * @param childAttrName   name of the Child Attribute
     * @param aValue          default value (optional)
     * @param session          actual WebletSession
     * @return                 current value
     */
    private String getChildsValue(Attribute parentAttr, String childAttrName, String aValue,
                                  WebletSession session)
    {
        // The dotted name is split as in updateChildAttribute so a temporary attribute can be
        // placed in the right directory.
        String childAttrPath = childAttrName;

        String childAttrDir = null;
        int index = childAttrPath.lastIndexOf('.');
        if (index >= 0)
        {
            childAttrName = childAttrPath.substring(index + 1);
            childAttrDir = childAttrPath.substring(0, index);
        }

        Attribute attr = BAO.Attribute().getAttributeByNameNoEx(parentAttr, childAttrPath);
        // The editor computes the display value and may return one even for a missing attribute.
        String value = getParentWeblet().getAttributeDisplayValue(parentAttr, childAttrPath, attr, session);

        // create it.
        if (attr == null && value == null)
        {
            // an other check for the get*Value methods.
            // create a temp node for this
            Attribute tmpAttr = BAO.Attribute().newAttribute(childAttrName, aValue, false);
            if (childAttrDir != null)
            {
                BAO.Attribute().forceAttribute(parentAttr, childAttrDir, tmpAttr);
            }
            else
            {
                BAO.Attribute().appendChild(parentAttr, tmpAttr);
            }

            // The temporary attribute carries the default so the editor can compute the value a
            // new field would show; it is detached again straight after.
            value = getParentWeblet().getAttributeDisplayValue(parentAttr, childAttrName, tmpAttr, session);
            BAO.Attribute().removeChild(tmpAttr.getParent(), tmpAttr);
        }
        return value;
    } // getChildsValue



    /**
     *  Return the List of all dynamic dialogs
     *
     * @return  List of all dynamic dialogs
     */
    public List<AttributeDialogHelper> getDynDialogs()
    {
        // The live list is returned, not a copy; shiftPos and shiftToPrevPos reorder the parent's
        // entries through this reference.
        return dynamicDialogs;
    } // getDynDialogs



    /**
     *  Return the name of the current dialog (item name).
     *
     * @return  name of the current dialog (item name)
     */
    public String getDialogName()
    {
        // Null when there is no edit attribute.
        Attribute editAttr = getEditAttribute();
        return (editAttr != null) ? editAttr.getName() : null;
    } // getDialogName



    /**
     *  Get the actual path of the current item.
     *
     * @return  current item path
     */
    public String getDialogPath()
    {
        Attribute editAttr = getEditAttribute();
        return (editAttr != null) ? BAO.Attribute().getPath(editAttr) : null;
    } // getDialogPath



    /**
     *  Return the parent of the current dialog.
     *
     * @return  parent of the current dialog
     */
    public AttributeDialogHelper getParentHelper()
    {
        return parentHelper;
    } // getParentHelper



    /**
     * Shift dialog in the list to other postion
     * @param mode shift mode (first, previous, next, last)
     * @return     current index
     */
    public int shiftPos(int mode)
    {
        // Moves this entry within its parent's list and renumbers seq-order. Modes: 0 first, 1
        // previous, 2 next, 3 last; the toolbar's shift buttons send these numbers as sub-action.
        // Returns the new index, -1 when there is no parent list or this entry is not in it, -2
        // for next at the end, and the old index for other modes. Example: index 1 of three with
        // mode 2 swaps with index 2 and returns 2.
        int newPos = -1;

        if (parentHelper != null)
        {
            List<AttributeDialogHelper> dialogues = parentHelper.getDynDialogs();
            if (dialogues != null)
            {
                int oldPos = dialogues.indexOf(this);
                if (oldPos != -1)
                {
                    newPos = oldPos;
                    switch (mode)
                    {
                        case 0: // first
                            newPos = 0;
                            if (oldPos != newPos)
                            {
                                dialogues.remove(oldPos);
                                dialogues.add(newPos, this);
                            }

                            break;

                        case 1: // previous

                            // At index 0 previous keeps the position and returns 0.
                            if (oldPos > 0)
                            {
                                newPos = oldPos - 1;
                                dialogues.set(oldPos, dialogues.get(newPos));
                                dialogues.set(newPos, this);
                            }
                            break;

                        case 2: // next

                            if (oldPos != (dialogues.size() - 1))
                            {
                                newPos = oldPos + 1;
                                dialogues.set(oldPos, dialogues.get(newPos));
                                dialogues.set(newPos, this);
                            }
                            else
                            {
                                newPos = -2;
                            }

                            break;

                        case 3: // last

                            newPos = dialogues.size() - 1;
                            if (oldPos != newPos)
                            {
                                dialogues.remove(oldPos);
                                dialogues.add(this);
                            }

                            break;
                    }
                }
            }

            // set dialogs new order to the attributes
            parentHelper.setDynSeqOrders();
        }

        return newPos;
    } // shiftPos



    /**
     * Moves this entry to the index currently held by subDiaHelper and renumbers. Example: in a,
     * b, c with this c and target a the list becomes c, a, b; when this precedes the target the
     * removal shifts the indexes, so a moved to c gives b, c, a.
     */
    public void shiftToPrevPos(AttributeDialogHelper subDiaHelper)
    {
        if (parentHelper != null)
        {
            List<AttributeDialogHelper> dialogues = parentHelper.getDynDialogs();
            if (dialogues != null)
            {
                int newPos = -1;
                int oldPos = dialogues.indexOf(this);
                newPos = dialogues.indexOf(subDiaHelper);
                if (newPos != oldPos)
                {
                    dialogues.remove(oldPos);
                    dialogues.add(newPos, this);
                }

                // set dialogs new order to the attributes
                parentHelper.setDynSeqOrders();
            }
        }
    }



    /**
     * Writes each entry's list index as its seq-order, so the stored order matches the list after
     * every move or removal.
     */
    private void setDynSeqOrders()
    {
        if (dynamicDialogs != null)
        {
            int size = dynamicDialogs.size();
            for (int i = 0; i < size; i++)
            {
                AttributeDialogHelper child = dynamicDialogs.get(i);
                child.setDynSeqAttribute(i);
            }
        }
    } // setDynSeqOrders



    /**
     * Creates the seq-order child when missing and overwrites its value.
     */
    private void setDynSeqAttribute(int aSeq)
    {
        Attribute attr = getEditAttribute();
        if (attr != null)
        {
            Attribute attrSeq =
                BAO.Attribute().getAttributeByNameNoEx(attr, "seq-order");
            if (attrSeq == null)
            {
                attrSeq = BAO.Attribute().newAttribute("seq-order");
                BAO.Attribute().appendChild(attr, attrSeq);
            }
            attrSeq.setValue(Integer.toString(aSeq));
        }
    } // setDynSeqAttribute



    /**
     * -1 when there is no edit attribute or no seq-order child yet.
     */
    public int getDynSeqAttribute()
    {
        int result = -1;
        Attribute attr = getEditAttribute();
        if (attr != null)
        {
            Attribute attrSeq =
                BAO.Attribute().getAttributeByNameNoEx(attr, "seq-order");
            if (attrSeq != null)
            {
                result = BAO.Attribute().getIntValue(attrSeq);
            }
        }
        return result;
    } // getDynSeq



    /**
     * Reorders the entries with the helper comparator; empty or missing lists are left alone.
     */
    public void sortDynamicDialogs()
    {
        if (dynamicDialogs != null && !dynamicDialogs.isEmpty())
        {
            Collections.sort(dynamicDialogs,
                             new AttributeDialogHelperComparator(0));
        }
    } // sortDynamicDialogs



    /**
     *  add a dynamic dialog
     *  parent is the tab dialog
     *
     * @param child            Child to create
     * @param addChildToEditAttr append the child to the edit attribute
     * @return                 the new dialog helper
     */
    public AttributeDialogHelper addDynamicDialog(Attribute child, boolean addChildToEditAttr)
    {
        // Adds the entry without marking anything changed.
        return addDynamicDialog(child, addChildToEditAttr, false);
    } // addDynamicDialog



    /**
     *  add a dynamic dialog
     *  parent is the tab dialog
     *
     * @param child            Child to create
     * @param addChildToEditAttr append the child to the edit attribute
     * @param setChanged       mark this and the new dialog as changed
     * @return                 the new dialog helper
     */
    public AttributeDialogHelper addDynamicDialog(Attribute child, boolean addChildToEditAttr,
                                                  boolean setChanged)
    {
        // With addChildToEditAttr a same-named existing child is removed before appending, so a
        // name appears once under the edit attribute.
        Attribute editAttr = getEditAttribute();
        String childName = child.getName();
        if (addChildToEditAttr)
        {
            Attribute oldChild =
                BAO.Attribute().getAttributeByNameNoEx(editAttr, childName);
            if (oldChild != null)
            {
                BAO.Attribute().removeChild(editAttr, oldChild);
            }
            BAO.Attribute().appendChild(getEditAttribute(), child);
        }

        // The editor may pick a definition per child; otherwise the container's own definition is
        // used.
        String[][] dialogDynamicDefArray = getDynamicDefArray(child);
        AttributeDialogHelper subDialogHelper =
            new AttributeDialogHelper(this, dialogDynamicDefArray, child);

        if (dynamicDialogs == null)
        {
            dynamicDialogs = new ArrayList<AttributeDialogHelper>();
        }
        // Appended at the end; seq-order values are not renumbered here.
        dynamicDialogs.add(subDialogHelper);
        if (setChanged)
        {
            setChanged(true, null);
            subDialogHelper.setChanged(true, null);
        }

        return subDialogHelper;
    } // addDynamicDialog



    /**
     *  remove the dynamic dialog with the given key
     *
     * @param dynKey           key of the dialog to remove
     * @return                 the removed dialog helper
     */
    public AttributeDialogHelper removeDynamicDialog(String dynKey)
    {
        // An unknown key returns null and changes nothing.
        AttributeDialogHelper dynAttrDiagHelper = getDynamicDialogByKey(dynKey);
        remove(dynAttrDiagHelper);
        return dynAttrDiagHelper;
    } // removeDynamicDialog



    /**
     * Drops the helper from the list, detaches its attribute from its parent attribute and
     * renumbers the remaining seq-order values.
     */
    public void remove(AttributeDialogHelper dynAttrDiagHelper)
    {
        if (dynAttrDiagHelper != null)
        {
            dynamicDialogs.remove(dynAttrDiagHelper);
            Attribute dynItem = dynAttrDiagHelper.getEditAttribute();
            BAO.Attribute().removeChild(dynItem.getParent(), dynItem);
            setDynSeqOrders();
        }
    } // remove



    /**
     * Detaches every entry's attribute, marks this dialog changed without tab and empties the
     * list; an empty or missing list does nothing.
     */
    public void removeAllDynamicDialog()
    {
        if (dynamicDialogs != null && !dynamicDialogs.isEmpty())
        {
            Iterator<AttributeDialogHelper> iter = dynamicDialogs.iterator();
            if (iter != null)
            {
                AttributeDialogHelper child;
                while (iter.hasNext())
                {
                    child = iter.next();
                    if (child != null)
                    {
                        Attribute dynItem = child.getEditAttribute();
                        BAO.Attribute().removeChild(dynItem.getParent(), dynItem);
                    }
                }
                setChanged(true, null);
            }
            dynamicDialogs.clear();
        }
    } // removeAllDynamicDialog



    /**
     *  Copy a dialog
     *
     * @param dynKey           key of the dialog to copy
     */
    public AttributeDialogHelper copyDynamicDialog(String dynKey) throws Exception
    {
        AttributeDialogHelper copyHelper = null;
        AttributeDialogHelper dynAttrDiagHelper = getDynamicDialogByKey(dynKey);
        if (dynAttrDiagHelper != null)
        {
            Attribute dynEditAttr = dynAttrDiagHelper.getEditAttribute();
            // Replicates the entry's attribute tree with setNewGuid enabled and renames the copy
            // to the next free item-n name.
            DBReplicationVisitor replVis = new DBReplicationVisitor();
            replVis.setNewGuid(true);
            Attribute cpyEditAttr = replVis.replicate(dynEditAttr);

            Attribute parentAttr = dynEditAttr.getParent();

            cpyEditAttr.setName(getNewDynName());
            BAO.Attribute().appendChild(parentAttr, cpyEditAttr);
            // addDynamicDialog with true removes the copy appended just before by its name and
            // appends it again, so the copy is present once.
            copyHelper = addDynamicDialog(cpyEditAttr, true);

            // The origin's seq-order is read before any move so the copy can be walked into place.
            int originIndex = dynAttrDiagHelper.getDynSeqAttribute();

            // The copy goes to the front, then steps forward until its index reaches the origin's
            // former index, which places it directly before the origin. Example: origin o at seq 2
            // in a, b, o, c: the copy at the front pushes o to 3, steps to 1 and 2, then stops.
            // With no seq-order (-1) it stays first; -2 at the end stops the loop.
            int index = copyHelper.shiftPos(0);

            while ((index >= -1) && (index < originIndex))
            {
                index = copyHelper.shiftPos(2);
            }
        }
        return copyHelper;
    } // copyDynamicDialog



    /**
     *  Get the dynamic dialog helper with the given key.

     * @param dynKey        key of the dialog
     * @return              dialog helper or null
     */
    public AttributeDialogHelper getDynamicDialogByKey(String dynKey)
    {
        // Compares each entry's path, made relative to the shared edit entry, with dynKey; the
        // first match wins, and null is returned for a null key or no list.
        if (dynKey != null && dynamicDialogs != null)
        {
            String key;
            int size = dynamicDialogs.size();
            for (int loop = 0; loop < size; loop++)
            {
                AttributeDialogHelper subDialogHelper =
                    dynamicDialogs.get(loop);
                key = getSubDialogKey(diagData, subDialogHelper.getDialogPath());
                if (dynKey.equals(key))
                {
                    return subDialogHelper;
                }
            }
        }
        return null;
    } // getDynamicDialogByKey



    /**
     * Depth-first search for the helper whose relative key equals subDiagKey: this helper, then
     * fixed sub-dialogs, then dynamic entries. The root computes no own key, so it is never
     * returned by this search.
     */
    public AttributeDialogHelper getSubDialogHelper(String subDiagKey)
    {
        String key;
        String ownKey = null;
        if (this.getParentHelper() != null)
        {
            ownKey = getSubDialogKey(diagData, this.getDialogPath());
        }
        key = subDiagKey;
        AttributeDialogHelper result = null;

        if (key != null)
        {
            if (key.equals(ownKey))
            {
                result = this;
            }
            else
            {
                if (childDialogRef != null)
                {
                    AttributeDialogHelper child;
                    Iterator<AttributeDialogHelper> iter = childDialogRef.values().iterator();
                    while (iter.hasNext())
                    {
                        child = iter.next();
                        if (child != null)
                        {
                            result = child.getSubDialogHelper(key);
                            if (result != null)
                            {
                                break;
                            }
                        }
                    }
                }

                if (dynamicDialogs != null)
                {
                    int size = dynamicDialogs.size();
                    for (int loop = 0; loop < size; loop++)
                    {
                        AttributeDialogHelper child =
                            dynamicDialogs.get(loop);
                        if (child != null)
                        {
                            result = child.getSubDialogHelper(key);
                            if (result != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    } // getSubDialogHelper



    /**
     * Return an unused name for a new dynamic dialog
     *
     * @return              new dialog name
     */
    public String getNewDynName()
    {
        // Returns the lowest free item-n name among the entries, e.g. existing item-0 and item-2
        // give item-1.
        String result;
        int n = 0;
        result = "item-" + Integer.toString(n);
        while (hasDynName(result))
        {
            result = "item-" + Integer.toString(++n);
        }
        return result;
    } // getNewDynName



    /**
     *  check, if the current dialog has a dynamic dialog for aName.
     *
     * @return              dialog name found
     */
    public boolean hasDynName(String aName)
    {
        // Compares with each entry's current edit-attribute name; entries without one never match.
        if (dynamicDialogs != null)
        {
            int size = dynamicDialogs.size();
            for (int i = 0; i < size; i++)
            {
                if (aName.equals(dynamicDialogs.get(i).getDialogName()))
                {
                    return true;
                }
            }
        }
        return false;
    } // hasDynName



    /**
     * True when the parent holds a dynamic list, which forceSubDialogHelper or addDynamicDialog
     * creates for containers.
     */
    public boolean isDynamic()
    {
        return parentHelper != null && parentHelper.dynamicDialogs != null;
    } // isDynamic



    /**
     * Last tab resolved by getHelpCodeSuffix.
     */
    public String getCurrentTab()
    {
        return currentTab;
    } // getCurrentTab



    public void setCurrentTab(String aCurrentTab)
    {
        currentTab = aCurrentTab;
    } // setCurrentTab



    /**
     * Whether this node is expanded in the navigation tree and, for multi dialogs, whether the
     * nested table is open.
     */
    public void setDisplay(boolean aValue)
    {
        display = aValue;
    } // setDisplay



    public boolean getDisplay()
    {
        return display;
    } // getDisplay



    /**
     * Turns an absolute path into the key used in childDialogRef and request parameters by
     * stripping the shared edit entry's path plus dot, e.g. root.item.list.item-0 with edit entry
     * root.item gives list.item-0; paths not below it are returned unchanged.
     */
    private String getSubDialogKey(AttributeDialogData data, String path)
    {
        String key = path;
        String editPath = BAO.Attribute().getPath(data.getEditEntry());
        if (path.startsWith(editPath + "."))
        {
            key = key.substring(editPath.length() + 1);
        }
        return key;
    } // getSubDialogKey



    /**
     * get the selectedAnchor if have and return the parent name
     * @return anchor name
     */
    public String getSelectedAnchorName()
    {
        // When a root tab is assigned, it becomes the anchor and this helper marks itself
        // selected. Otherwise the result is "selected" if this helper was already marked, else
        // null, and the mark is handed to the parent, or kept by the root.
        String anchorName = getSelectedAnchor() ? "selected" : null;
        if (getParentTabulator() != null)
        {
            // tabulator before...
            anchorName = getParentTabulator();
            setSelectedAnchor(true);
        }
        else
        {
            // set selectedAnchor to prev dialog
            setSelectedAnchorToPrevDiag();
        }
        return anchorName;
    }



    /**
     * set selectedAnchor to prev dialog
     */
    public void setSelectedAnchorToPrevDiag()
    {
        if (parentHelper != null)
        {
            parentHelper.setSelectedAnchor(true);
        }
        else
        {
            this.setSelectedAnchor(true);
        }
    }



    /**
     * set the anchor has to be set for the next dialog
     * @param aSelectedAnchor boolean
     */
    public void setSelectedAnchor(boolean aSelectedAnchor)
    {
        selectedAnchor = aSelectedAnchor;
    } // setSelectedAnchor



    public boolean getSelectedAnchor()
    {
        return selectedAnchor;
    } // getSelectedAnchor



    /**
     * Own relative key, or null without data or edit attribute; for the root nothing is stripped,
     * so its key is its full path.
     */
    public String getSubDialogKey()
    {
        if (diagData != null && getDialogPath() != null)
        {
            return getSubDialogKey(diagData, getDialogPath());
        }
        return null;
    } // getSubDialogKey



    /**
     * True when the next row is a button row whose column 4 is select.
     */
    private boolean isControlSelectButtonNext(int controlNr)
    {
        int len = dialogDefArray.length;
        if (len > controlNr + 1)
        {
            String controlType = dialogDefArray[controlNr + 1][2];
            String defaultValue = dialogDefArray[controlNr + 1][4];
            if ((("cis-param-button".equals(controlType)) ||
                 ("cis-param-button-nolock".equals(controlType))) &&
                ("select".equals(defaultValue)))
            {
                return true;
            }
        }
        return false;
    } // isControlSelectButtonNext



    public void setActiveElement(String active)
    {
        activeElement = active;
    } // setActiveElement



    public String getActiveElement()
    {
        return activeElement;
    } // getActiveElement



    public boolean isActiveElement()
    {
        return (activeElement != null);
    } // isActiveElement



    /**
     * Applies dialogHelper's pending focus request: a text or password field gets focus if its
     * name matches the request, or if the request is empty, and the request is then cleared. Other
     * control types only give the form an empty focus when it has none yet, leaving the request
     * pending.
     */
    private void setActiveElementInWebForm(WebForm form, AttributeDialogHelper dialogHelper,
                                           String fullName, String controlType)
    {
        if (dialogHelper != null)
        {
            if (dialogHelper.isActiveElement())
            {
                if (("cis-text".equals(controlType)) ||
                    ("cis-text-notrim".equals(controlType)) ||
                    ("cis-password".equals(controlType)))
                {
                    if (dialogHelper.getActiveElement().length() > 0)
                    {
                        if (dialogHelper.getActiveElement().equals(fullName))
                        {
                            form.setActiveElement(fullName);
                            dialogHelper.setActiveElement(null);
                        }
                    }
                    else
                    {
                        form.setActiveElement(fullName);
                        dialogHelper.setActiveElement(null);
                    }
                }
                else
                {
                    if (!form.hasActiveElement())
                    {
                        form.setActiveElement("");
                    }
                }
            }
        }
    } // setActiveElementInWebForm



    /**
     * Renames the current edit attribute in place; an edit attribute must exist.
     */
    public void setNewEntryId(String newItemId)
    {
        Attribute currentItem = getEditAttribute();
        currentItem.setName(newItemId);
    } // setNewEntryId



    /**
     * Sets field to value in one entry of the dynamic dialog stored under attrName. The sub-dialog
     * helper is found or created, the entry is looked up by subDialogKey or a new item-n entry is
     * appended, and the field attribute is created when missing. Nothing is written unless the
     * entry's definition has a row with that field id. Returns the entry's key, or null.
     */
    public String setSubDialogHelper(String attrName, String subDialogName,
                                     String field, String value, String subDialogKey) throws Exception
    {
        String subKey = null;
        Attribute currentItem = getEditAttribute();
        Attribute dynItem = BAO.Attribute().getAttributeByNameNoEx(currentItem, attrName);
        if (dynItem != null)
        {
            AttributeDialogHelper subDialogHelper = getSubDialogHelper(attrName);
            if (subDialogHelper == null)
            {
                subDialogHelper =
                    forceSubDialogHelper(dynItem, subDialogName, true, null, null, null);
            }
            AttributeDialogHelper dynHelper =
                subDialogHelper.getDynamicDialogByKey(subDialogKey);
            if (dynHelper == null)
            {
                // create a NEW dynamic dialog
                dynHelper =
                    subDialogHelper.addDynamicDialog(BAO.Attribute().newAttribute(subDialogHelper.getNewDynName()), true, false);
            }

            if (dynHelper != null && dynHelper.hasField(field))
            {
                subKey = dynHelper.getSubDialogKey();
                Attribute dynAttr = dynHelper.getEditAttribute();
                // check for old attribute
                Attribute child =
                    BAO.Attribute().getAttributeByNameNoEx(dynAttr, field);
                if (child == null)
                {
                    child = BAO.Attribute().newAttribute(field);
                    BAO.Attribute().appendChild(dynAttr, child);
                }
                child.setValue(value);
            }
        }
        return subKey;
    } // setSubDialogHelper



    /**
     * Compares with column 0, the field id, not the attribute name.
     */
    private boolean hasField(String fieldName)
    {
        int len = dialogDefArray.length;
        for (int i = 0; i < len; i++)
        {
            if (fieldName.equals(dialogDefArray[i][0]))
            {
                return true;
            }
        }

        return false;
    } // hasField



    public void updateSubDialogHelper(String attrName, String subDialogDefName,
                                      WebletSession session)
        throws Exception
    {
        // per default not force the subDialogHelper
        updateSubDialogHelper(attrName, subDialogDefName, session, false);
    } // updateSubDialogHelper



    /**
     * Empties the sub-dialog's container attribute and, when no helper exists or
     * forceSubDialogHelper is set, builds and registers a new one, keeping the old helper's root
     * tab. Nothing happens when the container attribute is missing.
     */
    public void updateSubDialogHelper(String attrName, String subDialogDefName,
                                      WebletSession session, boolean forceSubDialogHelper)
        throws Exception
    {
        Attribute currentItem = getEditAttribute();
        Attribute subItem = BAO.Attribute().getAttributeByNameNoEx(currentItem, attrName);
        if (subItem != null)
        {
            // The container is cleared even when the existing helper is kept.
            subItem.childsClear();
            AttributeDialogHelper subDialogHelper = getSubDialogHelper(attrName);
            if (subDialogHelper == null || forceSubDialogHelper)
            {
                // keep the tabulator of an existing sub dialog
                forceSubDialogHelper(subItem, subDialogDefName, false,
                                     session, subDialogHelper == null ? null : subDialogHelper.getParentTabulator(), null);
            }
        }
    } // updateSubDialogHelper



    /**
     * Empties a dynamic container and always replaces its helper. With setFirstDynDialog the new
     * helper is expanded and gets one empty, expanded entry, named item-0 because the fresh list
     * is empty.
     */
    public AttributeDialogHelper updateDynDialogHelper(String attrName, String subDialogDefName,
                                                       WebletSession session,
                                                       boolean setFirstDynDialog, String tabulatorName)
        throws Exception
    {
        AttributeDialogHelper subDialogHelper = null;
        Attribute currentItem = getEditAttribute();
        Attribute subItem = BAO.Attribute().getAttributeByNameNoEx(currentItem, attrName);
        if (subItem != null)
        {
            subItem.childsClear();
            subDialogHelper =
                forceSubDialogHelper(subItem, subDialogDefName, true, session, tabulatorName,
                                     null);
            if (setFirstDynDialog)
            {
                subDialogHelper.setDisplay(true);
                AttributeDialogHelper dynHelper =
                    subDialogHelper.addDynamicDialog(BAO.Attribute().newAttribute(subDialogHelper.getNewDynName()), true);
                dynHelper.setDisplay(true);
            }
        }
        return subDialogHelper;
    } // updateDynDialogHelper



    public AttributeDialogHelper updateDynDialogHelper(String attrName, String subDialogDefName,
                                                       WebletSession session,
                                                       boolean setFirstDynDialog)
        throws Exception
    {
        return updateDynDialogHelper(attrName, subDialogDefName, session, setFirstDynDialog, null);
    } // updateDynDialogHelper



    /**
     * get the localized display value from the parent weblet
     * @param session WebletSession
     * @param value String
     * @param fullName String
     * @return String
     */
    private String getLocalizedValue(WebletSession session, String value, String fullName)
    {
        String locValue = value;
        if (parentWeblet != null)
        {
            // Without editor the value is returned unlocalised.
            locValue = parentWeblet.getLocalizedValue(session, value, fullName);
        }
        return locValue;
    } // getLocalizedValue



    /**
     * check the radio button if the parent weblet delivers its value as default
     * for radio-buttons with no current value
     * @param session WebletSession
     * @param radio WebFormRadioButton
     * @param fieldAttr String
     * @param defValue String
     */
    private void setDefaultRadioChecked(WebletSession session, WebFormRadioButton radio,
                                        String fieldAttr, String defValue)
    {
        if(parentWeblet != null)
        {
            if(defValue != null)
            {
                // The radio is checked when the editor's default value equals this radio's value.
                String checkedValue =
                    parentWeblet.getDefaultRadioCheckedValue(session, this, fieldAttr);
                if(checkedValue != null)
                {
                    if(checkedValue.equals(defValue))
                    {
                        radio.setChecked();
                    }
                }
            }
        }
    } // setDefaultRadioChecked



    /**
     * Finds the helper whose absolute edit path equals path: this one, then fixed sub-dialogs,
     * then dynamic entries, depth first; null when none matches.
     */
    public AttributeDialogHelper getDialogHelperByPath(String path)
    {
        AttributeDialogHelper result = null;
        if (path != null)
        {
            if (path.equals(getDialogPath()))
            {
                result = this;
            }
            else
            {
                if (childDialogRef != null)
                {
                    AttributeDialogHelper child;
                    Iterator<AttributeDialogHelper> iter = childDialogRef.values().iterator();
                    if (iter != null)
                    {
                        while (iter.hasNext() && result == null)
                        {
                            child = iter.next();
                            if (child != null)
                            {
                                result = child.getDialogHelperByPath(path);
                            }
                        }
                    }
                }
                if (result == null)
                {
                    if (dynamicDialogs != null)
                    {
                        Iterator<AttributeDialogHelper> iter = dynamicDialogs.iterator();
                        if (iter != null)
                        {
                            while (iter.hasNext() && result == null)
                            {
                                AttributeDialogHelper child = iter.next();
                                if (child != null)
                                {
                                    result = child.getDialogHelperByPath(path);
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    } // getDialogHelperByPath



    /**
     * used to display this dialog and all parents thereof
     * @param aValue boolean
     */
    public void setDisplayTree(boolean aValue)
    {
        // Sets the state on this node and on every ancestor, e.g. expanding the whole chain down
        // to a selected entry.
        display = aValue;
        if (this.getParentHelper() != null)
        {
            this.getParentHelper().setDisplayTree(aValue);
        }
    } // setDisplayTree



    /**
     * used to display this dialog and all parents thereof
     * @param aValue boolean
     * @param path String
     */
    public void setDisplayTree(boolean aValue, String path)
    {
        // Walks upward setting display until reaching the helper whose own key equals path; that
        // helper and everything above it keep their state.
        if (!this.getSubDialogKey().equals(path))
        {
            display = aValue;
            if (this.getParentHelper() != null)
            {
                this.getParentHelper().setDisplayTree(aValue, path);
            }
        }
    } // setDisplayTree



    /**
     * The editor's override for this field wins; otherwise column 3 of row indx.
     */
    public String getDialogDefDisplayValue(WebletSession session, Attribute currentItem,
                                           String fieldAttr, int indx)
    {
        String displayValue = null;

        if (parentWeblet != null)
        {
            displayValue =
                parentWeblet.getDialogDefDisplayValue(session, currentItem, fieldAttr);
        }

        if (displayValue == null)
        {
            displayValue = dialogDefArray[indx][3];
        }
        return displayValue;
    } // getDialogDefDisplayValue



    /**
     * Only the root stores the selection; selecting its own path clears it.
     */
    public void setSelectedKey(String aSelectedKey)
    {
        if (parentHelper == null)
        {
            if (!this.getDialogPath().equals(aSelectedKey))
            {
                selectedKey = aSelectedKey;
            }
            else
            {
                selectedKey = null;
            }
        }
    } // setSelectedKey



    public String getSelectedKey()
    {
        return selectedKey;
    } // getSelectedKey



    /**
     * 
     * @param session WebletSession
     * @param toolBar WebFormToolbar
     * @param isInfo boolean 
     * @param buttonFlags int
     */
    public void actionToolbar(WebletSession session, WebFormToolbar toolBar, boolean isInfo, int buttonFlags) 
    {
        // Same toolbar without anchor parameter.
        actionToolbar(session, toolBar, isInfo, buttonFlags, null);
    } // actionToolbar



    /**
     * 
     * @param session WebletSession
     * @param toolBar WebFormToolbar
     * @param isInfo boolean
     * @param buttonFlags int
     * @param anchor String
     */
    public void actionToolbar(WebletSession session, WebFormToolbar toolBar,
                              boolean isInfo, int buttonFlags, String anchor)
    {
        // Fills the toolbar: new, delete and copy actions, four position buttons and, when the
        // editor offers locales, the localisation toggles and two locale selects.
        String[][] optList = parentWeblet.getLocaliseList(session, this);
        SessionData sessionData = AttributeEditorUtils.forceSessionData(session);
        String localise_1 = getLocalise(session, true, false);
        String localise_2 = getLocalise(session, false, false);
        boolean activLocalise = (localise_1 != null) || (localise_2 != null);
        if (activLocalise)
        {
            // All flags are cleared while a locale is shown, so every action and position button
            // renders inactive.
            buttonFlags = 0;
        }
        toolBar.createSpacer(5);
        
        int dialogSize = 0;
        // Number of siblings in the parent's dynamic list; position buttons need at least two.
        if (parentHelper != null && parentHelper.dynamicDialogs != null)
        {
            dialogSize = parentHelper.dynamicDialogs.size();
        }
        
        String actionNew = "newAsPrev";
        String actionDelete = "delete";
        // Info pages and multi dialogs send new and deleteAll; other dialogs send newAsPrev and
        // delete.
        if (isInfo || multiDialog)
        {
            actionNew = "new";
            actionDelete = "deleteAll";
        }
        
        // the seqorder attribute starts at 0, so add 1 to have "normal" counting
        int idx = getDynSeqAttribute() + 1;
        
        // Dialog key sent with every action; for the root it is its full path.
        String key = getSubDialogKey(diagData, getDialogPath());
        
        // New is active when this dialog holds a dynamic list, is itself a dynamic entry, or is a
        // multi dialog.
        toolBar.appendChild(createActionButton(session, "new", actionNew, actionNew, key,
                                               (buttonFlags & BUTTON_NEW) != 0 && 
                                               (dynamicDialogs != null || isDynamic() || multiDialog), anchor));
        // Delete needs a non-empty own list, a dynamic entry with siblings, or a non-empty multi
        // dialog.
        toolBar.appendChild(createActionButton(session, "delete", actionDelete, actionDelete, key,
                                               (buttonFlags & BUTTON_DELETE) != 0  && 
                                               ((dynamicDialogs != null && dynamicDialogs.size() > 0) ||
                                                (dialogSize > 0 && isDynamic()) || 
                                                (multiDialog && !dynamicDialogs.isEmpty())), anchor));
        // Copy is active only for dynamic entries.
        toolBar.appendChild(createActionButton(session, "copy_16", "copy", "ActDynCopy", key,
                                               (buttonFlags & BUTTON_COPY) != 0 && isDynamic(), anchor));

        boolean enablePositionChange = (buttonFlags & BUTTON_POSITION_CHANGE) != 0;
        toolBar.createSpacer(10);
        // Position buttons use the 1-based idx: first and previous need idx > 1, next and last
        // need idx below the sibling count. Example: three siblings and seq-order 2 give idx 3, so
        // only first and previous are active. They are excluded from write protection.
        toolBar.appendChild(createActionButton(
            session, "shift.first", Integer.toString(0), "ActSegFirst", key,
            (enablePositionChange && dialogSize > 1 && idx > 1), anchor).setWriteProtect(WebFormElement.WriteProtect.OFF));
        toolBar.appendChild(createActionButton(
            session, "shift.previous", Integer.toString(1), "ActSegPrevious", key,
            (enablePositionChange && dialogSize > 1 && idx > 1), anchor).setWriteProtect(WebFormElement.WriteProtect.OFF));
        toolBar.appendChild(createActionButton(
            session, "shift.next", Integer.toString(2), "ActSegNext", key,
            (enablePositionChange && dialogSize > 1 && idx < dialogSize), anchor).setWriteProtect(WebFormElement.WriteProtect.OFF));
        toolBar.appendChild(createActionButton(
            session, "shift.last", Integer.toString(3), "ActSegLast", key,
            (enablePositionChange && dialogSize > 1 && idx < dialogSize), anchor).setWriteProtect(WebFormElement.WriteProtect.OFF));

        // The locale toggle shows whenever the editor offers locales; the localise-only toggle and
        // both selects appear only while a locale is active.
        if (optList != null && optList.length > 0)
        {
            toolBar.createSpacer(10);
            toolBar.appendChild(
                new WebFormAction(session, activLocalise ? "localise_off" : "localise_on",
                                  "btSelectlocalise",
                                  diagRsrc.get(activLocalise ? "bttShowLocalise_off" :
                                               "bttShowLocalise_on"),
                                  new String[][] {{"show_localise", "yes"}}, null));

            if (activLocalise)
            {
                toolBar.appendChild(
                    new WebFormAction(session,
                                      sessionData.isDialogDisable() ? "locfield_on" :
                                      "locfield_off",
                                      "btSelectlocalise",
                                      diagRsrc.get(sessionData.isDialogDisable() ? "bttLocaliseOnly_off" :
                                                   "bttLocaliseOnly_on"),
                                      new String[][] {{"show_localise_only", "yes"}}, null));
                toolBar.createSpacer(5);

                // Each select preselects the current locale and submits on change with its number.
                WebFormSelect select_1 = new WebFormSelect(session, "localise_1", localise_1);
                addLocaliseOption(select_1, optList, true);
                select_1.setEventHandler("onChange", "localSubmit",
                                         new String[] {"'" + "btSelectlocalise" + "'",
                                         "'?selectbox_localise=1'"});
                toolBar.appendChild(select_1);
                toolBar.createSpacer(5);
                WebFormSelect select_2 = new WebFormSelect(session, "localise_2", localise_2);
                addLocaliseOption(select_2, optList, false);
                select_2.setEventHandler("onChange", "localSubmit",
                                         new String[] {"'" + "btSelectlocalise" + "'",
                                         "'?selectbox_localise=2'"});
                toolBar.appendChild(select_2);
            }
        }
    } // actionToolbar



    /**
     * Registers a tab's initial state: '#' tabs always DISABLE, tabs with containers always
     * DISPLAY_OFF (overwriting), other tabs DISPLAY_NONE only when not yet present, so a container
     * row raises a tab's state but a field row never lowers it. Blank names are ignored.
     */
    private void initTabulatorMap(String tabulatorName, boolean update)
    {
        if (tabulatorName != null && tabulatorName.trim().length() > 0)
        {
            if (tabulatorName.charAt(0) == '#')
            {
                tabulatorMap.put(tabulatorName, String.valueOf(DISABLE)); // off for no tab name
            }
            else if (update)
            {
                tabulatorMap.put(tabulatorName, String.valueOf(DISPLAY_OFF)); // off for update
            }
            else if (!tabulatorMap.containsKey(tabulatorName))
            {
                tabulatorMap.put(tabulatorName, String.valueOf(DISPLAY_NONE)); // off for init
            }
        }
    } // initTabulatorMap



    /**
     * Null for helpers below the root.
     */
    public LinkedMap getTabulatorMap()
    {
        return tabulatorMap;
    } // getTabulatorMap



    /**
     * create the tabulator map if needed and fill it from the dialog definition
     * @return LinkedMap can be null, self control!
     */
    public LinkedMap forceTabulatorMap()
    {
        // Unlike initForNewItem this registers every row on each call, so tabs with containers are
        // set back to DISPLAY_OFF.
        int len = dialogDefArray.length;
        if (parentHelper == null && len > 0 && tabulatorMap == null)
        {
            tabulatorMap = new LinkedMap();
        }

        for (int i = 0; i < len; i++)
        {
            String currentControlType = dialogDefArray[i][2];
            boolean isDynDialog = "cis-dyndialogue".equals(currentControlType);
            boolean isSubDialog = "cis-subdialogue".equals(currentControlType);
            boolean isMultiDialog = "cis-multidialogue".equals(currentControlType);
            String tabulatorName = dialogDefArray[i][6];
            initTabulatorMap(tabulatorName, isDynDialog || isSubDialog || isMultiDialog);
        }
        return tabulatorMap;
    } // forceTabulatorMap



    /**
     * True with any fixed or dynamic child helper, or when the definition has a container row even
     * before its helper exists.
     */
    private boolean hasChilds()
    {
        if ((childDialogRef != null && !childDialogRef.isEmpty()) ||
            (dynamicDialogs != null && dynamicDialogs.size() > 0) || hasSubDialog(null))
        {
            return true;
        }
        return false;
    } // hasChilds



    /**
     * Chooses the tree connector: expandable nodes get an opened or closed knot, leaves a line;
     * isNext picks the middle variant used when siblings follow, else the last-child variant.
     */
    public static String getKnotIcon(boolean hasChilds, boolean isNext, boolean clicked)
    {
        String image;
        if (hasChilds)
        {
            if (clicked)
            {
                if (isNext)
                {
                    image = "imageOpenedMiddle";
                }
                else
                {
                    image = "imageOpenedLast";
                }
            }
            else
            {
                if (isNext)
                {
                    image = "imageClosedMiddle";
                }
                else
                {
                    image = "imageClosedLast";
                }
            }
        }
        else
        {
            if (isNext)
            {
                image = "imageLineMiddleRight";
            }
            else
            {
                image = "imageLineLast";
            }
        }
        return image;
    } // getKnotIcon



    /**
     * Adds the indentation image for one level below an item: a vertical line when more siblings
     * follow, else a blank shim; nothing when display is false.
     */
    public static void updateImageList(List<String> imageList, boolean isNext, boolean display)
    {
        if (display)
        {
            if (isNext)
            {
                imageList.add("imageLineMiddle");
            }
            else
            {
                imageList.add("shim");
            }
        }
    } // updateImageList



    /**
     * Anchor numbers above 8 map to the number minus 6, e.g. 10 gives "4"; 8 and below give null.
     */
    public static String getAnchorTag(int itemAnchor)
    {
        String urlTag = null;
        if (itemAnchor > 8)
        {
            urlTag = String.valueOf(itemAnchor - 6);
        }
        return urlTag;
    } // getAnchorTag



    /**
     * Null until a row or table for this dialog has been drawn.
     */
    public String getDialogLabel()
    {
        return dialogLabel;
    } // getDialogLabel



    /**
     * A helper with a dynamic list builds helpers inside each entry; any other helper processes
     * its own container rows.
     */
    public void createDialogHelper(WebletSession session, DSWebletRequest req)
    {
        if (dynamicDialogs != null)
        {
            int size = dynamicDialogs.size();
            for (int loop = 0; loop < size; loop++)
            {
                AttributeDialogHelper subDialogHelper =
                    dynamicDialogs.get(loop);
                subDialogHelper.createDialogHelper(session, req);
            }
        }
        else
        {
            createChildDialogHelper(session, req);
        }
    } // createDialogHelper



    /**
     * Creates missing helpers for container rows visible on the active tab; sub-dialog helpers
     * ignore the tab. Missing container attributes are created with their control type as value.
     * Only newly created helpers that the editor marks as displayed are expanded recursively, so
     * existing helpers are not rebuilt. The tab map is updated from txTab and txSubAction first.
     */
    public void createChildDialogHelper(WebletSession session, DSWebletRequest req)
    {
        String activeTab = (req == null) ? null : req.getParameter("txTab");
        String subAction = (req == null) ? null : req.getParameter("txSubAction");

        boolean isNewSubDialog = isSubDialog();
        updateTabulatorDisplay(activeTab, subAction);

        Attribute currentItem = getEditAttribute();
        if (dialogDefArray == null)
        {
            // A missing definition is requested from the editor and defaults are filled for it.
            dialogDefArray = parentWeblet.getDynDialogDefinition(session, currentItem);
            initForNewItem(session, currentItem);
        }

        int len = dialogDefArray.length;
        for (int i = 0; i < len; i++)
        {
            if (isNewSubDialog)
            {
                // no tab check
            }
            else
            {
                if (activeTab == null)
                {
                    // cool but no changes when calling
                }
                else if (!activeTab.equals(dialogDefArray[i][6]))
                {
                    continue;
                }
            }

            String currentControlType = dialogDefArray[i][2];
            if ((("cis-subdialogue".equals(currentControlType)) ||
                 ("cis-dyndialogue".equals(currentControlType)) ||
                 ("cis-multidialogue".equals(currentControlType))))
            {
                String fieldId = dialogDefArray[i][0];
                // attribute name
                String fieldAttr = dialogDefArray[i][1];
                if (fieldAttr == null)
                {
                    fieldAttr = fieldId;
                }

                // Fields filtered by the editor get no helper.
                if (getParentWeblet().filterDisplayField(session, currentItem, fieldAttr))
                {
                    continue;
                }

                boolean isSubDialog = "cis-subdialogue".equals(currentControlType);
                boolean isDynDialog = "cis-dyndialogue".equals(currentControlType);
                boolean isMultiDialog = "cis-multidialogue".equals(currentControlType);

                if ((isSubDialog) || (isDynDialog) || (isMultiDialog))
                {
                    AttributeDialogHelper subDialogHelper = null;
                    String subDialogName = dialogDefArray[i][5];

                    // childAttr = currentItem[fieldAttr]
                    Attribute dynItem =
                        BAO.Attribute().getAttributeByNameNoEx(currentItem, fieldAttr);
                    if (dynItem == null)
                    {
                        /**
                         *  only set new child if dynamic OR sub dialog
                         */
                        dynItem = BAO.Attribute().newAttribute(fieldAttr);
                        dynItem.setValue(currentControlType);
                        dynItem = BAO.Attribute().forceAttribute(currentItem, null, dynItem);
                    }

                    // The first container of a helper only creates the map, so the lookup is
                    // skipped.
                    if (childDialogRef == null)
                    {
                        childDialogRef = new LinkedMap(3);
                    }
                    else
                    {
                        String key = getSubDialogKey(diagData, dynItem.getPath());
                        subDialogHelper =
                            childDialogRef.get(key);
                    }
                    if (subDialogHelper == null)
                    {
                        // The active tab becomes the new child's root tab when this helper is the
                        // root.
                        subDialogHelper = forceSubDialogHelper(dynItem, subDialogName,
                                                               isDynDialog || isMultiDialog,
                                                               session,
                                                               activeTab, currentControlType);
                        if (subDialogHelper.getDisplay())
                        {
                            subDialogHelper.createChildDialogHelper(session, req);
                        }
                    }
                }
            }
        }
    } // createChildDialogHelper



    /**
     * Opens or closes a root tab in the tab map on structure.open or structure.close; '#' tabs and
     * other sub-actions leave it unchanged.
     */
    public void updateTabulatorDisplay(String tabulatorName, String subAction)
    {
        if (tabulatorName != null && subAction != null && tabulatorName.charAt(0) != '#')
        {
            if (subAction.equals("structure.open"))
            {
                tabulatorMap.put(tabulatorName, String.valueOf(DISPLAY_ON));
            }
            else if (subAction.equals("structure.close"))
            {
                tabulatorMap.put(tabulatorName, String.valueOf(DISPLAY_OFF));
            }
        }
    } // updateTabulatorDisplay



    /**
     * Toggles this node: navigation links send structure.open while the node is displayed (see
     * setKnotElement), so open collapses and close expands.
     */
    public void updateDialogHelperDisplay(DSWebletRequest req)
    {
        String subAction = req.getParameter("txSubAction");
        if (subAction != null)
        {
            if (subAction.equals("structure.open"))
            {
                setDisplay(false);
            }
            else if (subAction.equals("structure.close"))
            {
                setDisplay(true);
            }
        }
    } // updateDialogHelperDisplay



    /**
     * Only the root assigns tabs to its direct children.
     */
    private void setParentTabulator(AttributeDialogHelper subDialogHelper, String tabulatorName)
    {
        if (parentHelper == null && tabulatorName != null)
        {
            subDialogHelper.setParentTabulator(tabulatorName);
        }
    } // setParentTabulator



    public void setParentTabulator(String aParentTabulator)
    {
        parentTabulator = aParentTabulator;
    } // setParentTabulator



    public String getParentTabulator()
    {
        return parentTabulator;
    } // getParentTabulator



    /**
     * Walks up to the nearest helper with an assigned root tab.
     */
    public String getParentTabulatorName()
    {
        String result = getParentTabulator();
        if (result == null)
        {
            if (getParentHelper() != null)
            {
                result = getParentHelper().getParentTabulatorName();
            }
        }
        return result;
    } // getParentTabulatorName



    /**
     * Appends navigation rows for this helper's children and returns the next anchor number. The
     * root's fixed sub-dialogs are limited to the active tab and drawn one step late, so the last
     * visible one receives the caller's hasNext instead of true. Below the root every child is
     * drawn at once with hasNext from the iterator. Without fixed children the dynamic entries are
     * drawn, numbered from 1.
     */
    public int createDialogRows(WebletSession session, WebFormTable table,
                                String activeTab, List<String> imageList, int itemAnchor,
                                String selectedKey, boolean hasNext, boolean isReadOnlyTotal,
                                String webFormAction, CisResourceBundle rsrc)
    {
        if (childDialogRef != null)
        {
            AttributeDialogHelper prevChild = null;

            Iterator<AttributeDialogHelper> iter = childDialogRef.values().iterator();
            while (iter.hasNext())
            {
                AttributeDialogHelper child = iter.next();
                if (child != null)
                {
                    String parentTab = child.getParentTabulator();
                    if (parentHelper != null)
                    {
                        // itemAnchor++ passes the current number; the value returned by the call
                        // then replaces the counter.
                        itemAnchor =
                            child.createDialogRow(session, table, imageList, activeTab, iter.hasNext(), -1,
                                                  itemAnchor++, selectedKey,
                                                  isReadOnlyTotal, webFormAction, rsrc);
                    }
                    else
                    {
                        // At root level children without a root tab, or with no active tab, are
                        // skipped.
                        if (activeTab == null || parentTab == null || !activeTab.equals(parentTab))
                        {
                            // jump over dialogs which are not on the activeTab
                            continue;
                        }
                        if (prevChild != null)
                        {
                            itemAnchor =
                                prevChild.createDialogRow(session, table, imageList, activeTab, true, -1,
                                                          itemAnchor++, selectedKey, isReadOnlyTotal,
                                                          webFormAction, rsrc);
                        }

                        prevChild = child;
                    }
                }
            } // while
            if (prevChild != null)
            {
                itemAnchor =
                    prevChild.createDialogRow(session, table, imageList, activeTab, hasNext, -1,
                                              itemAnchor++, selectedKey, isReadOnlyTotal, webFormAction, rsrc);
            }
        }
        else if (dynamicDialogs != null)
        {
            int dynCount = 0;
            Iterator<AttributeDialogHelper> iter = dynamicDialogs.iterator();
            if (iter != null)
            {
                while (iter.hasNext())
                {
                    AttributeDialogHelper child = iter.next();
                    if (child != null)
                    {
                        itemAnchor =
                            child.createDialogRow(session, table, imageList, activeTab,
                                                  iter.hasNext(), ++dynCount, itemAnchor++, selectedKey,
                                                  isReadOnlyTotal, webFormAction, rsrc);
                    }
                }
            }
        }
        return itemAnchor;
    } // createDialogRows



    /**
     * Draws one navigation row: an anchor cell, one image per indentation level, a knot (a toggle
     * link when the node has children), a group icon marked _edited when this node changed or
     * hides changed children, optional editor elements, and the label. When expanded and not a
     * multi dialog it recurses into its children with one more indentation image, removed again
     * afterwards.
     */
    private int createDialogRow(WebletSession session, WebFormTable table, List<String> imageList,
                                String tabulatorName, boolean isNext, int dynCount,
                                int itemAnchor, String selectedKey, boolean isReadOnlyTotal,
                                String webFormAction, CisResourceBundle rsrc)
    {
        String anchor = getAnchorTag(itemAnchor);
        String selAnchor;
        // A pending selected mark replaces the numbered anchor once so the page can jump to it.
        if (selectedAnchor)
        {
            selAnchor = "selected";
            table.createAndAppendCell(new WebFormDesktopAnchor(selAnchor));
            setSelectedAnchor(false);
        }
        else
        {
            table.createAndAppendCell(new WebFormDesktopAnchor(String.valueOf(itemAnchor)));
            selAnchor = anchor;
        }

        boolean hasChilds = hasChilds();

        // an empty dynamic list is not expandable
        if (dynamicDialogs != null && dynamicDialogs.isEmpty())
        {
            hasChilds = false;
        }

        // Multi dialogs never get an open/close knot, since their entries appear in the
        // multi-dialog table.
        String knotIcon = getKnotIcon(hasChilds && !multiDialog, isNext, display);

        String groupImage = "image.action.group";
        Iterator<String> iter = imageList.iterator();

        while (iter.hasNext())
        {
            String image = iter.next();
            WebFormTableCell imgCell = new WebFormTableCell(
                new WebFormImage(session, image, null, 19, 28, true), "ioWebFormNaviItem");
            imgCell.setNoClosingIndent(true);
            table.appendCell(imgCell);
        }

        if (!hasChilds)
        {
            WebFormTableCell knotCell = new WebFormTableCell(
                new WebFormImage(session, knotIcon, null, 19, 28, true), "ioWebFormNaviItem");
            knotCell.setNoClosingIndent(true);
            table.appendCell(knotCell);
        }
        else
        {
            setKnotElement(session, table, anchor, tabulatorName, knotIcon, webFormAction, rsrc);
            if (display)
            {
                // If the child element is opened
                groupImage = "image.action.group_open";
            }
        }

        // Changed children show on this icon only while the node is collapsed; when expanded they
        // mark their own rows.
        if ((isChanged()) || (!display && hasChangedChilds))
        {
            // if this item has edited values, show as edited
            groupImage += "_edited";
        }

        itemAnchor++;
        WebFormTableCell itemCell = new WebFormTableCell(
            new WebFormImage(session, groupImage, null, 19, 19, true), "ioWebFormNaviItem");
        itemCell.setNoClosingIndent(true);
        table.appendCell(itemCell);

        WebFormElement[] additionalElements =
            getAdditionalNavigationElements(session, table, null);
        if (additionalElements != null)
        {
            WebFormTableCell additionalCell =
                new WebFormTableCell(additionalElements, "ioWebFormNaviItem");
            additionalCell.setNoClosingIndent(true);
            additionalCell.setNoBreak();
            table.appendCell(additionalCell);
        }

        StringBuilder buffer = null;
        // Fixed sub-dialogs are labelled from resources; dynamic entries (dynCount from 1) use a
        // description built from their first field values, plus a tooltip table.
        if (dynCount == -1)
        {
            dialogLabel = rsrc.get(labelPrefix + getDialogName());
        }
        else
        {
            // information for toolip description
            buffer = new StringBuilder();
            dialogLabel = getTooltipForDynamic(session, buffer, rsrc);
        }

        // column span for description
        int colSpan = getNavigationColSpan() - imageList.size() - 3;

        // check selection style for navigation item
        String css = getNavigationCSS(selectedKey);

        WebFormAnchor anch = null;
        WebFormElement elm = null;
        // The editor may supply the whole label cell; otherwise containers show their entry count
        // and link to it, other dialogs link when showAsAnchor allows, and plain text is used in
        // the remaining cases.
        WebFormTableCell cell1 = getItemNameTableCell(session, tabulatorName, selAnchor, webFormAction, isReadOnlyTotal);
        if (cell1 == null)
        {
            // path in groupping
            if (dynamicDialogs != null)
            {
                // On fully read-only forms a container becomes plain text, except a non-empty
                // multi dialog, which keeps its link.
                if (isReadOnlyTotal && (!isMultiDialog() || dynamicDialogs.size() <= 0))
                {     
                    elm =
                        new WebFormSinglelineText("\uf777&nbsp;" + dialogLabel + "(" + dynamicDialogs.size() + ")", "NOBR");
                }
                else
                {
                    anch = getElementAnchor(tabulatorName, selAnchor, webFormAction, rsrc);
                }
            }
            else if (showAsAnchor(session, tabulatorName))
            {
                anch = getElementAnchor(tabulatorName, selAnchor, webFormAction, rsrc);
                if (buffer != null)
                {
                    anch.setToolTip(buffer.toString());
                }
            }
            else
            {
                elm = new WebFormSinglelineText("\uf777&nbsp;" + dialogLabel, "NOBR");
            }

            if (anch != null)
            {
                anch.setNoBreak();
                anch.setCssClass(css);
                elm = anch;
            }
            cell1 = new WebFormTableCell(elm, "ioWebFormNaviItem");
        }

        cell1.setColSpan(colSpan);
        cell1.setNoClosingIndent(true);
        table.appendCell(cell1);
        table.appendRow();

        // Only expanded nodes draw their children; multi dialogs show their entries in the form
        // instead.
        if (display && !multiDialog)
        {
            updateImageList(imageList, isNext, display);
            itemAnchor =
                createDialogRows(session, table, tabulatorName, imageList, itemAnchor, selectedKey, false,
                                 isReadOnlyTotal, webFormAction, rsrc);
            int size = imageList.size();
            if (size > 0)
            {
                imageList.remove(size - 1);
            }
        }
        return itemAnchor;
    } // createDialogRow



    /**
     * get (and build) a description for the current dynamic dialog
     * @param session WebletSession
     * @param buffer StringBuilder for the tooltip, may be null
     * @param rsrc CisResourceBundle
     * @return String
     */
    private String getTooltipForDynamic(WebletSession session, StringBuilder buffer, CisResourceBundle rsrc)
    {
        String desc = "";
        Attribute attr = getEditAttribute();
        // item exists
        if (attr != null)
        {
            // The list of label and value pairs is only built when a tooltip buffer is passed.
            List<String> list = null;
            if (buffer != null)
            {
                list = new ArrayList<String>();
            }
            int len = dialogDefArray.length;
            int counter = 0;
            int descCounter = 0;
            boolean haveValue = false;
            String prevFieldAttr = null;

            // only support for the first four fields
            for (int i = 0; i < len; i++)
            {
                String currentControlType = dialogDefArray[i][2];
                if (checkForStandardControlType(currentControlType))
                {
                    // attribute name
                    String fieldId = dialogDefArray[i][0];
                    String fieldAttr = dialogDefArray[i][1];
                    if (fieldAttr == null)
                    {
                        fieldAttr = fieldId;
                    }
                    // attribute name is constant?
                    if (fieldAttr != null)
                    {
                        // Consecutive rows of the same field, such as a radio group, count once.
                        if (fieldAttr.equals(prevFieldAttr))
                        {
                            continue;
                        }
                        prevFieldAttr = fieldAttr;
                    }

                    String attrResourceName = rsrc.get(labelPrefix + fieldId);
                    Attribute item = BAO.Attribute().getAttributeByNameNoEx(attr, fieldAttr);
                    String attrValue = parentWeblet.getAttributeDisplayValue(attr, fieldAttr, item, session);

                    // A never-displayed label contributes its resource text and uses up the first
                    // description slot, leaving one more.
                    if ("cis-label".equals(currentControlType))
                    {
                        if ("display-never".equals(dialogDefArray[i][3]))
                        {
                            attrValue = attrResourceName;
                            descCounter = 1;
                        }
                    }
                    else if (("cis-option".equals(currentControlType)) ||
                             ("cis-option_event".equals(currentControlType)))
                    {
                        // Radio values are shown as the matching option's label and dynamic select
                        // keys as their display text.
                        attrValue = getRadioButtonValue(fieldAttr, attrValue, i, rsrc);
                    }
                    else if (("cis-dyn-selectbox".equals(currentControlType)) ||
                             ("cis-dyn-selectbox_event".equals(currentControlType)))
                    {
                        attrValue = getAttributeValueFromSelectBox(session, fieldAttr, attrValue);
                    }

                    if (attrValue == null)
                    {
                        attrValue = "";
                    }

                    if (item != null)
                    {
                        if (attrValue.trim().length() > 0)
                        {
                            String path = BAO.Attribute().getPath(item);
                            // Non-blank values of existing attributes are localised by the editor
                            // using the attribute path.
                            attrValue = parentWeblet.getLocalizedValue(session, attrValue, path);
                        }
                    }

                    if (("cis-password".equals(currentControlType) &&
                         !BasicStringTool.isEmptyString(attrValue)))
                    {
                        attrValue = "*****";
                    }

                    // The description joins the first two fields, using values when present, else
                    // labels: values Alpha and Beta give "Alpha / Beta", and two empty fields
                    // labelled Name and Type give "Name / Type".
                    if (descCounter < 2)
                    {
                        // add attribute value for description
                        if (attrValue.trim().length() == 0)
                        {
                            if (descCounter == 0)
                            {
                                desc += attrResourceName;
                            }
                            else if (descCounter == 1)
                            {
                                if (!haveValue)
                                {
                                    desc += " / ";
                                    desc += attrResourceName;
                                }
                            }
                        }
                        else
                        {
                            if (descCounter == 0)
                            {
                                desc += attrValue;
                            }
                            else if (descCounter == 1)
                            {
                                if (haveValue)
                                {
                                    desc += " / ";
                                    desc += attrValue;
                                }
                                else
                                {
                                    desc += attrValue;
                                }
                            }
                            haveValue = true;
                        }
                        descCounter++;
                    }

                    if (list != null)
                    {
                        // Each label and value is cut to 15 characters and quote-escaped before
                        // entering the tooltip table.
                        list.add(handleShowValue(attrResourceName, 15, true));
                        list.add(handleShowValue(attrValue, 15, true));
                    }

                    // tool tip for only four values
                    counter++;
                    // At most four fields contribute, counted after the duplicate check.
                    if (counter == 4)
                    {
                        break;
                    }
                } // if
            }

            if (buffer != null && list != null)
            {
                //compute tooltip and append it to the buffer
                buffer.append(WebFormElementUtils.getTableString(list));
            }
        }
        return desc;
    } // getTooltipForDynamic



    /**
     * Scans option rows of radioField from row i onward and returns the resource labelPrefix plus
     * column 5 of the row whose column 4 equals attrValue. Without a match the first such row's
     * label is returned, and null only when no row of that field exists.
     */
    private String getRadioButtonValue(String radioField, String attrValue, int i, CisResourceBundle rsrc)
    {
        String result = null;
        String defaultValue = null;
        if (radioField != null)
        {
            int len = dialogDefArray.length;

            for (int j = i; j < len; j++)
            {
                String currentControlType = dialogDefArray[j][2];

                if (("cis-option".equals(currentControlType)) ||
                    ("cis-option_event".equals(currentControlType)))
                {
                    String fieldId = dialogDefArray[j][0];
                    // attribute name
                    String fieldAttr = dialogDefArray[j][1];
                    if (fieldAttr == null)
                    {
                        fieldAttr = fieldId;
                    }

                    if (radioField.equals(fieldAttr))
                    {
                        String secondaryLabel = dialogDefArray[j][5];
                        if (defaultValue == null)
                        {
                            defaultValue = rsrc.get(labelPrefix + secondaryLabel);
                        }
                        if (attrValue != null)
                        {
                            if (attrValue.equals(dialogDefArray[j][4]))
                            {
                                result = rsrc.get(labelPrefix + secondaryLabel);
                                break;
                            }
                        }
                    }
                }
            }
        }
        if (result == null)
        {
            if (defaultValue != null)
            {
                result = defaultValue;
            }
        }
        return result;
    } // getRadioButtonValue



    /**
     * Maps a stored key to its display text from the editor's dynamic select content. An unknown
     * key is returned unchanged, while a null key yields the first entry's text when entries
     * exist.
     */
    private String getAttributeValueFromSelectBox(WebletSession session, String fieldAttr,
                                                  String attrValue)
    {
        String result = attrValue;
        String[][] array = parentWeblet.getDynamicSelectBoxContent(session, fieldAttr, this);
        if (array != null)
        {
            String displayValue = null;
            int size = array.length;
            if (attrValue != null)
            {
                for (int i = 0; i < size; i++)
                {
                    if (attrValue.equals(array[i][0]))
                    {
                        displayValue = array[i][1];
                        break;
                    }
                }
            }
            if (displayValue == null)
            {
                if (size > 0 && result == null)
                {
                    result = array[0][1];
                }
            }
            else
            {
                result = displayValue;
            }
        }
        return result;
    } // getAttributeValueFromSelectBox



    /**
     * Shortens to len characters plus "...", e.g. a 17-character value with len 15 keeps 15
     * characters and appends the dots; quotes are then escaped when replace is set.
     */
    private String handleShowValue(String value, int len, boolean replace)
    {
        String result = value;
        if (value != null)
        {
            int size = value.length();
            if (size > len)
            {
                result = value.substring(0, len);
                result += "...";
            }
            if (replace)
            {
                result = replaceInValue(result);
            }
        }
        return result;
    } // handleShowValue



    /**
     * Prefixes every single or double quote with a backslash, e.g. it's becomes it\'s; blank
     * values and values without quotes come back unchanged.
     */
    private String replaceInValue(String value)
    {
        String result = value;
        if (value != null && value.trim().length() > 0)
        {
            // escape quotes so the string can be used in javascript
            if (value.indexOf('\'') > -1 || value.indexOf('"') > -1)
            {
                StringBuilder buffer = new StringBuilder();
                char ch;
                int len = value.length();
                for (int i = 0; i < len; i++)
                {
                    ch = value.charAt(i);
                    if (ch == '"' || ch == '\'')
                    {
                        buffer.append('\\');
                    }
                    buffer.append(ch);
                }
                result = buffer.toString();
            }
        }
        return result;
    } // replaceInValue



    /**
     * Control types that display or edit a field value directly; buttons, groups, separators,
     * fieldsets, text lines and containers are not included.
     */
    private boolean checkForStandardControlType(String type)
    {
        if (type != null)
        {
            if (
            (type.equals("cis-label")) ||
            (type.equals("cis-password")) ||
            (type.equals("cis-text")) ||
            (type.equals("cis-text-notrim")) ||
            (type.equals("cis-textbox")) ||
            (type.equals("cis-textbox-notrim")) ||
            (type.equals("cis-checkbox")) ||
            (type.equals("cis-checkbox_event")) ||
            (type.equals("cis-selectbox")) ||
            (type.equals("cis-selectbox_event")) ||
            (type.equals("cis-dyn-selectbox")) ||
            (type.equals("cis-dyn-selectbox_event")) || (type.equals("cis-optionlist")) ||
            (type.equals("cis-option")) || (type.equals("cis-option_event")))
            {
                return true;
            }
        }
        return false;
    } // checkForStandardControlType



    /**
     * True when at least one row on the given tab, or on any tab for null, is a standard field.
     */
    public boolean hasStandardParameters(String tabulatorName)
    {
        if (dialogDefArray != null)
        {
            int len = dialogDefArray.length;

            for (int i = 0; i < len; i++)
            {
                if (tabulatorName != null)
                {
                    if (!tabulatorName.equals(dialogDefArray[i][6]))
                    {
                        continue;
                    }
                }
                String currentControlType = dialogDefArray[i][2];
                if (checkForStandardControlType(currentControlType))
                {
                    return true;
                }
            } // for
        }
        return false;
    } // hasStandardParameters



    /**
     * True when a row on the given tab, or on any tab for null, is a sub, dynamic or multi dialog.
     */
    public boolean hasSubDialog(String tabulatorName)
    {
        if (dialogDefArray != null)
        {
            int len = dialogDefArray.length;

            for (int i = 0; i < len; i++)
            {
                if (tabulatorName != null)
                {
                    if (!tabulatorName.equals(dialogDefArray[i][6]))
                    {
                        continue;
                    }
                }
                String currentControlType = dialogDefArray[i][2];
                if ("cis-subdialogue".equals(currentControlType))
                {
                    return true;
                }
                else if ("cis-dyndialogue".equals(currentControlType))
                {
                    return true;
                }
                else if ("cis-multidialogue".equals(currentControlType))
                {
                    return true;
                }
            } // for
        }
        return false;
    } // hasSubDialog



    /**
     * Any helper with a parent counts as sub-dialog; rendering then ignores the tab filter.
     */
    private boolean isSubDialog()
    {
        if (parentHelper != null)
        {
            return true;
        }
        return false;
    }



    /**
     * Renders a breadcrumb: an info icon and the tab label, then for each ancestor label from the
     * top down a step icon and text, the last one (this dialog) being a link. For '#' tabs the tab
     * label is dropped and the topmost label takes its place. Example with two labels on a normal
     * tab: info, tab, step, parent, step, link, six elements. The root shows only icon and tab
     * label.
     */
    public void createDialogPathInfo(WebletSession session, WebFormTable table, String activeTab,
                                     CisResourceBundle rsrc)
    {
        List<String> list = getParentList();

        WebFormElement[] elements;

        if (list == null)
        {
            elements = new WebFormElement[2];
            elements[0] = new WebFormImage(session, "image.clicks.icon.info", null, 16, 16, true);
            elements[1] =
                new WebFormSinglelineText(rsrc.get(getTabulatorLabel(activeTab)));
        }
        else
        {
            boolean withOutTab = false;
            int listSize = list.size();

            int idx = 2;
            if (activeTab.charAt(0) == '#')
            {
                elements = new WebFormElement[listSize * 2];
                withOutTab = true;
            }
            else
            {
                elements = new WebFormElement[2 + listSize * 2];

                elements[0] = new WebFormImage(session, "image.clicks.icon.info", null, 16, 16, true);
                elements[1] =
                    new WebFormSinglelineText(rsrc.get(getTabulatorLabel(activeTab)));
            }
            for (int i = listSize - 1; i > -1; i--)
            {
                if (withOutTab)
                {
                    elements[0] = new WebFormImage(session, "image.clicks.icon.info", null, 16, 16, true);
                    elements[1] = new WebFormSinglelineText(list.get(i));
                    withOutTab = false;
                }
                else
                {
                    elements[idx++] =
                        new WebFormImage(session, "image.clicks.icon.step", null, 16, 16, true);

                    // Position 0 of the list is this dialog: its link selects it in navigation and
                    // jumps to the selected anchor, labelled with the dynamic description for
                    // entries.
                    if (i == 0)
                    {
                        String url =
                            WebletSessionUtils.buildUrl(session, parentWeblet.getAlias(),
                                                        "select/navigation/item",
                                                        new String[][] {
                                                        {CURRENT_ITEM, getSubDialogKey()},
                                                        {"txNewTab", activeTab}});
                        WebFormAnchor selectedItem = new WebFormAnchor(
                            url + "#selected", isDynamic() ?
                            getTooltipForDynamic(session, null, rsrc) :
                            list.get(i));
                        selectedItem.setWriteProtect(WebFormElement.WriteProtect.OFF);
                        selectedItem.setNoLocked();
                        selectedItem.setTargetControl(Frame.IFRAME);
                        elements[idx] = selectedItem;
                    }
                    else
                    {
                        elements[idx++] = new WebFormSinglelineText(list.get(i));
                    }
                }
            }
        }
        table.createAndAppendCell(elements);
    } // createDialogPathInfo



    /**
     * Null for the root, otherwise the labels from this helper up to the root's direct child.
     */
    private List<String> getParentList()
    {
        List<String> list = null;
        if (parentHelper != null)
        {
            list = new ArrayList<String>();
            parentList(list);
        }
        return list;
    } // getParentList



    /**
     * Adds this helper's label, then its ancestors' up to but excluding the root, nearest first; a
     * label is null until its row was drawn.
     */
    public void parentList(List<String> list)
    {
        if (parentHelper != null)
        {
            list.add(dialogLabel);
            parentHelper.parentList(list);
        }
    } // parentList



    public void showDialogInfo(WebletSession session, WebFormTable table, CisResourceBundle rsrc)
    {
        // Shows the info_ resource for this dialog beside an info icon.
        String msgStr = rsrc.get(labelPrefix + "info_" + getDialogName());
        table.createAndAppendCell(new WebFormImage(session, "image.icon.info", null, true),
                                  "ioWebFormTblLabelLeft");
        table.createAndAppendCell(msgStr, "ioWebFormGroupTableEntryFieldLightLeft");
    } // showDialogInfo



    /**
     * Marks this dialog changed; false is ignored, so flags are cleared only by removeChangedFlag.
     * The root records the tab, while a child reports to its parent as changed child, naming its
     * own root tab when it has one, else the given tab.
     */
    public void setChanged(boolean aIsChanged, String tabulatorName)
    {
        if (aIsChanged)
        {
            isChanged = aIsChanged;
            if (parentHelper == null)
            {
                if (tabulatorName != null)
                {
                    if (changedTabContents == null)
                    {
                        changedTabContents = new ArrayList<String>();
                    }
                    changedTabContents.add(tabulatorName);
                }
            }
            else
            {
                parentHelper.setChangedChilds(aIsChanged,
                                              (parentTabulator != null) ? parentTabulator : tabulatorName);
            }
        }
    } // setChanged



    /**
     * With a tab, true only when the root recorded a change on that tab; below the root the list
     * is never filled, so any tab gives false.
     */
    public boolean isChanged(String tabulatorName)
    {
        if (tabulatorName == null)
        {
            return isChanged;
        }
        if (isChanged)
        {
            if (changedTabContents == null)
            {
                return false;
            }
            return changedTabContents.contains(tabulatorName);
        }
        return false;
    } // isChanged



    public boolean isChanged()
    {
        return isChanged;
    } // isChanged



    /**
     * Called on the root with a changed attribute: walks up the attribute's parents until one
     * matches a helper's path and marks that helper changed. A tab is resolved from the definition
     * only when the owner is the root itself. On non-root helpers it does nothing.
     */
    public void setChangedFlag(WebletSession session, Attribute changedAttr)
    {
        if (parentHelper == null)
        {
            Attribute attr = changedAttr;
            String path = BAO.Attribute().getPath(attr);
            AttributeDialogHelper subDiagHelper = null;

            while (subDiagHelper == null)
            {
                subDiagHelper = getDialogHelperByPath(path);
                if (subDiagHelper != null)
                {
                    break;
                }
                attr = attr.getParent();
                if (attr == null)
                {
                    break;
                }
                path = BAO.Attribute().getPath(attr);
            }

            if (subDiagHelper != null)
            {
                String tabulatorName = null;
                if (subDiagHelper.getParentHelper() == null)
                {
                    tabulatorName = getTabulatorNameForAttributePath(BAO.Attribute().getPath(changedAttr));
                }
                subDiagHelper.setChanged(true, tabulatorName);
            }
        }
    } // setChangedFlag



    /**
     * Finds the tab (column 6) of the row whose attribute name equals attrPath relative to this
     * dialog, e.g. root.item.name under root.item matches the row for name; null when the path
     * equals this dialog's path or does not start with it.
     */
    public String getTabulatorNameForAttributePath(String attrPath)
    {
        String result = null;

        if (attrPath != null)
        {
            String diagPath = getDialogPath();
            if (attrPath.startsWith(diagPath) && !attrPath.equals(diagPath))
            {
                String attrName = attrPath.substring(diagPath.length() + 1);

                int len = dialogDefArray.length;
                for (int i = 0; i < len; i++)
                {
                    // attribute name
                    String fieldAttr = dialogDefArray[i][1];
                    if (fieldAttr == null)
                    {
                        fieldAttr = dialogDefArray[i][0];
                    }
                    if ((fieldAttr != null) && fieldAttr.equals(attrName))
                    {
                        // tabulator name (position 6)
                        result = dialogDefArray[i][6];
                        break;
                    }
                }
            }
        }
        return result;
    } // getTabulatorNameForAttributePath



    /**
     * Raises, or with false clears, the changed-children flag here and in every ancestor; the root
     * records the tab. Each intermediate helper substitutes its own root tab when it has one.
     */
    public void setChangedChilds(boolean aHasChangedChilds, String tabulatorName)
    {
        hasChangedChilds = aHasChangedChilds;
        if (parentHelper == null)
        {
            if (tabulatorName != null)
            {
                if (changedChildsTab == null)
                {
                    changedChildsTab = new ArrayList<String>();
                }
                changedChildsTab.add(tabulatorName);
            }
        }
        else
        {
            parentHelper.setChangedChilds(aHasChangedChilds,
                                          (parentTabulator != null) ? parentTabulator : tabulatorName);
        }
    } // setChangedChilds



    /**
     * With a tab, true only when the root recorded a changed child under that tab.
     */
    public boolean hasChangedChilds(String tabulatorName)
    {
        if (tabulatorName == null)
        {
            return hasChangedChilds;
        }
        if (hasChangedChilds)
        {
            if (changedChildsTab == null)
            {
                return false;
            }
            return changedChildsTab.contains(tabulatorName);
        }
        return false;
    } // hasChangedChilds



    public boolean hasChangedChilds()
    {
        return hasChangedChilds;
    } // hasChangedChilds



    /**
     * Once true it stays true until updateEditAttribute resets it.
     */
    private void setTempChanged(boolean aTempChanged)
    {
        if (!tempChanged)
        {
            tempChanged = aTempChanged;
        }
    } // setTempChanged



    /**
     * A missing checkbox value counts as a change only when the old value was positive; otherwise
     * plain string inequality decides. No-write fields never count.
     */
    private boolean isCheckBoxChanged(String oldValue, String childAttrValue, boolean isNoWrite)
    {
        if (isNoWrite)
        {
            return false;
        }
        if (childAttrValue == null)
        {
            return BasicStringTool.isPositive(oldValue);
        }
        return !childAttrValue.equals(oldValue);
    } // isCheckBoxChanged



    /**
     * Null and empty count as equal: null to "" is no change, while "a" to null or null to "b" is.
     * No-write fields never count.
     */
    private boolean isValueChanged(String oldValue, String childAttrValue, boolean isNoWrite)
    {
        if (isNoWrite)
        {
            return false;
        }
        if ((oldValue == null || oldValue.length() == 0) &&
            (childAttrValue == null || childAttrValue.length() == 0))
        {
            return false;
        }
        if (oldValue != null)
        {
            return !oldValue.equals(childAttrValue);
        }
        return childAttrValue != null;
    } // isValueChanged



    /**
     * Clears every change flag in this subtree; only the root drops its tab lists.
     */
    public void removeChangedFlag()
    {
        if (parentHelper == null)
        {
            changedTabContents = null;
            changedChildsTab = null;
        }
        isChanged = false;
        hasChangedChilds = false;

        Iterator<AttributeDialogHelper> iter;
        if (dynamicDialogs != null)
        {
            iter = dynamicDialogs.iterator();
            if (iter != null)
            {
                while (iter.hasNext())
                {
                    AttributeDialogHelper dynChild = iter.next();
                    dynChild.removeChangedFlag();
                }
            }
        }
        if (childDialogRef != null)
        {
            iter = childDialogRef.values().iterator();
            while (iter.hasNext())
            {
                AttributeDialogHelper refChild = iter.next();
                if (refChild != null)
                {
                    refChild.removeChangedFlag();
                }
            }
        }
    } // removeChangedFlag



    /**
     * Caps the option-list height by column 5, with 5 as toInt's fallback, e.g. 12 entries and no
     * column 5 give 5.
     */
    private int getOptionListSize(int i, int size)
    {
        int defSize = StringTool.toInt(dialogDefArray[i][5], 5);
        if (size > defSize)
        {
            size = defSize;
        }
        return size;
    } // getOptionListSize



    /**
     * The editor's label style, else the given default.
     */
    private String getLabelStyleSheet(WebletSession session, String fieldAttr,
                                      String fullName, String defCss)
    {
        String result = defCss;
        if (parentWeblet != null)
        {
            result =
                parentWeblet.getLabelStyleSheet(session, fieldAttr, fullName);
            if (result == null)
            {
                result = defCss;
            }
        }
        return result;
    } // getLabelStyleSheet



    /**
     * The editor's control-cell style, else the given default.
     */
    private String getElementStyleSheet(WebletSession session, String fieldAttr,
                                        String fullName, String defCss)
    {
        String result = defCss;
        if (parentWeblet != null)
        {
            result =
                parentWeblet.getElementStyleSheet(session, fieldAttr, fullName);
            if (result == null)
            {
                result = defCss;
            }
        }
        return result;
    } // getElementStyleSheet



    /**
     * Null without editor, in which case a text label is used.
     */
    private WebFormElement[] getLabelElements(WebletSession session, String fieldAttr,
                                              String fullName, String useLabel1)
    {
        WebFormElement[] elements = null;
        if (parentWeblet != null)
        {
            elements = parentWeblet.getLabelElements(session, fieldAttr, fullName, useLabel1);
        }
        return elements;
    } // getLabelElements



    /**
     * The editor's label for this attribute, else the given text.
     */
    private String getAttributeLabel(WebletSession session, String fieldAttr,
                                     String fullName, String useLabel1)
    {
        String label = useLabel1;
        if (parentWeblet != null)
        {
            label = parentWeblet.getAttributeLabel(
                session, getEditAttribute(), fieldAttr, fullName);
            if (label == null)
            {
                label = useLabel1;
            }
        }
        return label;
    } // getAttributeLabel



    /**
     * Stacks the elements vertically in a nested table without padding or spacing, placed in one
     * cell.
     */
    private void setElements(WebFormTable table, WebFormElement[] elements, String cellClass)
    {
        WebFormTable elementsTable = new WebFormTable(table.getWebletSession());
        elementsTable.setCellPadding(0);
        elementsTable.setCellSpacing(0);
        for (WebFormElement element : elements)
        {
            elementsTable.createAndAppendCell(element);
            elementsTable.appendRow();
        }
        table.createAndAppendCell(elementsTable, cellClass);
    } // setElements



    /**
     * 255 without editor.
     */
    private int getInputMaxSize(WebletSession session, String fieldAttr, String fullName)
    {
        int maxSize = 255;
        if (parentWeblet != null)
        {
            maxSize = parentWeblet.getInputMaxSize(session, fieldAttr, fullName);
        }
        return maxSize;
    } // getInputMaxSize



    public String getDiagSubEditAttrPath()
    {
        return diagSubEditAttrPath;
    } // getDiagSubEditAttrPath



    /**
     * True without editor.
     */
    public boolean showAsAnchor(WebletSession session, String tabulatorName)
    {
        boolean result = true;
        if (parentWeblet != null)
        {
            result = parentWeblet.showAsAnchor(session, this, tabulatorName);
        }
        return result;
    } // showAsAnchor



    /**
     * Definition for a dynamic entry: the editor may choose one per child, else the container's
     * own definition is used.
     */
    public String[][] getDynamicDefArray(Attribute child)
    {
        String[][] dialogDynamicDefArray = dialogDefArray;
        if (parentWeblet != null)
        {
            dialogDynamicDefArray = parentWeblet.getDynamicDefArray(this, child);
            if (dialogDynamicDefArray == null)
            {
                dialogDynamicDefArray = dialogDefArray;
            }
        }
        return dialogDynamicDefArray;
    } // getDynamicDefArray



    /**
     * These types keep their control, disabled, when read-only instead of turning into plain text.
     */
    private boolean isReadOnlyElement(String currentControlType)
    {
        boolean result = false;
        // check for read only
        if ("cis-textbox".equals(currentControlType) ||
            "cis-textbox-notrim".equals(currentControlType) ||
            "cis-checkbox".equals(currentControlType) ||
            "cis-checkbox_event".equals(currentControlType) ||
            "cis-option".equals(currentControlType) ||
            "cis-option_event".equals(currentControlType))
        {
            result = true;
        }
        return result;
    } // isReadOnlyElement



    /**
     * On fully read-only forms a select becomes plain text of its selected option, or of its first
     * option when none is selected; other elements, and selects without options, are returned
     * unchanged.
     */
    private WebFormElement getSelectBoxElement(WebFormElement element, boolean isReadOnlyTotal)
    {
        WebFormElement result = element;
        if (isReadOnlyTotal)
        {
            if (element != null)
            {
                if (element instanceof WebFormSelect)
                {
                    String value = null;
                    Iterator<WebFormElement> iter = element.childIterator();
                    WebFormSelectOption selOpt;
                    while (iter.hasNext())
                    {
                        selOpt = (WebFormSelectOption) iter.next();
                        if (value == null)
                        {
                            value = selOpt.getDisplay();
                        }
                        if (selOpt.isSelected())
                        {
                            value = selOpt.getDisplay();
                            break;
                        }
                    }

                    if (value != null)
                    {
                        result = new WebFormSinglelineText(value);
                    }
                }
            }
        }
        return result;
    } // getSelectBoxElement



    /**
     * Null without editor.
     */
    public WebFormElement[] getAdditionalNavigationElements(WebletSession session,
                                                            WebFormTable table, String tabulatorName)
    {
        WebFormElement[] elements = null;
        if (parentWeblet != null)
        {
            elements =
                parentWeblet.getAdditionalNavigationElements(session, this, table, tabulatorName);
        }
        return elements;
    } // getAdditionalNavigationElements



    /**
     * Builds the open/close link of a navigation node. Without form action it is a URL to
     * update/navigation/tree carrying dialog key, tab, toggle sub-action and the dialog-token
     * placeholder, with the anchor as fragment; with one, a script click submits btCloseopen with
     * the same parameters. The sub-action is structure.open while displayed, which
     * updateDialogHelperDisplay turns into a collapse.
     */
    private void setKnotElement(WebletSession session, WebFormTable table,
                                String anchor, String tabulatorName,
                                String knotIcon, String webFormAction, CisResourceBundle rsrc)
    {

        WebFormImageAnchor imageAnchor;
        if (webFormAction == null)
        {
            String url = WebletSessionUtils.buildUrl(session, parentWeblet.getAlias(),
                                                     "update/navigation/tree",
                                                     new String[][] {
                                                     {CURRENT_ITEM, getSubDialogKey()},
                                                     {"txNewTab", tabulatorName},
                                                     {"txSubAction", display ?
                                                      "structure.open" : "structure.close"},
                                                     DialogToken.REQUESTPARAMETERPLACEHODLER});
            if (anchor != null)
            {
                url += "#" + anchor;
            }
            imageAnchor = new WebFormImageAnchor(session, url, knotIcon,
                                                 rsrc.get(display ? "actClose" :
                                                          "actOpen"), 19, 28, null, null);
        }
        else
        {
            String[][] parameter = {
                {CURRENT_ITEM, getSubDialogKey()},
                {"txNewTab", tabulatorName},
                {"txSubAction", display ?
                 "structure.open" : "structure.close"}};

            imageAnchor = new WebFormImageAnchor(session, "dummy",
                                                 knotIcon,
                                                 null, 19, 28, null,
                                                 rsrc.get(display ? "actClose" : "actOpen"),
                                                 parameter);

            String param = "?" + URIHelper.stringArrayToQueryString(parameter);
            if (anchor != null)
            {
                param += "#" + anchor;
            }
            imageAnchor.setEventHandler(
                "onClick", "iframeSubmit",
                new String[] {"'btCloseopen'",
                             "'" + param + "'"});
        }

        imageAnchor.setTargetControl(Frame.EMPTY);
        WebFormTableCell knotCell = new WebFormTableCell(
            imageAnchor, "ioWebFormNaviItem");
        knotCell.setNoClosingIndent(true);
        table.appendCell(knotCell);
    } // setKnotElement



    /**
     * Builds the label link of a navigation row. Containers show their entry count and send info,
     * or edit for a non-empty multi dialog; other dialogs send edit. Without form action it posts
     * btAction directly; with one, a script click submits btUpdatefrom with the same parameters.
     */
    private WebFormAnchor getElementAnchor(String tabulatorName, String selAnchor,
                                           String webFormAction, CisResourceBundle rsrc)
    {
        String action = "info";
        WebFormAnchor anch;

        if (multiDialog)
        {
            if ((dynamicDialogs != null) && (dynamicDialogs.size() > 0))
            {
                action = "edit";
            }
        }

        if (webFormAction == null)
        {
            if (dynamicDialogs != null)
            {
                anch = new WebFormAnchor("btAction",
                                         "\uF777&nbsp;" + dialogLabel + "(" + dynamicDialogs.size() + ")",
                                         new String[][] {
                                         {"txSubDialogue", getSubDialogKey()},
                                         {"txSubAction", action},
                                         {"txNewTab", tabulatorName},
                                         {"txAnchorId", selAnchor}},
                                         rsrc.get("bttActNewSubDialog"));
            }
            else
            {
                anch = new WebFormAnchor("btAction",
                                         "\uF777&nbsp;" + dialogLabel,
                                         new String[][] {
                                         {"txSubDialogue", getSubDialogKey()},
                                         {"txSubAction", "edit"},
                                         {"txNewTab", tabulatorName},
                                         {"txAnchorId", selAnchor}});
            }
        }
        else
        {
            String param;
            if (dynamicDialogs != null)
            {
                String[][] parameter = {
                    {"txSubDialogue", getSubDialogKey()},
                    {"txSubAction", action},
                    {"txNewTab", tabulatorName},
                    {"txAnchorId", selAnchor}};
                param = "?" + URIHelper.stringArrayToQueryString(parameter);

                anch = new WebFormAnchor("dummy",
                                         "\uF777&nbsp;" + dialogLabel + "(" + dynamicDialogs.size() + ")",
                                         parameter, rsrc.get("bttActNewSubDialog"));
            }
            else
            {
                String[][] parameter = {
                    {"txSubDialogue", getSubDialogKey()},
                    {"txSubAction", "edit"},
                    {"txNewTab", tabulatorName},
                    {"txAnchorId", selAnchor}};
                param = "?" + URIHelper.stringArrayToQueryString(parameter);

                anch = new WebFormAnchor("dummy",
                                         "\uF777&nbsp;" + dialogLabel,
                                         parameter);
            }
            anch.setEventHandler(
                "onClick", "iframeSubmit",
                new String[] {"'btUpdatefrom'",
                             "'" + param + "'"});
        }
        return anch;
    } // getElementAnchor



    /**
     * Null without editor, in which case createDialogRow builds the cell itself.
     */
    public WebFormTableCell getItemNameTableCell(WebletSession session,
                                            String tabulatorName, String selAnchor, String webFormAction,
                                            boolean isReadOnlyTotal)
    {
        WebFormTableCell cell = null;
        if (parentWeblet != null)
        {
            cell =
                parentWeblet.getItemNameTableCell(
                    session, this, tabulatorName, selAnchor, webFormAction, isReadOnlyTotal);
        }
        return cell;
    } // getItemNameTableCell



    /**
     * Without editor the child keeps its current display state.
     */
    public void setDisplayForDialog(WebletSession session, AttributeDialogHelper subDialogHelper)
    {
        if (parentWeblet != null)
        {
            parentWeblet.setDisplayForDialog(session, subDialogHelper);
        }
    } // setDisplayForDialog



    /**
     * True when one of the editor's localise patterns matches path.
     */
    public boolean isLocaliseField(WebletSession session, String path)
    {
        boolean result = false;
        if (parentWeblet != null)
        {
            List<String> list = parentWeblet.getLocaliseFields(session);
            if (list != null)
            {
                result = isLocalisePath(list, path);
            }
        }
        return result;
    } // isLocaliseField



    /**
     * Matches path against each glob pattern, stopping at the first match; null or empty lists
     * match nothing.
     */
    public static boolean isLocalisePath(List<String> list, String path)
    {
        boolean result = false;
        if (list != null && !list.isEmpty())
        {
            RegExHelper helper = new RegExHelper(RegExHelper.Type.GLOB, 4);
            Iterator<String> iter = list.iterator();
            String regex;
            while (iter.hasNext())
            {
                regex = iter.next();
                result = helper.match(regex, path, false);
                if (result)
                {
                    break;
                }
            }
        }
        return result;
    } // isLocalisePath



    /**
     * Reads the first or second dialog locale from session data; with isEmpty an empty value
     * becomes null.
     */
    private String getLocalise(WebletSession session, boolean first, boolean isEmpty)
    {
        SessionData sessionData = AttributeEditorUtils.forceSessionData(session);
        String result;
        if (first)
        {
            result = sessionData.getDialogLocale_1();
        }
        else
        {
            result = sessionData.getDialogLocale_2();
        }
        if (isEmpty && StringUtils.isEmptyString(result))
        {
            result = null;
        }
        return result;
    } // getLocalise



    /**
     * Suffix that places a localised value below the field, e.g. de gives .rdeloc.de.
     */
    private String getLocalisePath(String localise)
    {
        return ".rdeloc." + localise;
    } // getLocalisePath



    private void addLocaliseOption(WebFormSelect select, String[][] optList, boolean isInter)
    {
        // The first choice has an empty key, labelled hflIntern in the first select and
        // hflSelectLoc in the second; one choice per editor locale follows.
        select.addOption("", isInter ? diagRsrc.get("hflIntern") : diagRsrc.get("hflSelectLoc"));
        for (String[] anOptList : optList)
        {
            select.addOption(anOptList[0], anOptList[1]);
        }
    } // addLocaliseOption



    /**
     * Label style: textareas are top aligned and option text lines get the not-required style. In
     * localised passes locale 1 uses the classes ending in 2 and locale 2 those ending in 1, e.g.
     * a text field in the second pass gets ioWebFormLocaliseLeft1.
     */
    private String getStyleSheet(String controlType, int localiseNr)
    {
        // label stylesheet
        String cellClass = "ioWebFormTblLabelLeft";
        boolean isOptionText = ("cis-optiontextline".equals(controlType));
        boolean isTextBox = ("cis-textbox".equals(controlType));
        if (isTextBox)
        {
            cellClass = "ioWebFormTblLabelLeftTop";
        }
        if (isOptionText)
        {
            cellClass = "ioWebFormNotRequiredLabel";
        }
        if (localiseNr > 0 && !isOptionText)
        {
            if (isTextBox)
            {
                if (localiseNr == 1)
                {
                    cellClass = "ioWebFormLocaliseLeftTop2";
                }
                else
                {
                    cellClass = "ioWebFormLocaliseLeftTop1";
                }
            }
            else
            {
                if (localiseNr == 1)
                {
                    cellClass = "ioWebFormLocaliseLeft2";
                }
                else
                {
                    cellClass = "ioWebFormLocaliseLeft1";
                }
            }
        }
        return cellClass;
    } // getStyleSheet



    /**
     * The live map of the last update, or null before the first.
     */
    public Map<String, String> getOldAttributeValueMap()
    {
        return oldAttributeValue;
    } // getOldAttributeValueMap



    public String getOldAttributeValue(String key)
    {
        String result = null;
        if (oldAttributeValue != null)
        {
            result = oldAttributeValue.get(key);
        }
        return result;
    } // getOldAttributeValue



    /**
     * "; " without editor.
     */
    public String getOptionsListSeparator(WebletSession session, String fieldId)
    {
        String result = "; ";
        if (parentWeblet != null)
        {
            result = parentWeblet.getOptionsListSeparator(session, fieldId, this);
        }
        return result;
    } // getOptionsListSeparator



    /**
     * 15 without editor.
     */
    public int getNavigationColSpan()
    {
        int result = 15;
        if (parentWeblet != null)
        {
            result = parentWeblet.getNavigationColSpan();
        }
        return result;
    } // getNavigationColSpan



    /**
     * Draws the multi-dialog table from the outermost multi dialog of the chain, passing this
     * dialog's key as active key so only entries under it are editable.
     */
    private void startFirstMultiDialog(WebletSession session, WebForm form, WebFormTable table,
                                       boolean notEditMode, boolean isReadOnlyTotal, CisResourceBundle rsrc)
    {
        AttributeDialogHelper firstMultiDialogHelper = getFirstMultiDialogHelper();
        firstMultiDialogHelper.startMultiDialog(session, form, table, notEditMode, isReadOnlyTotal,
                                                getSubDialogKey(), rsrc);
    } // startFirstMultiDialog



    /**
     * if ones multi dialog, firstParent is the first multi dialog before
     * @return AttributeDialogHelper
     */
    private AttributeDialogHelper getFirstMultiDialogHelper()
    {
        // Climbs while the grandparent is a multi dialog: for H below P below multi dialog G,
        // whose own grandparent is not multi, H returns G. A helper whose grandparent is not multi
        // returns itself, and the root returns null.
        AttributeDialogHelper firstParent = null;
        if (parentHelper != null)
        {
            firstParent = parentHelper.getParentHelper();
            if (firstParent != null && firstParent.isMultiDialog())
            {
                firstParent = firstParent.getFirstMultiDialogHelper();
            }
            else
            {
                firstParent = this;
            }
        }
        return firstParent;
    } // getFirstMultiDialogHelper



    /**
     * True when no outer multi dialog encloses this one.
     */
    public boolean isFirstMultiDialogHelper()
    {
        boolean result = false;
        AttributeDialogHelper dialHelper = getFirstMultiDialogHelper();
        if (dialHelper != null && dialHelper.equals(this))
        {
            result = true;
        }
        return result;
    } // isFirstMultiDialogHelper



    /**
     * Draws a header and one row per entry with alternating styles; an empty list draws nothing
     * but still sets the label.
     */
    private void startMultiDialog(WebletSession session, WebForm form, WebFormTable table,
                                  boolean notEditMode,
                                  boolean isReadOnlyTotal, String activeKey, CisResourceBundle rsrc)
    {
        dialogLabel = rsrc.get(labelPrefix + getDialogName());
        if (dynamicDialogs != null && !dynamicDialogs.isEmpty())
        {
            table.setCellPadding(1);

            createMultiDialogHeader(table, rsrc);

            boolean colorSwitcher = false;
            int counter = 0;
            String css[];
            AttributeDialogHelper subDialog;

            Iterator<AttributeDialogHelper> iter = dynamicDialogs.iterator();

            while (iter.hasNext())
            {
                if (counter > 0)
                {
                    table.appendRow();
                }
                css = WebFormElementUtils.getTableDataStylesheets(colorSwitcher, false);
                subDialog = iter.next();
                subDialog.createMultiDialogTable(session, form, table, notEditMode,
                                                 isReadOnlyTotal, counter++, css, activeKey, rsrc);
                colorSwitcher = !colorSwitcher;
            }
        }
    } // startMultiDialog



    /**
     * Draws one entry row: its 1-based number, one cell per definition row, and a delete link when
     * the form is writable, the entry lies under the active key and the editor does not claim the
     * action. An open nested multi dialog follows as a full-width row after a grey spacer cell.
     */
    private void createMultiDialogTable(WebletSession session, WebForm form, WebFormTable table,
                                        boolean notEditMode,
                                        boolean isReadOnlyTotal, int counter, String[] css, String activeKey,
                                        CisResourceBundle rsrc)
    {
        Attribute currentItem = getEditAttribute();
        String currentControlType;
        String displayValue;
        String fieldId;
        String fieldAttr;
        String attrPath;
        String defValue;
        String label2;
        String secondaryLabel;
        String key = getSubDialogKey(diagData, getDialogPath());

        if (currentItem != null)
        {
            Object elementValue;
            WebFormTable subTable = null;
            boolean readOnly;
            boolean noWrite;
            boolean isDisabled = false;

            // The incoming 0-based counter becomes the displayed number, e.g. 0 shows 1.
            counter++;

            // write id cell
            table.createAndAppendCell(String.valueOf(counter), css[2]).setWidth(20);

            int len = dialogDefArray.length;
            for (int i = 0; i < len; i++)
            {
                String[][] optionList = null;

                currentControlType = dialogDefArray[i][2];
                if (currentControlType == null)
                {
                    // A row without control type ends the entry's cells, like the header does.
                    return;
                }

                fieldId = dialogDefArray[i][0];
                // attribute name
                fieldAttr = dialogDefArray[i][1];
                if (fieldAttr == null)
                {
                    fieldAttr = fieldId;
                }

                attrPath = BAO.Attribute().getPath(currentItem) + '.' + fieldAttr;
                displayValue = getDialogDefDisplayValue(session, currentItem, fieldAttr, i);
                defValue = dialogDefArray[i][4];
                label2 = dialogDefArray[i][5];
                secondaryLabel = " ";

                // if secondary label has a resource identifier
                if ((label2 != null) && (label2.length() > 0))
                {
                    secondaryLabel = rsrc.get(labelPrefix + label2);
                }

                noWrite = "display-nowrite".equals(displayValue) ||
                          "display-nochange".equals(displayValue);

                readOnly = noWrite
                           || ("display-readonly".equals(displayValue))
                           || (("display-edit-readonly".equals(displayValue)) && (!notEditMode));

                // Choice controls read their value without default, others with column 4.
                if (("cis-option".equals(currentControlType)) ||
                    ("cis-option_event".equals(currentControlType)) ||
                    ("cis-dyn-selectbox".equals(currentControlType)) ||
                    ("cis-dyn-selectbox_event".equals(currentControlType)) ||
                    ("cis-optionlist".equals(currentControlType)))
                {
                    elementValue = getChildsValue(currentItem, fieldAttr, null, session);
                }
                else
                {
                    // elementValue is a string value
                    elementValue = getChildsValue(currentItem, fieldAttr, defValue, session);
                }
                isDisabled = isElementDisabled(session, currentItem, attrPath, fieldAttr);
                if (("cis-dyn-selectbox".equals(currentControlType)) ||
                    ("cis-dyn-selectbox_event".equals(currentControlType)) ||
                    ("cis-optionlist".equals(currentControlType)))
                {

                    if (parentWeblet != null)
                    {
                        if ("cis-optionlist".equals(currentControlType))
                        {
                            optionList = parentWeblet.getOptionsList(session,
                                                                     fieldId, fieldAttr,
                                                                     this, (String) elementValue);
                        }
                        else
                        {
                            optionList = parentWeblet.getDynamicSelectBoxContent(session, fieldId, this);
                        }
                    }
                }
                WebFormTable subTableTemp =
                    createMultiDialogItem(
                        i, currentItem, session, form, table, currentControlType, fieldId,
                        attrPath, key, fieldAttr, elementValue,
                        optionList, secondaryLabel, readOnly, notEditMode, isReadOnlyTotal,
                        css, activeKey, isDisabled, rsrc);
                // Only the last open nested multi dialog's table is kept.
                if (subTableTemp != null)
                {
                    subTable = subTableTemp;
                }
            }

            // write delete button
            boolean multiAction = actionMultiDialog(session, currentItem);

            // The entry description becomes its label, also used in breadcrumbs.
            dialogLabel = getTooltipForDynamic(session, new StringBuilder(), rsrc);
            // The delete link appears only for writable, active entries the editor does not handle
            // itself; otherwise an inactive icon is shown.
            if ((!isReadOnlyTotal) && isMultiDialogActive(activeKey) && !multiAction)
            {
                table.createAndAppendCell(
                    new WebFormImageAnchor(session, "btAction",
                                           "delete", null, -1, -1, null, rsrc.get("bttdelete"),
                                           new String[][] {{"txSubDialogue", key},
                                           {"txSubAction", "delete"}}), css[2]);
            }
            else
            {
                table.createAndAppendCell(
                    new WebFormImage(session, "image.action.delete_inactive",
                                     diagRsrc.get("bttdelete"), true), css[2]);
            }

            if (subTable != null)
            {
                table.appendRow();

                table.createAndAppendCell(new WebFormSpace(session)).setBgColor("#999999");

                WebFormTableCell cell = new WebFormTableCell(subTable);
                // The nested table spans all columns of the outer table.
                cell.setColSpan(table.getMaxCol());
                table.appendCell(cell);
            }
        }
    } // createMultiDialogTable



    /**
     * Draws the cell for row i of one entry: labels as text, text inputs and checkboxes, dynamic
     * selects and option lists, and for nested multi dialogs an open/close link plus, when open,
     * the nested table it returns. Other types get a spacer cell.
     */
    private WebFormTable createMultiDialogItem(int i,
                                               Attribute currentItem, WebletSession session, WebForm form,
                                               WebFormTable table,
                                               String controlType,
                                               String fieldId, String fullName,
                                               String actionKey, String fieldAttr,
                                               Object value, String[][] optionList,
                                               String secondaryLabel, boolean readOnly,
                                               boolean notEditMode,
                                               boolean isReadOnlyTotal, String css[], String activeKey, boolean isDisabled,
                                               CisResourceBundle rsrc)
    {
        WebFormTable subTable = null;
        if (!readOnly)
        {
            // Focus requests are held by the container, so the parent helper's request is applied.
            setActiveElementInWebForm(form, getParentHelper(), fullName, controlType);
        }

        if ("cis-label".equals(controlType))
        {
            String locValue = getLocalizedValue(session, (String) value, fullName);
            table.createAndAppendCell(locValue, css[0]);
        }
        else if (("cis-text".equals(controlType)) ||
                 ("cis-text-notrim".equals(controlType)))
        {
            int maxSize = getInputMaxSize(session, fieldAttr, fullName);
            WebFormInput webFormInput = new WebFormInput(fullName, 30, maxSize, (String) value);
            webFormInput.setNodeAttribute("style", "width:100%");

            if ("cis-text-notrim".equals(controlType))
            {
                webFormInput.setNoTrim(true);
            }
            // Inputs outside the active entry are read-only.
            if (isReadOnlyTotal ||
                readOnly ||
                (!isMultiDialogActive(activeKey)))
            {
                webFormInput.setReadOnly();
            }
            if (isDisabled)
            {
                webFormInput.setDisabled(true);
            }
            table.createAndAppendCell(webFormInput, getMultiDialogCSS(css, 0, controlType, fieldAttr));
            setNodeAttribute(webFormInput, this, session, fieldAttr);
        }
        else if (("cis-checkbox".equals(controlType)) ||
                 ("cis-checkbox_event".equals(controlType)))
        {
            // string 'true' without null value
            String field = (value != null) ? StringUtils.toLowerCase((String) value) : "false";
            field = reverseCheckBox(fullName, fieldAttr, field);
            WebFormCheckbox checkbox =
                new WebFormCheckbox(fullName, "true", secondaryLabel,
                                    BasicStringTool.isPositive(field) && !isDisabled);
            String elementForDisable = getIdForDisableElement(
                session, fullName, fieldAttr, checkbox.getValue());
            String elementForEnable = getIdForEnableElement(
                session, fullName, fieldAttr, checkbox.getValue());

            if(elementForDisable == null && elementForEnable == null)
            {
                if(isDisabled && BasicStringTool.isPositive(field))
                {
                    form.addHiddenField(fullName, field);
                }
                checkbox.setChecked(BasicStringTool.isPositive(field), null);
                // get the actionKey of the sub-dialog
                if ("cis-checkbox_event".equals(controlType))
                {
                    String diaKey = getSubDialogKey();
                    if (diaKey != null)
                    {
                        // the dialog key contains the path to the dialog parameter
                        // define constant id and action
                        String[][] parameter = {
                                               {"txSubDialogue", diaKey},
                                               {"txSubAction", "onChange"},
                                               {"txEvtId", fieldAttr}};
                        // set jscript function call
                        checkbox.setEventHandler(
                            "onClick", "localSubmit",
                            new String[] {"'btAction'",
                                         "'?" +
                                         URIHelper.stringArrayToQueryString(parameter) + "'"
                        });
                    }
                }
            }
            else
            {
                checkbox.setDisableElement(elementForDisable);
                checkbox.setEnableElement(elementForEnable);
                checkbox.setDisablePrefix(BAO.Attribute().getPath(currentItem) + '.');
            }
            
            // The checkbox is inactive for read-only rows, read-only forms, inactive entries and
            // disabled fields.
            if (readOnly || isReadOnlyTotal || (!isMultiDialogActive(activeKey)) || isDisabled )
            {
                checkbox.setDisabled(true);
            }

            table.createAndAppendCell(checkbox, css[2]);
            setNodeAttribute(checkbox, this, session, fieldAttr);
        }
        else if (("cis-dyn-selectbox".equals(controlType)) ||
                 ("cis-dyn-selectbox_event".equals(controlType)) ||
                 ("cis-optionlist".equals(controlType)))
        {
            WebFormSelect select = null;
            // Without editor content an empty spacer cell replaces the select.
            if (optionList != null)
            {
                if ("cis-optionlist".equals(controlType))
                {
                    int size = optionList.length;
                    size = getOptionListSize(i, size);

                    select = new WebFormSelect(session, "dummy", size, true);
                }
                else
                {
                    select = new WebFormSelect(session, fullName);
                    select.setNoTrim(true);
                }

                // get the actionKey of the sub-dialog
                if ("cis-dyn-selectbox_event".equals(controlType))
                {
                    String diaKey = getSubDialogKey();
                    if (diaKey != null)
                    {
                        // the dialog key contains the path to the dialog parameter
                        // define constant id and action
                        String[][] parameter = {
                                               {"txSubDialogue", diaKey},
                                               {"txSubAction", "onChange"},
                                               {"txEvtId", fieldAttr}};
                        // set java script function call
                        select.setEventHandler(
                            "onChange", "localSubmit",
                            new String[] {"'btAction'",
                                         "'?" +
                                         URIHelper.stringArrayToQueryString(parameter) +
                                         "'"});
                    }
                }

                // more than one selected keys?
                StringBuilder valueBuffer = null;
                boolean isFirst = true;
                String separator = MULTIVALUE_SEPARATOR_TRIM;
                if ("cis-optionlist".equals(controlType))
                {
                    valueBuffer = new StringBuilder();
                    // check for hidden to get the current value
                    separator = getOptionsListSeparator(session, fieldId);
                }
                Map<String, WebFormSelectOptionGroup> groupMap = null;
                for (String[] anOptionList : optionList)
                {
                    String valueString = anOptionList[0];
                    String displayString = anOptionList[1];
                    String selGroup = null;
                    if (anOptionList.length >= 3)
                    {
                        selGroup = anOptionList[2];
                        if (groupMap == null)
                        {
                            groupMap = new HashMap<String, WebFormSelectOptionGroup>();
                        }
                    }

                    if (valueString != null)
                    {
                        boolean isSelected = false;
                        if (!"cis-optionlist".equals(controlType))
                        {
                            isSelected = valueString.equals(value);
                        }
                        setSelectBoxOption(select, valueString, displayString, isSelected, selGroup, groupMap);

                        // check for hidden build a value for the selected options
                        if (valueBuffer != null)
                        {
                            if (!isFirst)
                            {
                                valueBuffer.append(separator);
                            }
                            isFirst = false;

                            valueBuffer.append(valueString);
                        }
                    }
                } // optionList

                if (valueBuffer != null)
                {
                    if ("cis-optionlist".equals(controlType))
                    {
                        // check for a special weblet function
                        if ((!parentWeblet.dontChangedOptionsList(session, fullName, fieldAttr)) &&
                            !isReadOnlyTotal)
                        {
                            form.addHiddenField(fullName, valueBuffer.toString());
                        }
                    }
                    else if (!isReadOnlyTotal)
                    {
                        form.addHiddenField(fullName, valueBuffer.toString());
                    }
                }
            }

            if (select != null)
            {
                table.createAndAppendCell(select, getMultiDialogCSS(css, 2, controlType, fieldAttr));
                setNodeAttribute(select, this, session, fieldAttr);

                // The select is disabled after being added, under the same conditions as the
                // checkbox.
                if (isReadOnlyTotal || readOnly || (!isMultiDialogActive(activeKey)) || isDisabled)
                {
                    select.setDisable();
                }
            }
            else
            {
                table.createAndAppendCell(new WebFormSpace(session), css[2]);
            }
        }
        else if ("cis-multidialogue".equals(controlType))
        {
            try
            {
                // Child helpers must exist before the nested dialog can be looked up; failures are
                // logged and leave the spacer cell.
                createDialogHelper(session, null);
            }
            catch (Exception ex)
            {
                logLogger.info("", ex);
            }

            // Looked up from the root by entry key plus field, e.g. list.item-0.sub.
            AttributeDialogHelper subDialHelper =
                getSubMultiDialogHelper(actionKey + '.' + fieldAttr);

            if (subDialHelper != null)
            {
                boolean isOpen = subDialHelper.getDisplay();
                table.createAndAppendCell(
                    new WebFormImageAnchor(session, "btAction",
                                           isOpen ? "image.multidialog_close" : "image.multidialog_open",
                                           null, -1, -1, null,
                                           rsrc.get(isOpen ? "actClose" :
                                                    "actOpen") +
                                           getMultiDialogName(subDialHelper, rsrc),
                                           new String[][] {{
                                           "txSubDialogue", actionKey + '.' +
                                           fieldAttr},
                                           {"txSubAction",
                                           isOpen ? "structure.close" : "structure.open"},
                                           DialogToken.REQUESTPARAMETERPLACEHODLER}), css[2]);
                // Only an open nested dialog contributes a table.
                if (isOpen)
                {
                    subTable =
                        createSubMultiDialog(session, form, subDialHelper, notEditMode,
                                             isReadOnlyTotal, activeKey, rsrc);
                }
            }
            else
            {
                table.createAndAppendCell(new WebFormSpace(session), css[0]);
            }
        }
        else
        {
            table.createAndAppendCell(new WebFormSpace(session), css[0]);
        }
        return subTable;
    } // createMultiDialogItem



    /**
     * Nested multi-dialog table at full width with a border; an empty one shows its info text
     * instead of rows.
     */
    private WebFormTable createSubMultiDialog(WebletSession session,
                                              WebForm form, AttributeDialogHelper subDialHelper,
                                              boolean notEditMode,
                                              boolean isReadOnlyTotal, String activeKey, CisResourceBundle rsrc)
    {
        WebFormTable table = new WebFormTable(session);

        table.setCellPadding(1);
        table.setWidthInPercent(100);
        table.setBorder(1);

        if (getChildSize(subDialHelper) > 0)
        {
            subDialHelper.startMultiDialog(session, form, table, notEditMode,
                                           isReadOnlyTotal, activeKey, rsrc);
        }
        else
        {
            subDialHelper.dialogLabel = rsrc.get(labelPrefix + subDialHelper.getDialogName());
            subDialHelper.showDialogInfo(session, table, rsrc);
        }
        return table;
    } // createSubMultiDialog



    /**
     * Searches from the root because nested keys are relative to the shared edit entry.
     */
    private AttributeDialogHelper getSubMultiDialogHelper(String path)
    {
        AttributeDialogHelper root = getRootParent();
        return root.getSubDialogHelper(path);
    } // getSubMultiDialogHelper



    /**
     * Number of entries of subDialog, 0 when it or its list is missing.
     */
    private int getChildSize(AttributeDialogHelper subDialog)
    {
        int size = 0;
        if (subDialog != null)
        {
            List<AttributeDialogHelper> dynDiag = subDialog.getDynDialogs();
            if (dynDiag != null)
            {
                size = dynDiag.size();
            }
        }
        return size;
    } // getChildSize



    /**
     * Header: an empty cell above the numbers, one label per row (a narrow empty cell for nested
     * multi dialogs) and an action column; it stops at a null control type like the rows do.
     */
    private void createMultiDialogHeader(WebFormTable table, CisResourceBundle rsrc)
    {
        table.createAndAppendCell(
            new WebFormSpace(table.getWebletSession()), "ioWebFormGroupTableHeaderField");

        int len = dialogDefArray.length;
        for (int i = 0; i < len; i++)
        {
            String currentControlType = dialogDefArray[i][2];
            if (currentControlType == null)
            {
                return;
            }

            String fieldId = dialogDefArray[i][0];
            String fieldLabel = null;

            if ((fieldId != null) && (fieldId.trim().length() > 0))
            {
                String labelName = labelPrefix + fieldId;
                fieldLabel = rsrc.get(labelName);
                if (fieldLabel == null)
                {
                    fieldLabel = labelName;
                }
            }

            if ("cis-multidialogue".equals(currentControlType))
            {
                table.createAndAppendCell(
                    new WebFormSpace(table.getWebletSession()), "ioWebFormGroupTableHeaderField").setWidth(20);
            }
            else
            {
                table.createAndAppendCell(fieldLabel, "ioWebFormGroupTableHeaderField").setNoBreak();
            }
        }
        table.createAndAppendCell(
            rsrc.get("hdrAction"), "ioWebFormGroupTableHeaderField").setWidth(50);

        table.appendRow();
    } // createMultiDialogHeader



    public void setMultiDialog(boolean aMultiDialog)
    {
        multiDialog = aMultiDialog;
    } // setMultiDialog



    public boolean isMultiDialog()
    {
        return multiDialog;
    } // isMultiDialog



    /**
     * An entry is active when its key starts with the active key, e.g. active list.item-0 covers
     * list.item-0 and list.item-0.sub.item-1; a null active key matches nothing.
     */
    private boolean isMultiDialogActive(String activeKey)
    {
        boolean result = false;
        if (activeKey != null &&
            getSubDialogKey().startsWith(activeKey))
        {
            result = true;
        }
        return result;
    } // isMultiDialogActive



    /**
     * Space-prefixed resource label of the given dialog.
     */
    private String getMultiDialogName(AttributeDialogHelper dialHelper, CisResourceBundle rsrc)
    {
        return (" " + rsrc.get(labelPrefix + dialHelper.getDialogName()));
    } // getMultiDialogName



    /**
     * Null without editor, which keeps the submit-on-change event.
     */
    private String getIdForDisableElement(WebletSession session, String bracketedParameters,
                                          String fieldAttr, String id)
    {
        String result = null;
        if(parentWeblet != null)
        {
            result = parentWeblet.getIdForDisableElement(
                this, session, bracketedParameters, fieldAttr, id);
        }
        return result;
    } // getIdForDisableElement



    /**
     * Null without editor.
     */
    private String getIdForEnableElement(WebletSession session, String bracketedParameters,
                                          String fieldAttr, String id)
    {
        String result = null;
        if(parentWeblet != null)
        {
            result = parentWeblet.getIdForEnableElement(
                this, session, bracketedParameters, fieldAttr, id);
        }
        return result;
    } // getIdForEnableElement



    /**
     * Protection is checked first; the editor's own disable rule is consulted only for unprotected
     * fields.
     */
    private boolean isElementDisabled(WebletSession session, Attribute currentItem,
                                      String fullName, String fieldAttr)
    {
        boolean result = isAttributeProtected(session, currentItem, fullName, fieldAttr);
        if(!result)
        {
            if(parentWeblet != null)
            {
                result = parentWeblet.isElementDisabled(session, currentItem, fullName, fieldAttr);
            }
        }
        return result;
    } // isElementDisabled



    /**
     * Consults the editor only when the edit entry is marked attr_protected.
     */
    private boolean isAttributeProtected(WebletSession session, Attribute currentItem,
                                         String fullName, String fieldAttr)
    {
        boolean result = false;
        if(dialogProtected)
        {
            if(parentWeblet != null)
            {
                result = parentWeblet.isAttributeProtected(session, currentItem, fullName, fieldAttr);
            }
        }
        return result;
    } // isAttributeProtected



    /**
     * False without editor, which keeps the delete link.
     */
    private boolean actionMultiDialog(WebletSession session, Attribute currentItem)
    {
        boolean result = false;
        if(parentWeblet != null)
        {
            result = parentWeblet.actionMultiDialog(this, session, currentItem);
        }
        return result;
    } // actionMultiDialog



    /**
     * The raw tab name without editor.
     */
    private String getTabulatorLabel(String tabulatorName)
    {
        String label = tabulatorName;
        if(parentWeblet != null)
        {
            label = parentWeblet.getTabulatorLabel(tabulatorName);
        }
        return label;
    } // getTabulatorLabel



    /**
     * 3 without editor.
     */
    private int getTextAreaRow(WebletSession session, String fullName,
                                String fieldAttr, String value)
    {
        int result = 3;
        if(parentWeblet != null)
        {
            result = parentWeblet.getTextAreaRow(this, session, fullName, fieldAttr, value);
        }
        return result;
    } // getTextAreaRow



    /**
     * 48 without editor.
     */
    private int getTextAreaCol(WebletSession session, String fullName,
                               String fieldAttr, String value)
    {
        int result = 48;
        if(parentWeblet != null)
        {
            result = parentWeblet.getTextAreaCol(this, session, fullName, fieldAttr, value);
        }
        return result;
    } // getTextAreaCol



    /**
     * Field ids of container rows on the tab, or on all tabs for null; null instead of an empty
     * list.
     */
    public List<String> getSubDialogNameList(String tabulatorName)
    {
        List<String> subDialList = new ArrayList<String>();

        if (dialogDefArray != null)
        {
            int len = dialogDefArray.length;

            for (int i = 0; i < len; i++)
            {
                if (tabulatorName != null)
                {
                    if (!tabulatorName.equals(dialogDefArray[i][6]))
                    {
                        continue;
                    }
                }
                String currentControlType = dialogDefArray[i][2];
                if ("cis-subdialogue".equals(currentControlType) ||
                    "cis-dyndialogue".equals(currentControlType) ||
                    "cis-multidialogue".equals(currentControlType))
                {
                    subDialList.add(dialogDefArray[i][0]);
                }
            } // for
        }
        if (subDialList.isEmpty())
        {
            subDialList = null;
        }
        return subDialList;
    } // getSubDialogNameList



    /**
     * Attribute names (column 1, else column 0) of standard rows on the tab, or on all tabs for
     * null; null when there are none.
     */
    public List<String> getStandardParametersPath(String tabulatorName)
    {
        List<String> list = new ArrayList<String>();

        if (dialogDefArray != null)
        {
            int len = dialogDefArray.length;

            for (int i = 0; i < len; i++)
            {
                if (tabulatorName == null ||
                    tabulatorName.equals(dialogDefArray[i][6]))
                {
                    String currentControlType = dialogDefArray[i][2];
                    if (checkForStandardControlType(currentControlType))
                    {
                        // attribute name
                        String fieldId = dialogDefArray[i][0];
                        String fieldAttr = dialogDefArray[i][1];
                        if (fieldAttr == null)
                        {
                            fieldAttr = fieldId;
                        }
                        
                        list.add(fieldAttr);
                    }
                }
            } // for
        }
        if (list.isEmpty())
        {
            list = null;
        }
        return list;
    } // getStandardParametersPath



    /**
     * Swaps true and false when the editor marks the checkbox as inverted; any non-positive value,
     * including null, becomes true.
     */
    private String reverseCheckBox(String fullName, String fieldAttr, String fieldValue)
    {
        String result = fieldValue;
        if(parentWeblet != null)
        {
            if(parentWeblet.isReverseCheckBox(this, fullName, fieldAttr))
            {
                if(BasicStringTool.isPositive(fieldValue))
                {
                    result = "false";
                }
                else
                {
                    result = "true";
                }
            }
        }
        return result;
    } // reverseCheckBox



    /**
     * Adds a choice; for a non-blank group it goes into that group, created on first use and
     * appended to the select, so groups appear in order of first appearance.
     */
    private void setSelectBoxOption(WebFormSelect selectBox, String value,
                                    String displayValue, boolean isSelected,
                                    String group, Map<String, WebFormSelectOptionGroup> groupMap)
    {
        if (BasicStringTool.isEmptyString(group))
        {
            selectBox.addOption(value, displayValue, isSelected);
        }
        else if (groupMap != null)
        {
            WebFormSelectOptionGroup optionGroup = groupMap.get(group);
            if (optionGroup == null)
            {
                optionGroup = new WebFormSelectOptionGroup(selectBox.getWebletSession(), group);
                groupMap.put(group, optionGroup);
                selectBox.appendChild(optionGroup);
            }
            optionGroup.addOption(value, displayValue, null, isSelected);
        }
    } // setSelectBoxOption



    /**
     * Removes this entry from its parent's list and attribute when it is a dynamic entry.
     */
    public void removeDynDialog()
    {
        if (isDynamic())
        {
            parentHelper.remove(this);
        }
    } // removeDynDialog



    /**
     * Highlights the row for the selected key; a multi dialog is also highlighted when the
     * selection lies inside it.
     */
    private String getNavigationCSS(String selectedKey)
    {
        String css = "ioWebFormNaviItem";

        String subDialKey = getSubDialogKey();
        if (selectedKey != null)
        {
            if (selectedKey.equals(subDialKey))
            {
                css = "ioWebFormNaviItemSelect";
            }
            else
            {
                if (isMultiDialog() && subDialKey != null)
                {
                    if (selectedKey.startsWith(subDialKey))
                    {
                        css = "ioWebFormNaviItemSelect";
                    }
                }
            }
        }
        return css;
    } // getNavigationCSS



    /**
     * The editor's style for a multi-dialog cell, else the entry of mdCSS at position selected.
     */
    private String getMultiDialogCSS(
        String mdCSS[], int selected, String controlType, String fieldAttr)
    {
        String result = mdCSS[selected];
        if(parentWeblet != null)
        {
            result = parentWeblet.getMultiDialogCSS(this, mdCSS, selected, controlType, fieldAttr);
        }
        return result;
    } // getMultiDialogCSS



    /**
     * Editor hook to add node attributes to a control; nothing happens without editor.
     */
    private void setNodeAttribute(WebFormElement element, AttributeDialogHelper attrDialogHelper,
                                   WebletSession session, String fieldAttr)
    {
        if(parentWeblet != null)
        {
            parentWeblet.setNodeAttribute(element, attrDialogHelper, session, fieldAttr);
        }
    } // setNodeAttribute
} // class AttributeDialogHelper
