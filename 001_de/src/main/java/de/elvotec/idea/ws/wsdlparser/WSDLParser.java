package de.elvotec.idea.ws.wsdlparser;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.axis.utils.DOM2Writer;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.Type;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Axis WSDL parser that additionally feeds the contained XML schemas into a {@link SchemaParser}.
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class WSDLParser extends Parser {
  private static Logger webservicesLogger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);
  //~ Instance fields ------------------------------------

  private SchemaParser schemaParser;

  //~ Constructors ---------------------------------------

  public WSDLParser() {
    schemaParser = new SchemaParser();
  }

  //~ Methods --------------------------------------------

  public SchemaParser getSchemaParser() {
    return schemaParser;
  }

  @Override
  public void run(String uri) throws Exception {
    try {
      super.run(uri); //runs the standard axis wsdl parser
    }
    catch (Exception ex) {
      webservicesLogger.error("AXIS - WSDLParser ex", ex);
      throw ex;
    }
    String documentString = null;
//    get the dom documents of all calculated xml schemes and
//    serialize it to a string using axis dom2writer.
//    then this string is parsed by the own sax parser to
//    hierarchie of xsd data.
    StringBuilder sb = new StringBuilder();
    // A single wrapper root is needed because several schema documents are concatenated into one
    // XML string.
    sb.append("<schemas>");
    Set documentSet = new HashSet();
    Map types = getSymbolTable().getTypeIndex();
    for (Iterator iterator = types.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry entry = (Map.Entry)iterator.next();
      Type type = (Type)entry.getValue();
      if ((type != null) && (type.getNode() != null) && (type.getNode().getOwnerDocument() != null)) {
        Document doc = type.getNode().getOwnerDocument();
        // Many types share the same owner document, so each document is serialized only once.
        if (!documentSet.contains(doc)) {
          documentSet.add(doc);
          String docAsString = DOM2Writer.nodeToString(doc, true);
          sb.append(docAsString);
        }
      }
    }
    sb.append("</schemas>");
    documentString = sb.toString();

    if (documentString != null) {
      try {
        SAXParserFactory factory = DOMHelper.newSAXParserFactory();
        // Namespace awareness is required so that startElement receives the namespace URIs and
        // prefix mapping events SchemaParser depends on.
        factory.setNamespaceAware(true);
        SAXParser saxParser = factory.newSAXParser();
        saxParser.parse(new InputSource(new StringReader(documentString)), schemaParser);
      } catch (Exception ex) {
        // A failure while parsing the schemas is only logged, so run still completes and the
        // schema parser keeps whatever was built before the error.
        webservicesLogger.info("WSDLParser ex1", ex);
      }
    }
  }
}
