/*
 * Converts database objects (DAOs) to and from XML for export and import. It builds on an
 * inherited XML externaliser and changes how particular object types and members are named,
 * written and read. On export, setExternalContentInfo switches content data, blobs and part diffs
 * from inline data to named references. Each reference name is recorded in a map that the caller
 * collects afterwards. On import, setDatabase supplies a database identity and transaction. With
 * them, user groups are matched by path, replaced roles and attributes are deleted, and
 * content-group children are stored as reference lists. The remaining per-member read hooks
 * rebuild attributes, event declarations, passwords and group paths from the XML.
 */
package de.elvotec.dbaccess.helper.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOConstants;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.IndexConstants;
import de.elvotec.dbaccess.helper.visitors.VisitGroup;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.bb.rights.roles.Roles;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.staging.ImexInfo;
import de.elvotec.dbaccess.idea.staging.ImexInfoReportPart;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.db.ImportReferenceList;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.cache.blob.BlobStreamHandler;
import de.elvotec.idea.blob.BlobUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DAO_WITH_BASE, DAO_EXPORT_BASE and DAO_EXPORT_BASE_NSURI are read by index together. Position i
 * of the class-id table selects the wrapper element name and namespace at the same position. For
 * example, class id 41 at index 0 gives "rde-xmaps:contentgroup" in the xmaps namespace. Several
 * member ids below share the value 99, and the inner input and output classes tell them apart by
 * the DAO class id being handled.
 */
