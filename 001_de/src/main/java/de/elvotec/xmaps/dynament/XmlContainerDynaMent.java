/*
 * Builds the result of a container DynaMent as a new "container" element. The kind of child to
 * handle is taken from the mode attribute, falling back to type, and must be reference or include.
 * The new element gets the project, content, separator and reddot attributes of the document root.
 * Direct children of the DynaMent element of the chosen kind are moved under it and processed
 * there. When a definition is given, each child's content is first fetched locked through the
 * XCONTENT iolet, given that definition if it has none, and written back before the child is
 * moved. Children are left alone during the preprocess pass.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.mlsupport.dom.support.XmlProcessingException;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DynaMent Container Implementation
 */
@RevisionInfo(revision = "$Revision: 1.40 $", name = "$Name: 11.0.0.329_201201102318 $")
public class XmlContainerDynaMent extends XmlDynaMent {
	
	/**
	 * Debug and trace output about container processing goes to the exchange-request log category.
	 */
	private static Logger exchange_requestLogger = LoggerFactory.getLogger(BasicLoggerConstants.EXCHANGE_REQUEST);

    public static final String DM_CONTAINER         = "rde-dm:container";      // DynaMent-Container
    public static final String ATTR_TYPE            = "type";
    public static final String ATTR_DEFINITION      = "definition";
    public static final String ATTR_ID              = "id";
    public static final String ATTR_GROUP           = "group";

    private static final String TYPE_REFERENCE      = "reference";
    private static final String TYPE_INCLUDE        = "include";

    /**
     * Each row describes one attribute that only container DynaMents have. The constructor merges
     * these rows with the standard DynaMent table. Only the type row has a non-empty last column,
     * holding reference.
     */
    public static final String dmPrivateAttributes[][] = {
        { ATTR_TYPE,       "no",  "yes",  "",                TYPE_REFERENCE, },
        { ATTR_DEFINITION, "no",  "yes",  "",                "",             },
        { ATTR_ID,         "no",  "yes",  "",                "",             }, 
        { ATTR_GROUP,      "no",  "yes",  "",                "",             }
    };

    @Override
	public DynaMentConstants.DynamentType getType()
    {
        return DynaMentConstants.DynamentType.CONTAINER;
    }

