package com.weldero.deliveryserver.dynament.debug.model;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.util.ElementParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.xmaps.reddotmode.RedDotConstants;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Builds the debug weblet's tables, toolbar and attribute lookups. Every builder receives the
 * AbstractDebugContext that holds the open folders, the selection and the mode for the current
 * session.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DebugWebletHelper extends DSHelper {



    /**
     * Get a list of all attributes (contents, locations, exchanges, etc.)
     *
     * @param isOpen flag if folder content is open or close (the onoff list does only contains explicit open folder)
     * @return a import.webform.WebFormTable
     */

    public WebFormTable createEditTable(WebletSession aSession, DSWebletRequest aDebugWebletRequest, AbstractDebugContext aDebugContext, Map<String, String[]> aMapOnOffFolderPath2ChildList, String[] aMapTargetFolderOnOffNames, String aPathName, String aTagName, int style, boolean isReddotMode, boolean isOpen);

    /**
     * Get the content of a given ParameterHandler
     *
     * @param paramHandler the ParameterHandler you want the content of
     * @return the contents of the paramHandler as a String
     */
    public String contentParameterHandler(WebletSession session, ParameterHandler paramHandler, String tagname, NameBean nameBean, RedDotConstants.AttributeMode attrMode);


    /**
     * Together with getParentPath and getAttributeName, this converts between an attribute name
     * and its path in the attribute tree.
     */
    public String getAttributePath(String attributeName);

    /**
     * The mode returned here chooses the handler that AbstractDebugContext.getParameterHandler
     * gives back.
     */
    public RedDotConstants.AttributeMode getAttributeModeFromPath(String attributePath);
	
	public String getParentPath(String attributeName);

    /**
     * Provide a DOM Element containing debug information for the given attribute path
     */
    public Element getDebugInformationElement(ElementParameterHandler elementParameterHandler, String tagname, String attributePath);

    /**
     * Creates a Table which allows the user to change several options in the debugger
     *
     * @param aDebugContext value of the current session or null to init default values
     * @param aPriviliges sets Privileges from the real session
     * @return a import.webform.WebFormTable
     */
    public WebFormElement createEditToolbar(WebletSession session, WebletRequest wrlt,
                                                   AbstractDebugContext aDebugContext, boolean aPriviliges, boolean aDisplayButtons, int style,
                                                   final RedDotConstants.AttributeMode aMode,
                                                   CisResourceBundle i18n);

    /**
     * Reads the current request and stores the results in debugContext, so the context's handlers
     * reflect this request.
     */
    public void updateParameterHandler(WebletSession session, DSWebletRequest request, final AbstractDebugContext debugContext);

    /**
     * Creates a Table with paths to all ParameterHandlers (Session, System, etc).
     *
     * @return import.webform.WebFormTable
     */
    public WebFormTable createAttributeNavigationTable(WebletSession aSession, DSWebletRequest aDebugWebletRequest, AbstractDebugContext aDebugContext) throws Exception;

    public WebFormTable createContentsTable(WebletSession session, DSWebletRequest webletReq,
                                                   AbstractDebugContext aDebugContext, String aAttributePath, String aAttributeName, boolean fShowAttributes,
                                                   final boolean fReddotWeblet) throws Exception;

    /**
     * Returns nothing; its result is left in aDebugContext.
     */
    public void getItemOnOffSet(DSWebletRequest aDebugWebletRequest, String aIdName, AbstractDebugContext aDebugContext);

    /**
     * Lists dynament values for the given attribute path, taken from the context's DYNAMENTS
     * handler.
     */
    public WebFormTable createDynamentsTable(WebletSession aSession, DSWebletRequest aDebugWebletRequest, AbstractDebugContext aDebugContext,
                                                    String aAttributePath, String aAttributeName, boolean fShowAttributes,
                                                    final boolean fReddotWeblet) throws Exception;

    /**
     * Get the Attribute name from an attribute path string.
     */
    public String getAttributeName(String aPath);

    

    
}
