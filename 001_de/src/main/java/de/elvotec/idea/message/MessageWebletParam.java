/*
 * Holds everything a message dialog needs: the message and its type, command URLs, optional form
 * fields, button settings, and a link to an asynchronous process. Option fields are stored as
 * ten-slot string lists. updateOptionFieldsInput writes each field's submitted value into slot 5
 * from a request, and getOptionFieldsUrlParams turns slot 5 back into query-string pairs, so the
 * update has to run before the URL parameters are built. When asynchronousMonitor is set,
 * getProcessInfo asks the session's asynchronous processor for the queue's running process and
 * caches it in processInfo if its name and insert time match.
 */
package de.elvotec.idea.message;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.apiutil.common.process.AsynchronousProcessorState;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessThreadState;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class MessageWebletParam implements MessageConstants, Serializable {
    private static final long serialVersionUID = 8422275456755770499L;
    /**
     * Used only by getProcessorState, to log at info level when the processor snapshot cannot be
     * fetched.
     */
    private static Logger asynchronous_processingLogger = LoggerFactory.getLogger(
        LoggerConstants.ASYNCHRONOUS_PROCESSING);

    /**
     * Kept within 0..7 by setType, which the constructor also goes through.
     */
    private int type;
    private String windowCaptionTitle;
    private String helpKey;
    /**
     * Set to -1 when the two-argument constructor is used.
     */
    private int stackLevel;
    // nachricht
    private Message message;
    // url, an die eine postive-command gesendet wird
    private String positiveUrl;
    // url, an die eine negative-command gesendet wird
    private String negativeUrl;
    // url, an die eine cancel-command gesendet wird
    private String cancelUrl;
    // information one der cancel funktion
    private String cancelInfo;
    // generische Aktions-Url
    private String actionUrl;
    // Creation Time of Message
    private long creationTime = System.currentTimeMillis();
    // is the Message a CMS Messaging Message
    private boolean isCMSMessage;

    private String status_project;
    // generische Aktions-Url
    private String additionalUrl;

    private String label;

    private String image;

    /**
     * Defaults to START in the constructor; setFramesetType may replace it with any value,
     * including null.
     */
    private WebFormConstants.FrameSetType framesetType;

    /**
     * Any non-null value, even an empty string, makes isRemoteMonitorSid return true.
     */
    private String remoteMonitorSid;

    /**
     * Switches getProcessInfo from returning the stored processInfo to querying the asynchronous
     * processor.
     */
    private boolean asynchronousMonitor;

    /**
     * Queue, name and insert time together identify the process that getProcessInfo looks for.
     */
    private String processQueue;

    private String processName;

    private long processInsertTime;

    /**
     * Null until the first field is added; each entry holds 0 type, 1 label, 2 param name, 3
     * value, 4 init value, 5 submitted value, 6 size, 7 max length, 8 comment, and slot 9 is never
     * set by this class.
     */
    private List<List<String>> optionFields;

    /**
     * Either set directly or cached by getProcessInfo when a matching running process is found.
     */
    private ProcessInfo processInfo = null;
    /**
     * While null, getProcessKey derives a key from creationTime and actionUrl.
     */
    private String processKey = null;
    private boolean processInitialized = false;
    // Eine Refresh-Button anzeigen lassen, default = true
    private boolean refreshButtonVisible;
    // Einen Details-Button anzeigen lassen, default = true
    private boolean detailsButtonVisible;

    /**
     * The message goes through setMessage, so a null argument is replaced by a new Message; both
     * buttons start visible and the frameset type starts at START.
     */
    public MessageWebletParam(int aType, Message aMessage, int aStackLevel) {
        remoteMonitorSid = null;
        setType(aType);
        setMessage(aMessage);
        optionFields = null;
        stackLevel = aStackLevel;
        windowCaptionTitle = null;
        helpKey = null;
        cancelInfo = null;
        refreshButtonVisible = true;
        detailsButtonVisible = true;
        isCMSMessage = false;
        framesetType = WebFormConstants.FrameSetType.START;
    }

    public MessageWebletParam(int aType, Message aMessage) {
        this(aType, aMessage, -1);
    }

    /**
     * Clamps out-of-range types rather than rejecting them: -2 becomes 0, 9 becomes 3, and 5 is
     * kept as is.
     */
    public void setType(int aType) {
        if (aType < 0) {
            type = 0;
        } else if (aType > 7) {
            type = 3;
        } else {
            type = aType;
        }
    }

    /**
     * Gibt den Typ der Nachricht zurueck
     *
     * @return      der Typ der Nachricht
     */
    public int getType() {
        return type;
    }

    public void setCMSMessage() {
        isCMSMessage = true;
    }

    public boolean isCMSMessage() {
        return isCMSMessage;
    }

    public void setMessage(Message aMessage) {
        // Because message is only ever assigned here, getMessage never returns null.
        if (aMessage == null) {
            message = new Message();
        } else {
            message = aMessage;
        }
    }

    /**
     * Gibt die Nachricht zurueck
     *
     * @return  die Nachricht
     */
    public Message getMessage() {
        return message;
    }

    public int getStackLevel() {
        return stackLevel;
    }

    public void setStackLevel(int aStackLevel) {
        stackLevel = aStackLevel;
    }

    public void setPositiveUrl(String anUrl) {
        positiveUrl = anUrl;
    }

    public String getPositiveUrl() {
        return positiveUrl;
    }

    public void setNegativeUrl(String anUrl) {
        negativeUrl = anUrl;
    }

    public String getNegativeUrl() {
        return negativeUrl;
    }

    public void setCancelUrl(String anUrl) {
        cancelUrl = anUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public void setActionUrl(String anUrl) {
        actionUrl = anUrl;
    }

    public void setCancelInfo(String aInfo) {
        cancelInfo = aInfo;
    }

    public String getCancelInfo() {
        return cancelInfo;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    /**
     * In monitor mode this returns null if the processor state or queue is missing; otherwise it
     * returns the cached processInfo, refreshed only when the running process matches.
     */
    public ProcessInfo getProcessInfo(WebletSession session) {
        if (!isAsynchronousMonitor()) {
            return processInfo;
        }
        AsynchronousProcessorState procState = getProcessorState(session);
        if (procState == null) {
            return null;
        }
        if (getProcessQueue() == null) {
            return null;
        }
        // If the queue is running some other process, or none, the cache stays as it was, so an
        // earlier value or null is returned.
        ProcessThreadState pState = procState.getProcessThreadState(getProcessQueue());
        if (pState != null && pState.getProcess() != null
                && pState.getProcess().getProcessName().equals(getProcessName())
                && pState.getProcess().getProcessInsertTime() == getProcessInsertTime()) {
            this.processInfo = pState.getProcess();
        }

        return processInfo;
    }

    public void setProcessInfo(ProcessInfo aProcessInfo) {
        this.processInfo = aProcessInfo;
    }

    public boolean getProcessInitialized() {
        return this.processInitialized;
    }

    public void setProcessInitialized(boolean aProcessInitialized) {
        this.processInitialized = aProcessInitialized;
    }

    public String getProcessKey() {
        // The derived key is not stored; for example creationTime 1000 and actionUrl "run" give
        // "#1000#run", and a null actionUrl appears as the text "null".
        if (processKey == null) {
            return "#" + creationTime + "#" + actionUrl;
        }
        return processKey;
    }

    public void setProcessKey(String aProcessKey) {
        this.processKey = aProcessKey;
    }

    public List<List<String>> getOptionFields() {
        return optionFields;
    }

    public List<String> addOptionField(String aType, String aLabel, String aParam, String aValue, String aInitvalue,
            String aSize, String aMaxlen, String aComment) {
        // Filling all ten slots with null first lets fields be placed by index; slot 5 is left for
        // updateOptionFieldsInput.
        List<String> field = new ArrayList<>(10);
        for (int loop = 0; loop < 10; loop++) {
            field.add(null);
        }
        field.set(0, aType);
        field.set(1, aLabel);
        field.set(2, aParam);
        field.set(3, aValue);
        field.set(4, aInitvalue);
        field.set(6, aSize);
        field.set(7, aMaxlen);
        field.set(8, aComment);
        // The list is created lazily, so getOptionFields returns null until a field has been
        // added.
        if (optionFields == null) {
            optionFields = new ArrayList<>(1);
        }
        optionFields.add(field);
        return field;
    }

    public List<String> addCheckBox(String aLabel, String aParam, String aValue, String aInitvalue, String aComment) {
        // Unlike the other helpers, this one returns the new field list, so callers can change its
        // slots later.
        return addOptionField("checkbox", aLabel, aParam, aValue, aInitvalue, "", "", aComment);
    }

    public void addLabel(String aLabel) {
        addLabel(aLabel, "");
    }

    public void addLabel(String aLabel, String desc) {
        // The description goes into the label slot and the label text into the comment slot (slot
        // 8); the parameter name is empty.
        addOptionField("label", desc, "", "", "", "", "", aLabel);
    }

    public void addText(String aValue, String css) {
        // The CSS value is stored in the init-value slot (slot 4), and the parameter name is
        // empty.
        addOptionField("text", "", "", aValue, css, "", "", null);
    }

    public void addFieldSet(String aLegend) {
        // The legend is kept in the comment slot; all other slots are empty strings.
        addOptionField("fieldset", "", "", "", "", "", "", aLegend);
    }

    public void addRadioButton(String aLabel, String aParam, String aValue, String aInitvalue, String aComment) {
        addOptionField("radiobutton", aLabel, aParam, aValue, aInitvalue, "", "", aComment);
    }

    public void addInputField(String aLabel, String aParam, String aValue, String aSize, String aMaxlen) {
        addOptionField("input", aLabel, aParam, aValue, "", aSize, aMaxlen, "");
    }

    public void addPasswordField(String aLabel, String aParam, String aValue, String aSize, String aMaxlen) {
        addOptionField("password", aLabel, aParam, aValue, "", aSize, aMaxlen, "");
    }

    public void addSelectBox(String aLabel, String aParam, String aValue, String aInitvalue, String aComment) {
        addOptionField("selectbox", aLabel, aParam, aValue, aInitvalue, "", "", aComment);
    }
    public void addTextArea(String aLabel, String aParam, String aValue, String aCol, String aRow) {
        // Columns and rows reuse the size and max-length slots (6 and 7).
        addOptionField("textarea", aLabel, aParam, aValue, "", aCol, aRow, "");
    }

    /**
     * Fields with the same parameter name take request values in order: for two radio fields "x"
     * and the request x=a&x=b, the first gets getParameter("x") and the second gets values[1],
     * "b"; a third would get "".
     */
    public void updateOptionFieldsInput(DSWebletRequest req) {
        List<List<String>> optionFields = getOptionFields();
        if (optionFields != null && !optionFields.isEmpty()) {
            Map<String, Integer> multivalueIndices = new HashMap<>();
            for (List<String> field : optionFields) {
                String paramName = field.get(2);
                String fieldsType = field.get(0);
                // The counter map is local, so every call starts again at index 0 for each
                // parameter name.
                Integer valueIndex = multivalueIndices.get(paramName);
                if (valueIndex == null) {
                    valueIndex = 0;
                }
                String value;
                if (valueIndex.intValue() == 0) {
                    // The first select box with a given name receives all of its selected values
                    // joined into one string.
                    if ("selectbox".equals(fieldsType)) {
                        value = getValueFromSelectBox(req, paramName);
                    } else {
                        value = req.getParameter(paramName);
                    }
                } else {
                    // Later occurrences read by position, so their result depends on the order in
                    // which fields were added.
                    String[] values = req.getParameterValues(paramName);
                    if (values != null && valueIndex.intValue() < values.length) {
                        value = values[valueIndex.intValue()];
                    } else {
                        value = "";
                    }
                }
                // The counter advances for every field, including labels and fieldsets whose
                // parameter name is "".
                valueIndex++;
                multivalueIndices.put(paramName, valueIndex);
                // Overwrites any earlier submitted value with whatever the request produced for
                // this field.
                field.set(5, value);
            }
        }
    }

    /**
     * Joins every submitted value with ';', so {"a","b"} becomes "a;b"; no values give "".
     */
    private String getValueFromSelectBox(DSWebletRequest req, String paramName) {
        StringBuilder result = new StringBuilder();
        String[] resultArray = req.getParameterValues(paramName);
        if (resultArray != null && resultArray.length > 0) {
            boolean isFirst = true;
            int len = resultArray.length;
            for (int i = 0; i < len; i++) {
                if (!isFirst) {
                    result.append(';');
                }
                result.append(resultArray[i]);
               isFirst = false;
           }
       }
        return result.toString();
    }

    /**
     * Each field with a non-null slot 5 adds "&" plus the pair encoded by URIHelper, so the result
     * can be appended to an existing URL; it is "" when no field qualifies.
     */
    public String getOptionFieldsUrlParams() {
        String result = "";
        List<List<String>> optionFields = getOptionFields();
        if (optionFields != null && !optionFields.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (List<String> field : optionFields) {
                String paramName = field.get(2);
                String value = field.get(5);
                // Fields not yet filled by updateOptionFieldsInput still have null in slot 5 and
                // are left out.
                if (value != null) {
                    buffer.append("&")
                        .append(URIHelper.stringArrayToQueryString(new String[] { paramName, value }));
                }
            }
            result = buffer.toString();
        }
        return result;
    }


    public boolean isAsynchronousMonitor() {
        return asynchronousMonitor;
    }

    public void setAsynchronousMonitor(boolean asynchronousMonitor) {
        this.asynchronousMonitor = asynchronousMonitor;
    }

    public void setRemoteMonitorSid(String remoteMonitorSid) {
        this.remoteMonitorSid = remoteMonitorSid;
    }

    public boolean isRemoteMonitorSid() {
        return remoteMonitorSid != null;
    }

    public String getRemoteMonitorSid() {
        return remoteMonitorSid;
    }

    public String getProcessQueue() {
        return processQueue;
    }

    public void setProcessQueue(String processQueue) {
        this.processQueue = processQueue;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public long getProcessInsertTime() {
        return processInsertTime;
    }

    public void setProcessInsertTime(long processInsertTime) {
        this.processInsertTime = processInsertTime;
    }

    /**
     * Sends a "GetProcessorState" request to the IASYNCH iolet through the session and casts the
     * reply; any exception, including a failed cast, is logged and turned into null.
     */
    private AsynchronousProcessorState getProcessorState(WebletSession session) {
        AsynchronousProcessorState state;
        try {
            final IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IASYNCH, "GetProcessorState",
                                                              null);
            final IoletResponse response = session.executeIoletRequest(request);
            state = (AsynchronousProcessorState) response.getValue();
        } catch (java.lang.Exception e) {
            asynchronous_processingLogger.info("Failed to obtain AsynchronousProcessor snapshot, reason:", e,
                    new Object[0]);
            state = null;
        }
        return state;
    }

    /**
     * @param aTitle  Caption Title for this Nachrichtenfenster
     */
    public void setWindowCaptionTitle(String aTitle) {
        windowCaptionTitle = aTitle;
    }

    /**
     * @return Gibt den Window Caption Title zurueck.
     */
    public String getWindowCaptionTitle() {
        return windowCaptionTitle;
    }

    public void setHelpKey(String aHelpKey) {
        helpKey = aHelpKey;
    }

    public String getHelpKey() {
        return helpKey;
    }

    public boolean isRefreshButtonVisible() {
        return refreshButtonVisible;
    }

    public void setRefreshButtonVisible(boolean refreshButtonVisible) {
        this.refreshButtonVisible = refreshButtonVisible;
    }

    public boolean isDetailsButtonVisible() {
        return detailsButtonVisible;
    }

    public void setDetailsButtonVisible(boolean detailsButtonVisible) {
        this.detailsButtonVisible = detailsButtonVisible;
    }

    /**
     * Only one extra button is held, so a second call replaces the URL, label and image of the
     * first.
     */
    public void addAdditionalActionButton(String additionalUrl, String label, String image) {
        this.additionalUrl = additionalUrl;
        this.label = label;
        this.image = image;
    }

    public String getAdditionalUrl() {
        return additionalUrl;
    }

    public String getAdditionalButtonLabel() {
        return label;
    }

    public String getAdditionalButtonImage() {
        return image;
    }

    public void setFramesetType(WebFormConstants.FrameSetType aType) {
        framesetType = aType;
    }

    public WebFormConstants.FrameSetType getFramesetType() {
        return framesetType;
    }

    /**
     * Only stored and returned by this class.
     */
    public void setStatusProject(String val) {
        status_project = val;
    }

    public String getStatusProject() {
        return status_project;
    }
}
