/*
 * Iolet that echoes its request back as an XML-like text. The text holds the request value, or
 * "notDefined" when it is null, followed by one param element per parameter key. String values go
 * inside CDATA, string arrays become item lists, and any other type is marked notStringValued.
 * When the parameter "parse" equals "yes", the response gets RDE_XML_TEXT set to TRUE. Any
 * exception is printed to the console and null is returned.
 */
package de.elvotec.samples;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.app.io.IoletResponseFactory;
import de.elvotec.api.app.iolet.IoletAdapter;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * Dynament with IoletRequest.
 * Prints out the value and the parameters of the request.
 */

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DemoIoletDynament extends IoletAdapter 
{
	
public final IoletResponse doGetResult(CoaSession session, IoletRequest request) throws Exception
  {
	try {
	 			
		StringBuffer sb = new StringBuffer("<ioletRequest>\n");
		Serializable ioletRequestValue = request.getValue();
		sb.append("  <value>\n");
		sb.append(ioletRequestValue == null? "notDefined" :ioletRequestValue.toString());
		sb.append("  </value>\n");	
		
		sb.append("  <accessibleParams>\n");
		Enumeration keys = request.getParameterKeysEnumeration();
		while(keys.hasMoreElements()) {
			final String key = (String)keys.nextElement(); 
			Serializable value = request.getParameter(key);
			sb.append("    <param>\n");
			sb.append("      <name>\n");
			sb.append(key);
			sb.append("      </name>\n");
			// For example, color="red" yields a single CDATA value with multivalued="false", and
			// {"a","b"} yields two item lines inside a multivalued="true" value.
			if (value instanceof String) {
				sb.append("        <value multivalued=\"false\">");
				sb.append("<![CDATA[");
				sb.append(value);
				sb.append("]]>");
				sb.append("</value>\n");
			}
			else if (value instanceof String[]) {
				final String[] values = (String[])value;
				sb.append("        <value multivalued=\"true\">");
				final int nrOfValues = values.length;
				for (int i = 0 ; i < nrOfValues; i++) {
					sb.append("          <item><![CDATA[");
					sb.append(values[i]);
					sb.append("]]></item>\n");					
				}
				sb.append("      </value>\n");
			}
			else {
				sb.append("        <notStringValued/>\n");				
			}
			sb.append("    </param>\n");						
		}
		sb.append("  </accessibleParams>\n");
		sb.append("</ioletRequest>\n");
		IoletResponse response = IoletResponseFactory.getIoletResponse(sb.toString());
		       
		   // Calling equals on the literal means a missing or non-string parameter simply does not
		   // match.
		   if ("yes".equals(request.getParameter("parse"))) {
		   	response.setParameter("RDE_XML_TEXT", Boolean.TRUE);
		   }
	  	return response;	    	  	  
	}
	catch (Exception ex)
	{
	  ex.printStackTrace(Console.out);
	  return null;
	}
  }
}
