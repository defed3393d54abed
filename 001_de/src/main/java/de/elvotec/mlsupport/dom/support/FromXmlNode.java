/*
 * Builds objects from DOM elements during import. The element's tag name picks the object, and
 * then double dispatch fills it: the object calls back the visit method for its own type on this
 * visitor. Only two kinds are filled here. DAOs are handed, together with the element's parent, to
 * DBXmlExternaliser. ImexMeta is filled by walking its child elements in order and mapping each
 * tag name to a setter. visitMessage does nothing and every other visit method throws. The current
 * destination, the current element (which is also the walk cursor) and a descent flag are
 * unsynchronized instance state, so one instance serves one conversion at a time and nested calls
 * save and restore the pair.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.cluster.ClusterNode;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrTarget;
import de.elvotec.dbaccess.fattr.FAttrTarget1;
import de.elvotec.dbaccess.fattr.FAttrTarget2;
import de.elvotec.dbaccess.fattr.FAttrTarget3;
import de.elvotec.dbaccess.fattr.FAttrTarget4;
import de.elvotec.dbaccess.fattr.FAttrTarget5;
import de.elvotec.dbaccess.fattr.FAttrTarget6;
import de.elvotec.dbaccess.fattr.FAttrTarget7;
import de.elvotec.dbaccess.fattr.FAttrTarget8;
import de.elvotec.dbaccess.fattr.FAttrTargetOld;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics1;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics2;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics3;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics4;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics5;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics6;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics7;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics8;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOFactory;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.imex.DBXmlExternaliser;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfo;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.binding.ObjectBinding;
import de.elvotec.dbaccess.idea.bb.email.Email;
import de.elvotec.dbaccess.idea.bb.email.EmailAttachment;
import de.elvotec.dbaccess.idea.bb.email.Recipient;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.pam.PamRelation;
import de.elvotec.dbaccess.idea.bb.rights.roles.Role;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.idea.bb.user.PWDigest;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.license.License;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.staging.ImexInfo;
import de.elvotec.dbaccess.idea.staging.ImexInfoReportPart;
import de.elvotec.dbaccess.idea.version.ChangeSet;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.idea.version.PartId;
import de.elvotec.dbaccess.idea.version.UniqueUrn;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.taskqueue.TaskQueueEntry;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentChangeInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.dbaccess.xmaps.db.ImportReferenceList;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.dbaccess.xmaps.searchengine.LastId;
import de.elvotec.dbaccess.xmaps.searchengine.SearchEngineAlias;
import de.elvotec.idea.bb.db.ImexMeta;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts an XML element into an XmlConvertable object.
 */