    public XmlContainerDynaMent() {
        super();
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * Returning false keeps the preprocess pass out of the rde-dm:reference and rde-dm:include
     * children, because doProcess moves and processes them itself.
     */
    @Override
    public boolean doPreProcessChildren(XmlProcessingContext context) {
    	// children are not processed in preProcess
        return false;
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) throws XmlProcessingException
    {
        Element result = null;

        /***************************
         *  get the attributes
         ***************************/
        String mode = getProcessedAttribute(context, "mode", null);

        XmlDynamentHelper.noteComplexity(getType(), mode, 1);
        // The label passed here carries the mode as read, before any fallback to type.
        XmlDynamentHelper.handleAttributeCachingtime(this, context, "Container-DynaMent mode="+mode, -1);
        
        String type = getProcessedAttribute(context, "type", null);

        // DOM getAttribute returns an empty string for an absent attribute, and the length checks
        // further down rely on that.
        Document document = getDocument(context);
        String projectID = document.getDocumentElement().getAttribute("rde-rd:project");
        String contentID = document.getDocumentElement().getAttribute("rde-rd:content");
        String xslXmlSeparator = document.getDocumentElement().getAttribute("rde-rd:xslXmlSeparator");
        String redDot = document.getDocumentElement().getAttribute("rde-rd:reddot");

        exchange_requestLogger.debug("DynaMent Container process type={}{}/{}", new Object[] {type, projectID, contentID});
        
        // The mode wins when it is valid, otherwise type is tried. For example, mode=foo with
        // type=include gives include, and mode=reference stays reference whatever type says.
        if(!TYPE_REFERENCE.equals(mode) && !TYPE_INCLUDE.equals(mode))
            /***************************
             *  2.000 Wrong mode value, fall back to type
             ***************************/
            mode = type;
        // When neither attribute names a valid kind, the error is reported and result stays null,
        // so null is returned.
        if(!TYPE_REFERENCE.equals(mode) && !TYPE_INCLUDE.equals(mode))
        {
            /***************************
             *  3.000 Wrong type value
             ***************************/
            XmlDynamentHelper.reportError(this, context, -312);
        } else {
	        String definition = getProcessedAttribute(context, "definition", null);
	        String id = getProcessedAttribute(context, "id", null);
	        
	        /***********************************
	         * 3.000: create the result container
	         ***********************************/
	        result = document.createElement("container");
	        // The container's id goes into the namespaced rde-rd:container attribute of the result
	        // element.
	        result.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:container", id);
	        // The separator is copied only together with a project id, so it is never set on its
	        // own.
	        if(projectID.length() > 0) {
	            result.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:project", projectID);
	            result.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:xslXmlSeparator", xslXmlSeparator);
	        }
	        if(contentID.length() > 0)
	            result.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:content", contentID);
	        if(redDot.length() > 0)
	            result.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:reddot", redDot);
	
	        /***********************************
	         * 4.000: get the child nodes if reference type
	         ***********************************/
	        List<Node> children = new ArrayList<Node>();
	        // Only direct children whose node name matches exactly are collected, and text nodes
	        // and other elements are skipped. They go into a separate list first because
	        // appendChild later removes each one from the live NodeList, which would shift the
	        // indexes during the loop.
	        if(TYPE_REFERENCE.equals(mode)) {
	            NodeList nodeChildren = context.getDynamentElement().getChildNodes();
	            for(int i=0; i<nodeChildren.getLength(); i++)
	            {
	                Node node = nodeChildren.item(i);
	                if("rde-dm:reference".equals(node.getNodeName()))
	                    children.add(node);
	            }
	        } else {
	            /***********************************
	             * 5.000: get the child nodes if include type
	             ***********************************/
	            NodeList nodeChildren = context.getDynamentElement().getChildNodes();
	            for(int i=0; i<nodeChildren.getLength(); i++)
	            {
	                Node node = nodeChildren.item(i);
	                if("rde-dm:include".equals(node.getNodeName()))
	                    children.add(node);
	            }
	        }
	        exchange_requestLogger.trace("DynaMent Container process mode={}{} childs to process, definition={}", new Object[] {mode, children.size(), definition});
	        // An empty definition means the children's contents are left unchanged.
	        if(definition.length() == 0)
	        {
	            /***********************************
	             * 6.000: include the found childs without changing them
	             ***********************************/
	            for(int i=0; i<children.size(); i++) {
	                Element dynament = (Element)children.get(i);
	                // appendChild moves the child out of the DynaMent element into the result. It
	                // is then processed at its new place.
	                result.appendChild(dynament);
	                XmlDynamentHelper.process(context, dynament);
	            }
	        } else {
	            /***********************************
	             * 7.000: include the found childs 
	             *        and set content definition
	             ***********************************/
	            for(int i=0; i<children.size(); i++) {
	                Element dynament = (Element)children.get(i);
	                // The child's own project and content attributes select the content that is
	                // fetched locked.
	                IoletRequestImpl request
	                    = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetLockedContent", null);
	                request.setValue("prjid", dynament.getAttribute("project"));
	                request.setValue("cntid", dynament.getAttribute("content"));
	                IoletResponseImpl response = context.handleRequest(request);
	                // When the reply is a message instead of a content value, this child is
	                // skipped entirely, and it is neither appended nor processed.
	                if(!response.isMessage()) {
	                    StandardContent content = (StandardContent)response.getValue();
	                    // A definition already present on the content is kept. Only a null or
	                    // empty one is replaced by the container's definition.
	                    if(BAO.StandardContent().getContentDefinitionID(content) == null
	                        || BAO.StandardContent().getContentDefinitionID(content).length() == 0)
	                        BAO.StandardContent().setContentDefinitionID(content, definition);
	                    // The content is written back with UpdateContent2 whether or not its
	                    // definition changed, and the reply to this request is not examined.
	                    request
	                        = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "UpdateContent2", null);
	                    request.setValue("prjid", dynament.getAttribute("project"));
	                    request.setValue("content", content);
	                    context.handleRequest(request);
	
	                    // now add the child to the result
	                    result.appendChild(dynament);
	                    XmlDynamentHelper.process(context, dynament);
	                }
	            }
	        }
        }
        // finally return the result
        return result;
    }

}
