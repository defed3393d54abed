/*
 * Holds the state of one XML processing run on top of ProcessingContext: the session that serves
 * requests, the user, project and locale, the last referenced node, the current process mode and a
 * running processing time. Its core is a stack of dynament elements: pushDynamentElement makes an
 * element current and ties it, through an rdeProcessId attribute written onto the element, to a
 * DynamentProcessingInformation in an indexed list, and popDynamentElement returns to the element
 * pushed before it. Subclasses supply the session and the type.
 */
package de.elvotec.mlsupport.dom.support;

import com.weldero.deliveryserver.util.rdeid.api.RdeIdUtils;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.ProcessingContext;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;
import de.elvotec.xmaps.dynament.XmlDynaMent;
import de.elvotec.xmaps.dynament.support.DynamentProcessingBean;
import de.elvotec.xmaps.dynament.support.XmlDynamentInlineFunctionDatas;

import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(
        revision = "$Revision: 62598 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public abstract class XmlProcessingContext extends ProcessingContext {

    // last referenced node, resolved for the reference id "."
    private List<Node> lastReferenceList = null;

    /**
     * The current dynament element; the ones it replaced wait in dynamentElements.
     */
    private Element dynamentElement;

    private DynamentProcessingInformation dynamentProcessingInformation;

    /**
     * Used as a stack: addFirst pushes and poll takes from the same end.
     */
    private final Deque<Element> dynamentElements;

    /**
     * Indexed by process id; an id is the list size at the moment its entry was added, so ids run
     * 0, 1, 2 and so on.
     */
    private List<DynamentProcessingInformation> dynamentProcessingInformations;

    private String processMode;

    private String processModeId;

    private int processModeIndex;

    private Element processModeElement;

    /**
     * AtomicLong keeps additions from several threads from being lost.
     */
    private final AtomicLong processingTime;

    private Element debugProcessInformation;

    private DynamentProcessingBean data = new DynamentProcessingBean();

    {
        dynamentElements = new LinkedList();
        dynamentProcessingInformations = new ArrayList<DynamentProcessingInformation>();
        processingTime = new AtomicLong();
    }

    public XmlProcessingContext() {
        super();
    }

    public void setData(DynamentProcessingBean data) {
        this.data = data;
    }

    public DynamentProcessingBean getData() {
        return data;
    }

    /**
     * Every exception, runtime ones included, is rethrown as XmlProcessingException with code
     * XDP0001E and the exception's text.
     */
    public final IoletResponse handleRequest(IoletRequest req) {
        try {
            return getBaseSession().handleRequest(req);
        } catch (Exception ex) {
            throw new XmlProcessingException("XDP0001E", ex.toString(), ex);
        }
    }


    public abstract Session getBaseSession();


    public final User getUser() {
        return getValue("rde-rd:user", User.class);
    }


    /**
     * Resolution order: a non-empty rdeLocale request parameter, then the locale found through BAO
     * for a user with a non-empty login and the user parameter rde.locale, then the session
     * locale, then the default locale. Each step runs only while the result is still null, so an
     * rdeLocale that toLocale cannot map also falls through.
     */
    public final Locale getLocale() {
        Locale effectiveLocale = null;

        // test first for some required locale parameter
        String effectiveLocaleString = data.getRequestParameters().getParameter("rdeLocale");
        if (effectiveLocaleString != null && effectiveLocaleString.length() > 0) {
            effectiveLocale = LocaleHelper.getInstance().toLocale(effectiveLocaleString);
        }
        if (effectiveLocale == null) {
            User user = getUser();
            if ( user != null && user.getLogin().length() > 0) {
                String localeString =
                        getBaseSession().getSessionUserData().getUserParameterHandler().getParameter("rde.locale");
                effectiveLocale = BAO.User().getLocale(user, localeString);
            }

            if (effectiveLocale == null) {
                Session session = getBaseSession();

                if (session != null)
                    effectiveLocale = session.getLocale();
                if (effectiveLocale == null)
                    effectiveLocale = LocaleHelper.getInstance().getDefaultLocale();
            }
        }

        return effectiveLocale;
    }


    public CisResourceBundle getDynaMentsResourceBundle() {
        Session session = getBaseSession();

        if (session == null)
            return null;
        else
            return session.getResourceBundle();
    }


    /**
     * The id "." returns the node list kept by setLastReferenceNode, which may be null; any other
     * id is looked up through RdeIdUtils.
     */
    public RdeIdData getReferenceList(String id) {
        RdeIdData result;

        if (".".equals(id)) {
            result = new RdeIdData(null, lastReferenceList);
        } else {
            result = RdeIdUtils.get(id);
        }

        return result;
    }

    /**
     * A deep clone is stored, so later changes to the given node do not show in the reference
     * list; null clears it.
     */
    public void setLastReferenceNode(Node node) {
        if (node == null) {
            lastReferenceList = null;
        } else {
            lastReferenceList = new ArrayList<Node>();
            lastReferenceList.add(node.cloneNode(true));
        }
    }

    public String getCurrentProjectId() {
        return getValue("rde-rd:projectname", String.class);
    }

    public void setCurrentProjectId(String currentPrjId) {
        putValue("rde-rd:projectname", currentPrjId);
    }

    public abstract int getType();


    public Element getDynamentElement() {
        return dynamentElement;
    }

    public DynamentProcessingInformation getDynamentProcessingInformation() {
        return dynamentProcessingInformation;
    }

    /**
     * Returns the information that was current before the push, not the new one. Example: pushing
     * two new elements on an empty list tags them rdeProcessId 0 and 1, and pushing the first
     * again reuses entry 0 through its attribute. The attribute is set on the element in place, so
     * the id stays with the element.
     */
    public DynamentProcessingInformation pushDynamentElement(Element dynamentElement) {
        DynamentProcessingInformation result = dynamentProcessingInformation;

        if (this.dynamentElement != null) {
            // A null current element is not stacked, so a pop after the very first push clears the
            // current state.
            dynamentElements.addFirst(this.dynamentElement);
        }

        this.dynamentElement = dynamentElement;

        String processIdText = dynamentElement.getAttribute("rdeProcessId");
        if (processIdText == null || processIdText.length() == 0) {
            // creation of an new one
            dynamentProcessingInformation = new DynamentProcessingInformation(dynamentProcessingInformations.size());
            dynamentElement.setAttribute("rdeProcessId",
                                         String.valueOf(dynamentProcessingInformation.getProcessId()));
            dynamentProcessingInformations.add(dynamentProcessingInformation);
        } else {
            int processId = StringTool.toInt(processIdText);
            dynamentProcessingInformation = dynamentProcessingInformations.get(processId);
        }

        return result;
    }

    /**
     * Ids already written onto elements index into this list, so a replacement list has to keep
     * the entries at those positions.
     */
    public final void setDynamentProcessingInformations(List<DynamentProcessingInformation> dynamentProcessingInformations) {
        this.dynamentProcessingInformations = dynamentProcessingInformations;        
    }

    public List<DynamentProcessingInformation> getDynamentProcessingInformations() {
        return dynamentProcessingInformations;
    }

    /**
     * Restores the element pushed before the current one and finds its information again through
     * its rdeProcessId attribute; with an empty stack both become null.
     */
    public void popDynamentElement() {
        if (dynamentElements.isEmpty()) {
            dynamentElement = null;
            dynamentProcessingInformation = null;
        } else {
            dynamentElement = dynamentElements.poll();
            String processIdText = dynamentElement.getAttribute("rdeProcessId");
            int processId = StringTool.toInt(processIdText);
            dynamentProcessingInformation = dynamentProcessingInformations.get(processId);
        }
    }

    public String getProcessMode() {
        return processMode;
    }

    public void setProcessMode(String processMode) {
        this.processMode = processMode;
        // The index is -1 when the mode is not in PROCESS_MODE_LIST.
        processModeIndex = XmlProcessingContextConstants.PROCESS_MODE_LIST.indexOf(processMode);
    }

    public String getProcessModeId() {
        return processModeId;
    }

    public void setProcessModeId(String processModeId) {
        this.processModeId = processModeId;
    }

    public Element getProcessModeElement() {
        return processModeElement;
    }

    public void setProcessModeElement(Element processModeElement) {
        this.processModeElement = processModeElement;
    }

    public int getProcessModeIndex() {
        return processModeIndex;
    }

    public WebletRequest getWebletRequest() {
        // Read from the current thread's info on each call, not stored in this context.
        WebletRequest request = ThreadCenter.getThreadInfo().getWebletRequest();
        return request;
    }

    public Element getDebugProcessInformation() {
        return debugProcessInformation;
    }

    public void setDebugProcessInformation(Element debugProcessInformation) {
        this.debugProcessInformation = debugProcessInformation;
    }

    /**
     * Adds time to the running total and returns the new total.
     */
    public long incAndGetProcessingTime(long time) {
        return processingTime.addAndGet(time);
    }

    /**
     * Returns null here; getInlineFunctionDatas likewise builds a new instance with two null
     * arguments on each call.
     */
    public InlineFunctionParser forceInlineFunctionParser(XmlDynaMent dynament) {
        return null;
    }

    public XmlDynamentInlineFunctionDatas getInlineFunctionDatas() {
        return new XmlDynamentInlineFunctionDatas(null, null);
    }

}
