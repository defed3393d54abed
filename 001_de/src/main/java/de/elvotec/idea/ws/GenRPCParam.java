/*
 * Wraps an example element tree as an Axis RPC parameter so that serializing a call writes sample
 * XML instead of a Java value. getParameterExample asks the WSDL parser's schema parser for the
 * ElementExample of a parameter's element and type, and EnvelopeGenerator passes the resulting
 * objects as invoke arguments. When Axis serializes the request it calls
 * serialize(SerializationContext), which walks the tree depth first, writing each named node as an
 * element with its attributes and either its text value or its children.
 */
package de.elvotec.idea.ws;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.ws.wsdlparser.WSDLParser;
import de.elvotec.idea.ws.wsdlparser.gen.AttributeExample;
import de.elvotec.idea.ws.wsdlparser.gen.ElementExample;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.RPCParam;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Pseudo RPCParam to raise param structures
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class GenRPCParam extends RPCParam {
	private static final long serialVersionUID = -8660234550513613872L;
	private ElementExample elementExample;

	/**
	 * Construktor
	 * 
	 * @param paramDesc
	 * @param elementExample
	 */
	public GenRPCParam(ParameterDesc paramDesc, ElementExample elementExample) {
		super(paramDesc.getQName(), "");
		this.elementExample = elementExample;
	}

	/**
	 * Serializes a param object
	 * 
	 * @param elementExample
	 * @param context
	 * @throws IOException
	 */
	public void serialize(ElementExample elementExample, SerializationContext context) throws IOException {

		// A null node writes nothing, which also ends the recursion for null children.
		if (elementExample == null) {
			return;
		}

		// A node without a name is skipped along with its attributes and children.
		if (elementExample.getName() != null) {
			// Attributes ...
			AttributesImpl attributesImpl = new AttributesImpl();
			QName type = elementExample.getType();
			if (type != null) {
				String typeString = context.attributeQName2String(type);
				// The example's type becomes an xsi:type attribute, with the prefix resolved by
				// the context.
				attributesImpl.addAttribute(org.apache.axis.Constants.URI_2001_SCHEMA_XSI, "type", "", "", typeString);
			}
			Iterator iterator = elementExample.getAttributes().iterator();
			while (iterator.hasNext()) {
				AttributeExample attr = (AttributeExample) iterator.next();
				String qname = context.attributeQName2String(attr.getName());
				String value = context.attributeQName2String(attr.getValue());
				attributesImpl.addAttribute(null, null, qname, null, value);
			}

			context.startElement(elementExample.getName(), attributesImpl);
			// A leaf writes its value as escaped text; a node with children writes only the
			// children, even if it also has a value.
			if (elementExample.getChilds().isEmpty()) {
				QName value = elementExample.getValue();
				if (value != null) {
					String stringValue = context.attributeQName2String(value);
					context.writeSafeString(stringValue);
				}
			} else {
				iterator = elementExample.getChilds().iterator();
				while (iterator.hasNext()) {
					ElementExample child = (ElementExample) iterator.next();
					serialize(child, context);
				}
			}
			context.endElement();
		}

	}

	/**
	 * Complete serialization
	 */
	public void serialize(SerializationContext context) throws IOException {
		serialize(elementExample, context);
	}

	/**
	 * Create a instance of this class
	 * 
	 * @param wsdlParser
	 * @param paramDesc
	 * @param pGen
	 * @return
	 */
	public static Object getParameterExample(WSDLParser wsdlParser, ParameterDesc paramDesc, PlaceholderGenerator pGen) {
		Object result = null;
		ElementExample elementExample = wsdlParser.getSchemaParser().getElementExample(paramDesc.getQName(),
				paramDesc.getTypeQName(), pGen);
		// Null when the schema parser has no example for the parameter.
		if (elementExample != null) {
			result = new GenRPCParam(paramDesc, elementExample);
		}
		return result;
	}
}
