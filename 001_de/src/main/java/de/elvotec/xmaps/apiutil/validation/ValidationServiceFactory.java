/*
 * Builds content validation services from per-connector registry settings, wraps raw XML as
 * minimal content objects for validation, and turns validation results into XML or rendered
 * output. The service framework must call init before anything else, because it publishes the
 * singleton that getInstance returns and that renderResult itself calls. A connector's settings
 * live under a registry node named with the connector name appended to a fixed prefix. That same
 * node supplies the "type" and "active" flags used by getCoaContentValidationService and the
 * optional project and XSL ids used when rendering. Results go through toXml first, then through
 * the configured XSL when one can be loaded, else they are pretty-printed.
 */
package de.elvotec.xmaps.apiutil.validation;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.common.content.CoaAttributeConstraint;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaExpressionConstraint;
import de.elvotec.api.common.content.CoaWritableAttributeConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.api.validation.content.CoaContentValidationChecker;
import de.elvotec.api.validation.content.CoaContentValidationService;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.mlsupport.xslEngines.XslEngineHelper;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.apiutil.validation.content.CoaContentValidationCheckerImpl;
import de.elvotec.xmaps.apiutil.validation.content.CoaContentValidationServiceImpl;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
        revision = "$Revision: 1.18 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class ValidationServiceFactory extends DefaultService {



    /**
     * Set only by init, so it stays null until the framework initializes this service; a later
     * init replaces it with the newer instance.
     */
    private static ValidationServiceFactory instance;

    /**
     * Returns null before init has run; renderResult depends on this being set.
     */
    public static ValidationServiceFactory getInstance() {
        return instance;
    }

    /**
     * The base initialization runs first, so the instance is published only after it is ready.
     */
    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        instance = this;
    }

    /**
     * Returns null unless all three hold: the session passes the constraint check on the
     * connector's node, "type" is non-empty and "active" is positive. For example, an empty "type"
     * gives null whatever "active" says.
     */
    public CoaContentValidationService getCoaContentValidationService(CoaSession session, String connectorName) {
        CoaContentValidationService result = null;
        if (RegistryUtils.checkContraints(session, "reddot.idea.validation.content." + connectorName)) {
            // The same node key as in the constraint check, so both steps read one connector's
            // settings.
            ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("reddot.idea.validation.content." + connectorName);
            if (!BasicStringTool.isEmptyString(parameterHandler.getParameter("type")) && BasicStringTool.isPositive(parameterHandler.getParameter("active"))) {
                // The service receives the connector's own parameter handler, so it reads its
                // further settings from the same node.
                result = CoaContentValidationServiceImpl.newInstance(session, connectorName, parameterHandler);
            }
        }
        return result;
    }

    /**
     * Each call returns a new checker, so callers don't share checker state.
     */
    public CoaContentValidationChecker createCoaContentValidationChecker() {
        CoaContentValidationChecker result = new CoaContentValidationCheckerImpl();
        return result;
    }

    /**
     * Walks the child names of the content validation node and keeps those whose "<name>.active"
     * parameter is positive. Children "a" and "b" with only "a.active" positive give ["a"]. A new
     * list is built each call, and it is empty when no child is active.
     */
    public Iterable<String> coaContentValidationServices() {
        ParameterHandler contentValidationServices = RegistryUtils.getParameterHandler("reddot.idea.validation.content");
        List<String> result = new ArrayList<String>();
        for (String name : contentValidationServices.getChildren("")) {
            // The flag key is the child name joined to "active" with a dot, so it matches the
            // per-connector node read in getCoaContentValidationService.
            if (BasicStringTool.isPositive(contentValidationServices.getParameter(name + "." + "active"))) {
                result.add(name);
            }
        }
        return result;
    }


    @RevisionInfo(
            revision = "$Revision: 1.18 $",
            name = "$Name: 11.0.0.329_201201102318 $"
    )
    private static class CoaContentImpl implements CoaContent {

        /**
         * The one text version, fixed at construction.
         */
        private CoaContentDataImpl data;
        /**
         * Passed through unchanged from toCoaContent.
         */
        private int contentType;

        public CoaContentImpl(String content, Locale locale, int contentType) {
            data = new CoaContentDataImpl(content, locale);
            this.contentType = contentType;
        }

        public String getProjectId() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getGroupName() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getGroupPath() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getGroupAlias() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setName(String name) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public CoaContentGroup getCoaContentGroup() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setCoaContentGroup(CoaContentGroup group) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean getBooleanProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Date getDateProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public int getIntProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getLongProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Object getObjectProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getStringProperty(String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, int value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, Date value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, String value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, boolean value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, long value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setProperty(String propertyName, Object value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getPath() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public CoaAttributeConstraint createCoaAttributeConstraint() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public CoaWritableAttributeConstraint createCoaWritableAttributeConstraint() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public CoaExpressionConstraint createCoaExpressionConstraint() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void addCoaContentConstraint(CoaContentConstraint constraint) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void deleteCoaContentConstraint(CoaContentConstraint constraint) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Iterator getCoaContentConstraints() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public int checkCoaContentConstraints(CoaSession session) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Iterator getAttributePaths(String path, boolean recursive) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setAttribute(String path, Locale locale, String value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getAttributeValue(String path, Locale locale) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getAttributeValue(String path, Locale locale, String localePolicy) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String[] getAttributeValues(String path, Locale locale) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String[] getAttributeValues(String path, Locale locale, String localePolicy) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void deleteAttribute(String path) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void deleteAttributeValues(String path, Locale locale) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean getAttributeFlag(String path, String propertyName) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setAttribute(String path, Locale locale, String[] values) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setAttributeFlag(String path, String propertyName, boolean value) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Matches on exact locale equality and ignores localePolicy. Built with German and asked
         * for German, it returns the stored data. Asked for English with createIfNotExists, it
         * returns a new empty-text entry that is not stored, so the next call creates another one.
         * Without the flag it returns null.
         */
        public CoaContentData getCoaContentData(Locale locale, String localePolicy, boolean createIfNotExists) {
            CoaContentData result = null;
            if (data.getLocale().equals(locale)) {
                result = data;
            } else if (createIfNotExists) {
                result = new CoaContentDataImpl("", locale);
            }
            return result;
        }

        public void deleteCoaContentData(Locale locale) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getCachingTime() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Iterator<CoaContentData> getCoaContentDatas() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getCreator() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean getInheritEvents() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public int getStatus() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean isReleased() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setCachingTime(long cachingTime) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setCreator(String creator) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setInheritEvents(boolean inheritEvents) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setStatus(int status) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Gives back the type given to the constructor.
         */
        public int getContentType() {
            return contentType;
        }

        public long getCreationTime() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getDescription() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public boolean getFullTextSearch() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getLastEditTime() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public String getLastEditor() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getSyncId() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getValidFrom() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public long getValidTo() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setDescription(String description) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setFullTextSearch(boolean fullTextSearch) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setValidFrom(long validFrom) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void setValidTo(long validTo) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @RevisionInfo(
                revision = "$Revision: 1.18 $",
                name = "$Name: 11.0.0.329_201201102318 $"
        )
        private static class CoaContentDataImpl implements CoaContentData {

            private String content;
            private Locale locale;

            public CoaContentDataImpl(String content, Locale locale) {
                this.content = content;
                this.locale = locale;
            }

            public boolean isText() {
                return true;
            }

            public String getText() {
                return content;
            }

            public String getEncoding() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public String getMimeType() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public long getSize() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public InputStream getStream() {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void setMimeType(String mimeType) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void setStream(InputStream stream, int streamSize, String textEncoding) throws UnsupportedEncodingException {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public void setText(String text) {
                throw new UnsupportedOperationException("Not supported yet.");
            }

            public Locale getLocale() {
                return locale;
            }
        }
    }

    /**
     * Wraps the XML string so validators that expect content objects can check unsaved text. The
     * content is stored as text and is not parsed here.
     */
    public CoaContent toCoaContent(String xml, Locale locale, int type) {
        CoaContent result = new CoaContentImpl(xml, locale, type);
        return result;
    }

    /**
     * Builds a new namespaced document on each call and returns its root element. Callers reach
     * the whole document through getOwnerDocument. The root holds the overall result type and a
     * service-results container.
     */
    public Element toXml(CoaValidationResult validationResult) {
        Document document = DOMHelper.newDocumentNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:validation-results");
        Element result = document.getDocumentElement();

        // The enum constant's name is written, so the XML shows names like the enum's own
        // constants rather than ordinals.
        result.appendChild(DOMHelper.createElementWithTextNode(document, "result-type", validationResult.getResultType().name()));
        Element serviceResults = document.createElement("service-results");

        // The container is appended even when there are no service results, so an empty result
        // still yields an empty service-results element.
        result.appendChild(serviceResults);
        for (CoaValidationServiceResult serviceResult : validationResult.getServiceResults()) {
            // Each service result becomes one service-result element, with children always in the
            // order type, id, level, message, column, line, kept in the iteration order of
            // getServiceResults.
            Element serviceResultElement = document.createElement("service-result");
            serviceResults.appendChild(serviceResultElement);

            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "type", serviceResult.getType()));

            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "id", serviceResult.getId()));
            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "level", serviceResult.getLevel().name()));
            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "message", serviceResult.getMessage()));
            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "column", Integer.toString(serviceResult.getColumn())));
            serviceResultElement.appendChild(DOMHelper.createElementWithTextNode(document, "line", Integer.toString(serviceResult.getLine())));
        }

        return result;
    }

    /**
     * Looks up the connector's parameter handler under the same node prefix as
     * getCoaContentValidationService, then delegates to the handler-based overload.
     */
    public String renderResult(Session session, String connectorName, CoaValidationResult validationResult) {
        ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("reddot.idea.validation.content." + connectorName);
        return renderResult(session, parameterHandler, validationResult);
    }

    /**
     * Calls toXml through the static singleton, so init must have run even though this is an
     * instance method. When the XSL lookup yields null, the output is the pretty-printed XML of
     * the results element.
     */
    public String renderResult(Session session, ParameterHandler parameterHandler, CoaValidationResult validationResult) {
        String result = null;

        // Use the configured XSL if available, otherwise fall back to the pretty-printed XML
        Document xsl = getXsl(session, parameterHandler);
        if (xsl != null) {
            // The XSL gets the owner document of the results element rather than the element
            // itself, wrapped by NullHandlerDocumentWrapper before processing.
            Document xml = NullHandlerDocumentWrapper.<Document>decorateNullHandler(getInstance().toXml(validationResult).getOwnerDocument());
            result = XslEngineHelper.process(xsl, xml);
        } else {
            result = DOMHelper.prettyPrint(getInstance().toXml(validationResult));
        }

        return result;
    }

    /**
     * Loads the result XSL as a DOM document from the project content named by
     * "results.totalHtmlProject" and "results.totalHtmlXsl". Returns null at the first missing
     * link: empty project id, project not found, empty XSL id, no such content, or no data for the
     * session's GUI locale.
     */
    private Document getXsl(Session session, ParameterHandler parameterHandler) {
        Document result = null;

        String projectId = parameterHandler.getParameter("results.totalHtmlProject");
        if (!BasicStringTool.isEmptyString(projectId) && ProjectPropertyUtils.projectExists(projectId)) {
            String xslId = parameterHandler.getParameter("results.totalHtmlXsl");
            if (!BasicStringTool.isEmptyString(xslId)) {
                StandardContent content = ProjectPropertyUtils.getStandardContent(session, projectId, xslId);
                if (content != null) {
                    // The XSL version is chosen by the session's GUI locale, so each UI language
                    // can render results with its own stylesheet.
                    ContentData contentData = BAO.StandardContent().get(content, session.getGuiLocale());
                    if (contentData != null) {
                        // The stored data is cast to Document, so content whose data is not a
                        // parsed DOM document throws ClassCastException here.
                        result = (Document) contentData.get();
                    }
                }
            }
        }

        return result;
    }

}
