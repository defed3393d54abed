package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Steuert den Verarbeitungsablauf (redirect, forward, break, continue, exit, block).
 *
 */
@RevisionInfo(revision = "$Revision: 63969 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlProcessDynaMent extends XmlDynaMent {

    /** Element */
    public static final String DM_PROCESS = "rde-dm:process";

    /** Attributname */
    public static final String ATTR_URL = "url";
    /** Attributname */
    public static final String ATTR_CONTROLID = "control-id";
    /** Attributname */
    public static final String ATTR_STATUS = "status";


    /**
     * Processing modes
     *
     */
    private enum ProcessMode { 
        UNSPEZIFIED,
        REDIRECT,
        FORWARD,
        BREAK,
        CONTINUE,
        EXIT,
        BLOCK
    }

    /** dmPrivateAttributes */
    public static final String[][] dmPrivateAttributes = {
            /*
             * {<attribute name>, <condition>, <runtime>, <type>, <default value>}
             */
        };

    /**
     * Creates a new <code>XmlProcessDynaMent</code> instance.
     *
     */
    public XmlProcessDynaMent() {
        // append private Attributes
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }
    /**
     * {@inheritDoc}
     *
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#getType()
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.PROCESS;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.elvotec.xmaps.dynament.XmlDynaMent#doProcess(de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext)
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        // The superclass result is kept only for modes that do not set their own result, which
        // here is exit.
        result = super.doProcess(context);

        /*
            mode: redirect, forward, break, continue, exit, block;
        */
        String mode = context.getDynamentElement().getAttribute("mode");

        XmlDynamentHelper.noteComplexity(getType(), mode, 1);

        // An unknown or empty mode maps to UNSPEZIFIED and falls into the default branch,
        // reporting error -313.
        ProcessMode processMode = EnumHelper.valueOf(ProcessMode.class, mode, ProcessMode.UNSPEZIFIED);

        switch (processMode) {
        case REDIRECT:
            result = processModeRedirect(context);
            break;

        case FORWARD:
            result = processModeForward(context);
            break;

        case BREAK:
            result= processModeBreak(context);
            break;

        case CONTINUE:
            result = processModeContinue(context);
            break;

        case EXIT:
            // Exit only marks the context; it returns the superclass result.
            context.setProcessMode("exit");
            break;

            case BLOCK:
                result = processModeBlock(context);
                break;

            default:
                XmlDynamentHelper.reportError(this, context, -313, "Error", "Unknown mode '" + mode + "'.");
        }

        return result;
    }

    /**
     * Behandelt den Modus redirect.
     *
     * @param context the processing context
     * @return always null
     */
    private Element processModeRedirect(XmlDynaMentProcessingContext context) {
        Element result = null;

        String url = getProcessedAttribute(context, ATTR_URL, null);

        // A missing url attribute must come back as an empty string here, since a null would fail
        // on length().
        if (url.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -302,
                                          "Error", "Parameter '" + ATTR_URL + "' required.");

            return result;
        }

        String type = getProcessedAttribute(context, "type", "http");

        // Only "http" and "html" are accepted; the status check below applies to "http" alone.
        if (!(type.equals("http") || type.equals("html"))) {
            XmlDynamentHelper.reportError(this, context, -312,
                                          "Error", "Unknown type '" + type + "'.");

            return result;
        }

        if ("http".equals(type)) {
            String status = getProcessedAttribute(context, ATTR_STATUS, "302");
            // The status must be digits only, so values such as "-1" or "30x" are rejected with
            // -312.
            if (!NumberUtils.isDigits(status)) {
                XmlDynamentHelper.reportError(this, context, -312,
                                              "Error", "status=+'" + status + "' is not a number.");

                return result;
            }

        }

        // Redirect.
        context.setProcessMode("redirect");
        // The dynament element itself is kept as the process element, so its url, type and status
        // attributes travel with the redirect.
        context.setProcessModeElement(context.getDynamentElement());

        // Both redirect paths set the processing instruction reference to -1 on the request
        // protocol after switching to redirect mode.
        context.forceDocumentRequestProtocol().setProcessingInstructionReference(-1);

        return result;
    }

    /**
     * Behandelt den Modus Forward.
     *
     * @param context the processing context
     * @return always null
     */
    private Element processModeForward(XmlDynaMentProcessingContext context) {
        Element result = null;

        // Control-Id (required).
        XmlDynamentHelper.processAttribute(this, context, true, ATTR_CONTROLID, null);
        context.setProcessMode("forward");

        String tag = getProcessedAttribute(context, "tag", "notag");
        // The children are copied under a new element named by tag, "notag" by default, which
        // becomes the forwarded element.
        Element element = DOMHelper.createElementNS(getDocument(context), tag);
        DOMHelper.appendChildren(element, context.getDynamentElement().getChildNodes());

        context.setProcessModeElement(element);
        context.setProcessModeId(getProcessedAttribute(context, ATTR_CONTROLID, null));

        return result;
    }

    /**
     * Prueft, ob es sich um ein <code>attribute</code> mit mode=for-each handelt.
     *
     * @param element Das zu pruefende, <code>Element</code>. Sollte nicht null sein.
     * @return true, wenn es sich um ein <code>attribute</code> mit mode=for-each handelt, sonst false.
     */
    private boolean isForEachElement(Element element) {
        boolean result = false;

        if ("rde-dm:attribute".equals(element.getTagName())) {
            String modeValue = element.getAttribute("mode");
            if (!BasicStringTool.isEmptyString(modeValue)) {
                // An unrecognized mode value falls back to CONDITION, so only a valid for-each
                // mode counts.
                XmlAttributeDynaMent.Mode mode = EnumHelper.valueOf(XmlAttributeDynaMent.Mode.class, modeValue, XmlAttributeDynaMent.Mode.CONDITION);
                if (XmlAttributeDynaMent.Mode.FOR_EACH == mode) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Veranlasst den Continue-Modus, sofern ein umschliessendes for-each existiert.
     *
     * @param context the processing context
     * @return always null
     */
    private Element processModeContinue(XmlDynaMentProcessingContext context) {
        Element result = null;

        Element dynament = context.getDynamentElement();
        Node parent = dynament.getParentNode();
        // The walk climbs to the nearest enclosing for-each attribute element; it stops at the
        // first non-element ancestor, normally the document node.
        while ((parent.getNodeType() == Node.ELEMENT_NODE) && (!isForEachElement((Element)parent))) {
            parent = parent.getParentNode();
        }

        if (parent.getNodeType() == Node.ELEMENT_NODE) {
            context.setProcessMode("continue");
        } else {
            // Continue outside any for-each is reported as error -29502 and the process mode is
            // left unchanged.
            addError(context, DynaMentConstants.ERROR_MISSING_CONTROL_ELEMENT_NO_RESULT);
        }

        return result;
    }

    /**
     * Setzt den Mode Break.
     *
     * @param context the processing context
     * @return always null
     */
    private Element processModeBreak(XmlDynaMentProcessingContext context) {
        Element result = null;

        context.setProcessMode("break");
        // The control-id, possibly empty, lets the break target a specific enclosing loop.
        context.setProcessModeId(getProcessedAttribute(context, ATTR_CONTROLID, null));

        return result;
    }

    /**
     * Fasst die Kindelemente in einem block-Element zusammen.
     *
     * @param context the <code>DynaMentProcessingContext</code> instance
     * @return the block element
     */
    private Element processModeBlock(XmlDynaMentProcessingContext context) {
        Element result = getDocument(context).createElement("block");
        DOMHelper.appendChildren(result, context.getDynamentElement().getChildNodes());
        setAttributeDefaultValue(context, "tag", "notag");

        return result;
    }


    /**
     * Setzt den Redirect-Modus mit einem passenden process-Element im Context.
     *
     * @param context the <code>XmlProcessingContext</code> instance
     * @param document the document used to create the process element
     * @param location the redirect location
     */
    public static void doRedirect(XmlProcessingContext context, Document document, String location) {
        context.setProcessMode("redirect");

        Element redirectElement = document.createElementNS("http://www.vendor.example/rde/ns/dm", DM_PROCESS);
        context.setProcessModeElement(redirectElement);
        // The built element mirrors a dynament with status 302 and the given url, so the redirect
        // is handled like processModeRedirect.
        redirectElement.setAttribute("status", "302");
        redirectElement.setAttribute("url", location);

        context.forceDocumentRequestProtocol().setProcessingInstructionReference(-1);
    }
}
