/*
 * Exercises WebServiceTool on small document-literal WSDLs written to temporary files under target
 * and addressed by file URI, with a program started once for the class. The first test follows the
 * tool's chain. getWsdl gives an Axis Parser, and a later call for the same URL returns the
 * identical object. getServicePorts then lists the ports, and a signature built from an
 * operation's parameters finds that operation again. Finally, createEnvelope builds a sample SOAP
 * envelope with placeholders. The other tests cover a self-referencing schema type and a URL with
 * no file behind it.
 */
package de.elvotec.idea.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import javax.wsdl.BindingOperation;

import org.apache.axis.wsdl.gen.Parser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tooling behind web service connectors: a WSDL is read (and kept per URL), its SOAP ports are
 * listed, an operation is found by its signature and a sample envelope is generated for it.
 */
class WebServiceToolTest {

	/**
	 * Describes one service, EchoService, with one port, EchoPort, and the single operation echo,
	 * whose request element holds one string child named text. envelopeOfARecursiveType derives a
	 * variant by exact string replacement, so the replaced fragments must stay byte for byte as
	 * written.
	 */
	private static final String WSDL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\"\n"
			+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"urn:echo\" targetNamespace=\"urn:echo\">\n"
			+ " <types><xsd:schema targetNamespace=\"urn:echo\" elementFormDefault=\"qualified\">\n"
			+ "  <xsd:element name=\"echo\"><xsd:complexType><xsd:sequence>\n"
			+ "   <xsd:element name=\"text\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ "  <xsd:element name=\"echoResponse\"><xsd:complexType><xsd:sequence>\n"
			+ "   <xsd:element name=\"result\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>\n"
			+ " </xsd:schema></types>\n"
			+ " <message name=\"echoRequest\"><part name=\"parameters\" element=\"tns:echo\"/></message>\n"
			+ " <message name=\"echoResponse\"><part name=\"parameters\" element=\"tns:echoResponse\"/></message>\n"
			+ " <portType name=\"EchoPortType\"><operation name=\"echo\">\n"
			+ "  <input message=\"tns:echoRequest\"/><output message=\"tns:echoResponse\"/></operation></portType>\n"
			+ " <binding name=\"EchoBinding\" type=\"tns:EchoPortType\">\n"
			+ "  <soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>\n"
			+ "  <operation name=\"echo\"><soap:operation soapAction=\"\"/>\n"
			+ "   <input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>\n"
			+ " </binding>\n"
			+ " <service name=\"EchoService\"><port name=\"EchoPort\" binding=\"tns:EchoBinding\">\n"
			+ "  <soap:address location=\"http://localhost:8080/services/Echo\"/></port></service>\n"
			+ "</definitions>\n";

	private static RunningProgram program;

	/**
	 * The file URI of the WSDL written in start, used by the first and the last test.
	 */
	private static String url;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("ws-tool-test");
		// Files.createTempFile fails if the target directory does not exist yet, so the tests must
		// run where it does.
		Path file = Files.createTempFile(Paths.get("target"), "echo", ".wsdl");
		Files.write(file, WSDL.getBytes(StandardCharsets.UTF_8));
		url = file.toAbsolutePath().toUri().toString();
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void portsOperationAndEnvelopeOfAWsdl() throws Exception {
		// The first call passes true and the second false, yet both return the same Parser, which
		// shows parsers are kept per URL.
		Parser parser = WebServiceTool.getWsdl(url, true, null, null);
		assertNotNull(parser);
		assertSame(parser, WebServiceTool.getWsdl(url, false, null, null));

		Map<String, WebServicePortInfo> ports = WebServiceTool.getServicePorts(parser);
		assertEquals(1, ports.size());
		WebServicePortInfo port = ports.values().iterator().next();
		assertEquals("EchoPort", port.getPortName());
		assertEquals("http://localhost:8080/services/Echo", port.getServiceUrl());
		assertEquals("document", port.getBindingStyle());

		// The entries of getOperations are cast to BindingOperation, and the WSDL defines just
		// one.
		BindingOperation operation = (BindingOperation) port.getOperations().get(0);
		// The parameters come through an Axis Service built on the same parser and service name
		// for port EchoPort. With true as the last argument, the signature reads "echo( string
		// text )".
		String signature = WebServiceTool.createOperationSignature(operation,
				WebServiceTool.getOperationParameters(operation,
						new org.apache.axis.client.Service(parser, port.getServiceName()), "EchoPort"), true);
		assertEquals("echo( string text )", signature);
		// Looking the signature up returns the very BindingOperation it was built from, while an
		// unknown signature gives null instead of throwing.
		assertSame(operation, WebServiceTool.getBindingOperationBySignature(parser, port.getServiceName().toString(),
				"EchoPort", signature));
		assertNull(WebServiceTool.getBindingOperationBySignature(parser, port.getServiceName().toString(), "EchoPort",
				"nosuchoperation()"));

		// The expected body puts a [#param:text#] placeholder in text inside echo in namespace
		// urn:echo. The check includes the exact line breaks and indentation.
		String envelope = WebServiceTool.createEnvelope(parser, port, operation);
		assertTrue(envelope.contains("<soapenv:Body>\n  <echo xmlns=\"urn:echo\">\n   "
				+ "<text xsi:type=\"xsd:string\">[#param:text#]</text>\n  </echo>\n </soapenv:Body>"), envelope);
	}

	/**
	 * Writes a WSDL variant to a new temporary file and returns its file URI, the same way start
	 * does.
	 */
	private static String wsdlUrl(String wsdl) throws Exception {
		Path file = Files.createTempFile(Paths.get("target"), "echo", ".wsdl");
		Files.write(file, wsdl.getBytes(StandardCharsets.UTF_8));
		return file.toAbsolutePath().toUri().toString();
	}

	@Test
	void envelopeOfARecursiveType() throws Exception {
		// Retypes text as Node, a complex type whose optional child next is again a Node. The
		// envelope is still produced, and it shows next with a [#param:next#] placeholder.
		Parser parser = WebServiceTool.getWsdl(wsdlUrl(WSDL.replace("<xsd:element name=\"text\" type=\"xsd:string\"/>",
				"<xsd:element name=\"text\" type=\"tns:Node\"/>").replace(" </xsd:schema>", "  <xsd:complexType name=\"Node\"><xsd:sequence>"
						+ "<xsd:element name=\"next\" type=\"tns:Node\" minOccurs=\"0\"/></xsd:sequence></xsd:complexType>\n </xsd:schema>")), true, null, null);
		WebServicePortInfo port = WebServiceTool.getServicePorts(parser).values().iterator().next();
		String envelope = WebServiceTool.createEnvelope(parser, port, (BindingOperation) port.getOperations().get(0));
		assertTrue(envelope.contains("<ns1:next>[#param:next#]</ns1:next>"), envelope);
	}

	@Test
	void unreadableWsdlGivesNoParser() {
		// A URL with no file behind it gives null rather than an exception.
		assertNull(WebServiceTool.getWsdl(url + ".missing", true, null, null));
	}
}