@RevisionInfo(revision = "$Revision: 67657 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DBXmlImEx extends DBXmlExternaliser implements DAOConstants {

  // export
  private static final int[] DAO_WITH_BASE = new int[]{
          41,
          70,
          32,
          69,
          67,
          45,
          46,
          63,
          48
  };

  // export
  private static final String XML_TAG_ATTRIBUTE = "rde-idea:attribute";
  // export
  private static final String[] DAO_EXPORT_BASE = new String[]{
          "contentgroup",
          "task",
          "usergroup",
          "user",
          "blob",
          "attributes",
          "attribute-declaration",
          "user-std-export-connector",
          "user-std-import-connector",
          "attribute",
  };

  // export
  private static final String[] DAO_EXPORT_BASE_NSURI = new String[]{
          "http://www.elvotec.de/rde/ns/xmaps",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
          "http://www.elvotec.de/rde/ns/idea",
  };

  // import
  private DBIdent dbIdent;

  // import
  private TransactionHandler parentHandler;

  // export
  private Map<String, DAO> externalContentMap;
  // export
  private String externalContentName;
  // export
  private String externalContentStatus;
  // export
  private String externalContentLocale;
  // export
  private boolean inAttributeOwner;

  /**
   * {@inheritDoc}
   */
  @Override
  public int getVisitorDefaultGroup() {
    // Group 8 is also forced temporarily by writeAttribute when it writes an attribute's owner
    // ahead of the attribute.
    return 8;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DaoOutput createOutput() {
    return new DaoXmlOutput();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DaoInput createInput() {
    return new DaoXmlInput();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Element extractBase(Element base) {
    // On input, an element matching one of the wrapper name and namespace pairs is unwrapped to
    // its inner element. Any other element is returned unchanged.
    boolean extractBase = false;
    String namespaceURI = base.getNamespaceURI();
    String localName = base.getLocalName();
    // Both the local name and the namespace URI must match the same index. The loop stops at the
    // first match, so the flag ends up true only when a full pair matched.
    for (int i = 0; i < DAO_EXPORT_BASE.length; i++) {
      extractBase = DAO_EXPORT_BASE[i].equals(localName) && DAO_EXPORT_BASE_NSURI[i].equals(namespaceURI);
      if (extractBase) {
        break;
      }
    }

    if (extractBase) {
      // @todo evtl. hier schön walken
      NodeList nl = base.getChildNodes();
      // Every child is visited and base is overwritten for each element child. As a result, the
      // last element child wins. Text and whitespace nodes are ignored. A wrapper with no element
      // child is returned as is.
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);
        if (n instanceof Element) {
          base = (Element) n;
        }
      }
    }
    return base;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Element createBase(DAO dao) {
    Element base = null;

    // Attributes bypass the class-id table. They always become an "rde-idea:attribute" element
    // that carries the attribute name as an XML attribute.
    if (!(dao instanceof Attribute)) {
      // is one we alter

      int daoClassId = dao.getDAOClassId();
      // Linear search over the class-id table. The index that matches is then used to pick the
      // name and namespace prefix from the parallel arrays.
      for (int i = 0; i < DAO_WITH_BASE.length; i++) {
        if (DAO_WITH_BASE[i] == daoClassId) {
          if ("http://www.elvotec.de/rde/ns/xmaps".equals(DAO_EXPORT_BASE_NSURI[i])) {
            base = doc.createElementNS("http://www.elvotec.de/rde/ns/xmaps", "rde-xmaps:" + DAO_EXPORT_BASE[i]);
          } else {
            base = doc.createElementNS("http://www.elvotec.de/rde/ns/idea", "rde-idea:" + DAO_EXPORT_BASE[i]);
          }
          break;
        }
      }

      // Class ids missing from the table fall back to the inherited element naming.
      if (base == null) {
        base = super.createBase(dao);
      }
    } else {
      // a dao attribute, we just need an element
      base = doc.createElementNS("http://www.elvotec.de/rde/ns/idea", XML_TAG_ATTRIBUTE);
      base.setAttribute("name", ((Attribute)dao).getName());
    }
    return base;
  }

  /**
   * Defaults to true. readAttribute uses it to decide whether imported attributes are switched
   * into the encrypted state. It can be changed through setEncryptAttributeValues.
   */
  private boolean encrpytAttributeValues = true;

  /**
   * Read only in the inline branch of writeBLOB. When it is true, the raw blob bytes are written
   * under member id 100.
   */
  private boolean includeEmbeddedBlobData;

  /**
   * The extended member ids 99 and 100 lie outside the inherited ids. Because several meanings
   * share 99, memberNameToId and memberIdToName must resolve them per DAO class id. A new member
   * on 99 therefore needs a class id that is not already mapped to another 99 member.
   */
  private static final int EXTENDED_ASSOCIATION = 99;
  private static final int ASSOCIATION_CONTENT_GROUP_CONTENTS = EXTENDED_ASSOCIATION;
  private static final int ASSOCIATION_EXTERNAL_CONTENT_REFERENCE = EXTENDED_ASSOCIATION;
  /**
   * Id 100 is used both for inlined content data and for event declarations. On output it is
   * always named "contentData", whatever the DAO class.
   */
  private static final int ASSOCIATION_INLINED_CONTENT_DATA = EXTENDED_ASSOCIATION + 1;
  private static final int ASSOCIATION_USER_PASSWORD = EXTENDED_ASSOCIATION;
  private static final int ASSOCIATION_IMEX_REPORT = EXTENDED_ASSOCIATION;
  private static final int ASSOCIATION_USERGROUP_PATH = EXTENDED_ASSOCIATION;
  private static final int ASSOCIATION_EVENTDECLARATIONS = EXTENDED_ASSOCIATION + 1;
  private static final String ASSOCIATION_CONTENT_GROUP_CONTENTS_NAME = "contents";
  private static final String ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME = "reference";
  private static final String ASSOCIATION_INLINED_CONTENT_DATA_NAME = "contentData";
  private static final String ASSOCIATION_USER_PASSWORD_NAME = "password";
  private static final String ASSOCIATION_IMEX_REPORT_NAME = "oldReport";
  private static final String ASSOCIATION_USERGROUP_PATH_NAME = "path";
  /**
   * Read in readAttributeMember. A true value there sets encryption mode 1 on the attribute.
   */
  private static final int FIELD_ATTRIBUTE_PASSWORD_FLAG = EXTENDED_ASSOCIATION;
  private static final String FIELD_ATTRIBUTE_PASSWORD_FLAG_NAME = "passwordFlag";


  /**
   * {@inheritDoc}
   */
  @Override
  protected DAO newDAO(int daoClassId) {
    DAO result = null;
    // Four class ids are created through dedicated factories rather than the inherited factory.
    // Class 68 is created with a null first argument and false.
    switch (daoClassId) {
      case 14:
        result = BAO.BlobContentData().newBlobContentData();
        break;
      case 49:
        result = BAO.TextContentData().newTextContentData();
        break;
      case 68:
        result = BAO.XmlContentData().newXmlContentData(null, false);
        break;
      case 75:
        result = BAO.ContentLocalizedValueSet().newContentLocalizedValueSet();
        break;
      default:
        result = super.newDAO(daoClassId);
        // Any PamObject produced by the inherited factory gets a freshly generated GUID right
        // after creation.
        if (result instanceof PamObject) {
          BAO.PamObject().setNewGuid((PamObject) result);
        }
    }
    // The database identity is stamped on every new DAO only after setDatabase has supplied one.
    if (dbIdent != null) {
      result.setDbIdent(dbIdent);
    }
    return result;
  }

  // import I/E
  public void setDatabase(DBIdent dbIdent, TransactionHandler parentHandler) {
    // A non-null parentHandler turns on the database side of import. That covers group lookups by
    // path, inserting new groups, deleting replaced roles and attributes, and storing reference
    // lists.
    this.dbIdent = dbIdent;
    this.parentHandler = parentHandler;
  }

////////////////////////////////// EXPORT //////////////////////////////////

  /** export: defines if or what external file content data belongs to
   * @param externalContentName
   * @param externalContentStatus to support export and import of content data in different status */
  public void setExternalContentInfo(String externalContentName, String externalContentStatus) {
    // Each call creates a new, empty map, so references recorded earlier are dropped. A non-null
    // map is what switches the writers into external-reference mode.
    this.externalContentName = externalContentName;
    this.externalContentStatus = externalContentStatus;
    this.externalContentMap = new HashMap<String, DAO>();
  }

  /** export: holding some data of contentData to an external file
   * @return the external content data Map written by the writer, containing the
   *         external file name mapped to the content data {@link DAO}.
   */
  public Map<String, DAO> getExternalContentMap() {
    return this.externalContentMap;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeUserGroup(UserGroup value, long[]  visitConfig) {
    // The config is copied so the caller's array keeps bit 4 set. The group itself is then written
    // with bit 4 cleared, and its path follows as member 99. readUserGroupMember uses that path to
    // rebuild the parent chain.
    visitConfig = copyVisitConfig(visitConfig);
    visitConfig[0] &= ~4L;
    super.writeUserGroup(value, visitConfig);
    String path = value.getPath();

    out.writeString(ASSOCIATION_USERGROUP_PATH, path);
  }

  private long[] copyVisitConfig(long[] visitConfig) {
    // A plain element-by-element copy of the long array, so masking one entry does not affect the
    // caller.
    long[] result = new long[visitConfig.length];
    System.arraycopy(visitConfig, 0, result, 0, visitConfig.length);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readStandardContentMember(StandardContent content,
                                           long[] visitConfig,
                                           int memberId) {
    switch (memberId) {

      case 34: {
        // Only when this bit of the visit config is set is the member read straight from the
        // current DOM element rather than through the input stream. Each element child is one
        // language entry.
        if ((visitConfig[0] & 0x400000000L) != 0) {
          Element element = ((DaoXmlInput)in).currentElement();

          for (Node entry = element.getFirstChild(); entry != null; entry = entry.getNextSibling()) {
            if (entry.getNodeType() != Node.ELEMENT_NODE) {
              continue;
            }

            // The entry's "rde:key" text is the language tag. Entries with an empty tag are
            // skipped.
            String languageTag = DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(entry, "rde:key"));
            if (!BasicStringTool.isEmptyString(languageTag)) {
              // The attribute tree of one language is expected under FAttrOwner, then attributes,
              // entry, Attribute and finally childs. Entries without that chain are ignored.
              Element rootChildsElem = DOMHelper.getChildElementByPath(entry, "rde:FAttrOwner.rde:attributes.rde:entry.rde:Attribute.rde:childs");
              if (rootChildsElem != null) {
                // A new map is used per language entry, so duplicate paths are detected only
                // within one language.
                Map<String, String[]> values = new HashMap<String, String[]>();
                handleContentAttributes(values, content, languageTag, rootChildsElem, "");
              }
            }
          }
        }
      }
      break;

      // special hack
      case ASSOCIATION_EVENTDECLARATIONS: {
        // A parent-less Attribute is registered as daoToFill so that readDao(-1, -1) fills this
        // instance instead of creating one. The filled object becomes the content's event
        // declarations. The same pattern, gated by different config bits, appears in three other
        // member readers.
        if ((visitConfig[0] & 0x2000000000L) != 0) {
          Attribute attr = BAO.Attribute().newAttribute(); // without parent
          setDaoToFill(attr);
          attr = (Attribute) readDao(-1, -1);
          content.setEventDeclarations(attr);
        }
      }
      break;

      default: {
        super.readStandardContentMember(content, visitConfig, memberId);
      }
    }
  }

  private void handleContentAttributes(Map<String, String[]> importedValues, StandardContent content, String languageTag, Node children, String prefix) {

    // Walks the element children of one "childs" element. Each child is one attribute, and nested
    // "rde:childs" are handled by recursion with the dotted path as prefix.
    for (Node child = children.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }


      String name = DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:name"));
      Element valuesElem = DOMHelper.getChildElementByName(child, "rde:values");
      String[] values = extractValues(valuesElem);

      // Builds the dotted attribute path. With prefix "" and name "a" the path is "a". One level
      // deeper, with prefix "a" and name "b", it becomes "a.b".
      String path = name;
      if (prefix.length() > 0) {
        path = prefix + "." + path;
      }

      String[] oldValues = importedValues.get(path);
      // A path is applied only if no values, or only an empty array, were recorded for it before.
      // A later duplicate with earlier non-empty values is skipped. Its children are still visited
      // below.
      if (oldValues == null || oldValues.length == 0) {
        importedValues.put(path, values); // TODO even if empty?

        // Values are set through the readonly-ignoring setter before the readonly flag is applied.
        // This way an attribute that is already readonly still receives the imported values.
        Attribute attribute = BAO.StandardContent().forceAttribute(content, path, languageTag);
        BAO.Attribute().setValuesIgnoreReadonly(attribute, values);


        boolean readonly = BasicStringTool.isPositive(DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:readonly")));
        attribute.setReadonly(readonly);

        boolean passwordFlag = BasicStringTool.isPositive(DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:passwordFlag")));
        attribute.setPasswordFlag(passwordFlag);

        boolean dontPersistValues = BasicStringTool.isPositive(DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:dontPersistValues")));
        attribute.setDontPersistValues(dontPersistValues);

        String encryption = DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:encryption"));
        // Encryption and encryption mode are changed only when their elements are present.
        // Otherwise the attribute keeps its current settings.
        if (encryption != null) {
          int encryptionInt = BasicStringTool.toInt(encryption);
          attribute.setEncryption(encryptionInt);
        }

        String encryptionMode = DOMHelper.getTextValueFromElement(DOMHelper.getChildElementByName(child, "rde:encryptionMode"));
        if (encryptionMode != null) {
          int encryptionModeInt = BasicStringTool.toInt(encryptionMode);
          attribute.setEncryptionMode(encryptionModeInt);
        }
        // Mode 1 triggers the same encryption-state change that readAttribute applies.
        if (attribute.getEncryptionMode() == 1) {
          BAO.Attribute().changeEncryptionState(attribute, 1);
        }

      }

      // Recursion passes the current path as prefix, so nested names are qualified by their
      // parents.
      Element childsElem = DOMHelper.getChildElementByName(child, "rde:childs");
      if (childsElem != null) {
        handleContentAttributes(importedValues, content, languageTag, childsElem, path);
      }
    }
  }

  private String[] extractValues(Element valuesElem) {
    // Collects the text of the "rde:stringValue" child of each element child of the values
    // element. Children without that element add nothing, and a null values element yields an
    // empty array.
    List<String> values = new ArrayList<String>();
    if (valuesElem != null) {
      for (Node attrValue = valuesElem.getFirstChild(); attrValue != null; attrValue = attrValue.getNextSibling()) {
        if (attrValue.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        Element valueElem = DOMHelper.getChildElementByName(attrValue, "rde:stringValue");
        if (valueElem != null) {
          String stringValue = valueElem.getTextContent();
          if (stringValue != null) {
            values.add(stringValue);
          }
        }
      }
    }
    String[] result = values.toArray(new String[values.size()]);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readImportTaskMember(ImportTask value, long[] visitConfig, int memberId) {
    switch (memberId) {

      // special hack
      case ASSOCIATION_EVENTDECLARATIONS: {
        // Event declarations of import tasks are read only when this config bit is set. An
        // Attribute without a parent is filled through daoToFill, as for content.
        if ((visitConfig[0] & 0x1000000L) != 0) {
          Attribute attr = BAO.Attribute().newAttribute(); // without parent
          setDaoToFill(attr);
          attr = (Attribute) readDao(-1, -1);
          value.setEventDeclarations(attr);
        }
      }
      break;

      default: {
        super.readImportTaskMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readContentImportDefinitionMember(ContentImportDefinition value, long[] visitConfig, int memberId) {
    switch (memberId) {

      // special hack
      case ASSOCIATION_EVENTDECLARATIONS: {
        // Same event-declaration handling as for import tasks, gated by the same bit.
        if ((visitConfig[0] & 0x1000000L) != 0) {
          Attribute attr = BAO.Attribute().newAttribute(); // without parent
          setDaoToFill(attr);
          attr = (Attribute) readDao(-1, -1);
          value.setEventDeclarations(attr);
        }
      }
      break;

      default: {
        super.readContentImportDefinitionMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readXmlContentDataMember(XmlContentData value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case ASSOCIATION_EXTERNAL_CONTENT_REFERENCE: {
        {
          // Only the external file name is read. It is recorded against this DAO so the caller can
          // attach the file data afterwards. This requires that setExternalContentInfo has created
          // the map first.
          String nameOfBlobFile = in.readString();
          externalContentMap.put(nameOfBlobFile, value);  // do something with the reference
        }
      }
      break;

      case ASSOCIATION_INLINED_CONTENT_DATA: {
        // The inlined element's children are serialised back to an XML string and stored as the
        // content text.
        Element element = ((DaoXmlInput)in).readElement();

        String docStr = DOMHelper.writeChildXml(element);
        BAO.XmlContentData().setText(value, docStr);
      }
      break;

      default: {
        super.readXmlContentDataMember(value, visitConfig, memberId);
      }
    }
  }

  @Override
  protected void writeXmlContentData(XmlContentData value, long[] visitConfig) {
    // Working on a copy, the raw database XML member is suppressed in both modes. The content is
    // written below either as a reference or as inlined nodes.
    visitConfig = copyVisitConfig(visitConfig);
    visitConfig[0] &= ~0x80L; // don't write raw xml content stored in underlying database.
    super.writeXmlContentData(value, visitConfig);

    if (this.externalContentMap != null) {
      // The reference name is built from status, current locale and content name. The same name is
      // written to the output and used as the map key.
      String nameOfBlobFile = getNameOfBlobFile();
      out.writeString(ASSOCIATION_EXTERNAL_CONTENT_REFERENCE, nameOfBlobFile);
      this.externalContentMap.put(nameOfBlobFile, value);
    } else {
      // The wrapper is created in the output's own document, so the copied nodes belong to the
      // same document they are appended to.
      Document docDom = NullHandlerDocumentWrapper.decorateNullHandler(((DaoXmlOutput) this.out).base.getOwnerDocument());  //docDom is used to create associated nodes
      //
      // create export wrapper Element
      //
      Element xmlContentData = docDom.createElementNS("http://www.elvotec.de/rde/ns", "rde:contentData");

      Document xmlContentDataDoc = value.getDocDOM();
      // When no parsed DOM is held, the stored text is parsed into a document.
      if (xmlContentDataDoc == null) {
        String str = BAO.XmlContentData().getText(value);
        xmlContentDataDoc = XmlDocumentStringHandler.createDocument(str);
      }

      NodeList nodes = xmlContentDataDoc.getChildNodes();
      Node node = nodes.item(0);
      int ptr = 0;
      // NodeList.item returns null once the index passes the end. That ends the loop after the
      // last top-level node.
      while( node != null ){

        // Document, doctype, entity and entity-reference nodes are left out. Only the remaining
        // top-level nodes, such as the root element, comments and processing instructions, are
        // imported as deep copies.
        if(node.getNodeType() != Node.DOCUMENT_NODE &&
           node.getNodeType() != Node.DOCUMENT_TYPE_NODE &&
           node.getNodeType() != Node.ENTITY_NODE &&
           node.getNodeType() != Node.ENTITY_REFERENCE_NODE){
          Node cloneNode = docDom.importNode(node, true);
          xmlContentData.appendChild(cloneNode);
        }
        node = nodes.item(++ptr);
      }
      // Entity references inside the copied nodes are resolved against the source document, so the
      // output does not depend on its DTD.
      de.elvotec.idea.util.DOMHelper.resolveEntityReferences(xmlContentData, xmlContentDataDoc);
      ((DaoXmlOutput) out).writeNodeList(ASSOCIATION_INLINED_CONTENT_DATA, xmlContentData.getChildNodes());
    }
  }

  @Override
  protected void writeTextContentData(TextContentData value, long[] visitConfig) {
    // Only external mode suppresses the raw text member and adds a reference. Otherwise all text
    // is written by the inherited writer.
    if (this.externalContentMap != null) {
      visitConfig = copyVisitConfig(visitConfig);
      visitConfig[0] &= ~0x80L; // don't write raw text content stored in underlying database.
      super.writeTextContentData(value, visitConfig);

      String nameOfBlobFile = getNameOfBlobFile();
      out.writeString(ASSOCIATION_EXTERNAL_CONTENT_REFERENCE, nameOfBlobFile);

      this.externalContentMap.put(nameOfBlobFile, value);
    } else {
      super.writeTextContentData(value, visitConfig);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readTextContentDataMember(TextContentData value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case ASSOCIATION_EXTERNAL_CONTENT_REFERENCE: {
        {
          String nameOfBlobFile = in.readString();
          this.externalContentMap.put(nameOfBlobFile, value);  // do something with the reference
        }
      }
      break;

      case  ASSOCIATION_INLINED_CONTENT_DATA: {
        // Inlined text is read as one string and set as the content text.
        String contentData = in.readString();
        BAO.TextContentData().setText(value, contentData);
      }
      break;

      default: {
        super.readTextContentDataMember(value, visitConfig, memberId);
      }
    }
  }

  @Override
  protected void readTextContentData(TextContentData value, long[] visitConfig) {
    super.readTextContentData(value, visitConfig);
    // A missing locale is normalised to the empty string after reading.
    if (value.getLocaleString() == null) {
      value.setLocaleString("");
    }
  }

  private String getNameOfBlobFile() {
    return getNameOfBlobFile(true);
  }

  private String getNameOfBlobFile(boolean withLocale) {
    // The name is built as status, then "/" plus the locale, then the content name. For status
    // "s", locale "de" and name "x.xml", the result is "s/de/x.xml".
    String nameOfBlobFile = this.externalContentStatus;
    if (withLocale) {
      nameOfBlobFile +=  "/" + this.externalContentLocale;
    }
    // A leading slash on the content name is kept instead of adding another. Name "/x.xml"
    // therefore also gives "s/de/x.xml".
    if (externalContentName.startsWith("/")) {
      nameOfBlobFile += this.externalContentName;
    } else {
      nameOfBlobFile += "/" + this.externalContentName;
    }
    return nameOfBlobFile;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeBLOB(BLOB value, long[] visitConfig) {
    // Both branches clear the raw blob bit on a copied config. External mode then adds a reference
    // name, and inline mode may add the bytes.
    if (this.externalContentMap != null) {
      visitConfig = copyVisitConfig(visitConfig);
      visitConfig[0] &= ~0x2000L; // don't write blob data stored in underlying database.
      super.writeBLOB(value, visitConfig);

      String nameOfBlobFile = getNameOfBlobFile();

      out.writeString(ASSOCIATION_EXTERNAL_CONTENT_REFERENCE, nameOfBlobFile);

      this.externalContentMap.put(nameOfBlobFile, value);
    } else {
      visitConfig = copyVisitConfig(visitConfig);
      visitConfig[0] &= ~0x2000L; // don't write blob data stored in underlying database.
      super.writeBLOB(value, visitConfig);
      // The bytes written under member 100 are read back by readBLOBMember through
      // BlobStreamHandler.setByteArray.
      if (includeEmbeddedBlobData) {
        byte[] data = BlobUtils.getData(value);
        out.writeBytes(ASSOCIATION_INLINED_CONTENT_DATA, data);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writePartDiff(PartDiff value, long[] visitConfig) {
    super.writePartDiff(value, visitConfig);
    if (this.externalContentMap != null) {
      // Part diff names leave out status and locale. They are the content name followed by the
      // part id and the optional extension. For name "n", part id 5 and extension ".bin", the
      // result is "n5.bin".
      String nameOfBlobFile = this.externalContentName + value.getPartId();
      if (value.getPartExtension() != null) {
        nameOfBlobFile += value.getPartExtension();
      }
      out.writeString(ASSOCIATION_EXTERNAL_CONTENT_REFERENCE, nameOfBlobFile);

      this.externalContentMap.put(nameOfBlobFile, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readFAttrOwner(FAttrOwner value, long[] visitConfig) {
    super.readFAttrOwner(value, visitConfig);
    // After the inherited read, an attribute stored under the key "systemroot" is renamed to the
    // empty name.
    Attribute systemroot = value.attributesGet("systemroot");
    if (systemroot != null) {
      systemroot.setName("");
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readUser(User value, long[] visitConfig) {
    super.readUser(value, visitConfig);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readUserMember(User value, long[] visitConfig, int memberId) {
    switch (memberId) {

      // For members 19 and 18, one fixed source value is rewritten to "Internal Repository". These
      // cases return early, so the inherited member reader is not called for them.
      case 19: {
        String fieldValue = in.readString();
        if ("RedDot LiveServer Repository".equals(fieldValue)) {
          value.setAuthenticationSystem("Internal Repository");
          return;
        }
        value.setAuthenticationSystem(fieldValue);
        return;
      }

      case 18: {
        String fieldValue = in.readString();
        if ("RedDot LiveServer Repository".equals(fieldValue)) {
          value.setDirectoryServiceLink("Internal Repository");
          return;
        }
        value.setDirectoryServiceLink(fieldValue);
        return;
      }

      case ASSOCIATION_USER_PASSWORD: {
        // Re-applies the login through BAO.User().setLogin. It then picks the password source in
        // order: salt digest plus salt if a salt exists, else the existing digest, else the plain
        // password from the XML.
        String userPassword = in.readString();
        String userLogin = value.getLogin();
        String userPwdDigest = value.getPasswordDigest();
        // The login is cleared first, so the BAO setter starts from a null login when it sets the
        // same value again.
        value.setLogin(null);
        BAO.User().setLogin(value, userLogin);
        if (value.getPasswordSalt() != null) {
          BAO.User().setPasswordDigest(value, value.getPasswordSaltDigest(), value.getPasswordSalt());
        } else if (userPwdDigest != null) {
          BAO.User().setPasswordDigest(value, userPwdDigest);
        } else if (userPassword != null) {
          value.setPassword(userPassword);
        }
      }
      break;

      // With a transaction, stored roles are deleted and detached before the inherited reader
      // below reads the new ones. Without one, nothing changes here.
      case 41:
        if (parentHandler != null) {
          Roles oldRoles = value.getRoles();
          if (oldRoles != null) {
            BaseManager manager = ManagerService.getBaseManager();
            manager.delete(dbIdent, parentHandler, value.getRoles(), 0);
            value.setRoles((Roles)null);
          }
        }
        break;

      // With a transaction, the stored attributes are deleted. In every case, a new Attributes
      // object parented to the user replaces them before the inherited reader fills it.
      case 42:
        if (parentHandler != null) {
          Attributes attrs = value.getAttributes();
          if (attrs != null) {
            BaseManager manager = ManagerService.getBaseManager();
            manager.delete(dbIdent, parentHandler, attrs, 0);
          }
        }
        Attributes attrs = BAO.Attributes().newAttributes();
        value.setAttributes(attrs);
        BAO.Attributes().setParent(attrs, value);
        break;
    }
    // Reached after the switch for member 99, 41, 42 and all ids without a case. Only 18 and 19
    // return before it.
    super.readUserMember(value, visitConfig, memberId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readImexInfoMember(ImexInfo value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case ASSOCIATION_IMEX_REPORT: {
        // The stored report string is parsed into parts, which replace all existing parts in
        // order.
        String report = in.readString();
        value.reportPartsClear();
        List<ImexInfoReportPart> reportParts = BAO.ImexInfo().stringToReportPartList(value, report);
        for(Iterator<ImexInfoReportPart> iterator = reportParts.iterator(); iterator.hasNext();) {
          value.reportPartsAdd(iterator.next());
        }
      }
      break;

      default: {
        super.readImexInfoMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * Special handling: if child element contains a path element than use this for reading reference.
   */
  protected void readUserGroupsEntryValue(int index, Set<DAO> assoc) {
    UserGroup child = null;
    UserGroupManager groupManager = null;
    // Without a transaction, no lookup happens and the entry is read as a new object.
    if (parentHandler != null) {
      groupManager = ManagerService.getUserGroupManager();
      Element currentElement = ((DaoXmlInput) in).currentElement();
      // The group's "path" child element identifies an existing group in the database.
      String path = DOMHelper.getElementTextFromXml(currentElement, ASSOCIATION_USERGROUP_PATH_NAME);
      child = groupManager.selectUserGroupByPath(dbIdent, parentHandler, path);
      if (child != null) {
        // Setting daoToFill makes the next readDao fill the existing group rather than a new
        // instance, so the association points to the stored group.
        daoToFill = child; // this is a refID operation (cheat)
      }
    }
    // The entry is read as DAO class 42 and added to the association set.
    DAO entryValue = readDao(index, 42);
    assoc.add(entryValue);
    if (parentHandler != null) {
      // If no stored group matched, the read group is inserted when it is new. groupManager is
      // non-null here because both blocks require parentHandler.
      if (child == null) {
        child = (UserGroup) entryValue;
        // hängt dann noch von einem parentgroup ab
        if (child != null && child.isNew()) {
          groupManager.insertUserGroup(dbIdent, parentHandler, child);
        }
      }
    }
  }

  /**
   * Remembers the entry key as the current locale while the entry is written,
   * so that external content file names contain it.
   * {@inheritDoc}
   */
  @Override
  protected void writeContentLocalizedValueSetLocvaluesEntry(Map.Entry<String, DAO> entry) {
    // The previous locale is restored afterwards, so nested entries do not leak their key into
    // later names.
    String oldExternalContentLocale = externalContentLocale;
    externalContentLocale = entry.getKey();
    super.writeContentLocalizedValueSetLocvaluesEntry(entry);
    externalContentLocale = oldExternalContentLocale;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readUserGroupMember(UserGroup value, long[] visitConfig, int memberId) {
    switch (memberId) {

      // Member 6 is the parent reference. A stored parent is looked up by path only for a non-null
      // element that carries a refId.
      case 6: {
        UserGroup parent = null;
        UserGroupManager groupManager = null;
        if (parentHandler != null) {
          groupManager = ManagerService.getUserGroupManager();
          Element currentElement = ((DaoXmlInput) in).currentElement();

          String isNull = currentElement.getAttribute("is-null");
          String refId = currentElement.getAttribute("refId");

          if (!"true".equals(isNull) && refId.length() > 0) {
            // do refid operation
            String path = DOMHelper.getElementTextFromXml(currentElement, ASSOCIATION_USERGROUP_PATH_NAME);
            parent = groupManager.selectUserGroupByPath(dbIdent, parentHandler, path);
            if (parent != null) {
              daoToFill = parent; // this is a refID operation (cheat)
            }
          }
        }
        // If a stored parent was found, the inherited reader fills that instance through
        // daoToFill.
        super.readUserGroupMember(value, visitConfig, memberId);
        if (parentHandler != null) {
          if (parent == null) {
            // Otherwise the parent that was just read is inserted when it is new.
            parent = value.getParent();
            // hängt dann noch von einem parentgroup ab
            if (parent != null && parent.isNew()) {
              groupManager.insertUserGroup(dbIdent, parentHandler, parent);
            }
          }
        }
      }
      break;

      case ASSOCIATION_USERGROUP_PATH: {
        // The dotted path rebuilds the whole ancestor chain. For example, "a.b.c" yields name "c"
        // with parent "b" (path "a.b"), whose parent is "a" (path "a").
        String path = in.readString();
        String[] pathParts = path.split("\\.");
        UserGroup current = value;
        String parentPath = path;
        // Walks from the second-last segment to the first. Each step cuts the last segment from
        // parentPath and links a new parent above the current group.
        for (int i = pathParts.length - 2; i >= 0; --i) {
          parentPath = parentPath.substring(0, parentPath.lastIndexOf('.'));
          UserGroup parent = BAO.UserGroup().newUserGroup(pathParts[i], "");
          parent.setPath(parentPath);
          current.setParent(parent);
          current = parent;
        }
        // The group's own name is the last path segment. A path without dots gives a group with no
        // created parents.
        value.setName(pathParts[pathParts.length - 1]);
        value.setPath(path);
      }
      break;

      default: {
        super.readUserGroupMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * Special handling: if child group element contains a path element than use this for reading reference.
   */
  protected void readUserGroupChildGroupsEntryValue(Map<String, DAO> assoc, String entryKey) {
    // Same lookup-or-insert pattern as readUserGroupsEntryValue. Here the entry is read as class
    // 12 and stored under its map key.
    UserGroup child = null;
    UserGroupManager groupManager = null;
    if (parentHandler != null) {
      groupManager = ManagerService.getUserGroupManager();
      Element currentElement = ((DaoXmlInput) in).currentElement();
      String path = DOMHelper.getElementTextFromXml(currentElement, ASSOCIATION_USERGROUP_PATH_NAME);
      child = groupManager.selectUserGroupByPath(dbIdent, parentHandler, path);
      if (child != null) {
        daoToFill = child; // this is a refID operation (cheat)
      }
    }
    DAO entryValue = readDao(-1, 12);
    assoc.put(entryKey, entryValue);
    if (parentHandler != null) {
      if (child == null) {
        child = (UserGroup) entryValue;
        // hängt dann noch von einem parentgroup ab
        if (child != null && child.isNew()) {
          groupManager.insertUserGroup(dbIdent, parentHandler, child);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readBLOBMember(BLOB value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case ASSOCIATION_EXTERNAL_CONTENT_REFERENCE: {
        {
          // The external blob reference is recorded in the map like content references.
          String nameOfBlobFile = in.readString();
          this.externalContentMap.put(nameOfBlobFile, value);  // do something with the reference
        }
      }
      break;

      case ASSOCIATION_INLINED_CONTENT_DATA:  {
        // Inline bytes written by writeBLOB are read back and put into the blob.
        byte[] data = in.readBytes();
        BlobStreamHandler.setByteArray(value, data);
      }
      break;

      default: {
        super.readBLOBMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readPartDiffMember(PartDiff value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case ASSOCIATION_EXTERNAL_CONTENT_REFERENCE: {
          // Part diff references are recorded against the part diff for the caller to resolve.
          String nameOfBlobFile = in.readString();
          this.externalContentMap.put(nameOfBlobFile, value);  // do something with the reference
      }
      break;

      default: {
        super.readPartDiffMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readContentGroupMember(ContentGroup value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case 4: {
        // The path, written first by writeContentGroup as member 4, is set through the BAO setter.
        String fieldValue = in.readString();
        BAO.ContentGroup().setPath(value, fieldValue);
      }
      break;

      case 34: {
        // Child groups are read by the inherited reader, then converted into a list of their GUID
        // strings.
        super.readContentGroupMember(value, visitConfig, memberId);
        if (!value.childGroupsIsEmpty()) {
          List<String> childList = new ArrayList<String>(value.childGroupsSize());
          for (Iterator<ContentGroup> childGroupIter = value.childGroupsIterator(); childGroupIter.hasNext(); ) {
            ContentGroup childGroup = childGroupIter.next();
            childList.add(childGroup.getGuidString());
          }
          // The in-memory children are cleared. The child relation survives only as the stored
          // reference list, and only when a transaction is present.
          value.childGroupsClear();
          if (parentHandler != null) {
            storeImportReferenceList(dbIdent, parentHandler, BAO.ContentGroup().getImportChildsBindname(value), childList);
          }
        }
      }
      break;

      // Member 99 for content groups holds contents. They are read past without being applied.
      case ASSOCIATION_CONTENT_GROUP_CONTENTS:
        // contents are ignored on import
        break;

      // special hack
      case ASSOCIATION_EVENTDECLARATIONS: {
        // Event declarations of content groups use the same config bit as for content.
        if ((visitConfig[0] & 0x2000000000L) != 0) {
          Attribute attr = BAO.Attribute().newAttribute(); // without parent
          setDaoToFill(attr);
          attr = (Attribute) readDao(-1, -1);
          value.setEventDeclarations(attr);
        }
      }
      break;

      default: {
        super.readContentGroupMember(value, visitConfig, memberId);
      }
    }
  }

  private void storeImportReferenceList(DBIdent dbIdent, TransactionHandler parentHandler, String aBindName, List<String> aList) {
    // Replaces the stored list with this bind name. Any existing one is deleted first.
    ImportReferenceList namedList = getImportReferenceList(dbIdent, parentHandler, aBindName);
    BaseManager manager = ManagerService.getBaseManager();
    if (namedList != null) {
      manager.delete(dbIdent, parentHandler, namedList, 0);
    }
    // A null list only deletes the stored list. An empty list stores an empty one.
    if (aList == null) {
      return;
    }
    namedList = BAO.ImportReferenceList().newImportReferenceList(aBindName);
    for (Iterator<String> iter = aList.iterator(); iter.hasNext(); ) {
      namedList.listAdd(iter.next());
    }
    manager.makePersistent(dbIdent, parentHandler, namedList, 0);
  }

  private ImportReferenceList getImportReferenceList(DBIdent dbIdent, TransactionHandler parentHandler, String listName) {
    // Looks up the first stored reference list whose field 0 equals the given name, using the name
    // index.
    Query query = new QueryImpl(11, IndexConstants.IMPORTREFERENCELIST_IMPORTREFERENCELISTNAMEINDEX);
    BaseManager manager = ManagerService.getBaseManager();
    query.setFilter(FilterImpl.eq(0, listName));
    return (ImportReferenceList) manager.getFirst(dbIdent, parentHandler, query, null, 0);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeAttribute(Attribute value, long[] visitConfig) {
    // If the attribute's owner has content, is not already being written, and is not yet in the
    // context, the owner is written first.
    if ((value.getOwner() != null)
        && (value.getOwner().getContent() != null)
        && (!inAttributeOwner)
        && (!context.containsKey(value.getOwner()))) {
      // The visit group and group id are saved and set to group 8 with no group object for the
      // owner write. They are restored afterwards so the attribute itself is written with the
      // caller's settings.
      VisitGroup tmpVisitGroup = visitGroup;
      int tmpVisitGroupId = visitGroupId;
      visitGroupId = 8;
      visitGroup = null;
      writeAttributeowner(value);
      visitGroupId = tmpVisitGroupId;
      visitGroup = tmpVisitGroup;
    }
    super.writeAttribute(value, visitConfig);

    // An encrypted attribute gets member 14 written with value 1 after its inherited fields.
    if (value.isEncrypted()) {
      out.writeInt(14, 1);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readAttribute(Attribute value, long[] visitConfig) {
    super.readAttribute(value, visitConfig);
    // When enabled, attributes read with mode 1 or with encryption other than -1 are switched to
    // encryption state 1.
    if (encrpytAttributeValues) {
      if (value.getEncryptionMode() == 1
          || value.getEncryption() != -1) {
        BAO.Attribute().changeEncryptionState(value, 1);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void readAttributeMember(Attribute value, long[] visitConfig, int memberId) {
    switch (memberId) {

      case FIELD_ATTRIBUTE_PASSWORD_FLAG: {
        // A true password flag sets encryption mode 1, which readAttribute then acts on. A false
        // flag changes nothing.
        boolean passwordFlag = in.readBoolean();
        if (passwordFlag) {
          value.setEncryptionMode(1);
        }
      }
      break;

      default: {
        super.readAttributeMember(value, visitConfig, memberId);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeContentGroup(ContentGroup value, long[] visitConfig) {
    // The path is written ahead of the inherited fields as member 4, and readContentGroupMember
    // reads it back.
    String fieldValue = value.getPath();
    out.writeString(4, fieldValue);
    super.writeContentGroup(value, visitConfig);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeFAttrOwner(FAttrOwner value, long[] visitConfig) {
    // The flag stops writeAttribute from writing the owner again while the owner itself is being
    // written.
    inAttributeOwner = true;
    super.writeFAttrOwner(value, visitConfig);
    inAttributeOwner = false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void writeStandardContentfattr(StandardContent value) {
    // The fattr member is skipped when every owner has no attributes or only the single attribute
    // with the empty key. The loop stops at the first owner that has real attributes.
    boolean empty = true;
    for (Iterator iterator = value.fattrIterator(); empty && iterator.hasNext();) {
      FAttrOwner fo = (FAttrOwner) iterator.next();
      empty &= fo.attributesIsEmpty() || (fo.attributesContainsKey("") && fo.attributesSize() == 1);
    }
    if (!empty) {
      super.writeStandardContentfattr(value);
    }
  }


// inner classes ////////////////////////////////////////////////////

  @RevisionInfo(revision = "$Revision: 67657 $", name = "$Name: 16.0.0.687_201612052302 $")
  protected static class DaoXmlInput extends DBXmlExternaliser.DaoXmlInput {

    public DaoXmlInput() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int memberNameToId(int daoId, String name) {
      // Maps element names to member ids per DAO class id. This is how the shared extended ids 99
      // and 100 are assigned. Names not handled here go to the inherited mapping.
      switch (daoId) {
        case 41:
          if (ASSOCIATION_CONTENT_GROUP_CONTENTS_NAME.equals(name)) {
            return ASSOCIATION_CONTENT_GROUP_CONTENTS;
          } else if ("eventDeclarations".equals(name)) {
            return ASSOCIATION_EVENTDECLARATIONS;
          }
          break;
        case 49:
        case 68:
          if (ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME.equals(name)) {
            return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE;
          } else if (ASSOCIATION_INLINED_CONTENT_DATA_NAME.equals(name)) {
            return ASSOCIATION_INLINED_CONTENT_DATA;
          }
          break;
        case 67:
          if (ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME.equals(name)) {
            return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE;
          } else if (ASSOCIATION_INLINED_CONTENT_DATA_NAME.equals(name)) {
            return ASSOCIATION_INLINED_CONTENT_DATA;
          }
          break;
        case 34:
          if (ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME.equals(name)) {
            return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE;
          }
          break;
        case 69:
          if (ASSOCIATION_USER_PASSWORD_NAME.equals(name)) {
            return ASSOCIATION_USER_PASSWORD;
          }
          break;
        case 61:
          if (ASSOCIATION_IMEX_REPORT_NAME.endsWith(name)) {
            return ASSOCIATION_IMEX_REPORT;
          }
          break;
        case 32:
          if (ASSOCIATION_USERGROUP_PATH_NAME.equals(name)) {
            return ASSOCIATION_USERGROUP_PATH;
          }
          break;
        case 70:
          if ("eventDeclarations".equals(name)) {
            return ASSOCIATION_EVENTDECLARATIONS;
          }
          break;
        case 59:
          if ("eventDeclarations".equals(name)) {
            return ASSOCIATION_EVENTDECLARATIONS;
          }
          break;
        case 36:
          if ("eventDeclarations".equals(name)) {
            return ASSOCIATION_EVENTDECLARATIONS;
          }
          break;
        case 74:
          if (FIELD_ATTRIBUTE_PASSWORD_FLAG_NAME.equals(name)) {
            return FIELD_ATTRIBUTE_PASSWORD_FLAG;
          } else if ("childs".equals(name)) {
            return 17;
          }
          break;
      }
      return super.memberNameToId(daoId, name);
    }
  }

  @RevisionInfo(revision = "$Revision: 67657 $", name = "$Name: 16.0.0.687_201612052302 $")
  protected class DaoXmlOutput extends DBXmlExternaliser.DaoXmlOutput {

    public DaoXmlOutput() {
      super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String memberIdToName(int memberId) {
      // Ids -2 and -1 name the value and key elements of map entries.
      if (memberId == -2) {
        return "value"; // @todo externalize value name
      } else if (memberId == -1) {
        return "key";   // @todo externalize key name
      }

      // Id 99 is named by the class of the DAO being written, so each class that uses it gets its
      // own element name. Classes not listed fall through to the inherited name.
      if (memberId == EXTENDED_ASSOCIATION) {
        if (daoId == 41) {
          return ASSOCIATION_CONTENT_GROUP_CONTENTS_NAME;
        } else if (daoId == 67) {
          return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME;
        } else if (daoId == 49 || daoId == 68) {
          return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME;
        } else if (daoId == 69) {
          return ASSOCIATION_USER_PASSWORD_NAME;
        } else if (daoId == 32) {
          return ASSOCIATION_USERGROUP_PATH_NAME;
        } else if (daoId == 34) {
          return ASSOCIATION_EXTERNAL_CONTENT_REFERENCE_NAME;
        }
      } else if (memberId == ASSOCIATION_INLINED_CONTENT_DATA) {
        return ASSOCIATION_INLINED_CONTENT_DATA_NAME;
      }

      return super.memberIdToName(memberId);
    }
  }

  /**
   * Sets the encryptAttributeValues
   * @param encrpytAttributeValues    encrpytAttributeValues-value to set.
   */
  public void setEncryptAttributeValues(boolean encrpytAttributeValues) {
    // Affects later readAttribute calls. When false, imported attributes keep their encryption
    // state as read.
    this.encrpytAttributeValues = encrpytAttributeValues;
  }
}
