/*
 * Converts DAO object graphs to and from namespaced XML by driving the inherited visitor traversal
 * (writeDao and readDao) through two adapters. DaoXmlOutput builds DOM elements as the traversal
 * reports daos, members, groups, entries and references, and DaoXmlInput answers the traversal's
 * read calls by walking the DOM with a stack of states. Both sides share one layout: an element
 * per dao named after its class, a child element per member, groups of entries with key and value
 * parts, is-null and index attributes, and id/refId pairs for shared objects. toXml or fromXml
 * must run first, because they set the document, visit group and current operation that element
 * creation and the adapters rely on.
 */
package de.elvotec.dbaccess.helper.imex;

import com.weldero.deliveryserver.taskqueue.api.Action;
import com.weldero.deliveryserver.taskqueue.api.Status;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.visitors.DBExternalisationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.taskqueue.TaskQueueEntry;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsHolder;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.div.BuildNumber;
import de.elvotec.idea.util.Base64;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.CommonXmlViewableVisitor;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * enables {@link DAO DAO's} to be exported to an xml format out of
 * the dao and imported from the same xml format into a dao.
 */
@de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DBXmlExternaliser extends DBExternalisationVisitor implements CommonXmlViewableVisitor{
    /**
     * name of the attribute marking a null value.
     */
    protected static final String ATTRNAME_ISNULL="is-null";

    /**
     * name of the attribute containing the referenceId of the dao.
     */
    protected static final String ATTRNAME_REFID="refId";
    /**
     * name of the attribute containing the contextId of the dao.
     */
    protected static final String ATTRNAME_ID="id";

    /**
     * Every element written gets this namespace, and DaoXmlInput rejects any element outside it
     * with IllegalArgumentException while reading.
     */
    protected static final String EXPORT_NAMESPACE="http://www.elvotec.de/rde/ns";

    /**
     * Prefix bound to the export namespace; toXml declares it on the top level element so the
     * prefix is bound when serialised.
     */
    protected static final String EXPORT_NAMESPACE_ALIAS="rde";

    /**
     * Document that every node is created in; only the toXml methods assign it, so createElement,
     * createTextNode and importNode need a prior toXml call.
     */
    protected Document doc;

    /**
     * Builds a complete export: after the nested toXml has written the dao, the top level element
     * receives the model version and the namespace declaration.
     */
    public org.w3c.dom.Element toXml(DAO dao, Document doc) {
        setVisitGroupId(8);

        if(doc==null) {
            doc=DOMHelper.newDocument();
        }//end if
        this.doc=doc;

        // createBase yields null here, so the first dao element written becomes the root;
        // subclasses can return a wrapping element instead.
        Element toplevelElement=createBase(dao);

        toXml(dao, toplevelElement, doc);

        // The base is read back from the output instead of reused, because DaoXmlOutput.startDao
        // replaces a null base with the first dao element it writes.
        toplevelElement=((DaoXmlOutput)out).getBase();
        toplevelElement.setAttribute("model-version",
                BuildNumber.getVERSION_OF_GENERATED_DB_FILES());

        // Declaring xmlns:rde on the root binds the prefix used by every element that
        // createElement made.
        toplevelElement.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                XMLConstants.XMLNS_ATTRIBUTE+':'+EXPORT_NAMESPACE_ALIAS, EXPORT_NAMESPACE);

        return toplevelElement;
    }

        /**
     * {@inheritDoc}
     */
    public void toXml(DAO dao, org.w3c.dom.Element base, Document doc) {
        // The output has to be registered through setCurrentOperation before writeDao, since the
        // traversal writes through it.
        setVisitGroupId(8);

        this.doc=doc;

        DaoXmlOutput out=(DaoXmlOutput)createOutput();
        out.setBase(base);

        setCurrentOperation(2, null, out);

        writeDao(dao, -1, -1);
    }

    /**
     * {@inheritDoc}
     */
    public void fromXml(DAO daoToFill, org.w3c.dom.Element element) throws DaoImportXmlTransformerException {
        // Stores the target dao before the single-argument fromXml runs; that method's return
        // value is dropped here.
        setVisitGroupId(1);

        this.daoToFill=daoToFill;
        fromXml(element);
     }

    /**
     * {@inheritDoc}
     */
     public <T extends DAO> T fromXml(org.w3c.dom.Element element) throws DaoImportXmlTransformerException {
        // Steps run in this order: normalise and upgrade the XML, narrow it with extractBase, then
        // let readDao pull values through a DaoXmlInput whose state stack starts at the resulting
        // element.
        setVisitGroupId(1);

        //normalize element's childNodes
        DOMHelper.removeElementContentWhitespace(element);

        //transform xml to newest version
        element=DaoImportXmlTransformerRegistry.transformTo(element, BuildNumber.getVERSION_OF_GENERATED_DB_FILES());

        element=extractBase(element);

        DaoXmlInput in=(DaoXmlInput)createInput();
        in.setBase(element);

        setCurrentOperation(1, in, null);

        // The cast to T is unchecked, so a type mismatch only shows as ClassCastException where
        // the caller assigns the result.
        return (T)readDao(-1, -1);
    }

    /**
     * returns the base of the xml-tree when reading and deserialising xml.
     * the base given with importXml is stripped off from unwanted structures,
     * before reading the actual dao's out of its structure.<br />
     * this method enables classes to tell the reader where exactly to read the
     * daos and it enables chaining several daoMaps with simple wrapping root-elements.
     *
     * @param base the surrounding element, containing 1..n dao-elements
     *
     * @return the daoBase
     */
    protected Element extractBase(Element base) {
        // Hook for subclasses; here the given element is itself treated as the dao element.
        return base;
    }

    public int getVisitorDefaultGroup() {
        return 12;
    }

    protected DaoOutput createOutput() {
        return new DaoXmlOutput();
    }

    protected DaoInput createInput() {
        return new DaoXmlInput();
    }

    /**
     * @param dao DAO
     * @return {@link org.w3c.dom.Element Element}
     */
    protected org.w3c.dom.Element createBase(DAO dao) {
        // Hook for subclasses; returning null makes the first written dao the top level element.
        return null;
    }

    public org.w3c.dom.Element createElement(String name) {
        // The qualified name is the prefix plus the local name, for example "order" becomes
        // "rde:order"; readDaoId and readMemberId match on the local name only.
        return doc.createElementNS(EXPORT_NAMESPACE, EXPORT_NAMESPACE_ALIAS+':'+name);
    }

    protected Node createTextNode(String s, boolean cdata) {
        // DaoXmlOutput asks for CDATA for strings and chars, and plain text for numbers, booleans
        // and Base64 data.
        if(cdata) {
            return doc.createCDATASection(s);
        } else {
           return doc.createTextNode(s);
        }
    }

    protected Node importNode(Node node, boolean deep) {
        // A deep import copies nodes from another document so they can be appended to doc.
        return doc.importNode(node, deep);
    }

    @Override
    protected void writeAttributechilds(Attribute value) {
        // Children are written inside group 17; an empty list marks that group element is-null
        // instead, which DaoXmlInput.startGroup reads back as -1.
        out.startGroup(17);
        if(value.childsIsEmpty()){
            out.writeNULL();
        }else{
            // Only children whose getCisAutomatic is false are exported.
            for (Iterator<Attribute> iter = value.childsIterator(); iter.hasNext();) {
                Attribute attr = iter.next();
                if(!attr.getCisAutomatic() && !attr.getCisAutomatic()) {
                    writeDao(attr, 18, 17);
                }//end if
            }//end for
        }//end else
        out.endGroup();
    }

    @Override
    protected void writeTaskQueueEntry(TaskQueueEntry value, long[] visitConfig) {
        // The superclass writes the regular members first; status and action are added after them.
        super.writeTaskQueueEntry(value, visitConfig);
        final Status status = value.getStatus();
        if (status!=null) {
            // The status is stored by its enum constant name under member 5; a null status writes
            // nothing.
            out.writeString(5, status.name());
        }
        final Action action = value.getAction();
        if (action!=null) {
            //the wrapped document handles null bytes during marshalling
            final org.w3c.dom.Element gNode = out.createElement("action");
            // The action XML is created in the owner document of the new element, so it can be
            // appended without importing.
            gNode.appendChild(XmlConvertableHelper.toXmlNode(action, NullHandlerDocumentWrapper.decorateNullHandler(gNode.getOwnerDocument())));
            out.appendElement(gNode);
        }
    }

    @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
    protected static class DaoXmlInput implements DaoInput {
        private static final int STATE_DAO=0;
        private static final int STATE_MEMBER_LIST=1;
        private static final int STATE_MEMBER=2;
        private static final int STATE_GROUP=3;
        private static final int STATE_CONTEXTID=4;

        /**
         * The head of the deque is the innermost state; push, peek and pop all work on it.
         */
        private final Deque<State> stateStack=new ArrayDeque<State>();
        /**
         * Counts down from -1 so that every dao element without an id attribute gets its own
         * negative context id.
         */
        private int unknownContextId=-1;

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        interface State {
            int getId();
        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static abstract class BaseState implements State {
            org.w3c.dom.Element element;
        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static abstract class StateList extends BaseState {
            NodeList list;
            int index;
        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static class StateDao extends BaseState {
            int daoId;

            @Override
            public int getId() {
                return STATE_DAO;
            }
        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static class StateMemberList extends StateList {
            int daoId;

            @Override
            public int getId() {
                return STATE_MEMBER_LIST;
            }

        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static class StateGroup extends StateList {

            @Override
            public int getId() {
                return STATE_GROUP;
            }

        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static class StateMember extends BaseState {
            @Override
            public int getId() {
                return STATE_MEMBER;
            }
        }

        @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
        static class StateContextId {
            int contextId;

            public int getId() {
                return STATE_CONTEXTID;
            }
        }

        public DaoXmlInput() {
        }

        /**
         * The base element becomes the first dao state; a null base fails at once.
         */
        public void setBase(org.w3c.dom.Element base) {
            if(base==null) {
                throw new NullPointerException();
            }//end if
            StateDao stateDao=new StateDao();
            stateDao.element=base;
            stateStack.push(stateDao);
        }

        /**
         * Pops states until one with the wanted id is on top and returns it without removing it;
         * with MEMBER over MEMBER_LIST over DAO, findState(STATE_DAO) discards two states. Running
         * out of states gives IllegalStateException.
         */
        protected State findState(int stateId) {
            if(stateStack.isEmpty()) {
                throw new IllegalStateException();
            }
            State result=stateStack.peek();
            while(result.getId()!=stateId) {
                stateStack.pop();
                if(stateStack.isEmpty()) {
                    throw new IllegalStateException();
                }
                result=stateStack.peek();
            }//end while
            return result;
        }

        public Element currentElement() {
            // Every State implementation in this class extends BaseState, so the cast holds for
            // any state on the stack.
            BaseState currentState=(BaseState)stateStack.peek();
            return currentState.element;
        }

        /**
         * Skips non-element children and selects the next element, leaving index just after it;
         * element stays null once the list is used up.
         */
        public void stepInGroup(StateGroup group){
            group.element=null;
            while(group.index<group.list.getLength()){
                Node node=group.list.item(group.index++);
                if(node instanceof org.w3c.dom.Element) {
                    group.element=(org.w3c.dom.Element)node;
                    break;
                }//end if
            }//end while
        }

        public int readDaoId() {
            // Opens a dao state from the current position: from a member the dao is its first
            // child element, from a group it is the next group element. Returns -1 for a missing
            // dao element, -2 for a reference, -3 when a group has no further items, and otherwise
            // the dao type id from the local name.
            State current=stateStack.peek();
            if(current.getId()==STATE_MEMBER) {
                stateStack.pop();
                org.w3c.dom.Element daoElement=null;
                NodeList childNodes=((StateMember)current).element.getChildNodes();
                for(int i=0; i<childNodes.getLength(); i++) {
                    Node node=childNodes.item(i);
                    if(node instanceof org.w3c.dom.Element) {
                        daoElement=(org.w3c.dom.Element)node;
                        break;
                    }//end if
                }//end for
                StateDao stateDao=new StateDao();
                stateDao.element=daoElement;
                stateStack.push(stateDao);
            } else if(current.getId()==STATE_GROUP) {
                StateGroup group=(StateGroup)current;
                stepInGroup(group);
                if(group.element==null) {
                    //group stepped away
                    stateStack.pop();
                    return -3;
                }//end if
                StateDao stateDao=new StateDao();
                stateDao.element=group.element;
                stateStack.push(stateDao);
            }//end else

            StateDao state=(StateDao)findState(STATE_DAO);

            if(state.element==null) {
                //no more daos
                stateStack.pop();
                return -1;
            }
            // A reference element carries refId instead of content; its state is popped at once
            // because it has no members to read.
            String refId=state.element.getAttribute(ATTRNAME_REFID);
            if(refId.length()>0) {
                // Kept for the next readContextId call, which returns it once.
                returnRefId=Integer.valueOf(refId);
                state.daoId=returnRefId;
                stateStack.pop();
                return -2;
            }

            String namespaceURI=state.element.getNamespaceURI();
            if(!EXPORT_NAMESPACE.equals(namespaceURI)) {
                throw new IllegalArgumentException("can not import from unknown namespaceURI '"+namespaceURI+'\'');
            }//end if
            String localName=state.element.getLocalName();
            state.daoId=daoNameToId(localName);
            return state.daoId;
        }

        protected int daoNameToId(String name) {
            return DAOHelper.daoNameToId(name);
        }

        private int returnRefId=-1;

        /**
         * A pending refId from readDaoId is returned once; the finally block resets it to -1 after
         * the return value is taken, so the following call reads attributes again.
         */
        public int readContextId() {
            if(returnRefId!=-1) {
                try {
                    return returnRefId;
                } finally {
                    returnRefId=-1;
                }//end finally
            }//end if

            // For a defined dao the id attribute is returned, matching the refId that references
            // to it carry; elements that were never referenced have no id and get -1, -2, -3 and
            // so on from unknownContextId.
            StateDao state=(StateDao)findState(STATE_DAO);
            String refId=state.element.getAttribute(ATTRNAME_REFID);
            if(refId.length()>0) {
                return Integer.valueOf(refId);
            }

            String id=state.element.getAttribute(ATTRNAME_ID);
            if(id.length()==0) {
                return unknownContextId--;
            }else {
                return Integer.valueOf(id);
            }//end else
        }

        /**
         * Moves to the next member element of the current dao. The first call after readDaoId
         * replaces the dao state with a member list over the dao's children; later calls reach
         * that list through findState, which drops the previous member and any group opened under
         * it.
         */
        public int readMemberId() {
            State current=stateStack.peek();
            if(current.getId()==STATE_DAO) {
                stateStack.pop();
                StateMemberList ml=new StateMemberList();
                ml.index=0;
                ml.list=((StateDao)current).element.getChildNodes();
                ml.daoId=((StateDao)current).daoId;
                stateStack.push(ml);
            }//end if

            StateMember member=null;
            StateMemberList ml=(StateMemberList)findState(STATE_MEMBER_LIST);
            // Text and other non-element children are skipped.
            while(ml.index<ml.list.getLength()) {
                Node node=ml.list.item(ml.index++);
                if(node instanceof org.w3c.dom.Element) {
                    member=new StateMember();
                    member.element=(org.w3c.dom.Element)node;
                    stateStack.push(member);
                    break;
                }//end if
            }//end while
            int memberId=-3;

            if(member!=null) {
                String namespaceURI=member.element.getNamespaceURI();
                if(!EXPORT_NAMESPACE.equals(namespaceURI)) {
                    throw new IllegalArgumentException("can not import from unknown namespaceURI '"+namespaceURI+'\'');
                }//end if
                String localName=member.element.getLocalName();
                // A name unknown for this dao type makes memberNameToId throw; that member is
                // dropped and the next one tried recursively, so elements for unknown fields are
                // ignored.
                try {
                    memberId=memberNameToId(ml.daoId, localName);
                } catch (IllegalArgumentException ex) {
                    //maybe the next one is known...
                    stateStack.pop();
                    return readMemberId();
                }//end catch
            }//end if

            // -3 means no further member; popping removes the member list and ends this dao's
            // members.
            if(memberId==-3) {
                stateStack.pop();
            }//end if

            return memberId;
        }

        protected int memberNameToId(int daoId, String name) {
            return DAOHelper.memberNameToId(daoId, name);
        }

        /**
         * Peeks at the next group element without moving group.index, so the following startEntry
         * or read still finds it; returns -3 and pops the group when none is left. A missing index
         * attribute gives 0, as for an entry written without writeIndex.
         */
        public int readIndex() {
            StateGroup group=(StateGroup)findState(STATE_GROUP);
            org.w3c.dom.Element nextGroupElement=null;
            for(int index=group.index; index<group.list.getLength(); index++) {
                Node node=group.list.item(index);
                if(node instanceof org.w3c.dom.Element) {
                    nextGroupElement=(org.w3c.dom.Element)node;
                    break;
                }
            }
            if(nextGroupElement==null) {
                stateStack.pop();
                return -3;
            }
            String index=nextGroupElement.getAttribute("index");
            if(index.length()==0) {
                return 0;
            } else {
                return Integer.valueOf(index);
            }
        }

        /**
         * A member marked is-null returns -1 and opens no group; its state stays until findState
         * pops it. Otherwise the member's children become a group and 0 is returned.
         */
        public int startGroup() {
            StateMember member=(StateMember)findState(STATE_MEMBER);
            String isNull=member.element.getAttribute(ATTRNAME_ISNULL);
            if("true".equals(isNull)) {
                return -1;
            }
            StateGroup group=new StateGroup();
            group.list=member.element.getChildNodes();
            group.index=0;
            stateStack.push(group);
            return 0;
        }

        /**
         * Selects the next entry element and prepares its parts so the key is read first: the
         * value state is pushed before the key member, leaving the key on top.
         */
        public int startEntry() {
            StateGroup group=(StateGroup)findState(STATE_GROUP);
            group.element=null;
            while(group.index<group.list.getLength()) {
                Node node=group.list.item(group.index++);
                if(node instanceof org.w3c.dom.Element) {
                    group.element=(org.w3c.dom.Element)node;
                    break;
                }//end if
            }//end while
            if(group.element==null) {
                //no existing entry
                stateStack.pop();
                return -3;
            }//end if
            //locate key/values path
            NodeList childNodes=group.element.getChildNodes();
            int keyNodeIndex=-1;
            int valueNodeIndex=-1;
            boolean valueNode=false;
            // The scan stops once both parts are found. A child named "key" is the key; any other
            // element is the value, read as a member if named "value" and otherwise as a dao
            // element, as when the entry value was written by startDao.
            for(int i=0; (keyNodeIndex==-1 || valueNodeIndex==-1) && i<childNodes.getLength(); i++) {
                Node node=childNodes.item(i);
                if(node instanceof org.w3c.dom.Element) {
                    String namespaceURI=node.getNamespaceURI();
                    if(!EXPORT_NAMESPACE.equals(namespaceURI)) {
                        throw new IllegalArgumentException("can not import from unknown namespaceURI '"+namespaceURI+'\'');
                    }//end if
                    String localName=node.getLocalName();
                    if("key".equals(localName)) {
                        keyNodeIndex=i;
                    }else{
                        valueNode="value".equals(localName);
                        valueNodeIndex=i;
                    }//end else
                }//end if
            }//end for

            // An entry needs both a key child and a value child.
            if(keyNodeIndex==-1 || valueNodeIndex==-1) {
                throw new RuntimeException("entry: key or value expected");
            }//end if
            if(valueNode) {
                StateMember member=new StateMember();
                member.element=(org.w3c.dom.Element)childNodes.item(valueNodeIndex);
                stateStack.push(member);
            }else {
                StateDao dao=new StateDao();
                dao.element=(org.w3c.dom.Element)childNodes.item(valueNodeIndex);
                stateStack.push(dao);
            }//end else
            StateMember member=new StateMember();
            member.element=(org.w3c.dom.Element)childNodes.item(keyNodeIndex);
            stateStack.push(member);
            return 0;
        }

        /**
         * Reverses DaoXmlOutput.writeBytes: the member text is Base64 decoded, and an is-null
         * member gives null.
         */
        public byte[] readBytes() {
            String string=readString();
            if(string==null) {
                return null;
            }
            Base64 encoder=new Base64();
            encoder.setEncoded(string);
            return encoder.getDecoded();
        }

        public char[] readChars() {
            String string=readString();
            return string==null ? null : string.toCharArray();
        }

        /**
         * An is-null member returns null without being popped; the next findState removes it.
         */
        public String readString() {
            prepareMember();
            StateMember member=(StateMember)findState(STATE_MEMBER);
            String isNull=member.element.getAttribute(ATTRNAME_ISNULL);
            if("true".equals(isNull)) {
                return null;
            }
            String result=DOMHelper.getTextValuesFromElement(member.element, false);
            stateStack.pop();
            return result;
        }

        /**
         * Returns the member element itself, not its content.
         */
        public org.w3c.dom.Element readElement() {
            prepareMember();
            StateMember member=(StateMember)findState(STATE_MEMBER);
            stateStack.pop();
            return member.element;
        }

        /**
         * Inside a group the next element becomes a member state, so collection items stored as
         * plain group children are read like members.
         */
        public void prepareMember() {
            State current=stateStack.peek();
            if(current.getId()==STATE_GROUP) {
                StateGroup group=(StateGroup)current;
                stepInGroup(group);
                StateMember member=new StateMember();
                member.element=group.element;
                stateStack.push(member);
            }//end if
        }

        /**
         * Returns the children of the member element, the nodes that writeNodeList wrapped.
         */
        public NodeList readNodeList() {
            prepareMember();
            StateMember member=(StateMember)findState(STATE_MEMBER);
            stateStack.pop();
            return member.element.getChildNodes();
        }

        /**
         * Boolean.valueOf gives false for null and for anything other than "true", ignoring case.
         */
        public boolean readBoolean() {
            return Boolean.valueOf(readString());
        }

        /**
         * Pairs with writeByte, which stores one byte as Base64.
         */
        public byte readByte() {
            return readBytes()[0];
        }

        public short readShort() {
            return Short.valueOf(readString());
        }

        public char readChar() {
            return readString().charAt(0);
        }

        /**
         * The numeric reads pass the member text to BasicStringTool with 0 as second argument.
         */
        public int readInt() {
            return BasicStringTool.toInt(readString(), 0);
        }

        public Integer readInteger() {
            return BasicStringTool.toInt(readString(), 0);
        }

        public long readLong() {
            return BasicStringTool.toLong(readString(), 0);
        }

        public float readFloat() {
            return BasicStringTool.toFloat(readString(), 0);
        }

        public double readDouble() {
            return BasicStringTool.toDouble(readString(), 0);
        }

    }

    @de.elvotec.common.revision.RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
    protected class DaoXmlOutput implements DaoOutput {
        /**
         * no index operation was called or it was already used.
         */
        private static final int NO_INDEX=-9;

        protected Element base;
        protected Element current;
        /**
         * Type of the dao being written, used to name its members; daoIdStack restores the outer
         * type when a nested dao ends.
         */
        protected int daoId=-1;
        /**
         * Next id to give a referenced element, starting at 0.
         */
        private int usedIds=0;
        private int addIndex=NO_INDEX;
        private final Deque<Integer> daoIdStack=new ArrayDeque<Integer>();
        /**
         * Maps each written dao's context id to its element so that later references can mark it.
         */
        private final Map<Integer, Element> contextMap=new HashMap<Integer, Element>();

        public DaoXmlOutput() {
        }

        /**
         * Allowed once; a second call fails with IllegalStateException.
         */
        public void setBase(Element base) {
            if(this.base!=null) {
                throw new IllegalStateException();
            }//end if
            this.base=base;
            this.current=base;
        }

        public Element getBase() {
            return base;
        }

        public void startDao(int daoId, int contextId) {
            String name=daoIdToName(daoId);

            // The outer dao type is saved so endDao can restore it for naming the outer dao's
            // remaining members.
            daoIdStack.push(this.daoId);
            this.daoId=daoId;

            Element dao=createElement(name);

            // Recorded so writeREFERENCE can later put an id on this element.
            contextMap.put(contextId, dao);
            addIndex(dao);
            // Without a base the first dao becomes the root and has no parent to be appended to.
            if(base==null) {
                //top level dao
                base=dao;
            }//end if
            if(current!=null) {
                current.appendChild(dao);
            }//end if
            current=dao;
        }

        /**
         * adds an index attributes to the element, if possible
         * @param element the element to add the index to
         */
        private void addIndex(org.w3c.dom.Element element) {
            // Example: writeIndex(2) followed by writeInt gives that element index="2"; the index
            // is then cleared so the next element gets none.
            if(addIndex!=NO_INDEX) {
                element.setAttribute("index", Integer.toString(addIndex));
            }//end if
            addIndex=NO_INDEX;
        }

        protected String daoIdToName(int daoId) {
            return DAOHelper.idToShortDaoClassName(daoId);
        }

        /**
         * Writes a reference to a dao started earlier in this output; the referenced element is
         * found in contextMap by its context id.
         */
        public void writeREFERENCE(int daoId, int contextId) {
            String name=daoIdToName(daoId);
            Element dao=createElement(name);

            //reference contextId (an element referenced before keeps its id)
            Element refElem=contextMap.get(contextId);
            // Example: the first reference to context 42 finds no id on its element, takes usedIds
            // 0 and writes id="0" there and refId="0" here; a later reference to 42 reuses 0, and
            // a reference to another context gets 1.
            String usedId=refElem.getAttribute(ATTRNAME_ID);

            //add referenceId
            int id=usedId.length()>0 ? Integer.parseInt(usedId) : usedIds++;
            dao.setAttribute(ATTRNAME_REFID, Integer.toString(id));
            addIndex(dao);

            current.appendChild(dao);

            refElem.setAttribute(ATTRNAME_ID, Integer.toString(id));
        }

        public void writeNULL() {
            // Marks the current element, such as a group or dao just started, rather than writing
            // a child.
            current.setAttribute(ATTRNAME_ISNULL, "true");
        }

        public void writeIndex(int index) {
            // Applies only to the next element created by startDao, writeREFERENCE, startEntry or
            // a scalar write.
            addIndex=index;
        }

        public void startGroup(int memberId) {
            String name=memberIdToName(memberId);

            Element group=createElement(name);
            current.appendChild(group);
            current=group;
        }

        public void startEntry() {
            // Entries take the pending index, which DaoXmlInput.readIndex reads back.
            Element entry=createElement("entry");
            addIndex(entry);
            current.appendChild(entry);
            current=entry;
        }

        public void endEntry() {
            current=(Element)current.getParentNode();
        }

        public void endDao() {
            current=(Element)current.getParentNode();
            // Restores the type saved by startDao.
            daoId=daoIdStack.pop();
        }

        public void endGroup() {
            current=(Element)current.getParentNode();
        }

        public void writeBytes(int memberId, byte[] b) {
            // Bytes are stored as Base64 text without CDATA; null becomes an is-null element.
            if(b==null) {
                writeString(memberId, null, false);
            } else {
                Base64 encoder=new Base64();
                encoder.setDecoded(b);
                writeString(memberId, encoder.getEncoded(), false);
            }
        }

        public void writeChars(int memberId, char[] c) {
             // Chars use CDATA, like writeString.
             if(c==null) {
                writeString(memberId, null, true);
            } else {
                writeString(memberId, new String(c), true);
            }
        }

        public void writeString(int memberId, String s) {
            writeString(memberId, s, true);
        }

        /**
         * Shared by all scalar writers: one element per member holding text or CDATA, or an
         * is-null attribute for null.
         */
        private void writeString(int memberId, String s, boolean cdata) {
            String name=memberIdToName(memberId);
            Element value=createElement(name);
            if(s==null) {
                value.setAttribute(ATTRNAME_ISNULL, "true");
            }else {
                value.appendChild(createTextNode(s, cdata));
            }//end else
            addIndex(value);
            current.appendChild(value);
        }

        protected String memberIdToName(int memberId) {
            // -1 and -2 name the key and value of a map entry; DaoXmlInput.startEntry looks for
            // exactly these names.
            if(memberId==-2) {
                return "value";
            }
            if(memberId==-1) {
                return "key";
            }
            // Other ids are field names of the current dao type, so startDao must already have set
            // daoId.
            return DAOHelper.fieldName(daoId, memberId);
        }

        public void writeBoolean(int memberId, boolean v) {
            writeString(memberId, Boolean.toString(v), false);
        }

        public void writeElement(int memberId, Element xml) {
            String name=memberIdToName(memberId);
            Element value=createElement(name);

            // xml is appended without importing, so it must belong to the same document as doc,
            // since DOM rejects nodes from another document; no index or is-null is written here.
            value.appendChild(xml);
            current.appendChild(value);
        }

        public void appendElement(Element xml) {
            current.appendChild(xml);
        }

        public void writeNodeList(int memberId, NodeList nl) {
            String name=memberIdToName(memberId);
            Element value=createElement(name);
            for(int i=0; i<nl.getLength(); i++) {
                // Each node is deep-imported, so the list may come from another document.
                value.appendChild(importNode(nl.item(i), true));
            }//end for

            current.appendChild(value);
        }

        public void writeByte(int memberId, byte v) {
            // A single byte is Base64 encoded to match readByte.
            Base64 encoder=new Base64();
            encoder.setDecoded(new byte[] {v});
            writeString(memberId, encoder.getEncoded(), false);
        }

        public void writeShort(int memberId, short v) {
            writeString(memberId, Short.toString(v), false);
        }

        public void writeChar(int memberId, char v) {
            writeString(memberId, Character.toString(v), false);
        }

        public void writeInt(int memberId, int v) {
            writeString(memberId, Integer.toString(v), false);
        }

        public void writeInteger(int memberId, Integer v) {
            writeString(memberId, (v).toString(), false);
        }

        public void writeLong(int memberId, long v) {
            writeString(memberId, Long.toString(v), false);
        }

        public void writeFloat(int memberId, float v) {
            writeString(memberId, Float.toString(v), false);
        }

        public void writeDouble(int memberId, double v) {
            writeString(memberId, Double.toString(v), false);
        }

        /**
         * {@inheritDoc}
         */
        public org.w3c.dom.Element createElement(final String name) {
            // Delegates to the outer externaliser so elements get the export namespace and its
            // document.
            return DBXmlExternaliser.this.createElement(name);
        }
    }

    /** {@inheritDoc} */
    public Object visitConstraintsHolder(ConstraintsHolder constraintsHolder) {
        // Constraint holders cannot pass through this visitor; the call always throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /** {@inheritDoc} */
    @Override
    public Object visitObjectFieldAttribute(de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute attribute) {
        // Object field attributes likewise always throw here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
