package de.elvotec.xmaps.reddotmode;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElementUtils;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.DynaMentConstants;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.XmlDynamentHelper;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlRedDotDynaMent extends XmlDynaMent {

    /** Identifier of this DynaMent interface. */
    public static final String DM_REDDOT = "rde-dm:reddot";

    /** Name of the image size configuration option. */
    public static final String REDDOT_SIZE = "reddot.size.default";

    /** default image size of the reddot icon of Content in Edit (if no explicit value configured) */
    public static final int DEFAULT_SIZE = 10;

    /** name of DynaMent property: release */
    public static final String ATTR_RELEASE = "release";

    /** name of DynaMent property: margin */
    public static final String ATTR_MARGIN  = "margin";

    /** name of DynaMent property: size */
    public static final String ATTR_SIZE    = "size";

    /** name of DynaMent property: method */
    public static final String ATTR_METHOD  = "method";

    /** name of DynaMent property: mode */
    public static final String ATTR_MODE    = "mode";

    /** name of DynaMent property: alt */
    public static final String ATTR_ALT     = "alt";

    /** name of DynaMent property: show */
    public static final String ATTR_SHOW    = "show";

    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.REDDOT;
    }

    /** Definition of the private XML Developer Environment DynaMent properties. */
    public static final String[][] dmPrivateAttributes = {
            { ATTR_METHOD, "no", "yes", "", "html" },
            { ATTR_MODE, "no", "yes", "", "" },
            { ATTR_ALT, "no", "yes", "", "" },
            { ATTR_SHOW, "no", "yes", "", "" },
            { ATTR_RELEASE, "no", "yes", "", "" },
            { ATTR_MARGIN, "no", "yes", "", "" },
            { ATTR_SIZE, "no", "yes", "", "" }
    };

    private SessionHelper sessionHelper;

    /**
     * Ctor.
     */
    public XmlRedDotDynaMent() {
        // Registers this DynaMent's private properties together with the standard ones, so method,
        // mode, alt, show, release, margin and size are accepted as attributes.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    /**
     * Interface for passing parameters to weblets.
     * This method is called during implementation initialization by the service registry.
     * 
     * @param context the service configuration context <code>context = {key, value}</code>
     */

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        sessionHelper = DSHelperProvider.get(SessionHelper.class);
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        // if preview, we do not want to show anything
        if (SessionUtils.isExternPreviewSession(context.getBaseSession())) {
            return result;
        }

        XmlDynamentHelper.handleAttributeCachingtime(this, context, "RedDot-DynaMent", -1);
        String method = getProcessedAttribute(context, ATTR_METHOD, "html");
        XmlDynamentHelper.noteComplexity(getType(), method, 1);

        // "html" is the only supported method. Any other value is reported as error -312 and null
        // is returned.
        if (method.equals("html")) {
            result = processHtmlMethod(context);
        } else {
            XmlDynamentHelper.reportError(this, context, -312);
        }

        return result;
    }

    /**
     * Processes the DynaMent to produce HTML.
     * 
     * @param dmpContext the currently available information
     */

    private Element processHtmlMethod(XmlDynaMentProcessingContext dmpContext) {
        Element result = null;
        // No default is given for mode, so this relies on the attribute resolving to a string.
        // Values other than "edit" and "template" produce no element.
        String mode = getProcessedAttribute(dmpContext, ATTR_MODE, null);

        if (mode.equals("edit")) {
            result = createHtmlEditRedDot(dmpContext);
        } else if (mode.equals("template")) {
            result = createHtmlTemplateRedDot(dmpContext);
        }

        return result;
    }

    /**
     * Creates the DOM element to create a RedDot in RDE.
     * 
     * @param context the information from the weblet system
     * @return the DOM element tree to create the RedDot
     */

    private Element createHtmlEditRedDot(XmlDynaMentProcessingContext context) {
        Element result = null;
        Session session = context.getBaseSession();

        if (SessionUtils.isRedDotSession(session)) {
            // hasMargin is true when a margin attribute is given. In that case the margin image
            // variant is chosen and width and height are not set.
            boolean hasMargin = getProcessedAttribute(context, "margin", null).length() > 0;
            int size = getRedDotImageSize(context);
            CisResourceBundle rsrc = session.getResourceBundle();
            boolean show = getProcessedAttribute(context, "show", null).length() > 0;

            Document document = getDocument(context);
            // All three links are built up front, and each one is then placed in exactly one
            // branch of the xsl:choose below.
            Element editLink = makeLinkElement(document, rsrc, "Html.Edit.RedDot.Alt.Text", hasMargin, "reddot", size, show);
            Element lockLink = makeLinkElement(document, rsrc, "Html.Revoke.RedDot.Alt.Text", hasMargin, "reddot.revoke", size, show);
            Element releLink = makeLinkElement(document, rsrc, "Html.Release.RedDot.Alt.Text", hasMargin, "reddot.release", size, show);

            // The whole RedDot is wrapped in a test on the stylesheet variable $rdeRedDot, so the
            // markup only renders when that variable is true at transform time.
            result = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
            result.setAttribute("test", "$rdeRedDot");

            // <xsl:if test="@rde-rd:reddot">
            Element rdNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
            rdNode.setAttribute("test", "@rde-rd:reddot");
            result.appendChild(rdNode);

            // <xsl:choose>
            Element chooseNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:choose");
            rdNode.appendChild(chooseNode);

            // locked
            Element whenLockedNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:when");
            chooseNode.appendChild(whenLockedNode);
            whenLockedNode.setAttribute("test", "@rde-rd:locked");
            whenLockedNode.appendChild(lockLink);

            // release
            Element whenReleaseNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:when");
            chooseNode.appendChild(whenReleaseNode);
            whenReleaseNode.setAttribute("test", "@rde-rd:release");
            whenReleaseNode.appendChild(releLink);

            // edit
            Element otherwiseNode = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:otherwise");
            chooseNode.appendChild(otherwiseNode);
            otherwiseNode.appendChild(editLink);
        }

        return result;
    }

    /**
     * This method returns the image size of the RedDot depending
     * on property and dependent of property "margin".
     * 
     * @param context the context of the weblet system
     * @return the image size as integer
     */

    @SuppressWarnings("nls")
    private int getRedDotImageSize(XmlDynaMentProcessingContext context) {
        int size = SysProp.getInteger(REDDOT_SIZE, DEFAULT_SIZE);
        if (getProcessedAttribute(context, ATTR_MARGIN, null).length() == 0) {
            if (getProcessedAttribute(context, ATTR_SIZE, null).length() > 0) {
                try {
                    // The attribute is read again here rather than reused from the length check
                    // above; both reads use the same context.
                    size = Integer.parseInt(getProcessedAttribute(context, ATTR_SIZE, null));
                    if (size < DEFAULT_SIZE) {
                        size = DEFAULT_SIZE;
                    } else if (size > 22) {
                        size = 22;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace(Console.ignore);
                }
            }
        }
        return size;
    }

    @SuppressWarnings("nls")
    private Element makeLinkElement(Document document,
            CisResourceBundle rsrc,
            String altText,
            boolean hasMargin,
            String imageNameSuffix,
            int imageSize,
            boolean show) {
        Element le = document.createElement("a");
        // The curly-brace parts are XSLT attribute value templates, resolved per matched node when
        // the stylesheet runs.
        le.setAttribute("href", "/{$rdePrefix}/xcontent/#RDE-SESSION:rdeAdminSessionId/#/edit/localized/data?txId={@rde-rd:content}&txLocale={@rde-rd:locale}");

        Element image = document.createElement("img");
        image.setAttribute("src", WebFormElementUtils.buildSource(null, "image." + (hasMargin ? "margin." : "") + imageNameSuffix));
        image.setAttribute("border", "0");

        // The {cntID} placeholder in the localized alt text becomes an attribute value template,
        // so each node's content id is filled in at transform time.
        StringTool st = new StringTool(rsrc.get(altText));
        st.replace("{cntID}", "{@rde-rd:content}");
        image.setAttribute("alt", st.toString());

        if (!hasMargin) {
            setImageAttributes(image, Integer.toString(imageSize));
        }

        le.appendChild(image);

        // With show set, the alt text is also rendered as visible link text next to the icon.
        if (show) {
            le.appendChild(document.createTextNode(st.toString()));
        }
        return le;
    }

    private void setImageAttributes(Element image, String size) {
        image.setAttribute("width", size); //$NON-NLS-1$
        image.setAttribute("height", size); //$NON-NLS-1$
        image.setAttribute("hspace", "1"); //$NON-NLS-1$ //$NON-NLS-2$
        image.setAttribute("vspace", "1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Creates the DOM element to create a RedDot (Template) in RDE.
     * 
     * @param context the information from the weblet system
     * @return the DOM element tree to create the RedDot
     */

    @SuppressWarnings("nls")
    private Element createHtmlTemplateRedDot(XmlDynaMentProcessingContext context) {
        Element result = null;
        Session session = context.getBaseSession();
        CisResourceBundle rsrc = session.getResourceBundle();

        // Template RedDots are offered only in RedDot sessions whose admin user holds the
        // administrator or project administrator role.
        if (SessionUtils.isRedDotSession(session) &&
                (BAO.User().hasRole(this.sessionHelper.getAdminSession(session).getSessionUserData().getUser(), RolesConstants.KnownRole.ADMINISTRATOR) ||
                        BAO.User().hasRole(this.sessionHelper.getAdminSession(session).getSessionUserData().getUser(), RolesConstants.KnownRole.PROJECT_ADMINISTRATOR))) {

            StringTool altText = new StringTool(rsrc.get("Html.Template.RedDot.Alt.Text"));
            // Unlike the edit RedDot, the content name is resolved now from the context rather
            // than at transform time. A null name leaves txId empty in the link.
            String cntID = (String) context.getValue("rde-rd:contentname");
            altText.replace("{cntID}", cntID);
            boolean show = getProcessedAttribute(context, "show", null).length() > 0;
            // True when a margin attribute is given, as in createHtmlEditRedDot; then the image size
            // branch below is skipped.
            boolean hasMargin = getProcessedAttribute(context, "margin", null).length() > 0;
            int size = getRedDotImageSize(context);

            Document document = getDocument(context);
            Element editLink = document.createElement("a");
            editLink.setAttribute("href", "/{$rdePrefix}/xcontent/#RDE-SESSION:rdeAdminSessionId/#/edit/localized/data?txId=" +
                    ((cntID != null) ? cntID : "") + "&" + "txLocale" + "={@" + "rde-rd:" + "locale" + "}");

            Element editImage = document.createElement("img");

            editLink.appendChild(editImage);

            editImage.setAttribute("src", WebFormElementUtils.buildSource(null, "image." + (hasMargin ? "margin." : "") + "reddot.template"));
            editImage.setAttribute("alt", altText.toString());
            editImage.setAttribute("border", "0");

            if (!hasMargin) {
                setImageAttributes(editImage, Integer.toString(size));
            }

            if (show) {
                editLink.appendChild(document.createTextNode(altText.toString()));
            }

            result = document.createElementNS("http://www.w3.org/1999/XSL/Transform", "xsl:if");
            result.setAttribute("test", "$rdeRedDot");
            result.appendChild(editLink);
        }
        return result;
    }

}
