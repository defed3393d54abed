/*
 * Collects what a rendered document depended on: attribute dependencies, included XML and XSL
 * content, XSL parameters, user role conditions, tracked content names, content actions, portlet
 * dependencies and lower-cased request params, along with a minimum leasing time and a free-text
 * comment. Callers add entries one at a time. Each attribute dependency passes through
 * handleUserAttributeCondition, which may deactivate it by scope and name, and is also written
 * into the current debug element when one is set. Protocols from nested pieces are folded in with
 * mergeDocumentRequestProtocol, which appends lists, overlays maps, keeps the smallest leasing
 * time and sums processing instruction references. normalizeAttributeDependencies merges in the
 * protocols carried by RDEID dependencies. clone gives independent containers that hold the same
 * elements, and isNotificationEquivalent compares two protocols field by field.
 */
package de.elvotec.xmaps.rendering.drp;

import com.weldero.deliveryserver.util.LinkedEntryList;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdDependencies;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;
import de.elvotec.xmaps.content.events.ContentAction;
import de.elvotec.xmaps.dynament.DynamentProcessingInformation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Defines the protocol used to check if a document request is equivalent to a
 * previous one (so the cached result can be used).
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "")
public class DocumentRequestProtocolImpl implements AttributeConstants, XmlViewable, Cloneable, DocumentRequestProtocol {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -7482450147376940612L;

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static final Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);
    private static final Logger sessionLogger = LoggerFactory.getLogger(LoggerConstants.SESSION);

    /**
     * Raw attribute names that handleUserAttributeCondition deactivates when their name bean has
     * REQUEST source; the set below does the same for SESSION source.
     */
    private static final Set<String> INACTIVE_REQUEST_UAC = new HashSet<String>(Arrays.asList("", "cpssessionid", "rdeUrlParamSessionID", "rdeUrlPathSessionID"));
    private static final Set<String> INACTIVE_SESSION_UAC = new HashSet<String>(Arrays.asList("rdeCurrentLocale", "rde-rd:idea.masterservlet.currenturl", ""));

    /**
     * If Set the Dynament is inserted by the liveserver and has not to be
     * delivered to the frontend.<br>
     * e.g. merge initialising content
     */
    public static final int MERGEMODE_NO_CONTENT_RUNTIME = 1;

    // Default leasing time: thirty days in milliseconds
    private static final long THIRTYDAYS = 1000L * 60L * 60L * 24L * 30L;

    /**
     * Compared by identity in normalizeAttributeDependencies, where an RDEID dependency whose
     * nested protocol has this same owner is dropped as a reference back to itself.
     */
    private Object owner;

    /**
     * Appended in call order by addAttributeDependency and addAttributeCondition;
     * getAttributeDependencyById and normalizeAttributeDependencies scan it in that order.
     */
    private LinkedEntryList<AttributeDependency> attributeDependencies;
    private List<IncludeContentData> includedContentXML;
    private List<IncludeContentData> includedContentXSL;
    private Map<String, XslParamData> xslParameter;
    /**
     * Names of the tracked XML content.
     */
    private List<String> trackContentXML;
    /**
     * List of Dynament specific ContentActions. <br />
     * To be invoked on various points.
     */
    private List<ContentAction> contentActions;
    private List<UserRoleCondition> userRoles;
    private List<PortletDependency> portletDependencies;

    /**
     * Stays null until putParam first stores a value, so readers must allow for a missing map;
     * getParam and the merge, clone and compare code do.
     */
    private Map<String, Serializable> params;

    /**
     * Counter where -1 is sticky: incProcessingInstructionReference stops counting once it is -1,
     * and a merge with a -1 side gives -1.
     */
    private int processingInstructionReference;
    /**
     * Starts at thirty days and is only lowered by putMinLeasingtime and merges; -1 is set only by
     * ignoreMinLeasingtime, and setMinLeasingtime refuses to store -1.
     */
    private long minLeasingtime;
    private long creationTime;
    private String comment;
    /**
     * Set to -1 in the constructor and only read by report here; clone does not copy it.
     */
    private int sessionTimeout;
    private boolean flushCookies;
    private String flushCookiesProjectId;
    private String flushCookiesMaxAge;

    private int dynamentCount;

    /**
     * When set, it is deep-copied by clone, and a merge appends the other protocol's root children
     * to it.
     */
    private Document debugDocument;
    /**
     * When non-null, every accepted attribute dependency is also written into this element through
     * DynamentProcessingInformation.
     */
    private Element currentDebugElement;

    /**
     * Starts at 0 and grows by each delta passed to incDocumentSize; clone and merges do not carry
     * it over.
     */
    private int documentSize;

    public DocumentRequestProtocolImpl(Object owner) {
        this.owner = owner;

        attributeDependencies = new LinkedEntryList<AttributeDependency>();
        includedContentXML = new ArrayList<IncludeContentData>();
        includedContentXSL = new ArrayList<IncludeContentData>();
        trackContentXML = new ArrayList<String>();
        xslParameter = new HashMap<String, XslParamData>();
        params = null;
        contentActions = new ArrayList<ContentAction>();
        portletDependencies = new ArrayList<PortletDependency>();
        userRoles = new ArrayList<UserRoleCondition>();

        comment = null;

        processingInstructionReference = 0;
        minLeasingtime = THIRTYDAYS;
        // The creation time decides which side's params win in a merge; clone sets a fresh time
        // instead of copying this one.
        creationTime = System.currentTimeMillis();
        sessionTimeout = -1;
        flushCookies = false;
        dynamentCount = 0;
    }

    public int getDocumentSize() {
        return documentSize;
    }

    public void incDocumentSize(int delta) {
        documentSize += delta;
    }

    private void setAttributeDependencies(LinkedEntryList<AttributeDependency> attributeDependencies) {
        this.attributeDependencies = attributeDependencies;
    }

    private void setIncludedContentXML(List<IncludeContentData> includedCXML) {
        includedContentXML = includedCXML;
    }

    public void setXslParameter(Map<String, XslParamData> aXslParamTable) {
        xslParameter = aXslParamTable;
    }

    private void setParams(Map<String, Serializable> aParams) {
        params = aParams;
    }

    public void setIncludedContentXSL(List<IncludeContentData> includedCXSL) {
        includedContentXSL = includedCXSL;
    }

    public void setProcessingInstructionReference(int reference) {
        processingInstructionReference = reference;
    }

    public void incProcessingInstructionReference() {
        // Once the reference is -1 it is left alone, so a -1 is never turned back into 0 by an
        // increment.
        if (processingInstructionReference != -1) {
            processingInstructionReference++;
            sessionLogger.debug("DRP incProcessingInstructionReference={}", new Object[] { Integer.valueOf(processingInstructionReference) });
        }
    }

    public void setMinLeasingtime(long leasingTime) {
        // -1 is ignored here, so only ignoreMinLeasingtime can set the -1 value; merges and
        // putMinLeasingtime go through this guard.
        if (leasingTime != -1) {
            sessionLogger.debug("DRP setMinLeasingtime={} old={}", new Object[] { Long.valueOf(leasingTime), Long.valueOf(minLeasingtime) });
            minLeasingtime = leasingTime;
        }
    }

    public void putMinLeasingtime(long leasingTime) {
        putMinLeasingtime(leasingTime, null);
    }

    /**
     * Sets the leasing time to -1 without the guard in setMinLeasingtime. Because
     * putMinLeasingtime only lowers the value and -1 is below any later positive time, later calls
     * leave it at -1.
     */
    public void ignoreMinLeasingtime(String ignoreComment) {
        sessionLogger.debug("DRP ignoreMinLeasingtime  old={}", new Object[] { Long.valueOf(minLeasingtime) });
        minLeasingtime = -1;
        if (comment == null) {
            comment = "";
        }
        // Puts the ignore comment in front of the existing comment, separated by ")" and ":".
        comment = "" + ignoreComment + ")" + ":" + "" + "" + "" + comment + "" + "" + "" + "" + "" + "";

    }

    /**
     * Lowers the leasing time only. For example, from thirty days, putting 60000 sets 60000 and
     * later putting 120000 leaves 60000. A nonzero time goes into the comment in whole seconds
     * (60000 gives 60), and -1 is ignored entirely.
     */
    public void putMinLeasingtime(long leasingTime, String aComment) {
        if (leasingTime != -1) {
            sessionLogger.debug("DRP putMinLeasingtime={} old={}", new Object[] { Long.valueOf(leasingTime), Long.valueOf(minLeasingtime) });
            if (aComment != null) {
                if (leasingTime == 0) {
                    addComment("" + aComment + ": time=" + "" + "" + "" + leasingTime + "" + "" + "" + "" + "" + "" + "");
                } else {
                    addComment("" + aComment + ": time=" + (leasingTime / 1000) + "" + "" + "" + "");
                }
            }
            // Taking the minimum means the shortest-lived dependency decides when the whole cached
            // document expires.
            if (minLeasingtime > leasingTime) {
                setMinLeasingtime(leasingTime);
            }
        }
    }

    public void addScheduledPeriodCondition(Period period) {
        addScheduledPeriodCondition(period, "scheduler");
    }

    /**
     * Periods that are null or cannot go out of date add no limit. Otherwise the limit is the
     * milliseconds left until the period's end date; for example, an end five minutes ahead gives
     * 300000.
     */
    public void addScheduledPeriodCondition(Period period, String aComment) {
        if ((period == null) || !de.elvotec.dbaccess.helper.BAO.Period().mayOutdate(period)) {
            return;
        }
        long timeTillPeriodUngiltig = de.elvotec.dbaccess.helper.BAO.Period().getDateToDirect(period) - System.currentTimeMillis();

        // If the end date has already passed, the value is negative rather than -1, so it passes
        // the guard and becomes the new minimum.
        putMinLeasingtime(timeTillPeriodUngiltig, aComment);
    }

    @Override
    public LinkedEntryList<AttributeDependency> getAttributeDependencies() {
        return attributeDependencies;
    }

    @Override
    public AttributeDependency getAttributeDependencyById(int id) {
        // Linear scan over the whole list; when several entries share the id, the last one wins,
        // and null is returned when none matches.
        AttributeDependency result = null;
        for (Iterator iterator = attributeDependencies.iterator(); iterator.hasNext();) {
            LinkedEntryList.LinkedEntry<AttributeDependency> attributeDependency = (LinkedEntryList.LinkedEntry<AttributeDependency>) iterator.next();
            if (attributeDependency.getEntry().getId() == id) {
                result = attributeDependency.getEntry();
            }
        }
        return result;
    }

    public void addAttributeCondition(UserAttributeCondition condition) {
        addAttributeCondition(condition, null);
    }

    /**
     * Unlike addAttributeCondition, this adds the dependency whatever its scope; context-scoped
     * dependencies are kept in the list but marked inactive by handleUserAttributeCondition.
     */
    @Override
    public void addAttributeDependency(AttributeDependency attributeDependency, String aOriginatorComment) {
        if (aOriginatorComment != null) {
            attributeDependency.setOriginComment(aOriginatorComment);
        }
        
        // Catch attribute dependencies with request, session and context scope
        handleUserAttributeCondition(attributeDependency);
        
        attributeDependencies.addLast(attributeDependency);

        if (currentDebugElement != null) {
            DynamentProcessingInformation.addAttributeDependency(currentDebugElement, attributeDependency);
        }
        
    }

    @Override
    public void addAttributeCondition(UserAttributeCondition condition, String aOriginatorComment ) {
        if (rendered_site_cacheLogger.isTraceEnabled()) {
            rendered_site_cacheLogger.trace("DRP: addAttributeCondition");
            condition.report();
        }
        // A condition whose name bean has CONTEXT source is not stored at all, so it never affects
        // cache equivalence; conditions without a name bean are added normally.
        if ((condition.getNameBean() != null) && (Source.CONTEXT == condition.getNameBean().getSource())) {
            if (rendered_site_cacheLogger.isTraceEnabled()) {
                rendered_site_cacheLogger.trace("DRP: addAttributeCondition Do not add an attribute condition with scope context.");
                condition.report();
            }
        } else {
            if( aOriginatorComment != null ) {
                condition.addOriginatorComment(aOriginatorComment);
            }

            // Catch attribute dependencies with request, session and context scope
            handleUserAttributeCondition(condition);

            attributeDependencies.addLast(condition);

            if (currentDebugElement != null) {
                DynamentProcessingInformation.addAttributeDependency(currentDebugElement, condition);
            }

        }
    }

    @Override
    public List<IncludeContentData> getIncludedContentXML() {
        return includedContentXML;
    }

    @Override
    public List<IncludeContentData> getIncludedContentXSL() {
        return includedContentXSL;
    }

    public Map<String, XslParamData> getXslParameter() {
        return xslParameter;
    }

    public Map<String, Serializable> getParams() {
        return params;
    }

    public void addIncludedContentXML(String project, String name, Locale locale) {
        includedContentXML.add(new IncludeContentData(project, name, locale));
    }

    public void addIncludedContentXSL(String project, String name, Locale locale) {
        includedContentXSL.add(new IncludeContentData(project, name, locale));
    }

    /**
     * @return the collected comments explaining the cache keys, or a hint how
     *         to activate them if there are none
     */
    public String getComment() {
        return getComment(null);
    }

    /**
     * A null or empty comment is replaced by a hint, taken from the resource bundle key when a
     * bundle is given and otherwise by a fixed English text.
     */
    public String getComment(CisResourceBundle rsrc) {
        String result = comment;
        if ((comment == null) || (comment.length() == 0)) {
            if (rsrc == null) {
                result = "Activate comments by activating log category ";
            } else {
                result = rsrc.get("rmtActivateComponentCacheLogDetails");
            }
        }
        return result;
    }

    public void setComment(String aComment) {
        comment = aComment;
    }

    /**
     * An entry that already occurs as a substring of the comment is not appended again, so
     * repeated identical reasons appear only once.
     */
    public void addComment(String aComment) {
        if (comment == null) {
            comment = "";
        }
        final String newCommentEntry = "" + aComment + "" + "" + "";
        if (comment.indexOf(newCommentEntry) == -1) {
            comment = comment + newCommentEntry;
        }
    }

    public int getProcessingInstructionReference() {
        return processingInstructionReference;
    }

    public long getMinLeasingtime() {
        return minLeasingtime;
    }

    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Merges the non-attribute data first, then attribute dependencies and the debug document. The
     * cast means the argument must be this implementation or null; null merges nothing.
     */
    public void mergeDocumentRequestProtocol(DocumentRequestProtocol documentRequestProtocol) {
        mergeRdeIdDocumentRequestProtocol(documentRequestProtocol);

        DocumentRequestProtocolImpl aOtherDRP = (DocumentRequestProtocolImpl) documentRequestProtocol;
        if (aOtherDRP != null) {
            // mergeList returns the receiving list when it is non-null, so the result stays a
            // LinkedEntryList unless this list was null.
            attributeDependencies = (LinkedEntryList<AttributeDependency>) mergeList(attributeDependencies, aOtherDRP.attributeDependencies);
            
            if (aOtherDRP.getDebugDocument() != null) {
                // Without a debug document of its own, this protocol takes the other's document
                // object itself rather than a copy.
                if (getDebugDocument() == null) {
                    debugDocument = aOtherDRP.getDebugDocument();
                } else {
                    DOMHelper.appendChildren(debugDocument.getDocumentElement(), aOtherDRP.getDebugDocument().getDocumentElement().getChildNodes());
                }
            }
        }
    }

    /**
     * Merges everything except attribute dependencies and the debug document. Because it never
     * touches attributeDependencies, normalizeAttributeDependencies can call it while iterating
     * that list.
     */
    private void mergeRdeIdDocumentRequestProtocol(DependencyProtocol dependencyProtocol) {
        DocumentRequestProtocolImpl aOtherDRP = (DocumentRequestProtocolImpl) dependencyProtocol;
        if (aOtherDRP != null) {
            includedContentXML = mergeList(includedContentXML, aOtherDRP.includedContentXML);
            includedContentXSL = mergeList(includedContentXSL, aOtherDRP.includedContentXSL);
            xslParameter = mergeMap(xslParameter, aOtherDRP.getXslParameter());
            // User roles and content actions are merged with a duplicate check, so conditions or
            // actions equal to existing ones are not added twice; the other lists keep duplicates.
            userRoles = mergeList(userRoles, aOtherDRP.forceUserRoles(), true);
            trackContentXML = mergeList(trackContentXML, aOtherDRP.getTrackContentXML());
            contentActions = mergeList(contentActions, aOtherDRP.getContentActions(), true);

            // mergeMap lets its second map win on equal keys, so the params of the newer protocol
            // override the older ones. When this side is newer, the resulting map is the other
            // protocol's map object with this side's entries put into it.
            if (creationTime >= aOtherDRP.getCreationTime()) {
                // this is newer
                params = mergeMap(aOtherDRP.getParams(), params);
            } else {
                // aProtocol is newer
                params = mergeMap(params, aOtherDRP.getParams());
            }

            // For example, 2 merged with 3 gives 5, while 2 merged with -1, or -1 merged with 3,
            // gives -1.
            if (aOtherDRP.processingInstructionReference == -1) {
                processingInstructionReference = -1;
            } else if (processingInstructionReference != -1) {
                processingInstructionReference += aOtherDRP.processingInstructionReference;
            }

            // Flush settings are taken from the other protocol only when it asks for a flush, and
            // then they replace this protocol's project id and max age.
            flushCookies = flushCookies || aOtherDRP.flushCookies;
            if (aOtherDRP.flushCookies) {
                flushCookiesMaxAge = aOtherDRP.flushCookiesMaxAge;
                flushCookiesProjectId = aOtherDRP.flushCookiesProjectId;
            }

            // If the other side's time is -1 it is lower, but setMinLeasingtime ignores -1, so an
            // ignored leasing time never spreads through a merge. A -1 on this side stays, because
            // it is never greater than the other value.
            if (minLeasingtime > aOtherDRP.minLeasingtime) {
                setMinLeasingtime(aOtherDRP.minLeasingtime);
            }
            // The other comment is appended as is, without the duplicate check that addComment
            // applies.
            if ((aOtherDRP.comment != null) && (aOtherDRP.comment.length() > 0)) {
                if (comment == null) {
                    comment = aOtherDRP.comment;
                } else {
                    comment += aOtherDRP.comment;
                }
            }

        }
    }

    private <T> List<T> mergeList(List<T> a, List<T> b) {
        return mergeList(a, b, false);
    }
    
    /**
     * Elements of b are appended to a in place, and a is returned. If a is null, or a and b are
     * the same list, b itself is returned, so the result may share the other protocol's list. A
     * null b leaves a unchanged.
     */
    private <T> List<T> mergeList(List<T> a, List<T> b, boolean aDoublesCheck) {
        if (b != null) {
            if ((a != null) && (a != b)) {
                boolean insert = true;
                for (T tempObject : b) {
                    insert = true;
                    if( aDoublesCheck && listContains(a, tempObject) ) {
                        insert = false;
                    }
                    if( insert ) {
                        a.add(tempObject);
                    }
                }
            } else {
                a = b;
            }
        }
        return a;
    }

    /**
     * Entries of b are put into a in place, overwriting equal keys; a null a or an identical map
     * returns b itself, and a null b returns a.
     */
    private <K, V> Map<K, V> mergeMap(Map<K, V> a, Map<K, V> b) {
        if (b != null) {
            if ((a != null) && (a != b)) {
                for (Map.Entry<K, V> entry : b.entrySet()) {
                    a.put(entry.getKey(), entry.getValue());
                }
            } else {
                a = b;
            }
        }
        return a;
    }

    /**
     * Uses the elements' equals, so duplicate checks depend on how UserRoleCondition and
     * ContentAction define equality.
     */
    private <T> boolean listContains(List<T> a, T aObject) {
        boolean result = a.contains(aObject);
        return result;
        
    }

    public void addXslParameter(XslParamData data) {
        // Keyed by parameter name, so a second parameter with the same name replaces the first.
        xslParameter.put(data.getParamName(), data);
    }

    /**
     * Logs the given string and does a report() if debug logging is enabled.
     * 
     * @param aString
     */
    public void report(String aString) {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("", new Object[] { aString });
            report();
        }
    }

    /**
     * The debug level logs only the three counters; the collections are logged only when trace is
     * enabled too.
     */
    public void report() {
        if (sessionLogger.isDebugEnabled()) {
            sessionLogger.debug("DRP  PIRef={} minLeasingTime={} sessionTimeout={}", new Object[] { Integer.valueOf(processingInstructionReference), Long.valueOf(minLeasingtime), Integer.valueOf(sessionTimeout) });
            if (sessionLogger.isTraceEnabled()) {
                sessionLogger.trace("-- includedContentXML");
                sessionLogger.trace("{}--- ", new Object[] { includedContentXML });
    
                sessionLogger.trace("-- includedContentXSL");
                sessionLogger.trace("{}--- ", new Object[] { includedContentXSL });
    
                sessionLogger.trace("-- xslParameter");
                sessionLogger.trace("{}--- ", new Object[] { xslParameter });
    
                sessionLogger.trace("-- roles");
                sessionLogger.trace("{}--- ", new Object[] { userRoles });
    
                sessionLogger.trace("-- Params");
                sessionLogger.trace("{}--- ", new Object[] { params });
                if (attributeDependencies != null) {
                    sessionLogger.trace("-- userAttributeConditions {}", new Object[] { Integer.valueOf(attributeDependencies.size()) });
                    sessionLogger.trace("{}--- ", new Object[] { attributeDependencies });
                }
            }
        }
    }

    /**
     * creationTime, sessionTimeout, dynamentCount, documentSize and the current debug element are
     * not copied, and the copy gets the current time as its creation time.
     */
    @Override
    public DocumentRequestProtocol clone() {
        DocumentRequestProtocolImpl newDRP = new DocumentRequestProtocolImpl(getOwner());

        // we have attributeCondition so clone it
        LinkedEntryList<AttributeDependency> tempList = new LinkedEntryList<AttributeDependency>();
        // A new LinkedEntryList holding the same dependency objects, so adding to the copy does
        // not change this protocol's list.
        tempList.addAll(attributeDependencies);
        newDRP.setAttributeDependencies(tempList);

        // shallow copies of the collections
        newDRP.setIncludedContentXML(cloneList(includedContentXML));
        newDRP.setIncludedContentXSL(cloneList(includedContentXSL));
        newDRP.setTrackContentXML(cloneList(trackContentXML));
        newDRP.setXslParameter(cloneMap(xslParameter));
        newDRP.setUserRoles(cloneList(userRoles));
        newDRP.setContentActions(cloneList(contentActions));
        newDRP.setParams(cloneMap(params));
        newDRP.setPortletDependencies(cloneList(portletDependencies));

        newDRP.setProcessingInstructionReference(processingInstructionReference);
        // Assigned directly instead of through setMinLeasingtime, because that setter would drop a
        // -1 and the copy would fall back to thirty days.
        newDRP.minLeasingtime = minLeasingtime;
        newDRP.setComment(comment);
        newDRP.setFlushCookies(flushCookies, flushCookiesProjectId, flushCookiesMaxAge);

        if (debugDocument != null) {
            // The debug DOM is deep-cloned, so later appends to either document do not show up in
            // the other.
            newDRP.setDebugDocument((Document) debugDocument.cloneNode(true));
        }
        return newDRP;
    }

    /**
     * null stays null, so the copy keeps a null list or map instead of an empty one.
     */
    private <T> List<T> cloneList(List<T> list) {
        List<T> result = null;
        if (list != null) {
            result = new ArrayList<T>(list);
        }
        return result;
    }

    private <K, V> Map<K, V> cloneMap(Map<K, V> map) {
        Map<K, V> result = null;
        if (map != null) {
            result = new HashMap<K, V>(map);
        }
        return result;
    }

    /**
     * Null names or values are ignored. Keys are lower-cased, so "Foo" and "FOO" share one entry,
     * and getParam lower-cases the same way.
     */
    public void putParam(String aName, Serializable aParam) {
        if ((aName == null) || (aParam == null)) {
            return;
        }
        if (params == null) {
            params = new HashMap<String, Serializable>();
        }
        params.put(de.elvotec.common.util.StringUtils.toLowerCase(aName), aParam);
    }

    public Serializable getParam(String aName) {
        if (aName == null) {
            return null;
        }
        if (params == null) {
            return null;
        }
        return params.get(de.elvotec.common.util.StringUtils.toLowerCase(aName));
    }

    public List<String> getTrackContentXML() {
        return trackContentXML;
    }

    public void addTrackContentXML(String name) {
        trackContentXML.add(name);
    }

    public void setTrackContentXML(List<String> list) {
        trackContentXML = list;
    }

    /**
     * Returns true only when every listed field matches. Lists compare in order through equals,
     * and null counts as equal only to null. Leasing time, comment, content actions, portlet
     * dependencies and creation time are not compared.
     */
    public boolean isNotificationEquivalent(DocumentRequestProtocolImpl aProtocol) {
        boolean result = true;
        if ((aProtocol == null)
                || (processingInstructionReference != aProtocol.processingInstructionReference)
                || (flushCookies != aProtocol.flushCookies)
                || (flushCookiesMaxAge == null ? aProtocol.flushCookiesMaxAge != null : !flushCookiesMaxAge.equals(aProtocol.flushCookiesMaxAge))
                || (flushCookiesProjectId == null ? aProtocol.flushCookiesProjectId != null : !flushCookiesProjectId.equals(aProtocol.flushCookiesProjectId))
                || (includedContentXML == null && aProtocol.includedContentXML != null)
                || (includedContentXML != null && !includedContentXML.equals(aProtocol.includedContentXML))
                || (includedContentXSL == null && aProtocol.includedContentXSL != null)
                || (includedContentXSL != null && !includedContentXSL.equals(aProtocol.includedContentXSL))
                || (xslParameter == null && aProtocol.xslParameter != null)
                || (xslParameter != null && !xslParameter.equals(aProtocol.xslParameter))
                || (userRoles == null && aProtocol.userRoles != null)
                || (userRoles != null && !userRoles.equals(aProtocol.userRoles))
                || (attributeDependencies == null && aProtocol.attributeDependencies != null)
                || (attributeDependencies != null && !attributeDependencies.equals(aProtocol.attributeDependencies))
                || (trackContentXML == null && aProtocol.trackContentXML != null)
                || (trackContentXML != null && !trackContentXML.equals(aProtocol.trackContentXML))
                || (params == null && aProtocol.params != null)
                || (params != null && !params.equals(aProtocol.params)))
        {

            result = false;
        }
        return result;
    }

    /**
     * @return Returns an estimated byte size this object currently uses.
     */
    public long getByteSizeEstimated() {
        // Rough figure: 400 as a base, 250 per attribute dependency and 50 per entry in the other
        // tracked collections. For example, 2 dependencies and 3 XML includes give 400 + 500 + 150
        // = 1050. Content actions and portlet dependencies are not counted.
        long result = 400;
        if (attributeDependencies != null) {
            result += attributeDependencies.size() * 250;
        }
        if (includedContentXML != null) {
            result += includedContentXML.size() * 50;
        }
        if (includedContentXSL != null) {
            result += includedContentXSL.size() * 50;
        }
        if (xslParameter != null) {
            result += xslParameter.size() * 50;
        }
        if (userRoles != null) {
            result += userRoles.size() * 50;
        }
        if (trackContentXML != null) {
            result += trackContentXML.size() * 50;
        }
        if (params != null) {
            result += params.size() * 50;
        }
        return result;
    }

    public List<ContentAction> getContentActions() {
        return contentActions;
    }

    private void setContentActions(List<ContentAction> actionList) {
        contentActions = actionList;
    }

    public void addContentAction(ContentAction action) {
        // Duplicates are judged by equals, so each distinct action is stored once.
        boolean isDuplicate = contentActions.contains(action);

        if (!isDuplicate) {
            contentActions.add(action);
        }
    }

    public void clrContentActions() {
        if (contentActions != null) {
            contentActions.clear();
        }
    }

    public boolean isFlushCookies() {
        return flushCookies;
    }

    public void setFlushCookies(boolean flushCookies, String projectId, String maxAge) {
        this.flushCookies = flushCookies;
        flushCookiesProjectId = projectId;
        flushCookiesMaxAge = maxAge;
    }

    public String getFlushCookiesProjectId() {
        return flushCookiesProjectId;
    }

    public String getFlushCookiesMaxAge() {
        return flushCookiesMaxAge;
    }

    public List<UserRoleCondition> forceUserRoles() {
        return userRoles;
    }
    
    /**
     * An empty list records nothing and returns true. Otherwise the result is whether the user has
     * at least one role; once a match is found hasRole is not called again, but every role is
     * still copied into the stored condition. For example, roles "a" and "b" with a user holding
     * only "b" store a condition with result true.
     */
    public boolean addUserRoles(List<String> aRolesList, User user) {
        boolean result = false;
        if (aRolesList.isEmpty()) {
            result = true;
        } else {
            final List<String> rolesList = new ArrayList<String>();
            for (String role : aRolesList) {
                rolesList.add(role);
                result = result || user.hasRole(role);
            }
            UserRoleCondition urc = new UserRoleCondition(rolesList, result);
            userRoles.add(urc);
        }
        return result;
    }

    /**
     * Splits on ";" and trims each token; StringTokenizer skips empty parts between consecutive
     * separators. For example, "admin; editor" gives "admin" and "editor", and an empty string
     * gives no roles, which yields true.
     */
    public boolean addUserRoles(String rolesString, User user) {
        final List<String> userRolesList = new ArrayList<String>();
        StringTool.tokenize(rolesString, ";");
        final StringTokenizer st = new StringTokenizer(rolesString, ";");
        String role;
        while (st.hasMoreTokens()) {
            role = st.nextToken().trim();
            userRolesList.add(role);
        }
        return addUserRoles( userRolesList, user );
    }

    /**
     * Every recorded condition must accept the user; the loop stops at the first one that fails,
     * and no conditions means true.
     */
    public boolean checkUserRoles(User user) {
        boolean result = true; // default is true.
        if (userRoles.isEmpty()) {
            return result;
        }
        UserRoleCondition urc;
        for (int i = 0; result && (i < userRoles.size()); i++) {
            urc = userRoles.get(i);
            result = urc.checkUser(user);
        }
        return result;
    }

    public List<UserRoleCondition> getUserRoles() {
        return userRoles;
    }

    public void setUserRoles(List<UserRoleCondition> userRoles) {
        this.userRoles = userRoles;
    }

    @Override
    public DocumentRequestProtocol acceptVisitor(de.elvotec.dbaccess.helper.Visitor visitor) {
        // The cast requires an XmlViewableVisitor; any other Visitor makes it throw
        // ClassCastException.
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return (DocumentRequestProtocol) viewableVisitor.visitDocumentRequestProtocol(this);
    }

    public String getName() {
        return "";
    }

    private void handleUserAttributeCondition(AttributeDependency dependency) {
        
        NameBean bean = null;
        // Only these five dependency types have a name bean here; any other type, such as RDEID,
        // leaves the bean null and its active flag unchanged.
        switch(dependency.getDependencyType()) {
            case UAC:
                UserAttributeCondition attributeDependency = (UserAttributeCondition) dependency;
                bean = attributeDependency.getNameBean();
                break;
            case CONDITION:
                ConditionAttributeDependency attributeDependency2 = (ConditionAttributeDependency) dependency;
                bean = attributeDependency2.getNameBean();
                break;
            case DELETE:
                DeleteAttributeDependency attributeDependency3 = (DeleteAttributeDependency) dependency;
                bean = attributeDependency3.getNameBean();
                break;
            case REMOVE:
                RemoveAttributeDependency attributeDependency4 = (RemoveAttributeDependency) dependency;
                bean = attributeDependency4.getNameBean();
                break;
            case WRITE:
                WriteAttributeDependency attributeDependency5 = (WriteAttributeDependency) dependency;
                bean = attributeDependency5.getNameBean();
                break;
        }

        if(bean != null) {
            // Request and session dependencies are deactivated only for the listed raw names,
            // while context and RDE id dependencies are always deactivated.
            switch(bean.getSource()) {
                case REQUEST:
                    // Request == UAC
                    if(INACTIVE_REQUEST_UAC.contains(bean.getRawAttributeName())) {
                        dependency.setActive(false);
                    }
                    break;
                case SESSION:
                    // Session == UAC
                    if(INACTIVE_SESSION_UAC.contains(bean.getRawAttributeName())) {
                        dependency.setActive(false);
                    }
                    break;
                case CONTEXT:
                    //Context == UAC
                    dependency.setActive(false);
                    break;
                case RDE_ID:
                    //RdeId == UAC
                    dependency.setActive(false);
                // The RDE_ID case falls into this default, which does nothing more.
                default:
                    // do nothing
                    break;
            }
        }
    }

    public List<String> getTrackContentXml() {
        return trackContentXML;
    }

    public boolean getFlushCookies() {
        return flushCookies;
    }

    public Document getDebugDocument() {
        return debugDocument;
    }

    public void setDebugDocument(Document debugDocument) {
        this.debugDocument = debugDocument;
    }

    public Element getCurrentDebugElement() {
        return currentDebugElement;
    }

    public void setCurrentDebugElement(Element currentDebugElement) {
        this.currentDebugElement = currentDebugElement;
    }

    public int getDynamentCount() {
        return dynamentCount;
    }

    public void incDynamentCount() {
        dynamentCount++;
    }

    /**
     * Sections are appended in this order: include names, attribute conditions, portlet
     * dependencies, XSL parameters, content actions and user roles.
     */
    public void appendReportAsHtml(StringBuilder buffer, CisResourceBundle rsrc) {
        DisplayCacheHelper.appendIncludeNamesAsHtml(this, buffer, rsrc);
        DisplayCacheHelper.appendUACsAsHtml(this, buffer, rsrc);
        DisplayCacheHelper.appendPortletDependenciesAsHtml(this, buffer, rsrc);
        DisplayCacheHelper.appendXslParameterAsHtml(this, buffer, rsrc);
        DisplayCacheHelper.appendContentActionsAsHtml(this, buffer, rsrc);
        DisplayCacheHelper.appendUserRolesAsHtml(this, buffer, rsrc);
    }

    /**
     * For RDEID dependencies only: a repeated id is removed, and so is an entry whose nested
     * protocol has this protocol's owner. Any other entry with nested dependencies has its id
     * recorded and that protocol's data merged in. Entries with null nested dependencies stay, and
     * their id is not recorded.
     */
    public void normalizeAttributeDependencies() {
        Collection<Integer> rdeIds = new HashSet<Integer>();
        for (Iterator<LinkedEntryList.LinkedEntry<AttributeDependency>> it = attributeDependencies.iterator(); it.hasNext();) {
            LinkedEntryList.LinkedEntry<AttributeDependency> entry = it.next();
            AttributeDependency attributeDependency = entry.getEntry();
            if (attributeDependency.getDependencyType() == AttributeDependency.DependencyType.RDEID) {
                if (rdeIds.contains(attributeDependency.getId())) {
                    // Removal goes through the iterator so the scan can go on through the rest of
                    // the list.
                    it.remove();
                } else {
                    RdeIdDependencies rdeIdDependencies = (RdeIdDependencies) attributeDependency;
                    if (rdeIdDependencies.getDependencies() != null) {
                        if (getOwner() == rdeIdDependencies.getDependencies().getOwner()) {
                            it.remove();
                        } else {
                            rdeIds.add(attributeDependency.getId());
                            // Through the cast in mergeRdeIdDocumentRequestProtocol, the nested
                            // dependencies must be this implementation.
                            mergeRdeIdDocumentRequestProtocol(rdeIdDependencies.getDependencies());
                        }
                    }
                }
            }
        }
    }

    @Override
    public Object getOwner() {
        return owner;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    public List<PortletDependency> getPortletDependencies() {
        return portletDependencies;
    }

    public void setPortletDependencies(List<PortletDependency> portletDependencies) {
        this.portletDependencies = portletDependencies;
    }
    
    

}
