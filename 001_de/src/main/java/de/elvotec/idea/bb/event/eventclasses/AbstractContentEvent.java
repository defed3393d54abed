package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.ContentEventLookupStrategy;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.EventDeclarationHelper;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Abstract support class for content events.
 *
 * This class provides the functionality to map the parameter values of an event
 * action to the content type. It also overrides
 * {@link #getParameterMapForMethodAction} and {@link #postProcessMethodAction} to
 * map the content data to the property map for the method action and to map the
 * (modified) property from the method back to the content.
 *
 */
@RevisionInfo(revision = "$Revision: 1.31 $",
                name = "$Name: 11.0.0.329_201201102318 $")
public abstract class AbstractContentEvent extends Event implements ContentEventConstants {
    private EventParameter[] defaultConstraintParameterTypes;
    private LookupStrategy lookupStrategy;

    /** {@inheritDoc} */
    public void init() {
        super.init();
        initDefaultConstraintParameterTypes();
        lookupStrategy = new ContentEventLookupStrategy();
    }

    private void initDefaultConstraintParameterTypes() {
        List<EventParameter> paramList = new LinkedList<EventParameter>();

        // predefine a select parameter for the content type
        EventParameter param = new EventParameter("type", 4, "",
                ContentConstants.CONTENT_TYPES[7]);

        String[][] selValues = { { ContentConstants.CONTENT_TYPES[7], "optHTML" },
                                 { ContentConstants.CONTENT_TYPES[0], "optXML" },
                                 { ContentConstants.CONTENT_TYPES[1], "optXSL" } };

        param.setSelectValues(selValues);
        paramList.add(param);

        defaultConstraintParameterTypes = paramList.toArray(new EventParameter[paramList.size()]);
    }

    /**
     * Returns the default constraint parameters for content events.
     * @return the default constraints for this event
     */
    protected EventParameter[] getDefaultContentEventConstraintParameterTypes() {
        return defaultConstraintParameterTypes;
    }

    /** {@inheritDoc}.
     */
    protected boolean checkParameterAsString(String paramName, String value, EventContext eventCtx) {
        boolean result = false;
        StandardContent content = (StandardContent)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");

        // Only the "type" parameter is checked; any other name, or a context without content,
        // never matches.
        if (content != null && "type".equals(paramName)) {
            result = BAO.StandardContent().getTypeName(content).equals(value);
        }

        return result;
    }

    /** {@inheritDoc} */
    public LookupStrategy getLookupStrategy() {
        return lookupStrategy;
    }

    /** {@inheritDoc}.
     */
    public Map<String, ? extends Object> getParameterMapForMethodAction(EventContext eventCtx) {
        Map<String, Object> result = new HashMap<String, Object>();
        // The context holds the internal event name, which is converted before it is handed to the
        // method action.
        String eventName = (String)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.EventName");
        eventName = EventDeclarationHelper.getEventNameFromInternalName(eventName);
        result.put("eventName", eventName);
        StandardContent content = (StandardContent)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        Session session = (Session)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Session");

        if (content != null) {
            TextData textData = (TextData)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
            boolean textDataMode = textData != null;
            Map<String, String> localizedStrings = null;

            // With TextData in the context only that single data item is exposed; otherwise every
            // locale of the content is.
            if (!textDataMode) {
                localizedStrings = createLocalizedStringsMap(content);
                // create a hashcode for each localizedStrings
                createContentStringDigestsMap(localizedStrings, eventCtx);
            } else {
                localizedStrings = createStringMapFromContentData(textData, content.getType());
                // create a hashcode for each localizedStrings
                createContentStringDigestsMap(localizedStrings, eventCtx);
            }

            // putting this map here will let the method action, if available, to
            // modify it.
            // Additionally, it will give us a flag to check whether the content
            // strings have
            // been accessed. These are then mapped back to the content (using
            // their locale) for further processing in the java code.
            result.put("contentLocalizedStrings", localizedStrings);

            ContentGroup contentGroup = content.getContentGroup();

            if (contentGroup != null) {
                result.put("contentGroupPath", BAO.ContentGroup().getIdentity(contentGroup));
                result.put("contentGroupName", contentGroup.getName());
            }

            result.put("contentType", BAO.StandardContent().getTypeName(content));
            result.put("contentName", content.getName());
        }

        // Session and event name are put in the map even when there is no content.
        CoaSession coaSession = EventDeclarationHelper.createCoaSessionFromSession(session);

        if (coaSession != null) {
            result.put("session", coaSession);

            if (content != null) {
                CoaContent coaContent = new CoaContentImpl(content, coaSession);
                result.put("coaContent", coaContent);
            }
        }

        return result;
    }

    /**
     * Records String.hashCode of each localized value under its locale key in the event context; a
     * change that keeps the same hash code is not detected.
     */
    private void createContentStringDigestsMap(Map<String, String> localizedStrings, EventContext eventCtx) {
        Map<String, Integer> contentStringDigestsMap = new HashMap<String, Integer>();

        // create a hashcode for each localizedStrings
        for (Map.Entry<String, String> entry : localizedStrings.entrySet()) {
            int contentHashcode = entry.getValue().hashCode();
            contentStringDigestsMap.put(entry.getKey(), contentHashcode);
        }

        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentStringDigests", contentStringDigestsMap);
    }

    private Map<String, String> createStringMapFromContentData(ContentData contentData, short contentType) {
        Map<String, String> result = new HashMap<String, String>();
        String contentStr = getValueStringFromContentData(contentData, contentType);
        // The map has exactly one entry, keyed by the data's locale.
        result.put(contentData.getLocaleString(), contentStr);

        return result;
    }

    private Map<String, String> createLocalizedStringsMap(StandardContent content) {
        Map<String, String> result = new HashMap<String, String>();

        for (Iterator<ContentData> iter = BAO.StandardContent().dataIterator(content); iter.hasNext();) {
            ContentData contentData = iter.next();
            String localeString = contentData.getLocaleString();
            String valueString = getValueStringFromContentData(contentData, content.getType());
            result.put(localeString, valueString);
        }

        return result;
    }

    private String getValueStringFromContentData(ContentData contentData, short type) {
        String result = null;

        // Types 0 and 1 are read as XML data and 7 as text data; any other type yields an empty
        // string.
        switch (type) {
            case 0:
            case 1:
                XmlContentData xmlContentData = (XmlContentData)contentData;
                result = BAO.XmlContentData().getText(xmlContentData);
                break;

            case 7:
                result = BAO.TextData().getText((TextContentData)contentData);
                break;

            default:

                // do nothing, since methods only supports XML, XSL, and TEXT
                // content
        }

        result = (result != null) ? result : "";

        return result;
    }

    /** {@inheritDoc}.
     */
    public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
        // The content is expected in the context here; with changed strings and no content the
        // data iterator is called with null.
        StandardContent content = (StandardContent)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.Content");
        TextData textData = (TextData)eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.TextData");
        boolean textDataMode = textData != null;

        if (!textDataMode) {
            // Changed strings are only written back to locales that already exist on the content;
            // new keys and null values are ignored.
            Map<String, String> localizedStrings = (Map<String, String>)paramMap.get("contentLocalizedStrings");

            // check if the localizedStrings have changed
            boolean localizedStringsModified = checkContentStringDigestsMap(localizedStrings, eventCtx);

            // map back the localized strings if necessary
            if (localizedStringsModified) {
                for (Iterator<ContentData> iter = BAO.StandardContent().dataIterator(content); iter.hasNext();) {
                    ContentData contentData = iter.next();
                    String localeString = contentData.getLocaleString();

                    if (localizedStrings != null) {
                        // map the locale string to the content data
                        String value = localizedStrings.get(localeString);

                        if (value != null) {
                            setValueStringToContentData(contentData, content.getType(), value);
                        }
                    }
                }
            } else {
                // fetch the real content behind the API content
                CoaContentImpl coaContentImpl = (CoaContentImpl)paramMap.get("coaContent");

                if (coaContentImpl != null) {
                    // This reassignment only updates the local variable and has no effect after
                    // the method returns.
                    content = coaContentImpl.getRealContent();
                }
            }
        } else {
            Map<String, String> localizedStrings = (Map<String, String>)paramMap.get("contentLocalizedStrings");

            // check if the localizedStrings have changed
            boolean localizedStringsModified = checkContentStringDigestsMap(localizedStrings, eventCtx);

            // map back the localized strings if necessary
            if (localizedStringsModified) {
                if (localizedStrings != null) {
                    // for text data mode, there's only one string to map back
                    for (String processedStr : localizedStrings.values()) {
                        if (processedStr != null) {
                            setValueStringToContentData(textData, content.getType(), processedStr);
                        }
                    }
                }
            } else {
                // fetch the real content behind the API content
                CoaContentImpl coaContentImpl = (CoaContentImpl)paramMap.get("coaContent");

                if (coaContentImpl != null) {
                    content = coaContentImpl.getRealContent();
                }
            }
        }
    }

    /**
     * Returns true if any recorded locale is missing or its hash differs; a size mismatch or
     * absent digest map returns false, so additions or removals alone count as unchanged.
     */
    private boolean checkContentStringDigestsMap(Map<String, String> localizedStrings, EventContext eventCtx) {
        boolean result = false;
        Map<String, Integer> contentStringsDigestMap = (HashMap<String, Integer>)eventCtx
                .getValue("de.elvotec.idea.bb.event.eventctx-param-key.ContentStringDigests");

        // localizedStrings must be non-null here, because its size is read once the digest map is
        // present.
        if ((contentStringsDigestMap != null) && (contentStringsDigestMap.size() == localizedStrings.size())) {
            for (Map.Entry<String, Integer> entry : contentStringsDigestMap.entrySet()) {
                String currentLocalizedString = localizedStrings.get(entry.getKey());

                if (currentLocalizedString != null) {
                    int currentDigest = currentLocalizedString.hashCode();

                    if (currentDigest != entry.getValue().intValue()) {
                        result = true;
                        break;
                    }
                } else {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * XML and XSL values are parsed into a new document before storing; text is stored as is;
     * other types are left untouched.
     */
    private void setValueStringToContentData(ContentData contentData, short type, String value) {
        switch (type) {
            case 0:
            case 1:

                // for xml and xsl get a new document based on the content
                // string
                BAO.ContentData().set(contentData, XmlDocumentStringHandler.createDocument(value));

                break;

            case 7:
                BAO.ContentData().set(contentData, value);

                break;

            default:

                // do nothing, since methods only supports XML, XSL, and TEXT
                // content
        }
    }
}
