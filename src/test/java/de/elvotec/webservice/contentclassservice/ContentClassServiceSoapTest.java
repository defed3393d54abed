/*
 * Starts the program once, copies the default schema from the source web application into the
 * running program's WEB-INF, and builds an Axis server from the source server-config.wsdd. Each
 * test gets an Axis Call whose local transport hands the SOAP message to that server in the same
 * JVM, so replies are fully serialized and deserialized without a network. The call helper
 * registers bean mappings for the reply class and for the report and error beans nested in
 * validation replies. One test deletes the copied schema and writes it back in a finally block, so
 * the other tests still find it. The last test uses XmlSyntaxValidator directly with an inline
 * declaration instead of going through SOAP.
 */
package de.elvotec.webservice.contentclassservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.webservice.VersionInfoReply;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the ContentClassService over SOAP through an Axis engine deployed from the program's
 * server-config.wsdd; the started program's web application holds the shipped default schema
 * (WEB-INF/additions/xml/templateeditor/dynament_declaration.xml).
 */
class ContentClassServiceSoapTest {

    /**
     * Namespace of the service's bean types; the reply, report and error QNames are built from it
     * so that the client's deserializers match the elements in the reply.
     */
    private static final String NS = "http://contentclassservice.webservice.elvotec.de";

    /**
     * Relative to WEB-INF: resolved against the source tree as the copy source, and against the
     * running program's WEB-INF as the copy target that the service reads.
     */
    private static final String SCHEMA = "additions/xml/templateeditor/dynament_declaration.xml";

    private static RunningProgram program;

    private static AxisServer server;

    @BeforeAll
    static void deploy() throws Exception {
        // The program is started first because the schema target below is resolved from its
        // WEB-INF directory.
        program = RunningProgram.start("content-class-test");
        Path schema = FileNames.getWebInfDir().toPath().resolve(SCHEMA);
        // Creates any missing parent directories and does nothing for those that exist.
        Files.createDirectories(schema.getParent());
        // Files.copy without options throws FileAlreadyExistsException if the target exists, so
        // the running program's WEB-INF must not already hold the schema.
        Files.copy(Paths.get("src/main/webapp/WEB-INF").resolve(SCHEMA), schema);
        // The service deployment comes from the source tree's wsdd, not from the running program's
        // web application.
        server = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd"));
    }

    @AfterAll
    static void stop() {
        program.stop();
    }

