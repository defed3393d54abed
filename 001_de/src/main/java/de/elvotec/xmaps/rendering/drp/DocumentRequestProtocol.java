/*
 * Declares the record that collects what a rendered document depended on. That covers attribute
 * dependencies and conditions with comments, user roles, a minimum leasing time, included XML and
 * XSL content, XSL parameters, named parameters, content actions, cookie flushing, a debug DOM,
 * and size and dynament counters. DocumentRequestProtocolFactory instantiates the implementation
 * by reflection. Because the interface extends Serializable, implementations must be serializable,
 * and putParam accepts only Serializable values.
 */
package de.elvotec.xmaps.rendering.drp;

import com.weldero.deliveryserver.util.LinkedEntryList;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.content.events.ContentAction;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *    This is the interface for DocumentRequestProtocol.
 */

@RevisionInfo(revision = "$Revision: 62605 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public interface DocumentRequestProtocol extends Serializable, DependencyProtocol {

    /**
     * Interface fields are implicitly public static final, so this is a shared constant, usable as
     * a parameter name.
     */
    public String CONTENT_NAME = "ContentName";


    /**
     * Returned as a LinkedEntryList; callers read each dependency through LinkedEntry.getEntry.
     */
    LinkedEntryList<AttributeDependency> getAttributeDependencies();

    long getByteSizeEstimated();

    void setProcessingInstructionReference(int processingInstructionReference);

    int getProcessingInstructionReference();

    void mergeDocumentRequestProtocol(DocumentRequestProtocol drp2);

    Serializable getParam(String paramName);

    void report(String str);

    List<PortletDependency> getPortletDependencies();

    void addAttributeDependency(AttributeDependency dependency, String comment);

    Map<String, XslParamData> getXslParameter();

    void addIncludedContentXML(String projectId, String cntId, Locale locale);

    List<IncludeContentData> getIncludedContentXML();

    List<IncludeContentData> getIncludedContentXSL();

    Document getDebugDocument();

    long getMinLeasingtime();

    void incProcessingInstructionReference();

    void addAttributeCondition(UserAttributeCondition uac, String comment);

    AttributeDependency getAttributeDependencyById(int rcId);

    boolean addUserRoles(String roleName, User rdUser);

    boolean addUserRoles(List<String> roles, User rdUser);

    void putMinLeasingtime(long minLeasingtime, String source);

    void report();

    void setCurrentDebugElement(Element currentDebugElement);

    void incDynamentCount();

    List<UserRoleCondition> getUserRoles();

    int getDocumentSize();

    void addComment(String comment);

    boolean checkUserRoles(User rdUser);

    /**
     * Redeclared as a public method with a covariant return type, because Object.clone is
     * protected and returns Object. Callers can copy a protocol without casting.
     */
    DocumentRequestProtocol clone();

    void addContentAction(ContentAction contentAction);

    /**
     * Stores a named value that getParam and getParams read back. The value must be Serializable
     * so the whole protocol stays serializable.
     */
    void putParam(String name, Serializable value);

    List<ContentAction> getContentActions();

    List<String> getTrackContentXml();

    Map<String, Serializable> getParams();

    long getCreationTime();

    String getComment();

    boolean getFlushCookies();

    String getFlushCookiesProjectId();

    String getFlushCookiesMaxAge();

    void setDebugDocument(Document debugDocument);

    void setFlushCookies(boolean flushCookies, String flushCookiesProjectId, String maxAge);

    void addXslParameter(XslParamData xslParamData);

    boolean isFlushCookies();

    void ignoreMinLeasingtime(String periodDescription);

    void addIncludedContentXSL(String projectId, String cntId, Locale locale);

    void addScheduledPeriodCondition(Period period);

    int getDynamentCount();

    void incDocumentSize(int elementSize);

    String getComment(CisResourceBundle bundle);

    void setMinLeasingtime(long minLeasingtime);

    void addAttributeCondition(UserAttributeCondition uac);

    void normalizeAttributeDependencies();

    /**
     * Sets the owner the protocol belongs to.
     */
    void setOwner(Object owner);
}
