/*
 * Produces a sample SOAP request envelope for one WSDL operation as a string, without sending it.
 * makeEnvelope builds an Axis Call on a Service from the parsed WSDL and refines the operation's
 * style and use from the binding's SOAP 1.1 or SOAP 1.2 elements. It creates one example argument
 * per input parameter through GenRPCParam, swaps the service engine for DummyEngine and invokes
 * the call. DummyEngine.invoke serializes the request envelope into its result field instead of
 * transporting it, and makeEnvelope reads that field afterwards, so the engine must be set before
 * invoke.
 */
package de.elvotec.idea.ws;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.ws.wsdlparser.WSDLParser;
import de.elvotec.idea.ws.wsdlparser.gen.PlaceholderGenerator;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import javax.wsdl.BindingOperation;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.NullProvider;
import org.apache.axis.constants.Style;
import org.apache.axis.constants.Use;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.io.IOUtils;

/**
 * SOAP-Envelope generator
 *
 */
@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public class EnvelopeGenerator extends Call {
	private static Logger webservicesLogger = LoggerFactory
			.getLogger(BasicLoggerConstants.WEBSERVICES);

	/**
	 * Construktor
	 * 
	 * @param service
	 */
	public EnvelopeGenerator(Service service) {
		super(service);
	}

	/**
	 * Generates a sample SOAP-Envelope
	 * 
	 * @param wsdlParser
	 * @param port
	 * @param method
	 * @return
	 */
	public static String makeEnvelope(WSDLParser wsdlParser, WebServicePortInfo port, BindingOperation method) {
		// Stays the empty string when any step up to reading the engine result throws; the
		// exception is only logged.
		String result = "";
		try {

			Service sc = new Service(wsdlParser, port.getServiceName());
			EnvelopeGenerator gen = new EnvelopeGenerator(sc);
			// No connection is made to this address, since the engine installed below only writes
			// the request to a string.
			gen.setTargetEndpointAddress(new URL("http:\\localhost"));
			gen.setOperation(new QName(port.getPortName()), method.getName());
			PlaceholderGenerator pGen = new PlaceholderGenerator(wsdlParser.getSchemaParser());

			// The OperationDesc held by the call; the name, style and use set on it below shape
			// what invoke serializes.
			OperationDesc opDesc = gen.getOperation();

			//
			// Alternative way of identifying operation: the port operation named like method is used
			//
			BindingOperation bindOp = null;
			// Sets bindOp to the port operation with the name of method; with no matching
			// operation the style and use from setOperation stay.
			Iterator iter = port.getOperations().iterator();
			while (iter.hasNext()) {
				BindingOperation candidate = (BindingOperation) iter.next();
				// The first operation with the same name wins, so of several same-named operations
				// only the first is used.
				if (candidate.getName().equals(method.getName())) {
					bindOp = candidate;
					break;
				}
			}

			if (bindOp != null) {
				opDesc.setName(bindOp.getName());
				String opStyle = null;
				Iterator operationExtensibilityIterator = bindOp.getExtensibilityElements().iterator();
				while (operationExtensibilityIterator.hasNext()) {
					Object obj = operationExtensibilityIterator.next();
					// A SOAP 1.1 soap:operation ends the search; a soap12:operation match does
					// not, so a later element can still replace its style.
					if (obj instanceof SOAPOperation) {
						opStyle = ((SOAPOperation) obj).getStyle();
						break;
					} else if (obj instanceof javax.wsdl.extensions.UnknownExtensibilityElement) {
						// Support for soap12:operation
						UnknownExtensibilityElement unkElement = (javax.wsdl.extensions.UnknownExtensibilityElement) obj;
						QName name = unkElement.getElementType();
						if (name.getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/soap12/")
								&& name.getLocalPart().equals("operation")) {
							opStyle = unkElement.getElement().getAttribute("style");
						}
					}
				}
				// When no style attribute was found, opStyle is null and the style parsed from the
				// port's binding style string is used.
				Style style = Style.getStyle(opStyle, Style.getStyle(port.getBindingStyle()));
				String opUse = null;
				Iterator inputExtIterator = bindOp.getBindingInput().getExtensibilityElements().iterator();
				while (inputExtIterator.hasNext()) {
					Object obj = inputExtIterator.next();
					if (obj instanceof SOAPBody) {
						opUse = ((SOAPBody) obj).getUse();
						break;
					} else if (obj instanceof javax.wsdl.extensions.UnknownExtensibilityElement) {
						// Support for soap12:body
						UnknownExtensibilityElement unkElement = (javax.wsdl.extensions.UnknownExtensibilityElement) obj;
						QName name = unkElement.getElementType();
						if (name.getNamespaceURI().equals("http://schemas.xmlsoap.org/wsdl/soap12/")
								&& name.getLocalPart().equals("body")) {
							opUse = unkElement.getElement().getAttribute("use");
						}
					}
				}
				Use use = Use.getUse(opUse);

				// A document-style operation is switched to WRAPPED when the parser's symbol table
				// reports the WSDL as wrapped.
				if (style.equals(Style.DOCUMENT) && wsdlParser.getSymbolTable().isWrapped()) {
					style = Style.WRAPPED;
				}

				// Style and use go to both the operation description and the call so the two agree
				// during serialization.
				opDesc.setStyle(style);
				gen.setOperationStyle(style);

				opDesc.setUse(use);
				gen.setOperationUse(use);
			}

			// One example per input parameter, in the description's order; a slot stays null when
			// GenRPCParam finds no example for that parameter.
			ArrayList list = opDesc.getAllInParams();
			Object[] parmArr = new Object[list.size()];

			for (int i = 0; i < list.size(); i++) {
				ParameterDesc desc = (ParameterDesc) list.get(i);
				parmArr[i] = GenRPCParam.getParameterExample(wsdlParser, desc, pGen);
			}

			DummyEngine dummyEngine = new DummyEngine();
			gen.getService().setEngine(dummyEngine);

			// The return value is ignored; the serialized request is read from the engine
			// afterwards.
			gen.invoke(parmArr);

			result = dummyEngine.getResult();

			// Remove empty attributes
			result = StringTool.replace(result, "xmlns=\"\"", "");

		} catch (Exception ex) {
			webservicesLogger.log("EnvelopeGenerator ex0", ex);
		}

		return result;
	}

	/**
	 * Dummy Axis Engine to raise envelope
	 * 
	 *
	 */
	@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
	private static class DummyEngine extends AxisEngine {
		private static Logger logLogger = LoggerFactory.getLogger(BasicLoggerConstants.LOG);

		private static final long serialVersionUID = 6165131647592859573L;

		/**
		 * Built on a NullProvider, so the engine needs no deployment configuration; its only job
		 * is to capture the outgoing envelope.
		 */
		public DummyEngine() {
			super(new NullProvider());
		}

		/**
		 * Null until invoke runs, then the envelope text from the latest invocation.
		 */
		private String result = null;

		public String getResult() {
			return result;
		}

		@Override
		public void invoke(MessageContext msgContext) throws AxisFault {
			MessageContext previousContext = getCurrentMessageContext();

			// Set up to handle this particular invocation
			try {
				setCurrentMessageContext(msgContext);

				Message requestMessage = msgContext.getRequestMessage();
				SOAPEnvelope reqEnv = requestMessage.getSOAPEnvelope();
				StringWriter writer = new StringWriter();
				try {
					// Pretty printing is enabled and the XML declaration suppressed, so the result
					// is indented and has no declaration line.
					msgContext.setProperty("disablePrettyXML", Boolean.FALSE);
					SerializationContext ctx = new SerializationContext(writer, msgContext);
					ctx.setPretty(true);
					ctx.setSendDecl(false);
					reqEnv.output(ctx);
					writer.close();
				} catch (Exception e) {
					// Serialization errors are only logged; result then holds whatever text the
					// writer received before the failure.
					logLogger.log("", e);
				} finally {
					// StringWriter.close has no effect, so toString below still returns the
					// written text.
					IOUtils.closeQuietly(writer);
				}

				result = writer.toString();
			} finally {
				// If this is a nested call, put things back the way
				// they were, otherwise reset to default
				setCurrentMessageContext(previousContext);
			}
		}

		/**
		 * Returns null, since the envelope is captured in invoke and no separate client engine is
		 * used.
		 */
		public AxisEngine getClientEngine() {
			// we need no client engine
			return null;
		}
	}
}