    /**
     * Builds a fresh Call per operation; the caller adds parameters afterwards and passes the
     * arguments to invoke in the same order.
     */
    private Call call(String operation, Class<?> replyClass, QName replyType) throws Exception {
        Call call = (Call) new Service().createCall();
        LocalTransport transport = new LocalTransport(server);
        // Selects the deployed service by name, which must match the service name in the wsdd.
        transport.setRemoteService("ContentClassService");
        call.setTransport(transport);
        call.setOperationName(new QName("ContentClassService", operation));
        call.registerTypeMapping(replyClass, replyType, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        // Report and error mappings are registered on every call so that the arrays inside
        // ContentClassValidationReply deserialize into their beans.
        call.registerTypeMapping(ContentClassXmlReport.class, new QName(NS, "ContentClassXmlReport"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(ContentClassXmlError.class, new QName(NS, "ContentClassXmlError"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        // Makes invoke return an instance of replyClass, which each test casts.
        call.setReturnType(replyType, replyClass);
        return call;
    }

    @Test
    void serviceVersionComesBackOverSoap() throws Exception {
        // VersionInfoReply belongs to the parent package's namespace, not NS.
        QName type = new QName("http://webservice.elvotec.de", "VersionInfoReply");
        VersionInfoReply reply = (VersionInfoReply) call("getServiceVersion", VersionInfoReply.class, type).invoke(new Object[0]);
        assertEquals(0, reply.getReturnCode());
        assertEquals("$Revision: 1.22 $", reply.getVersion());
    }

    @Test
    void unknownSchemaKeyIsRejected() throws Exception {
        Call call = call("validateContentClass", ContentClassValidationReply.class, new QName(NS, "ContentClassValidationReply"));
        // Parameters are declared in the order content, then key, matching the argument array
        // given to invoke.
        call.addParameter("content", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
        ContentClassValidationReply reply = (ContentClassValidationReply) call.invoke(new Object[] { "<cps:text name=\"a\"/>", "no-such-schema" });
        assertEquals(ContentClassValidateConstants.ERRCODE_UNKNOWN_SCHEMA, reply.getReturnCode());
    }

    @Test
    void defaultSchemaComesBackOverSoapAndItsAbsenceGivesItsCode() throws Exception {
        Call call = call("getDefaultXmlSchema", ContentClassXmlSchemaReply.class, new QName(NS, "ContentClassXmlSchemaReply"));
        ContentClassXmlSchemaReply reply = (ContentClassXmlSchemaReply) call.invoke(new Object[0]);
        assertEquals(0, reply.getReturnCode());
        // The expected text is the file decoded as UTF-16, so the reply must carry the schema
        // decoded the same way.
        Path schema = FileNames.getWebInfDir().toPath().resolve(SCHEMA);
        assertEquals(new String(Files.readAllBytes(schema), StandardCharsets.UTF_16), reply.getXmlSchema());

        // The bytes are kept before the delete so that the finally block can restore the file even
        // when an assertion fails.
        byte[] shipped = Files.readAllBytes(schema);
        Files.delete(schema);
        try {
            // The same Call is invoked again, now with the schema file missing.
            reply = (ContentClassXmlSchemaReply) call.invoke(new Object[0]);
            assertEquals(ContentClassValidateConstants.ERRCODE_NODEFAULT_SCHEMA, reply.getReturnCode());
            assertNull(reply.getXmlSchema());
        } finally {
            // Files.write creates the file again with the saved bytes.
            Files.write(schema, shipped);
        }
    }

    @Test
    void contentClassIsValidatedAgainstTheDefaultSchemaAndItsReportsComeBackOverSoap() throws Exception {
        Call call = call("validateContentClass", ContentClassValidationReply.class, new QName(NS, "ContentClassValidationReply"));
        call.addParameter("content", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
        String content = "<div><rde-dm:attribute mode=\"read\" attribute=\"color\"/>\n"
                + "<rde-dm:atribute mode=\"read\" atribute=\"size\"/></div>";
        // A null key makes the service validate against the default schema, as the expected
        // reports show.
        ContentClassValidationReply reply = (ContentClassValidationReply) call.invoke(new Object[] { content, null });

        assertEquals(ContentClassValidateConstants.ERRCODE_VERIFICATION_FAILED, reply.getReturnCode());
        ContentClassXmlReport[] reports = reply.getReports();
        // One report per rde-dm element, in document order.
        assertEquals(2, reports.length);
        assertEquals("attribute", reports[0].getKey());
        assertEquals(1, reports[0].getLineNumber());
        assertEquals(0, reports[0].getErrors().length);
        // The report names the declared element even though the content spells it differently, and
        // lists the misspelled-element code before the misspelled-attribute code.
        assertEquals("rde-dm:attribute", reports[1].getName());
        assertEquals(2, reports[1].getLineNumber());
        int[] codes = new int[reports[1].getErrors().length];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = reports[1].getErrors()[i].getCode();
        }
        assertArrayEquals(new int[] { XmlSyntaxValidator.ERR_MISSPELLED_ELEMENT, XmlSyntaxValidator.ERR_MISSPELLED_ATTR }, codes);
        // The report body is passed as the assertion message so that a failure shows it.
        assertTrue(reply.getReportBody().contains("        ok\n"), reply.getReportBody());
        assertTrue(reply.getReportBody().contains("<span class=\"cpsValError\" nr=\"2\">atribute=</span>"), reply.getReportBody());
    }

    @Test
    void elementWhoseKeyAttributeListsNoValuesIsFound() throws Exception {
        // Inline declaration with one element, keyed "attribute", whose single attribute "mode"
        // lists no values; the element must still be found and its key copied into the report.
        XmlSyntaxValidator validator = new XmlSyntaxValidator("<rde-dm:declaration xmlns:rde-dm=\"http://www.elvotec.de/rde/ns/dm\"><dynaments>"
                + "<element name=\"rde-dm:attribute\" key=\"attribute\"><rde-dm:attributes><attribute name=\"mode\" key=\"1\"/>"
                + "</rde-dm:attributes></element></dynaments></rde-dm:declaration>");
        ContentClassXmlReport report = new ContentClassXmlReport();
        assertTrue(validator.validateXml("<rde-dm:attribute mode=\"read\"/>", report));
        assertEquals("attribute", report.getKey());
    }
}
