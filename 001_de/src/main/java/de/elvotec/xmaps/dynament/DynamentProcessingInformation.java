package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Local information storage for one dynament processing. It holds the process mode, the error information and
 * the debug information of the processing identified by its process id.
 * </p>
 *
 */
@RevisionInfo(revision = "$Revision: 62750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentProcessingInformation
{
    private Set<String> processModeValues = new HashSet<String>();

    private int processModeIndex;

    private int finalErrorCode;

    private List<Element> errorDetailList = new ArrayList<Element>();

    private int processId;

    private boolean postProcess;

    private Element debugElement;

    public DynamentProcessingInformation(int processId)
    {
        this.processId = processId;
        // A new instance starts with a process mode index of 0, an error code of 0, an empty mode
        // set, an empty error list and no debug element.
        postProcess = false;
    }

    public Set<String> getProcessModeValues()
    {
        return processModeValues;
    }

    public void setProcessModeValues(Set<String> processModeValues)
    {
        this.processModeValues = processModeValues;
    }

    public int getProcessModeIndex()
    {
        return processModeIndex;
    }

    public void setProcessModeIndex(int processModeIndex)
    {
        this.processModeIndex = processModeIndex;
    }

    public int getFinalErrorCode()
    {
        return finalErrorCode;
    }

    public void setFinalErrorCode(int finalErrorCode)
    {
        this.finalErrorCode = finalErrorCode;
    }

    public List<Element> getErrorDetailList()
    {
        return errorDetailList;
    }

    public void setErrorDetailList(List<Element> errorDetailList)
    {
        this.errorDetailList = errorDetailList;
    }

    public int getProcessId()
    {
        return processId;
    }

    public void setPostProcess(boolean postProcess)
    {
        this.postProcess = postProcess;
    }

    public boolean isPostProcess()
    {
        return postProcess;
    }

    public Element getDebugElement()
    {
        return debugElement;
    }

    public void setDebugElement(Element debugElement)
    {
        this.debugElement = debugElement;
    }

    /**
     * <p>
     * Creates the initial environment for the debug information and makes the project, locale and content name
     * attributes available.
     * </p>
     *
     * @param context
     *            The xmaps processing context.
     * @param dynament
     *            The processed dynament element.
     */
    public void debugPreProcess(XmlProcessingContext context, Element dynament)
    {
        // All debug output is built only when a debug element was set. Without one, every debug
        // method except the two package-private ones does nothing.
        if (debugElement != null)
        {
            // append debug-information node to dynament
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            Element child = ownerDocument.createElement("debug-information");
            child.setAttribute("content", (String) context.getValue("rde-rd:contentname"));
            child.setAttribute(
                "project",
                context.getData().getRequestParameters().getParameter("rdeContentProjectId"));
            child.setAttribute(
                "locale",
                context.getData().getRequestParameters().getParameter("rdeCurrentLocale"));
            debugElement.appendChild(child);
            // append some child nodes
            child.appendChild(ownerDocument.createElement("attributes"));
            // receives the processed node in debugPostProcess
            child.appendChild(ownerDocument.createElement("postProcess"));
            // the result is set in setDebugResultElement
            child.appendChild(ownerDocument.createElement("result"));
            // The four children are created in this fixed order. The other debug methods reach
            // them by the path names "attributes", "postProcess", "result" and
            // "userAttributeConditions".
            child.appendChild(ownerDocument.createElement("userAttributeConditions"));
        }
    }

    public void debugPostProcess(Element dynament)
    {
        if (debugElement != null)
        {
            // append dynament node to debugPostProcess node 
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            // This path exists only after debugPreProcess has run on this debugElement. Without
            // that, the next line would call appendChild on whatever the lookup returns for a
            // missing path.
            Element postProcessElement = DOMHelper.getChildElementByPath(
                debugElement,
                "debug-information.postProcess");
            // A shallow import copies the element and its attributes but none of its children.
            postProcessElement.appendChild(ownerDocument.importNode(dynament, false));
            // The attribute is written on debugElement itself, not on the dynament that was passed
            // in. This runs after the import above, but the import is shallow and does not affect
            // the result.
            setDebugChildErrorCode(debugElement);
        }
    }

    /**
     * Evaluates the childrens error codes and sets the final error code to the attribute
     * "debug-Children-FinalError" of the given element.
     */
    public static void setDebugChildErrorCode(Element dynament)
    {
        // Starts at 0, so an element with no element children gets the attribute "0".
        int childrenFinalError = 0;

        // consider the children's errorcodes
        NodeList children = dynament.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            // Only element children carry error codes, so text and comment children are skipped.
            if (!(children.item(i) instanceof Element))
            {
                continue;
            }
            Element child = (Element) children.item(i);
            // The node's own debug subtree is skipped, so its report code does not count as a
            // child error.
            if ("debug-information".equals(child.getNodeName()))
            {
                continue;
            }
            // child.@debug-Children-FinalError
            childrenFinalError = getFinalErrorCode(
                childrenFinalError,
                BasicStringTool.toInt(child.getAttribute("debug-Children-FinalError")));
            // child.debug-information.report.@code
            Element reportElement = DOMHelper.getChildElementByPath(
                child,
                "debug-information.report");
            if (reportElement != null)
            {
                childrenFinalError = getFinalErrorCode(
                    childrenFinalError,
                    BasicStringTool.toInt(reportElement.getAttribute("code")));
            }
        }

        dynament.setAttribute("debug-Children-FinalError", Integer.toString(childrenFinalError));
    }

    /**
     * <p>
     * Calculates the final error code.
     * </p>
     * 
     * @return the new error code
     */
    private static int getFinalErrorCode(int currentErrorCode, int childErrorCode)
    {
        // Merges one child code into the running result. Once the result is negative, only a more
        // negative code can replace it. While it is zero or positive, any negative child code
        // wins, and otherwise the larger positive code wins. For example, the sequence 5, 12,
        // -301, 40, -35337 gives 5, 12, -301, -301, -35337.
        int result = currentErrorCode;
        if (currentErrorCode >= 0)
        {
            if (childErrorCode > currentErrorCode || childErrorCode < 0)
            {
                result = childErrorCode;
            }
        }
        else
        {
            if (childErrorCode < currentErrorCode)
            {
                result = childErrorCode;
            }
        }
        return result;
    }

    /**
     * Adds the id of the given attribute dependency to the user attribute conditions of the debug information.
     */
    public static void addAttributeDependency(Element dynament, AttributeDependency attributeDependency)
    {
        Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(dynament.getOwnerDocument());

        // Unlike the instance methods, this has no null guard. The given element must already
        // carry a debug-information node with userAttributeConditions.
        Element attributeDependenciess = DOMHelper.getChildElementByPath(dynament,
            "debug-information.userAttributeConditions");
        Element attributeDependencyElement = ownerDocument
            .createElement("userAttributeCondition");
        attributeDependenciess.appendChild(attributeDependencyElement);

        attributeDependencyElement.setAttribute("uacId", Integer.toString(attributeDependency.getId()));
    }

    public void setDebugResultElement(Element resultElement)
    {
        if (resultElement != null && debugElement != null)
        {
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            // append result node to the debug information
            Element result = DOMHelper.getChildElementByPath(debugElement, "debug-information.result");
            result.appendChild(ownerDocument.importNode(resultElement, true));
        }
    }

    public void setDebugReport(Element reportElement)
    {
        if (reportElement != null && debugElement != null)
        {
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            // append report node to the debug information
            Element report = DOMHelper.getChildElementByPath(debugElement, "debug-information");
            // The report is appended directly under debug-information. That is where
            // setDebugChildErrorCode and setDebugProcessingTime look for
            // "debug-information.report".
            report.appendChild(ownerDocument.importNode(reportElement, true));
        }
    }

    /**
     * <p>
     * Sets the result nodes as the result of the recursive post process of the dynament.
     * </p>
     * 
     * @param nodeList the result nodes
     */
    void setDebugResultElement(NodeList nodeList)
    {
        if (nodeList != null)
        {
            // Unlike the public overload, this does not check debugElement for null before the
            // lookup.
            Element result = DOMHelper.getChildElementByPath(debugElement, "debug-information.result");
            DOMHelper.appendChildren(result, nodeList);
        }
    }

    public void addDebugProcessAttribute(String name, String attributeValue, String defautlValue, String resultValue)
    {
        if (debugElement != null)
        {
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            Element result = ownerDocument.createElement("attribute");
            result.setAttribute("name", name);
            if (attributeValue != null)
            {
                result.setAttribute("attributevalue", attributeValue);
            }
            if (defautlValue != null)
            {
                result.setAttribute("defaultvalue", defautlValue);
            }
            if (resultValue != null)
            {
                result.setAttribute("resultvalue", resultValue);
            }

            // add attribute to dynament
            Element attributes = DOMHelper.getChildElementByPath(debugElement, "debug-information.attributes");
            attributes.appendChild(result);
        }
    }

    public void insertDebugInclude(Document document)
    {
        if (document != null && debugElement != null)
        {
            // The nodes taken are the children of the first child of the document root. The
            // document element must have a first child, or getChildNodes is called on null.
            DOMHelper.appendChildren(debugElement, document.getDocumentElement().getFirstChild().getChildNodes());
        }
    }

    public void addChild(XmlProcessingContext context, Element child, boolean deep)
    {
        if (debugElement != null)
        {
            Document ownerDocument = NullHandlerDocumentWrapper.decorateNullHandler(debugElement.getOwnerDocument());
            // The clone is shallow. It is tagged as "dynamentChildren" and gets its own
            // debug-information node, so setDebugChildErrorCode can read its report later.
            Element childCloned = (Element) ownerDocument.importNode(child, false);
            childCloned.setAttribute("type", "dynamentChildren");
            debugElement.appendChild(childCloned);
            Element childDebug = ownerDocument.createElement("debug-information");
            childDebug.setAttribute("content", (String) context.getValue("rde-rd:contentname"));
            childDebug.setAttribute(
                "project",
                context.getData().getRequestParameters().getParameter("rdeContentProjectId"));
            childDebug.setAttribute(
                "locale",
                context.getData().getRequestParameters().getParameter("rdeCurrentLocale"));
            childCloned.appendChild(childDebug);
            // Only when deep is set are the original children copied under a "children" wrapper
            // inside the child's debug node.
            if (deep)
            {
                Element children = ownerDocument.createElement("children");
                childDebug.appendChild(children);
                DOMHelper.appendChildren(children, child.getChildNodes());
            }
        }
    }

    /**
     * Sets the processing duration to the report element of the current debug information.
     *
     * @param processingTime The processing duration
     */
    void setDebugProcessingTime( long processingTime )
    {
        // No report element yet means the duration is silently dropped. Only the null-report case
        // is guarded, not a null debugElement.
        Element reportElement = DOMHelper.getChildElementByPath(debugElement, "debug-information.report");

        if(reportElement != null)
        {
            reportElement.setAttribute( "processingTime",
                                        Long.toString( processingTime ) );
        }
    }

    /**
     * <p>
     * Provide readable information about the current processing state, based on the attributes and values
     * of this instance.
     * </p>
     *
     * @return The state description, never html encoded.
     */
    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();

        result.append( "DynamentProcessingInformation" ).append( ": processId=" ).append( processId );

        return result.toString();
    }
}
