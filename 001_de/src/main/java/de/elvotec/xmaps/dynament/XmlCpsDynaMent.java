/*
 * Produces ids, reports and database object lists inside a rendered document, chosen by the "mode"
 * attribute. Id mode returns a GUID or a project sequence value fetched through an Iolet request.
 * Read mode runs an OQL query, taken from an oql child or built from attributes, inside a
 * transaction and emits a chunk of the hits. Report mode only flags the element for
 * post-processing, and doPostProcess later renders the search result cache. Apart from mode read,
 * a "cachingtime" other than "-1" sets the protocol's minimum leasing time to zero.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.mlsupport.dom.support.XmlProcessingException;
import de.elvotec.xmaps.cache.SearchEngineResultCache;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(
        revision = "$Revision: 67145 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class XmlCpsDynaMent extends XmlDynaMent  {

  /**
   * General log channel, used for query and post-processing failures. Id mode logs through the
   * inherited processing logger instead.
   */
  private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  /**
   * dynament name
   */
  public static final String DM_CPS = "rde-dm:cps";  //$NON-NLS-1$

  public static final String MODE_ID = "id";  //$NON-NLS-1$
  public static final String MODE_REPORT = "report";  //$NON-NLS-1$
  public static final String MODE_READ = "read";  //$NON-NLS-1$
  public static final String MODE_UPDATE = "update";  //$NON-NLS-1$

  public static final String TAG_CPSREAD = "rde-rd:objects";  //$NON-NLS-1$
  public static final String ITEMTAG_CPSREAD = "rde-rd:object";  //$NON-NLS-1$

  /**
   * (sub) tag: oql
   */
  public static final String DM_OQL = "rde-dm:oql";  //$NON-NLS-1$

  /**
   * attribute: member
   */
  public static final String ATTR_MEMBER = "member";  //$NON-NLS-1$

  // attribute types (for attribute: type)
  public static final String TYPE_SEQUENCE = "sequence";  //$NON-NLS-1$
  public static final String TYPE_GUID = "guid";  //$NON-NLS-1$

  // attribute names (for attribute: name)
  public static final String NAME_GUID = "cps-guid";  //$NON-NLS-1$

  // tags in RD namespace
  public static final String TAG_ID_DEFAULT = "rde-rd:id";  //$NON-NLS-1$

  public static final String ATTR_NAME_DEFAULT = "cps-dm";  //$NON-NLS-1$
  
  // optional attribute to define caching key (id-attribute="${variable}")
  public static final String ATTR_ID_ATTR = "id-attribute";  //$NON-NLS-1$


  public static final String CONTENTMANAGER =
          "de.elvotec.xmaps.content.ContentManager";  //$NON-NLS-1$

  public static final String REPORT_TYPE_SEARCHRESULTCACHE = "cache-searchresult";  //$NON-NLS-1$

  /**
   * Type and name are read by id mode; class, member, op and value feed the query that read mode
   * builds.
   */
  public static final String[][] dmPrivateAttributes = {
          /* attribute-name, mandatory, expression-allowed, description, default */
          {"type", "no", "yes", "", TYPE_SEQUENCE},
          {"name", "no", "yes", "", NAME_GUID},
          {"class", "no", "yes", "", ""},
          {"member", "no", "yes", "", ""},
          {"op", "no", "yes", "", ""},
          {"value", "no", "yes", "", ""},
          {"chunk", "no", "yes", "", "1"},
          {"chunksize", "no", "yes", "", "10"},
          {"id-attribute", "no", "yes", "", ""},
  };

  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.CPS;
  }

  public XmlCpsDynaMent() {
    super();
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  /**
   * @param context document object
   * @return <code>Element</code> element
   */
  @Override
  public Element doProcess(XmlDynaMentProcessingContext context) {
    Element result = null;
    // There is no default mode. A null or any other unmatched value falls through to error -314.
    String mode = getProcessedAttribute(context, "mode", null);
    XmlDynamentHelper.noteComplexity(getType(), mode, 1);
    
    // This applies to every mode, before dispatch.
    if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
        context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "CPS-DynaMent - process");
    }

    // modes
    if (MODE_ID.equals(mode)) {
      result = processIdMode(context);
    } else if (MODE_REPORT.equals(mode)) {
      result = processReportMode(context);
    } else if (MODE_READ.equals(mode)) {
      result = processReadMode(context);
    } else {
      XmlDynamentHelper.reportError(this, context, -314);
    }

    return result;
  }

  @SuppressWarnings("RedundantThrowsDeclaration")
  private Element processReportMode(XmlDynaMentProcessingContext context) throws XmlProcessingException {
    Element result = null;
    // Nothing is produced now. The processing instruction reference is raised and post-processing
    // is enabled, so doPostProcess builds the output later.
    context.forceDocumentRequestProtocol().incProcessingInstructionReference();
    context.getDynamentProcessingInformation().setPostProcess(true);
    return result;
  }

  @SuppressWarnings("RedundantThrowsDeclaration")
  private Element processIdMode(XmlDynaMentProcessingContext context) throws XmlProcessingException {
    Element result = null;
    Document document = getDocument(context);
    String resultValue = null;

    // constants
    String name = getProcessedAttribute(context, "name", ATTR_NAME_DEFAULT);
    setAttributeDefaultValue(context, "tag", "rde-rd:id-" + name);  //$NON-NLS-1$

    // process type attribute (different types, parameter)
    String type = getProcessedAttribute(context, "type", null);
    try {
      if (TYPE_GUID.equals(type)) {
        GUID myGuid = new GUID(name);
        resultValue = myGuid.toString();
      } else if (TYPE_SEQUENCE.equals(type)) {
        // When no project is resolved, resultValue stays null and no id element is created.
        String project = XmlDynamentHelper.handleProjectParameter(this, context);
        if (project != null) {
          // get op, value
          String value = getProcessedAttribute(context, "value", null);
          String op = getProcessedAttribute(context, "op", "next");
          // The op is lowercased first, so "NEXT" passes the check as "next".
          op = StringUtils.toLowerCase(op);
          // check op
          if (!"next".equals(op) && !"get".equals(op) && !"set".equals(op)) {
            XmlDynamentHelper.reportError(this, context,
                    -312, "Error", "attribute 'op': wrong parameter value=" + op);
            // This early return also skips the cachingtime and id-attribute handling below.
            return result;
          }
          // lookup
          IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IID,
                  BasicStringTool.capitalize(op) + "Id", name);  //$NON-NLS-1$

          request.setParameter("project.name", project);  //$NON-NLS-1$
          request.setParameter("value.value", value);  //$NON-NLS-1$

          // execute request
          IoletResponse response = context.handleRequest(request);
          // did something wrong happen?
          if (response.getValue() instanceof Exception) {
            // An Exception returned as the value is rethrown, so it lands in the shared catch
            // below, which reports -1 and logs the attributes.
            throw (Exception) response.getValue();
          } else {
            resultValue = response.getValue().toString();
          }  // end of else
        }
      } else {
        // Types other than guid and sequence report -321.
        XmlDynamentHelper.reportError(this, context, -321,
                "Error", "attribute 'type': wrong parameter value=" + type); //$NON-NLS-1$ //$NON-NLS-2$
      }
    } catch (Exception ex) {
      XmlDynamentHelper.reportError(this, context, -1);
      dynament_processingLogger.info("CPS-DynaMent {}", ex, XmlDynamentHelper.reportAttributes(this, context));
    }
    
    // This repeats the leasing-time check from doProcess.
    if (!"-1".equals(getProcessedAttribute(context, "cachingtime", ""))) {
        context.forceDocumentRequestProtocol().putMinLeasingtime(0L, "CPS-DynaMent mode=id");
    }

    // result
    if (resultValue != null) {
      // create result node
      result = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:id-" + name);
      result.appendChild(document.createTextNode(resultValue));
    }
    
    String idAttribute = getProcessedAttribute(context, ATTR_ID_ATTR, null);
    if (!BasicStringTool.isEmptyString(idAttribute)) {
        // The cache key is set from resultValue even when that value is null.
        XmlDynamentHelper.setCacheKeyAttribute(context,
        	idAttribute, new String[] {resultValue},
        	this, "(cps-dynament mode=id)");
    }

    return result;
  }

  @Override
  public Element doPostProcess(XmlWebServerProcessingContext context)
          throws XmlProcessingException {
    Element result = null;
    String mode = context.getDynamentElement().getAttribute("mode");
    // Both branches call the same method. Mode is read raw from the element, not as a processed
    // attribute.
    if (mode.equals("report")) {  //e.g. searchresults
      result = postprocessReportMode(context);
    } else {
      result = postprocessReportMode(context);
    }
    return result;
  }

  private Element postprocessReportMode(XmlWebServerProcessingContext context)
          throws XmlProcessingException {
    Document document = getDocument(context);
    Element result = document.createElementNS("http://www.elvotec.de/rde/ns/dm", "rde-dm:cps");  //$NON-NLS-1$
    String type = context.getDynamentElement().getAttribute("type");
    // The child element is named after the raw type attribute.
    Node dataNode = DOMHelper.createElementNS(document, type);
    try {
      Object o = null;
      // Only the search-result-cache type fills the child; any other type leaves it empty.
      if (REPORT_TYPE_SEARCHRESULTCACHE.equals(type)) {
        o = SearchEngineResultCache.getInstance();
      }
      if (null != o && XmlConvertableHelper.isXmlViewable(o)) {
        dataNode.appendChild(XmlConvertableHelper.toXmlNode(o, document));
      }
    } catch (Exception ex) {
      logLogger.info("", ex);
      XmlDynamentHelper.reportError(this, context, ex, "postprocessReportMode");
    }
    // The data node is appended even after an error was reported.
    result.appendChild(dataNode);

    return result;
  }

  private Element processReadMode(XmlDynaMentProcessingContext context)
          throws XmlProcessingException {
    Document document = getDocument(context);
    Element result = DOMHelper.createElementNS(document, TAG_CPSREAD);
    setAttributeDefaultValue(context, "tag", TAG_CPSREAD);  //$NON-NLS-1$

    // attribute: project
    String project = getProcessedAttribute(context, "project", null);
    // An empty project selects the master database. An unknown project reports -320 and returns
    // the empty objects element.
    project = project.trim();
    DBIdent dbIdent;
    if (project.length() == 0) {
      dbIdent = DBIdent.RDEMASTER;
    } else if (!ProjectPropertyUtils.projectExists(project)) {
      XmlDynamentHelper.reportError(this, context, -320,
              "Error", null);
      return result;
    } else {
      dbIdent = DBIdent.getProject(project);
    }

    // Sub-tag name
    String itemtag = getProcessedAttribute(context, "item-tag", ITEMTAG_CPSREAD);
    // "notag" in any letter case makes objects go straight into the result without wrapper
    // elements.
    if (itemtag.equalsIgnoreCase("notag")) {
      itemtag = null;
    }

    XmlDynamentHelper.handleAttributeCachingtime(this, context, "CPS-DynaMent mode read", 0);

    // oql child tag
    XmlDynamentHelper.processChildNodeValues(this, context, DM_OQL, true);
    StringBuilder oqlstring = new StringBuilder();
    // The oql child's text, read after its values were processed, takes precedence over the
    // attribute-built query.
    Element cdataElem = DOMHelper.getTagByName(context.getDynamentElement(), DM_OQL);
    if (cdataElem != null) {
      oqlstring.setLength(0);
      oqlstring.append(DOMHelper.getTextValueFromElement(cdataElem));
    }

    if (oqlstring.length() == 0) {
      // build the query from atrributes
      // get parameter
      String classname =
              getProcessedAttribute(context, "class", "de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl");
      String member =
              getProcessedAttribute(context, ATTR_MEMBER, "itsGuidStr");
      String op =
              getProcessedAttribute(context, "op", "=");
      String value =
              getProcessedAttribute(context, "value", "");

      // assemble the oql-query
      oqlstring.append("DEFINE EXTENT ex FOR ").append(classname).append("; ");

      // ensure client comparable attribute name(s)
      if ("itsGuidStr".equals(member)) {
        member = "guidString";
      }

      // now build SELECT
      oqlstring.append("SELECT * FROM ex AS e ");
      List members = StringTool.tokenizeToList(member, ";");
      List ops = StringTool.tokenizeToList(op, ";");
      List values = StringTool.tokenizeToList(value, ";");
      try {
        // The values list sets the clause count. If members or ops run short, the index error is
        // caught and logged, and the query keeps the text appended up to that point before ";" is
        // added.
        int size = values.size();
        for (int i = 0; i < size; i++) {
          if (i > 0) {
            oqlstring.append(" AND ");
          } else {
            oqlstring.append("WHERE ");
          }
          oqlstring.append("e.").append(members.get(i)).append(" ").append(ops.get(i)).append(" ").
                  append(values.get(i));
        }
      } catch (Exception ex) {
        logLogger.info("", ex);
      }
      oqlstring.append(";");

      // assembled query (only secondary information in error node)
      XmlDynamentHelper.reportError(this, context, 0, "rde-rd:detail",
              oqlstring.toString());
    }  // end if (oqlstring.length() == 0)

    BaseManager manager = ManagerService.getBaseManager();
    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction("XmlCpsDynaMent.processReadMode");
    TransactionHandler tha = null;
    // ...now execute based on modified attributes
    try {
      try {
        // create a transaction handler for read/write
        tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
        // begin the transaction unless one is already running
        tha.beginIfFirst();

        Object oqlResult = manager.executeDBDependentQuery(dbIdent, tha, "org.odmg.OQL", oqlstring.toString());
        // The query result is treated as a Collection.
        Iterator iter = ((Collection) oqlResult).iterator();
        if (null != iter) {
          // chunk information
          boolean hasMoreItems = false;
          // Per the checks below, element 5 is the first and element 6 the last zero-based index
          // to emit.
          int[] chunkinfo = XmlDynamentHelper.getChunkinfo(this, context, -1);
          // use iteration
          int index = 0;
          while (iter.hasNext()) {
            Object item = iter.next();
            // add the element
            if (index >= chunkinfo[5]) {  //start ?
              addObjectNode(context, result, itemtag, index + 1, item);
            }
            if (index >= chunkinfo[6]) {  // end ?
              // With start 0, end 9 and 25 hits, hits 1 to 10 are added. Then the loop stops with
              // index 10 and hasMoreItems true.
              hasMoreItems = iter.hasNext();
              index++;
              break;
            }
            index++;
          }  // end of while (iter.hasNext())
          // final subtask: add chunk info
          if (!hasMoreItems) {   // last time
            // This runs only when the iteration ran out: element 0 becomes the number of items
            // iterated, e.g. 5 for 5 hits, and element 4 becomes 0.
            chunkinfo[0] = index;
            chunkinfo[4] = 0;
          }
          XmlDynamentHelper.addChunkInfo(result, chunkinfo);
        } else {
          // it was no chunk !
          addObjectNode(context, result, itemtag, 1, oqlResult);
        }
      } finally {
        // this ensures cleanup even in case of error in the try block.
        // Cleanup resources of the transaction manager associated with this thread
        TransactionHandlerUtils.cleanup(tha);
      }
    } catch (Exception ex) {
      logLogger.info("", ex);
      // create new error element
      Throwable detail = null;
      if (ex instanceof IdeaException) {
        // The detail of an IdeaException gives the message when present; otherwise the exception's
        // own message is used.
        detail = ((IdeaException) ex).getDetail();
      }
      String msg = "Database query failed: ";
      if (detail != null) {
        msg += detail.getMessage();
      } else {
        msg += ex.getMessage();
      }

      XmlDynamentHelper.reportError(this, context, -4901, "Error", msg);
    }
    // This is reached after success and after a caught exception, so the timer transaction is
    // always ended.
    ResponseTimer.endTransaction(rtt);
    return result;
  }

  /**
   * Appends the object under parentElement, or under a new item-tag wrapper with a 1-based "hit"
   * attribute. It returns the wrapper, or null without an item tag.
   */
  private Element addObjectNode(XmlProcessingContext context, Element parentElement,
                                String itemtag, int index, Object object) {
    // Decide if we create an additonal level
    Element itemNode = null;
    Document document = getDocument(context);
    if (itemtag != null) {
      itemNode = DOMHelper.createElementNS(document, itemtag);
      if (index >= -1) {
        itemNode.setAttribute("hit", Integer.toString(index));
      }
      parentElement.appendChild(itemNode);
      parentElement = itemNode;
    }
    Node objectNode = null;
    try {
      // Convertible objects become XML nodes, strings become escaped text, and anything else
      // becomes escaped CDATA of its toString.
      if (XmlConvertableHelper.isXmlViewable(object)) {
        objectNode = XmlConvertableHelper.toXmlNode(object, document);
      } else if (object instanceof String) {
        objectNode = document.createTextNode(BasicStringTool.escapeIllegalXmlChars((String) object));
      } else {  // Fallback, value as CDATA
        objectNode = getDocument(context).createCDATASection(
                BasicStringTool.escapeIllegalXmlChars(object.toString()));
      }
    } catch (Throwable ex) {
      // On failure the object is only logged and omitted, which leaves any wrapper empty.
      logLogger.info("", ex);
    }
    if (objectNode != null) {
      parentElement.appendChild(objectNode);
    }
    return itemNode;
  }

}
