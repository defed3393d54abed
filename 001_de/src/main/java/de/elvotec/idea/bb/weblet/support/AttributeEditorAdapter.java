package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;

import java.util.List;

/** 
 * The class contains interfaces for the file attribute editor. <br>
 * <br>
 */
@RevisionInfo(revision = "$Revision: 62476 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface AttributeEditorAdapter extends WebletInterface, CommonAttributeEditorAdapter
{
    /**
     * Return the prefix for the local attribute
     * 
     * @return String prefix for local attribute
     */
    String getLabelPrefix();

    /**
     * Generate a new attribute. The attribute should contain all attributes and values for display of the complex
     * attribute
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName Name of the desired attribute
     * @return Attribute the new attribute to be initialised
     */
    Attribute createAttribute(final WebletSession aCurrentSession, final String aAttrName);

    /**
     * Filter for attributes that are available for editing
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttribute current attribute of the edit form for getting complex values
     * @param aFieldName name of the field value to fill
     * @return boolean true if the field <code>aFieldName</code> can be edited
     */
    boolean filterDisplayField(final WebletSession aCurrentSession, final Attribute aAttribute, final String aFieldName);

    /**
     * Filter for attributes that are available for editing. Called for processing attributes of list dialogs
     * 
     * @param aAttribute current attribute of the edit form for getting complex values
     * @param aFieldName name of the field value to fill
     * @return boolean true if the field <code>aFieldName</code> can be edited
     */
    boolean filterDisplayField(final Attribute aAttribute, final String aFieldName);

    /**
     * Return the dialog definition for a complex (dynamic) attribute.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttributeData dynamic attribute
     * @return String[][] dialog structure array containing field names and field descriptions: like dialog definition
     *         array
     */
    String[][] getDynDialogDefinition(final WebletSession aCurrentSession, final Attribute aAttributeData);

    /**
     * Create the array for the options list. The returned array should have the current value selected. <br>
     * <br>
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the attribute
     * @param aListType option list type
     * @param aAttrHelper dialog helper object containing values and resource bundle
     * @param aCurrentValue value to mark the value as selected
     * @return array of strings with the key, name and flag for an option list
     */
    String[][] getOptionsList(final WebletSession aCurrentSession, final String aAttrName, final String aListType,
                              final AttributeDialogHelper aAttrHelper, final String aCurrentValue);

    /**
     * Return the content of a select box whose attribute has been changed
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName String name of the modified attribute (select box)
     * @param aAttrHelper AttributeDialogHelper helper object with values
     * @return String[][] option list. Return <code>null</code> to leave the values unchanged
     */
    String[][] getDynamicSelectBoxContent(final WebletSession aCurrentSession, final String aAttrName,
                                          final AttributeDialogHelper aAttrHelper);

    /**
     * Keep the selection list unchanged
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the descriptor field
     * @param aOptionList name of the list field
     * @return <code>true</code> to keep the options
     */
    boolean dontChangedOptionsList(final WebletSession aCurrentSession, final String aAttrName, final String aOptionList);

    /**
     * Return the Array of the dialog fields.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aDialogKey Key of the dialogue form
     * @return String[][] Dialogues definitions field name and fields definition
     */
    String[][] getDialogDefinition(final WebletSession aCurrentSession, final String aDialogKey);

    /**
     * Called when the attribute values have changed. Allows adding/changing fields (attributes) by changing the
     * <code>aAttrList</code>
     * 
     * @param aCurrentSession Current session of the actual invokation
     * @param aAttrList List of the attributes for meta data of the item
     */
    void onValuesChanged(final WebletSession aCurrentSession, List<Attribute> aAttrList);

    /**
     * Return the display value of the given attribute.
     * 
     * @param aAttribute the current parsed attribute element
     * @param aAttrName the name of the attribute (last part of path)
     * @param aDialogName the dialog attribute
     * @param aCurrentSession current session of the actual invocation
     * @return string the formatted value
     */
    String getAttributeDisplayValue(final Attribute aAttribute, final String aAttrName, final Attribute aDialogName,
                                    final WebletSession aCurrentSession);

    /**
     * Return the text for the given attribute name
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the attribute to return
     * @param aDefaultValue default value to return if processing is unknown
     * @return the text for the attribute name
     */
    String getLocalizedValue(final WebletSession aCurrentSession, final String aAttrName, final String aDefaultValue);

    /**
     * Return the value of the element to be checked by default. To check nothing return <code>null</code>
     * 
     * @param aCurrentSession Current session of the actual invokation
     * @param aAttrHelper Helper object for the single forms and attributes
     * @param aAttrName Name of the attribute for the display mode
     * @return value of the dialog element to be checked
     */
    String getDefaultRadioCheckedValue(final WebletSession aCurrentSession, final AttributeDialogHelper aAttrHelper,
                                       final String aAttrName);

    /**
     * Return the display value for the given radio / checkbox index.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttribute current attribute for building the list
     * @param aCurrentName actual index/value of the Single Attribute Dialog
     * @return the display value
     */
    String getDialogDefDisplayValue(final WebletSession aCurrentSession, final Attribute aAttribute,
                                    final String aCurrentName);

    /**
     * Return the descriptions for the options of radio and select fields.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrHelper single form of attributes
     * @return String[][] matrix of the option values
     */
    String[][] getLocaliseList(final WebletSession aCurrentSession, final AttributeDialogHelper aAttrHelper);

    /**
     * Return the element stylesheet for the display field.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName Attribute name of the display field
     * @param aStyleName Name of the used stylesheet
     * @return String value of the stylesheet definition for the element
     */
    String getElementStyleSheet(final WebletSession aCurrentSession, final String aAttrName, final String aStyleName);

    /**
     * Return an array with the elements for the dynamic label. Return <code>null</code> on default labeling
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the field of the element to be labeled
     * @param aLabelPrefix prefix to be used as default (from the dialog definitions)
     * @param aLabelSuffix suffix to be used as default (from the dialog definitions)
     * @return array of WebForm elements to be filled in the tag
     */
    WebFormElement[] getLabelElements(final WebletSession aCurrentSession, final String aAttrName,
                                      final String aLabelPrefix, final String aLabelSuffix);

    /**
     * Return the formatted label for the given attribute. To use the default processing return null
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttribute attribute element for processing
     * @param aElementName predefined element
     * @param aDefaultLabel default label for the field
     * @return the formatted label
     */
    String getAttributeLabel(WebletSession aCurrentSession, Attribute aAttribute, String aElementName,
                             String aDefaultLabel);

    /**
     * Return the label stylesheet for the display field.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName Attribute name of the display field
     * @param aStyleName Name of the used stylesheet
     * @return String value of the stylesheet definition. Return <code>null</code> to skip the definition.
     */
    String getLabelStyleSheet(final WebletSession aCurrentSession, final String aAttrName, final String aStyleName);

    /**
     * Return the cell length of the element for the menu input.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName the dynamic attribute name
     * @param aCurrentValue value of the attribute (to calculate size)
     * @return int number of character for the cell
     */
    int getInputMaxSize(final WebletSession aCurrentSession, final String aAttrName, final String aCurrentValue);

    /**
     * Return whether the value of a Single Attribute Dialog is displayed as an anchor.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrHelper single form of attributes
     * @param aValue the (concatenated) values for this attribute form field
     * @return boolean <code>true</code> to display the value as an anchor
     */
    boolean showAsAnchor(final WebletSession aCurrentSession, final AttributeDialogHelper aAttrHelper,
                         final String aValue);

    /**
     * Return the attribute data for the dynamic attribute element.
     * 
     * @param aAttrHelper single form of attributes
     * @param aAttribute new attribute to be initialised
     * @return the dynamic attribute definition
     */
    String[][] getDynamicDefArray(final AttributeDialogHelper aAttrHelper, final Attribute aAttribute);

    /**
     * Return a rendered <code>WebFormTableCell</code> object representing an attribute of this item
     * 
     * @param aCurrentSession Current session of the actual invokation
     * @param aAttrHelper Helper object for the single forms and attributes
     * @param aAttrName Name of the attribute for the display mode
     * @param aDisplayValue value for the display field
     * @param aItemName Item name to change + distinct value for the item name
     * @param aStored Flag to show whether the item is stored or not
     * @return a rendered <code>WebFormTableCell</code> object representing an attribute of this item
     */
    WebFormTableCell getItemNameTableCell(final WebletSession aCurrentSession, final AttributeDialogHelper aAttrHelper,
                                          final String aAttrName, final String aDisplayValue, final String aItemName,
                                          final boolean aStored);

    /**
     * Set the display value of the single attribute dialog considering the attribute value.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrHelper single form of attributes
     */
    void setDisplayForDialog(final WebletSession aCurrentSession, final AttributeDialogHelper aAttrHelper);

    /**
     * Return the list of language fields to be modified.
     * 
     * @param aCurrentSession Session object from current thread
     * @return List of String elements of fields to be cleared for localised versions
     *         of the attribute 
     */
    public List<String> getLocaliseFields(final WebletSession aCurrentSession);

    /**
     * Return the elements to be added to the the Item Navigation table
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aHelper single form of attributes
     * @param aNavTable navigation table
     * @param aAttrName attribute name of the current attribute
     * @return the elements to be added to the Item Navigation table
     */
    WebFormElement[] getAdditionalNavigationElements(final WebletSession aCurrentSession,
                                                     final AttributeDialogHelper aHelper, final WebFormTable aNavTable,
                                                     final String aAttrName);

    /**
     * Return the separator for the list options.
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the attribute
     * @param aHelper dialog helper object of the attribute
     * @return String separator string for the combined options
     */
    String getOptionsListSeparator(final WebletSession aCurrentSession, final String aAttrName,
                                   final AttributeDialogHelper aHelper);

    /**
     * Return the columns of the Item Navigation table. To do not change the table return <code>0</code>.
     * 
     * @return int number of the table columns
     */
    int getNavigationColSpan();

    /**
     * Return the field name to be disabled. Return <code>null</code> to not disable.
     * 
     * @param aAttrHelper attribute helper form of the single dialog field
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName attribute name of the attribute holding the [index].[suffix] data
     * @param aDisableFieldType type of the disabling field
     * @param aDefaultFieldName Name of the default field to disable
     * @return String field name to disable. To disable no field return <code>null</code>
     */
    String getIdForDisableElement(final AttributeDialogHelper aAttrHelper, final WebletSession aCurrentSession,
                                  final String aAttrName, final String aDisableFieldType, final String aDefaultFieldName);

    /**
     * Return the field name to be enabled. Return <code>null</code> to not enable
     * 
     * @param aAttrHelper attribute helper form of the single dialog field
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName attribute name of the attribute holding the [index].[suffix] data
     * @param aEnableFieldType type of the enabling field
     * @param aDefaultFieldName Name of the default field to enable
     * @return {@link String} field name to enable or <code>null</code> to not enable anything
     */
    String getIdForEnableElement(final AttributeDialogHelper aAttrHelper, final WebletSession aCurrentSession,
                                 final String aAttrName, final String aEnableFieldType, final String aDefaultFieldName);

    /**
     * Return whether the given field is disabled
     * 
     * @param aCurrentSession current session of the actual invocation
     * @param aAttribute attribute of the single dialog field
     * @param aAttrName attribute name of the attribute holding the editor data
     * @param aValue attribute values
     * @return boolean if <code>true</code> the field is disabled
     */
    boolean isElementDisabled(final WebletSession aCurrentSession, final Attribute aAttribute, final String aAttrName,
                              final String aValue);

    /**
     * Return <code>true</code> to block the multi-attribute dialog button
     * 
     * @param aAttributeHelper current attribute Form Helper object
     * @param aCurrentSession current session of the actual invocation
     * @param aItem current item for display of the button
     * @return boolean <code>true</code> to block the multi-attribute dialog button
     */
    public boolean actionMultiDialog(final AttributeDialogHelper aAttributeHelper, final WebletSession aCurrentSession,
                                     final Attribute aItem);

    /**
     * Return the tabulator label for the given tabulator.
     * 
     * @param aTabulatorKey Key of the tabulator page
     * @return String Label for the tabulator
     */
    String getTabulatorLabel(String aTabulatorKey);

    /**
     * Return the row number of the textarea.
     * 
     * @param aAttributeHelper current attribute Form Helper object
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the field to process
     * @param aValueType name of the field to display
     * @param aCurrentValue current value of the display field
     * @return int number of the rows to return for the display or modify a textarea
     */
    int getTextAreaRow(AttributeDialogHelper aAttributeHelper, WebletSession aCurrentSession, String aAttrName,
                       String aValueType, String aCurrentValue);

    /**
     * Return the column number of the textarea.
     * 
     * @param aAttributeHelper current attribute Form Helper object
     * @param aCurrentSession current session of the actual invocation
     * @param aAttrName name of the field to process
     * @param aValueType name of the field to display
     * @param aCurrentValue current value of the display field
     * @return int number of the columns to return for the display or modify a textarea
     */
    int getTextAreaCol(AttributeDialogHelper aAttributeHelper, WebletSession aCurrentSession, String aAttrName,
                       String aValueType, String aCurrentValue);

    /**
     * Return whether the attributes are read only as a whole
     * 
     * @param aCurrentSession current session of the actual invocation
     * @return Boolean if <code>true</code> no modification is done to the attributes
     */
    public boolean isReadOnlyTotal(final WebletSession aCurrentSession);

    /**
     * Set the key of the message to display after storing the dialogue.
     * 
     * @param aCurrentSession Current session of the actual invokation
     * @param aDSWebletResponse the attribute of the dialogue
     * @param aMessageKey Key for the message to return
     */
    void setReturnMessageDialogKey(final WebletSession aCurrentSession, final Attribute aDSWebletResponse,
                                   final String aMessageKey);

    /**
     * Called to execute the list window.
     * 
     * @param aCurrentSession current session of the actual invokation
     * @param aParamWebletRequest WebletRequest
     * @param aResponse Data for the response
     * @throws Exception thrown if a processing error occurs during processing
     */
    void doExecList(final WebletSession aCurrentSession, final DSWebletRequest aParamWebletRequest,
                    final DSWebletResponse aResponse)
        throws Exception;

    /**
     * Called to execute the edit window.
     * 
     * @param aCurrentSession current session of the actual invokation
     * @param aParamWebletRequest Request object containing local parameter
     * @param aDSWebletResponse DSWebletResponse for the display
     * @throws Exception thrown if a processing error occurs during processing
     */
    void doExecEdit(final WebletSession aCurrentSession, final DSWebletRequest aParamWebletRequest,
                    final DSWebletResponse aDSWebletResponse)
        throws Exception;

    /**
     * Called to execute the edit window for a new item.
     * 
     * @param aCurrentSession current session of the actual invokation
     * @param aParamWebletRequest Request object containing local parameter
     * @param aDSWebletResponse DSWebletResponse for the display
     * @throws Exception thrown if a processing error occurs during processing
     */
    void doNewEdit(final WebletSession aCurrentSession, final DSWebletRequest aParamWebletRequest,
                   final DSWebletResponse aDSWebletResponse)
        throws Exception;

    /**
     * Return whether the given attribute field is protected against modification by the form.
     * 
     * @param aCurrentSession current session of the actual invokation
     * @param aHelper attribute form data element
     * @param aAttrName attribute name of the attribute
     * @param aAttrValue value of the attribute
     * @return Boolean if <code>true</code> the field is protected
     */
    boolean isAttributeProtected(final WebletSession aCurrentSession, final Attribute aHelper, final String aAttrName,
                                 final String aAttrValue);

    /**
     * Return whether the "lock" symbol for protected fields is shown in the list.
     * 
     * @return Boolean<code>true</code> for the display of the lock symbol
     */
    boolean showFlagProtectedInList();

    /**
     * Return whether the current attribute checkbox choice is displayed reverse.
     * 
     * @param aAttrHelper attribute helper object for the current field
     * @param aAttrName attribute name of the attribute to process
     * @param aAttrValue value of the attribute to process
     * @return boolean Flag to indicate whether the checkbox is displayed reverse
     */
    boolean isReverseCheckBox(final AttributeDialogHelper aAttrHelper, final String aAttrName, final String aAttrValue);

    /**
     * Return the style parameter for the index of the element. Return <code>null</code> to not display a style
     * definition.
     * 
     * @param aAttrHelper attribute data of the containing element
     * @param aUrlExList array of additional element to be placed in the cell (or <code>null</code>)
     * @param aDialogIndex dialog index to be used
     * @param aSuffixField The field name to display
     * @param aValue current value
     * @return String Format string of the current element
     */
    String getMultiDialogCSS(final AttributeDialogHelper aAttrHelper, final String[] aUrlExList, final int aDialogIndex,
                             final String aSuffixField, final String aValue);

    /**
     * Return whether the given process information key is active.
     * 
     * @param aProcessing process information key
     * @return Boolean <code>true</code> if active
     */
    boolean isProcessInfoActive(String aProcessing);

    /**
     * Set the attribute parameter for the node item.
     * 
     * @param aElement WebForm Element to change
     * @param aAttribute current attribute helper for building the list
     * @param aCurrentSession current session of the actual invocation
     * @param aProcItem current action identifier
     */
    void setNodeAttribute(WebFormElement aElement, AttributeDialogHelper aAttribute, WebletSession aCurrentSession,
                          String aProcItem);
}
