/*
 * Detects group names that request a publish and turns such a group name plus a content document
 * into a connector request. checkPublishRequest flags names starting with '#'. importContent
 * splits the name on '#' into connector name, operation and fixed name/value pairs, and adds the
 * document's top-level elements as parameters. It then builds an rde-dm:http operation block from
 * them and runs it through a publish connector service opened on the given session.
 */
package com.weldero.deliveryserver.virtualcontentgroup.api;

import de.elvotec.api.common.connector.DynamentRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.ConnectorFactory;
import de.elvotec.idea.apiutil.common.connector.DynamentConnectorService;
import de.elvotec.idea.apiutil.common.connector.DynamentRequestImpl;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

import javax.activation.DataHandler;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Utility class for virtual content group # publishing
 */
@RevisionInfo(revision="$Revision: 64198 $",name="$Name: 16.0.0.687_201612052302 $")
public class VirtualContentGroupUtils {
	
	/**
	 * Takes the context but does nothing with it.
	 */
	public static void config(ServiceConfigContext context) {
		
	}

	public static boolean checkPublishRequest(String group) {
		boolean result = false;
		// Null or empty names and names without a leading '#' give false.
		if(!StringUtils.isEmptyString(group) && group.startsWith("#")) {
			result = true;
		}
		return result;
	}



	/**
	 * Import a content item
	 * <group-name-prefix>ConnectorName#Operation#paramName#ParamValue[#...]
	 * @param session the session used to call the connector
	 * @param group the group name holding connector, operation and fix parameters
	 * @param content the content document whose child elements become parameters
	 * @throws IOException 
	 */
	public static String importContent(CoaSession session, String group, DataHandler content) throws IOException {

		String result = "group name is  incomplete:";

		// StringTokenizer skips empty tokens, so a leading '#' or a doubled '#' produces none; for
		// '#conn#op#p:a#v' the tokens are conn, op, p:a and v, giving parameter a=v.
		StringTokenizer stringTokenizer = new StringTokenizer(group, "#");
		
		// Connector name
		if(stringTokenizer.hasMoreTokens()) {
			String connectorName = stringTokenizer.nextToken();
		
			if(stringTokenizer.hasMoreTokens()) {
			// operation name
				String operation = stringTokenizer.nextToken();
			
				ParameterHandler parameterHandler = new MapParameterHandler();
			
				// additional fix params (group name)
				while(stringTokenizer.hasMoreTokens()) {
					String sourceName = stringTokenizer.nextToken();
					// A name without a following value is dropped, so an odd trailing token is
					// ignored.
					if(stringTokenizer.hasMoreTokens()) {
					String value = stringTokenizer.nextToken();

					String name = sourceName;
					// Only the part after the first colon becomes the parameter name; 'p:a' gives
					// 'a'.
					int index = sourceName.indexOf(':');
					if(index > -1) {
						name = sourceName.substring(index + 1);
					}
					parameterHandler.addParameter(name, value);
				}
				}

				// Parsed before the connector call; the stream is closed even when parsing fails.
				InputStream inputStream = content.getInputStream();
				Document contentDocument;
				try {
					contentDocument = DOMHelper.parse(inputStream);
				} finally {
					IOUtils.closeQuietly(inputStream);
				}

				// Only direct element children of the root become parameters, each with its full
				// text content; text and other node types are skipped.
				for (Node n = contentDocument.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n.getNodeType() == Node.ELEMENT_NODE) {
						parameterHandler.setParameter(n.getNodeName(), n.getTextContent());
					}
				}
		
				StringBuilder builder = new StringBuilder();
				builder.append("<root>\n");
				// Every name and value is escaped before it goes into the quoted attributes and
				// the element text.
				builder.append("  <rde-dm:http mode='operation' name='").append(escapeXml(connectorName)).append("'");
				builder.append(" operation='").append(escapeXml(operation)).append("'");
				builder.append(" report-tag='report'>\n");
			
				for (String name : parameterHandler) {
					String value = parameterHandler.getParameter(name);
					builder.append("    <rde-rd:param name='").append(escapeXml(name)).append("'>").append(escapeXml(value)).append("</rde-rd:param>\n");
				}
				builder.append("  </rde-dm:http>\n");
				builder.append("</root>");

				DynamentConnectorService connectorService = (DynamentConnectorService) ConnectorFactory.createService(session, 3, "publish");

				DynamentRequest request = new DynamentRequestImpl(session);
				request.setContent(builder.toString());

				connectorService.execute(request);
			} else {
				// Problems with the group name are reported in the returned text, not thrown; a
				// missing connector name is checked first.
				result += " operation is missing";
			}
		} else {
			result += " connector name is missing";
		}
		return result;
		
	}

	// escapes markup characters so that values cannot inject dynament tags
	private static String escapeXml(String text) {
		// Null passes through; the ampersand is replaced first so the entities added by later
		// replacements are not escaped again.
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
	
	
}
