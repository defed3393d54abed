package de.elvotec.xmaps.reddotmode;

import com.weldero.deliveryserver.dshelper.api.DSHelper;
import com.weldero.deliveryserver.dynament.debug.model.AbstractDebugContext;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.util.ParameterHandler;

import org.w3c.dom.Element;

/**
 * Helper class for RedDotMode to generate content for RedDot's
 * debug/preview window in liveserver.
 */
@RevisionInfo(revision = "$Revision: 61735 $",
name = "$Name: 16.0.0.687_201612052302 $")
public interface RedDotHelper extends DSHelper
{
    /**
     * Gets the preview context from session. If no preview context is build
     * in session then a new on is created.
     * @param webletSession session in which the preview context is created
     *        and stored.
     * @return previw context instance
     */
    RedDotPreviewContext getPreviewContext(WebletSession webletSession);

    /**
     * Creates DynamentResult for RedDot debug window. The XML for the result
     * is in the argument 'resultElement'. For the impact on Reddot Debug
     * window the content and the template attribute of 'resultElement' element
     * are set.
     * @param request weblet request.
     * @param webletSession session in which the context should be generated.
     * @param debugContext debug context of a processed dynament.
     * @return result element
     * @throws Exception if preview generation fails.
     */
    Element getDynamentResult(DSWebletRequest request, WebletSession webletSession,
            AbstractDebugContext debugContext) throws Exception;

    /**
     * Returns the webletsession set in the sessionTable or null
     *
     * @param session the current session
     * @param request the current request
     * @return webletsession retreived form parameter from
     *           webletSessionTable if found or null
     */
    public WebletSession getPreviewSession(WebletSession session, DSWebletRequest request)
    throws Exception;

    /**
     * Gets the html code for the topbar of preview page
     * @param session current weblet session
     * @param request the current request
     * @param previewContext the preview context
     * @return html code
     */
    String getPreviewTopPage(WebletSession session, DSWebletRequest request, RedDotPreviewContext previewContext);

    /**
     * Gets the html code for the info bar of preview page
     * @param session current weblet session
     * @param request the current request
     * @param debugContext debug context of a processed dynament.
     * @param showAll shows all or only attributes that in use
     * @return table data code
     */
    WebFormTable getInfoPageTable( WebletSession session, DSWebletRequest request, AbstractDebugContext debugContext, boolean showAll );

    /**
     * Gets the selectboxes for the attribute mode widget of RedDot Mode 
     * weblet's attribute tab
     * @param session current weblet session
     * @param previewContext the context of the RedDot mode
     * @param aInd the index of the selectbox
     * @return selectboxes based on the attribute mode
     */
    
    WebFormElement getSelectbox(WebletSession session, RedDotPreviewContext previewContext, int aInd);
    
    /**
     * Get the values of the attribute specified via mode and name from the result.
     * @param session the current session to check for a proper access rights
     * @param request the current
     * @param params parameters hold all required information 
     * @param name the name of the attribute
     * @param mode the mode of the attribute tab (that is represented via attribute modes).
     *            "used" atribute mode is a strange one. It acts differentially to others: it can catch attributes
     *            set in any configuration locations, for instance, using mode IDEA, etc.
     * @return string representation of the list of the attribute with requested name.
     */
    String[] getAttributeValues(WebletSession session, DSWebletRequest request, ParameterHandler params, 
            String name, RedDotConstants.AttributeMode mode);

    /**
     * Simply cleans up list of values from blank strings
     * @param values list of attribute values to be cleaned up
     * @return list of cleaned attribute values.
     */
    String[] trimAttributeValues(String[] values);

    /**
     * Checks if the name of the attribute is used by other name, and if so, it generates new one for destinition.
     * @param session - current session
     * @param params - parameters hold all required information
     * @param srcName - source name (original name)
     * @param path - attribute path
     * @return new name for destinition 
     */
    String checkAttributeName(WebletSession session, ParameterHandler params, String srcName, String path);
    
    /**
     * Copies the chosen attribute from the result into the one specified as configuration: selected on the left
     * selectbox, and the attribute name that should be generated/updated somehow in config.
     * @param request the weblet server request.
     * @param params parameters
     * @param srcName the name of the source (from) attribute
     * @param mode the mode of the source attribute tab used to initiate the copying.
     * @param dstName the name of the destinition attribute in config source: this one to which the name and the value should be copied.
     * @param values string representation of the list of values
     */
    void copyAttribute(DSWebletRequest request, ParameterHandler params, String srcName, 
            RedDotConstants.AttributeMode mode, String dstName, String[] values);

    /**
     * Returns name of selected item on selectbox
     * @param selectName name of selectbox
     * @param parameterValue value of selected item
     * @return name of selected item
     */
    String getSelectedItem(String selectName, String parameterValue);

    /**
     * Deletes an attribute within attribute tab.
     * @param session - current weblet session
     * @param request - weblet server request
     * @param debugContext debug context of a processed dynament.
     */
    void deleteAttribute(WebletSession session, DSWebletRequest request, AbstractDebugContext debugContext) throws Exception;
    
}
