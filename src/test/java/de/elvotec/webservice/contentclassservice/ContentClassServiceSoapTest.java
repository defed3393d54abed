package de.elvotec.webservice.contentclassservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.elvotec.webservice.VersionInfoReply;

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
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls the ContentClassService over SOAP through an Axis engine deployed from the program's
 * server-config.wsdd.
 */
class ContentClassServiceSoapTest {

    private static final String NS = "http://contentclassservice.webservice.elvotec.de";

    private static AxisServer server;

    @BeforeAll
    static void deploy() {
        // the service runs only once its class is in the build
        assumeTrue(inBuild("de.elvotec.webservice.contentclassservice.ContentClassServiceSoapBindingImpl"));
        server = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd"));
    }

    private static boolean inBuild(String className) {
        try {
            Class.forName(className, false, ContentClassServiceSoapTest.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ex) {
            return false;
        }
    }

    private Call call(String operation, Class<?> replyClass, QName replyType) throws Exception {
        Call call = (Call) new Service().createCall();
        LocalTransport transport = new LocalTransport(server);
        transport.setRemoteService("ContentClassService");
        call.setTransport(transport);
        call.setOperationName(new QName("ContentClassService", operation));
        call.registerTypeMapping(replyClass, replyType, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(ContentClassXmlReport.class, new QName(NS, "ContentClassXmlReport"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(ContentClassXmlError.class, new QName(NS, "ContentClassXmlError"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.setReturnType(replyType, replyClass);
        return call;
    }

    @Test
    void serviceVersionComesBackOverSoap() throws Exception {
        QName type = new QName("http://webservice.elvotec.de", "VersionInfoReply");
        VersionInfoReply reply = (VersionInfoReply) call("getServiceVersion", VersionInfoReply.class, type).invoke(new Object[0]);
        assertEquals(0, reply.getReturnCode());
        assertEquals("$Revision: 1.22 $", reply.getVersion());
    }

    @Test
    void unknownSchemaKeyIsRejected() throws Exception {
        Call call = call("validateContentClass", ContentClassValidationReply.class, new QName(NS, "ContentClassValidationReply"));
        call.addParameter("content", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("key", XMLType.XSD_STRING, ParameterMode.IN);
        ContentClassValidationReply reply = (ContentClassValidationReply) call.invoke(new Object[] { "<cps:text name=\"a\"/>", "no-such-schema" });
        assertEquals(ContentClassValidateConstants.ERRCODE_UNKNOWN_SCHEMA, reply.getReturnCode());
    }

    @Test
    void missingDefaultSchemaGivesItsCode() throws Exception {
        // the web application directory of the test run has no WEB-INF/additions schema
        Call call = call("getDefaultXmlSchema", ContentClassXmlSchemaReply.class, new QName(NS, "ContentClassXmlSchemaReply"));
        ContentClassXmlSchemaReply reply = (ContentClassXmlSchemaReply) call.invoke(new Object[0]);
        assertEquals(ContentClassValidateConstants.ERRCODE_NODEFAULT_SCHEMA, reply.getReturnCode());
        assertNull(reply.getXmlSchema());
    }
}
