/*
 * Turns an rdb dynament element into a database request sent through the context and returns the
 * resulting XML element. doPreProcess first rejects an empty alias. doProcess then checks the mode
 * and hands query, update and statement to processMode. processMode reads the attributes, parses
 * the numeric ones with table defaults as fallback, and may swap in a named prepared operation
 * from the alias's registry settings. It attaches typed parameters built from child statement and
 * param elements, sends the request, and turns a message response into an ERROR element.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlConvertableHelper;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
    revision = "$Revision: 68549 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class XmlRdbDynaMent extends XmlDynaMent
{
  private final static Logger   logLogger          = LoggerFactory.getLogger(LoggerConstants.LOG);

  public static final String    DM_RDB              = "rde-dm:rdb";

  /**
   * Default caching time handed to handleAttributeCachingtime in doProcess.
   */
  public static final int       CACHINGTIME_DEFAULT = 0;
  
  /**
   * One row per attribute, merged with the standard attributes in the constructor; column index 4
   * is the fallback value that processMode reads via getAttributeInfo when chunk, chunksize or
   * timeout do not parse, e.g. chunksize falls back to 1000.
   */
  public static final String[][] dmPrivateAttributes = 
      new String[][] 
      { 
         {"alias", "yes", "yes", "", ""},
         {"sql", "yes", "yes", "", ""},
         {"row", "no", "yes", "", ""},
         {"item-tag", "no", "yes", "", ""},
         {"maxrows", "no", "yes", "", "0"},
         {"chunksize", "no", "yes", "", "1000"},
         {"chunk", "no", "yes", "", "1"},
         {"timeout", "no", "yes", "", "-1"},
         {"operation", "no", "yes", "", ""}
      };

  @Override
  public DynaMentConstants.DynamentType getType()
  {
    return DynaMentConstants.DynamentType.RDB;
  }

  public XmlRdbDynaMent()
  {
    super();
    // Without this merge, getProcessedAttribute and getAttributeInfo would not know the private
    // attributes listed above.
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  @Override
  public Element doProcess(XmlDynaMentProcessingContext context)
  {
    Element result = null;

    String mode = getProcessedAttribute(context, "mode", null);

    // Complexity and caching are handled before the mode is checked, so they also run for an empty
    // or unknown mode.
    XmlDynamentHelper.noteComplexity(getType(), mode, 1);
    XmlDynamentHelper.handleAttributeCachingtime(this, context, "RDB-DynaMent mode=" + mode, CACHINGTIME_DEFAULT);

    // The three known modes share one path; an empty mode reports -301 and any other value -314,
    // leaving result null in both cases.
    if (mode.equals("query"))
    {
      result = processMode(context, mode);
    }
    else if (mode.equals("update"))
    {
      result = processMode(context, mode);
    }
    else if (mode.equals("statement"))
    {
      result = processMode(context, mode);
    }
    else if (mode.length() == 0)
    {
      XmlDynamentHelper.reportError(this, context, -301, "Error", "Missing parameter: 'mode'");
    }
    else
    {
      XmlDynamentHelper.reportError(this, context, -314, "Error", "Unknown mode: 'mode=" + mode + "'");
    }

    return result;
  }

  /**
   * Collects attributes, resolves the SQL, builds the request with its parameter statements, sends
   * it and converts the response; returns null when the named operation cannot be resolved.
   */
  private Element processMode(XmlDynaMentProcessingContext context, String mode)
  {
    Element result = null;
    Document document = getDocument(context);
    IoletResponse response = null;
    String row = getProcessedAttribute(context, "row", null);
    String itemTag = getProcessedAttribute(context, "item-tag", null);
    // Alias is read raw from the element rather than through getProcessedAttribute, matching how
    // getConstraintsPath builds the same registry path.
    String alias = context.getDynamentElement().getAttribute("alias");
    String sql = getProcessedAttribute(context, "sql", null);
    String maxRows = getProcessedAttribute(context, "maxrows", null);
    // When set, this names a prepared operation whose statement replaces the sql attribute.
    String predefStmtName = getProcessedAttribute(context, "operation", null);
    int chunk = 0;
    try
    {
      // An unparseable value such as chunk="abc" lands in the catch and falls back to the table
      // default "1".
      chunk = Integer.parseInt(getProcessedAttribute(context, "chunk", null));
    }
    catch (java.lang.NumberFormatException ex)
    {
      ex.printStackTrace(Console.ignore);
      chunk = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this, "chunk", 4));
    }

    int chunksize = 0;
    try
    {
      chunksize = Integer.parseInt(getProcessedAttribute(context, "chunksize", null));
    }
    catch (java.lang.NumberFormatException ex)
    {
      ex.printStackTrace(Console.ignore);
      chunksize = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this, "chunksize", 4));
    }

    // Same fallback scheme as chunk: a bad timeout becomes the table default -1.
    int timeout = -1;
    try
    {
      timeout = Integer.parseInt(getProcessedAttribute(context, "timeout", null));
    }
    catch (java.lang.NumberFormatException ex)
    {
      ex.printStackTrace(Console.ignore);
      timeout = Integer.parseInt(XmlDynamentHelper.getAttributeInfo(this, "timeout", 4));
    }
    ParameterHandler connector = null;
    // Registry subtree for this alias; it is only consulted below when an operation name is given.
    connector = RegistryUtils.getParameterHandler("reddot.idea.rdb.services." + alias);
    if (!BasicStringTool.isEmptyString(predefStmtName))
    {
      // The first prepared-operation whose name equals the requested one supplies the statement;
      // later matches are ignored because of the break.
      for (String opName : connector.getChildren("prepared-operation"))
      {
        ParameterHandler handler = SubTreeParameterHandler.newInstance(connector, "prepared-operation." + opName);
        String name = handler.getParameter("name");
        if (BasicStringTool.equals(predefStmtName, name))
        {
          sql = handler.getParameter("statement");
          break;
        }
      }
      // With no match, sql still holds the sql attribute, so -311 is reported only if that is
      // empty too.
      if (BasicStringTool.isEmptyString(sql))
      {
        logLogger.warn("invalid operation {}", predefStmtName);
        XmlDynamentHelper.reportError(this, context, -311, "Error", "invalid operation " + predefStmtName);
        return null;
      }
    }
    // The iolet command is the capitalized mode followed by Database, with the alias as the
    // target.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XRDB, BasicStringTool.capitalize(mode) + "Database", alias);
    request.setParameter("sql", sql);
    request.setParameter("row", row);
    request.setParameter("chunk", chunk);
    request.setParameter("chunksize", chunksize);
    request.setParameter("item-tag", itemTag);
    request.setParameter("maxrows", maxRows);
    request.setParameter("timeout", timeout);
    // Neither executeExplain nor columnnametolowercase is in the private attribute table; they are
    // passed through as processed, the latter under the key columnname.tolowercase.
    request.setParameter("executeExplain", getProcessedAttribute(context, "executeExplain", null));
    request.setParameter("columnname.tolowercase", getProcessedAttribute(context, "columnnametolowercase", null));

    try
    {

      /** rdb-prepared-statement */
      Element thisDynaMentElem = context.getDynamentElement();
      String namespaceURI = "http://www.elvotec.de/2000/rde/rd";
      List<Element> statementElemList = DOMHelper.getChildElementsByNamespaceName(thisDynaMentElem, namespaceURI, "statement");
      List<RdbStatement> statementsList = null;
      // Inline statement children are used only when no operation is named; with an operation, the
      // param branch below applies instead.
      if (statementElemList != null && !statementElemList.isEmpty() && BasicStringTool.isEmptyString(predefStmtName))
      {
        statementsList = new ArrayList<RdbStatement>();
        for (Element statementElem : statementElemList)
        {
          List<RdbDynaMentParam> dynaMentParams = new ArrayList<RdbDynaMentParam>();
          if (statementElem != null)
          {
            // should not be null but just in case
            /** statement note: This is updated */
            sql = XmlDynamentHelper.replaceAttributeVariable(this, context, true, statementElem.getAttribute("sql"));
            List<Element> paramElemList = DOMHelper.getChildElementsByNamespaceName(statementElem, namespaceURI, "param");
            if (paramElemList.size() > 0)
            {
              for (Element paramElem : paramElemList)
              {
                setRdbDynaMentParams(dynaMentParams, paramElem, context);
              }
            }
          }
          // If statementElem were null, the statement would reuse the previous sql with an empty
          // parameter list.
          statementsList.add(XmlDynamentHelper.buildRdbStatements(context.getInlineFunctionDatas(), sql, dynaMentParams));
        }
        // The cast satisfies setParameter; ArrayList is Serializable.
        request.setParameter("statements", (Serializable) statementsList);
      }
      else
      {
        /** rdb-param */
        List<Element> paramElemList = DOMHelper.getChildElementsByNamespaceName(thisDynaMentElem, namespaceURI, "param");
        List<RdbDynaMentParam> dynaMentParams = new ArrayList<RdbDynaMentParam>();
        // Without param children no statements parameter is set and the request carries only the
        // plain sql.
        if (paramElemList.size() > 0)
        {
          statementsList = new ArrayList<RdbStatement>();
          for (Element paramElem : paramElemList)
          {
            setRdbDynaMentParams(dynaMentParams, paramElem, context);
          }
          // Single statement built from the top-level sql or the prepared operation's statement,
          // with params in document order.
          statementsList.add(XmlDynamentHelper.buildRdbStatements(context.getInlineFunctionDatas(), sql, dynaMentParams));
          request.setParameter("statements", (Serializable) statementsList);
        }
      }

    }
    catch (NumberFormatException numberFormatException)
    {
      Message msg = new Message("Invalid Parameter:" + numberFormatException.getMessage());
      logLogger.info(msg.getText());
      logLogger.trace("NumberFormatException", numberFormatException);
      response = new IoletResponseImpl(msg);
    }
    catch (ParseException parseException)
    {
      Message msg = new Message("ParseException occured:" + parseException.getMessage());
      logLogger.info(msg.getText());
      logLogger.trace("ParseException", parseException);
      response = new IoletResponseImpl(msg);
    }
    try
    {
      // Response is still null only when building the parameters succeeded.
      if (response==null){
        response = context.handleRequest(request);        
      }
      // A message response is reported as a warning and wrapped, converted to XML, inside an ERROR
      // element, so the caller still gets an element.
      if (IoletUtils.isMessage(response))
      {
        Message msg = (Message) response.getValue();        
        XmlDynamentHelper.reportError(this, context, -1, "Warn", msg.getText());
        result = document.createElement("ERROR");
        result.appendChild(XmlConvertableHelper.toXmlNode(msg, document));
      }
      else
      {
        // Otherwise the response's node value is taken as the result element.
        result = (Element) IoletUtils.getNodeValue(response);
      }
    }
    catch (Exception ex)
    {
      logLogger.info("", ex);
      XmlDynamentHelper.reportError(this, context, ex, "");
    }

    return result;
  }

  /**
   * Builds one typed parameter from a param element and appends it, null or not, to
   * dynaMentParams; parse errors propagate to processMode.
   */
  private void setRdbDynaMentParams(List<RdbDynaMentParam> dynaMentParams, Element paramElem, XmlDynaMentProcessingContext context) throws ParseException,
      NumberFormatException
  {
    RdbDynaMentParam statementParam = new RdbDynaMentParam();

    // An empty or unrecognised type attribute falls back to STRING.
    RdbDynaMentParam.Type paramType = EnumHelper.valueOf(RdbDynaMentParam.Type.class, XmlDynamentHelper.replaceAttributeVariable(this, context, true, paramElem.getAttribute("type")), RdbDynaMentParam.Type.STRING);
    String paramValue = XmlDynamentHelper.replaceAttributeVariable(this, context, true, DOMHelper.getTextValuesFromElement(paramElem, true));
    String isNull = XmlDynamentHelper.replaceAttributeVariable(this, context, true, paramElem.getAttribute("is-null"));
    String dateFormat = XmlDynamentHelper.replaceAttributeVariable(this, context, true, paramElem.getAttribute("dateformat"));
    String name = XmlDynamentHelper.replaceAttributeVariable(this, context, true, paramElem.getAttribute("name"));

    statementParam.setType(paramType);
    // Null only when is-null parses as true and the text is empty; is-null="true" with text 5
    // still gives a non-null value 5.
    statementParam.setNull(Boolean.parseBoolean(isNull) && StringUtils.isEmptyString(paramValue));
    statementParam.setName(name);

    if (!statementParam.isNull()) // important: only set value if param is NOT NULL!
    {
      switch (paramType)
      {
      case STRING:
      case NSTRING:
        statementParam.setStringValue(paramValue);
        break;
      case INTEGER:
        // A non-numeric value throws NumberFormatException, which processMode turns into a message
        // response.
        statementParam.setIntegerValue(Integer.parseInt(paramValue));
        break;
      case BYTE:
        statementParam.setByteValue(Byte.parseByte(paramValue));
        break;
      case LONG:
        statementParam.setLongValue(Long.parseLong(paramValue));
        break;
      case FLOAT:
        statementParam.setFloatValue(Float.parseFloat(paramValue));
        break;
      case DOUBLE:
        statementParam.setDoubleValue(Double.parseDouble(paramValue));
        break;
      case BOOLEAN:
        statementParam.setBooleanValue(Boolean.parseBoolean(paramValue));
        break;
      case DATE:
        // A dateformat of timestamp means the text is epoch milliseconds, e.g. 0 gives the instant
        // 1970-01-01T00:00:00Z.
        if (BasicStringTool.isEmptyString(dateFormat))
        {
          dateFormat = "yyyy-MM-dd";
        }
        if (BasicStringTool.equals("timestamp", dateFormat))
        {
          statementParam.setDateValue(new java.sql.Date(Long.parseLong(paramValue)));
        }
        else
        {
          // A new SimpleDateFormat per call; parsing uses the default time zone and locale, reads
          // from the start of the text, and throws ParseException when it cannot match.
          SimpleDateFormat format = new SimpleDateFormat(dateFormat);
          java.util.Date date = format.parse(paramValue);
          java.sql.Date sqlDate = new java.sql.Date(date.getTime());
          statementParam.setDateValue(sqlDate);
        }
        break;
      case TIME:
        if (BasicStringTool.isEmptyString(dateFormat))
        {
          dateFormat = "HH:mm:ss";
        }
        if (BasicStringTool.equals("timestamp", dateFormat))
        {
          statementParam.setTimeValue(new java.sql.Time(Long.parseLong(paramValue)));
        }
        else
        {
          SimpleDateFormat format = new SimpleDateFormat(dateFormat);
          java.util.Date date = format.parse(paramValue);
          java.sql.Time time = new java.sql.Time(date.getTime());
          statementParam.setTimeValue(time);
        }
        break;
      // TIMESTAMP and DATETIME share the same default format and parsing.
      case TIMESTAMP:
      case DATETIME:
        if (BasicStringTool.isEmptyString(dateFormat))
        {
          dateFormat = "yyyy-MM-dd HH:mm:ss";
        }
        if (BasicStringTool.equals("timestamp", dateFormat))
        {
          statementParam.setTimestampValue(new Timestamp(Long.parseLong(paramValue)));
        }
        else
        {
          SimpleDateFormat format = new SimpleDateFormat(dateFormat);
          java.util.Date date = format.parse(paramValue);
          java.sql.Timestamp timestamp = new java.sql.Timestamp(date.getTime());
          statementParam.setTimestampValue(timestamp);
        }
        break;
      // Any other type is passed on as a plain string.
      default:
        statementParam.setStringValue(paramValue);
        break;
      }
    }
    dynaMentParams.add(statementParam);
  }

  /**
   * Returns the same registry path processMode uses for the connector: the fixed prefix plus the
   * raw alias attribute.
   */
  @Override
  public String getConstraintsPath(XmlDynaMentProcessingContext context)
  {
    String alias = context.getDynamentElement().getAttribute("alias");
    StringBuilder aliasattr = new StringBuilder("reddot.idea.rdb.services");
    aliasattr.append('.');
    aliasattr.append(alias);
    return aliasattr.toString();
  }

  @Override
  public boolean doPreProcess(XmlDynaMentProcessingContext context)
  {
    // Unlike processMode, this reads alias through getProcessedAttribute; an empty result reports
    // -302 with no message text and returns false.
    String alias = getProcessedAttribute(context, "alias", null);
    boolean result = !BasicStringTool.isEmptyString(alias);
    if (!result)
    {
      XmlDynamentHelper.reportError(this, context, -302, "Error", null);
    }
    return result;
  }

}