@RevisionInfo(revision = "$Revision: 68018 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FromXmlNode implements XmlConvertableHelper.FromXml, XmlViewableVisitor, XmlConvertableConstants {

    /**
     * Shared logger, used by createObject to record tag names that cannot be mapped to an object.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Destination of the conversion in progress. fromXmlNode saves and swaps it around each
     * dispatch, but the visit methods work on the value they receive instead.
     */
    private XmlConvertable dest;
    /**
     * Element of the conversion in progress. hasMoreChilds moves it forward onto each child
     * element in turn, so getMemberName and getSrc read whichever child it points at, and after a
     * member loop ends it is null.
     */
    private Element src;

    /**
     * Creates the object from the tag name and fails with IllegalArgumentException "unknown class"
     * when createObject gives null. It then fills the object through the two-argument overload and
     * returns it, so the element whose name chose the type is also the node whose contents are
     * read.
     */
    @Override
    public XmlConvertable fromXmlNode(Element src) {
        XmlConvertable result = createObject(src);

        if (result == null) {
            throw new IllegalArgumentException("unknown class");
        }

        fromXmlNode(result, src);
        return result;
    }

    /**
     * Fills an existing object by setting dest and src and calling acceptVisitor, which routes
     * back to the visit method for the object's type. The previous pair is captured first, so a
     * visit method that converts a nested element on this same instance gets the outer pair back
     * afterwards. The restore runs only when an outer destination existed, so after an outermost
     * ImexMeta call src is left null by the member walk.
     */
    @Override
    public void fromXmlNode(XmlConvertable dest, Element src) {

        XmlConvertable tmpDest = this.dest;
        Element tmpSrc = this.src;


        this.dest = dest;
        this.src = src;

        // The destination chooses the visit method. If it lands on one of the throwing methods
        // below, the exception leaves this method before the saved pair is put back.
        dest.acceptVisitor(this);

        if (tmpDest != null) {
            this.dest = tmpDest;
            this.src = tmpSrc;
        }
    }
    /**
     * Set to true at the start of each member loop so that the next hasMoreChilds call descends
     * into the element's first child instead of moving to a sibling. It starts as true.
     */
    private boolean iterateChildren = true;

    /**
     * Maps the tag name to a new, empty object. The fixed name rde-idea:meta yields an ImexMeta;
     * any other name is treated as a DAO class name, turned into an id and instantiated by
     * DAOFactory. A created DAO that is not an XmlConvertable makes the cast throw
     * ClassCastException, which is not caught here.
     */
    protected XmlConvertable createObject(Element src) {
        XmlConvertable result = null;
        String name = src.getNodeName();
        if ("rde-idea:meta".equals(name))
        {
            result = new ImexMeta();
        }
        else
        {
            try
            {
                int daoClassId = DAOHelper.daoNameToId(name);
                result = (XmlConvertable) DAOFactory.newDAO(daoClassId);
            } catch (IllegalArgumentException ex)
            {
                // IllegalArgumentException from either lookup is logged at info level with an
                // empty message and not rethrown. An unknown tag therefore surfaces as a null
                // result for direct callers, or as "unknown class" through fromXmlNode(Element).
                logLogger.info("", ex);
            }
        }
        return result;
    }

    /**
     * Tag name of the child the cursor currently points at, for example "rde-idea:mode" for a mode
     * element. It is meaningful only right after hasMoreChilds returned true.
     */
    private String getMemberName() {
        return src.getNodeName();
    }

    /**
     * Current cursor element, passed to member handlers so they read the value of the child just
     * reached.
     */
    private Element getSrc() {
        return src;
    }

    /**
     * Advances src to the next child element and reports whether one was found. For a meta element
     * holding text, mode, text, name, text: the first call skips the leading text and lands on
     * mode, the second skips text and lands on name, and the third finds only text, returns false
     * and leaves src null. Every later call then keeps returning false.
     */
    private boolean hasMoreChilds() {
        if (src != null) {  // can only iterate further if we had a successful member access before
            // iterateChildren is set back to true before each member loop. So the descent into
            // children happens on the first call of each loop, and every later call in that loop
            // steps across siblings.
            if (iterateChildren) {
                iterateChildren = false;
                src = getNextElement(src.getFirstChild());
            } else {
                src = getNextElement(src.getNextSibling());
            }
        }

        return (src != null);
    }

    /**
     * Returns the given node if it is an Element, otherwise the first Element among its following
     * siblings, or null when there is none. Text, comment and processing-instruction nodes between
     * child elements are skipped this way.
     */
    private Element getNextElement(Node next) {
        while (next != null && !(next instanceof Element)) {
            next = next.getNextSibling();
        }
        return (Element) next;
    }

    /**
     * Types reached here are viewable as XML but not convertable from it, so conversion into them
     * is rejected with ClassCastException instead of UnsupportedOperationException.
     */
    @Override
    public <T extends XmlViewable> T visitContentDisplayItem(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitDocumentRequestProtocol(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitObjectNamingService(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitPortalApplication(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitPortalApplicationCookie(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    /**
     * DAOs are not read member by member here: the whole conversion goes to DBXmlExternaliser with
     * the parent of the current element, not the element itself. The current element must
     * therefore have an Element parent. For a document's root element the parent is the Document
     * node, and the cast throws ClassCastException.
     */
    @Override
    public Object visitDAO(DAO value) {
        new DBXmlExternaliser().fromXml(value, (Element) src.getParentNode());
        return null;
    }

    @Override
    public <T extends XmlViewable> T visitPortalApplicationInstance(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitSearchEngineResult(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitUserAttributeCondition(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    @Override
    public <T extends XmlViewable> T visitWebletRequestImpl(T value) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    /**
     * Messages are accepted without reading anything: the element's contents are ignored and the
     * object stays as created.
     */
    @Override
    public <T extends XmlViewable> T visitMessage(T value) {
        return null;
    }

    /**
     * Reads the meta block by walking its child elements in document order and passing each one,
     * with its tag name, to visitImexMetaMember.
     */
    @Override
    public <T extends XmlViewable> T visitImexMeta(T value) {
        ImexMeta imexMeta = (ImexMeta) value;

        // Without this reset, a flag left false by an earlier loop would make the first
        // hasMoreChilds call step to the meta element's next sibling instead of into its children.
        iterateChildren = true;
        // The loop ends when the cursor runs out of child elements, which leaves this.src null.
        while (hasMoreChilds()) {
            visitImexMetaMember(imexMeta, getMemberName(), getSrc());
        }
        return null;
    }

    /**
     * Sets one ImexMeta property from one child element, chosen by exact tag name. Names not
     * listed here are ignored silently, including names without the rde-idea: prefix. XmlHelper
     * converts each value to int, long or string to match its setter. Because this method is
     * protected, a subclass can override it to accept further member names while keeping the walk
     * in visitImexMeta.
     */
    protected Object visitImexMetaMember(ImexMeta value, String memberName, Element src) {
        if (memberName.equals("rde-idea:mode")) {
            // The src parameter hides the field, so every handler here reads the child element
            // just reached and never moves the cursor.
            value.setMode(XmlHelper.getValueAsInt(src));
        } else if (memberName.equals("rde-idea:name")) {
            value.setName(XmlHelper.getValueAsString(src));
        } else if (memberName.equals("rde-idea:user")) {
            value.setUser(XmlHelper.getValueAsString(src));
        } else if (memberName.equals("rde-idea:export-definition-name")) {
            value.setExportDefinitionName(XmlHelper.getValueAsString(src));
        } else if (memberName.equals("rde-idea:start-time")) {
            value.setStartTime(XmlHelper.getValueAsLong(src));
        } else if (memberName.equals("rde-idea:description")) {
            value.setDescription(XmlHelper.getValueAsString(src));
        } else if (memberName.equals("rde-idea:project")) {
            value.setProject(XmlHelper.getValueAsString(src));
        } else if (memberName.equals("rde-idea:errors")) {
            value.setErrors(XmlHelper.getValueAsInt(src));
        } else if (memberName.equals("rde-idea:warnings")) {
            value.setWarnings(XmlHelper.getValueAsInt(src));
        } else if (memberName.equals("rde-idea:objects")) {
            value.setObjects(XmlHelper.getValueAsLong(src));
        } else if (memberName.equals("rde-idea:attributes")) {
            {
                // The attribute list is read from this element's own child nodes through NodeList
                // rather than through hasMoreChilds. This leaves the cursor on the
                // rde-idea:attributes element, so the outer loop continues with its next sibling.
                NodeList n = src.getChildNodes();
                int len = n.getLength();
                // Each rde-idea:attributes element gets its own new root named TOP, attached to
                // the meta before filling. An element with no element children therefore still
                // leaves an empty TOP root on the meta.
                Attribute attribute = BAO.Attribute().newAttribute("TOP");
                value.setAttributes(attribute);
                for (int j = 0; j < len; ++j) {
                    Node node = n.item(j);
                    // Whitespace and other non-element nodes are skipped. Each element child is
                    // parsed by DBXmlImEx and must come out as an Attribute, otherwise the cast
                    // throws ClassCastException.
                    if (node instanceof Element) {
                        Attribute attr = (Attribute) new DBXmlImEx().fromXml((Element) node);
                        BAO.Attribute().appendChild(attribute, attr);
                    }
                }
            }
        }
        return null;
    }

    /**
     * This conversion uses no parameters, so any value passed in is ignored.
     */
    @Override
    public void setParam(String paramName, java.lang.Object param) {
    }

    /**
     * Object field attributes are rejected the same way as the viewable-only types above, with
     * ClassCastException.
     */
    public Object visitObjectFieldAttribute(ObjectFieldAttribute attribute) {
        throw new ClassCastException("invalid class - not XmlConvertable");
    }

    /**
     * From here on, visiting a type throws UnsupportedOperationException, so calling fromXmlNode
     * with such a destination aborts the conversion. Some of these exceptions carry the message
     * "Not supported yet." and some carry none.
     */
    @Override
    public <T extends XmlViewable> T visitWebComponentData(T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends XmlViewable> T visitWebModuleData(T value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends XmlViewable> T visitCacheEntryValue(T value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T extends XmlViewable> T visitCoaCacheEntry(T coaCacheEntry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * A constraints holder cannot be built by this visitor, and the exception leaves the caller's
     * saved pair unrestored.
     */
    public Object visitConstraintsHolder(ConstraintsHolder constraintsHolder) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public <T extends XmlViewable> T visitCachedBlobChunk(T cachedBlobChunk) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T extends XmlViewable> T visitContentDataDummyParent(T contentDataDummyParent) {
        throw new UnsupportedOperationException();
    }

    /**
     * Attributes reached through their own visit method are not filled here. Attributes inside a
     * meta block are built by DBXmlImEx in visitImexMetaMember instead.
     */
    public Object visitAttribute(Attribute attribute) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeValue(AttributeValue attributeValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributes(Attributes attributes) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * BLOB contents cannot be read from an element by this visitor; the call throws before
     * anything is touched.
     */
    public Object visitBLOB(BLOB blob) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitConstraint(Constraint constraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitConstraints(Constraints constraints) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitContentChangeInfo(ContentChangeInfo changeInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitContentData(ContentData contentData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitContentGroup(ContentGroup contentGroup) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitContentImportDefinition(ContentImportDefinition contentImportDefinition) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitContentLocalizedValueSet(ContentLocalizedValueSet contentLocalizedValueSet) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrOwner(FAttrOwner attrOwner) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPamObject(PamObject pamObject) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPeriod(Period period) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitRole(Role role) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitRoles(Roles roles) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitStandardContent(StandardContent content) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTaskQueueEntry(TaskQueueEntry entry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTextContentData(TextContentData textContentData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTextData(TextData textData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Users and user groups are rejected like every other type in this run; only DAOs dispatched
     * to visitDAO and ImexMeta are filled.
     */
    public Object visitUser(User user) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitUserGroup(UserGroup group) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitXmlContentData(XmlContentData xmlContentData) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeConstraint(AttributeConstraint attributeConstraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeDeclaration(AttributeDeclaration attributeDeclaration) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeDeclarationEntry(AttributeDeclarationEntry attributeDeclarationEntry) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeImexInfo(AttributeImexInfo attributeImexInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitAttributeImportRule(AttributeImportRule attributeImportRule) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitChangeSet(ChangeSet changeSet) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitEmail(Email email) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitEmailAttachment(EmailAttachment attachment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitExportConnector(ExportConnector connector) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitExportContentDefinition(ExportContentDefinition contentDefinition) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitExpressionConstraint(ExpressionConstraint constraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Each numbered FAttrTarget variant has its own visit method and all of them throw. Supporting
     * one variant means overriding that exact method, not this one.
     */
    public Object visitFAttrTarget(FAttrTarget attrTarget) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget1(FAttrTarget1 attrTarget1) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget2(FAttrTarget2 attrTarget2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget3(FAttrTarget3 attrTarget3) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget4(FAttrTarget4 attrTarget4) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget5(FAttrTarget5 attrTarget5) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget6(FAttrTarget6 attrTarget6) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget7(FAttrTarget7 attrTarget7) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTarget8(FAttrTarget8 attrTarget8) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitFAttrTargetOld(FAttrTargetOld attrTargetOld) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitImexInfo(ImexInfo imexInfo) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitImexInfoReportPart(ImexInfoReportPart imexInfoReportPart) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitImportReferenceList(ImportReferenceList importReferenceList) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitImportTask(ImportTask importTask) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitLastId(LastId lastId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitLicense(License license) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitObjectBinding(ObjectBinding binding) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPWDigest(PWDigest pwd) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPamRelation(PamRelation pamRelation) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPartDiff(PartDiff partDiff) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitPartId(PartId partId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitRecipient(Recipient recipient) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitSearchEngineAlias(SearchEngineAlias searchEngineAlias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitStandardImportConnector(StandardImportConnector connector) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTag(Tag tag) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAggregation(TagAggregation aggregation) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAggregationRecord(TagAggregationRecord tagAggregationRecord) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignment(TagAssignment assignment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The numbered TagAssignmentStatistics variants likewise each dispatch to a separate method,
     * and all of them throw.
     */
    public Object visitTagAssignmentStatistics(TagAssignmentStatistics tagAssignmentStatistics) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics1(TagAssignmentStatistics1 tas) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics2(TagAssignmentStatistics2 tas) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics3(TagAssignmentStatistics3 tas) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics4(TagAssignmentStatistics4 assignmentStatistics4) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics5(TagAssignmentStatistics5 assignmentStatistics5) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics6(TagAssignmentStatistics6 tas) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics7(TagAssignmentStatistics7 tagAssignmentStatistics7) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagAssignmentStatistics8(TagAssignmentStatistics8 assignmentStatistics8) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitTagTarget(TagTarget tagTarget) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitUniqueUrn(UniqueUrn uniqueUrn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitUrlMapping(UrlMapping urlMapping) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitVersion(Version version) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Cluster nodes cannot be built from XML by this visitor either.
     */
    public Object visitClusterNode(ClusterNode clusterNode) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object visitUserPermissionConstraint(UserPermissionConstraint constraint) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Last of the unsupported types: a rendered site cannot be built from XML by this visitor, and
     * the call always throws.
     */
    @Override
    public <T extends XmlViewable> T visitRenderedSite(T value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
