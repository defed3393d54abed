/*
 * Starts the program once and builds an in-process Axis server from the deployed
 * server-config.wsdd; each test sends a SOAP call to it through a LocalTransport, so no HTTP
 * listener is involved. The server's invoke puts one fixed HttpServletRequest proxy, a POST from
 * localhost, into every message context before the service runs. call() builds a Call for a
 * service operation with a bean mapping for its reply type, and contentImportCall() adds the
 * sixteen parameters the import operations share. Each test adds the remaining parameters in the
 * order of its invoke arguments, because the arguments are matched by position. The tests check
 * the return codes the services give without a licence, for unknown or anonymous sessions, and for
 * incomplete parameters.
 */
package de.elvotec.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolImpl;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.webservice.authenticate.AuthenticateReply;
import de.elvotec.webservice.contentimport.ContentImportReply;
import de.elvotec.webservice.infoservice.ConstantsInfo;
import de.elvotec.webservice.infoservice.ConstantsInfoReply;
import de.elvotec.webservice.infoservice.NamedProperty;
import de.elvotec.webservice.infoservice.ProjectNamesReply;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.activation.DataHandler;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.axis.transport.local.LocalTransport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the program as MasterServlet does (on a copy of WEB-INF/conf, MariaDB of startup.conf) and
 * calls the Authenticate, InfoService and ContentImport web services over SOAP through an Axis engine deployed from
 * the program's server-config.wsdd. As the program's AxisServlet does, the engine hands the services
 * the HTTP servlet request in the message context.
 */
class WebServicesSoapTest {

    private static RunningProgram program;

    /**
     * The engine that every call of the tests goes through; only the program is stopped
     * afterwards.
     */
    private static AxisServer server;

    @BeforeAll
    static void start() throws Exception {
        program = RunningProgram.start("webservices-test");
        HttpServletRequest request = request();
        // The deployment is read from the web application's own WEB-INF file, relative to the
        // working directory.
        server = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void invoke(MessageContext msgContext) throws AxisFault {
                // Every message gets the same request, built once in start(), whatever service it
                // addresses.
                msgContext.setProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST, request);
                super.invoke(msgContext);
            }
        };
    }

    @AfterAll
    static void stop() {
        program.stop();
    }

    @Test
    void rejectedLoginGetsTheAnswerOfTheUnlicensedIolet() throws Exception {
        // The reply bean is mapped under this QName so the client can deserialise the
        // AuthenticateReply.
        QName type = new QName("http://authenticate.webservice.elvotec.de", "AuthenticateReply");
        Call call = call("Authenticate", "login", AuthenticateReply.class, type);
        // Parameters are added in the order of the invoke arguments: login, then password.
        call.addParameter("login", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("password", XMLType.XSD_STRING, ParameterMode.IN);
        AuthenticateReply reply = (AuthenticateReply) call.invoke(new Object[] {"nosuchuser", "wrong"});
        // without the RPAS licence the iolet cache refuses the authentication iolet, the server broker
        // answers "iolet WS_AUTH not found!" and the service reports that as its internal error
        assertNull(IoletCache.getIolet(IoletCache.IoletAlias.WS_AUTH));
        assertEquals(WSConstants.RETURN_INTERNAL_ERROR, reply.getReturnCode(), reply.getReturnMessage());
        // the failure came before the iolet answered, so there is no bundle for a message
        assertEquals("", reply.getReturnMessage());
    }

    @Test
    void sessionOfThePoolIsValidAndAnUnknownOneIsNot() throws Exception {
        // The session is created directly through the program's WEBLETSESSIONPOOL singleton; only
        // its id is sent over SOAP.
        WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
        String sessionId = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "validsessiontest", true).getId();
        QName type = new QName("http://webservice.elvotec.de", "WebServiceReply");
        Call call = call("Authenticate", "isSessionValid", WebServiceReply.class, type);
        call.addParameter("sessionID", XMLType.XSD_STRING, ParameterMode.IN);
        // isSessionValid answers 0 for the known session and -1 for an unknown id.
        assertEquals(0, ((WebServiceReply) call.invoke(new Object[] {sessionId})).getReturnCode());
        assertEquals(-1, ((WebServiceReply) call.invoke(new Object[] {"nosuchsession"})).getReturnCode());
    }

    @Test
    void projectNamesOfAnUnknownSessionAreRefused() throws Exception {
        QName type = new QName("http://infoservice.webservice.elvotec.de", "ProjectNamesReply");
        Call call = call("InfoService", "getProjectNames", ProjectNamesReply.class, type);
        call.addParameter("sessionID", XMLType.XSD_STRING, ParameterMode.IN);
        // An id that no pool knows.
        ProjectNamesReply reply = (ProjectNamesReply) call.invoke(new Object[] {"nosuchsession"});
        // the session is looked up before any iolet runs
        assertEquals(WSConstants.RETURN_INVALID_SESSION, reply.getReturnCode(), reply.getReturnMessage());
        // A refused reply carries no project list.
        assertNull(reply.getProjectNames());
    }

    @Test
    void constantTypesAreRefusedWithoutTheLicence() throws Exception {
        String ns = "http://infoservice.webservice.elvotec.de";
        QName type = new QName(ns, "ConstantsInfoReply");
        Call call = call("InfoService", "getConstantTypes", ConstantsInfoReply.class, type);
        // The reply's ConstantsInfo and NamedProperty beans get their own mappings in the reply
        // namespace, so those elements of a reply can be deserialised.
        call.registerTypeMapping(ConstantsInfo.class, new QName(ns, "ConstantsInfo"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(NamedProperty.class, new QName(ns, "NamedProperty"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.addParameter("language", XMLType.XSD_STRING, ParameterMode.IN);
        ConstantsInfoReply reply = (ConstantsInfoReply) call.invoke(new Object[] {"en"});
        // the attribute constant iolet needs a licence module too, so its refusal is the internal error
        assertNull(IoletCache.getIolet(IoletCache.IoletAlias.IATTCONHLPR));
        assertEquals(WSConstants.RETURN_INTERNAL_ERROR, reply.getReturnCode(), reply.getReturnMessage());
        // The message ends with the default message of an InternalException, created here only to
        // read that message.
        assertTrue(reply.getReturnMessage().endsWith(new InternalException().getMessage()), reply.getReturnMessage());
        assertNull(reply.getConstants());
    }

    @Test
    void contentImportNamesTheMissingParameters() throws Exception {
        Call call = contentImportCall("singleContentImport");
        // Sixteen arguments for the sixteen common parameters: name is blank, type is null, and
        // script_before_import is also null.
        WebServiceReply reply = (WebServiceReply) call.invoke(new Object[] {"somesession", Calendar.getInstance(), "gen1", " ",
                "junit", "UTF-8", null, "en", "group", null, false, false, false, false, false, false});
        // the parameters are checked before the session is looked up or any iolet runs
        assertEquals(WSConstants.RETURN_INVALID_PARAMETERS, reply.getReturnCode(), reply.getReturnMessage());
        // The blank name and null type are named in parameter order; the null script_before_import
        // is not reported, so it counts as optional.
        assertTrue(reply.getReturnMessage().endsWith("name, type"), reply.getReturnMessage());
    }

    @Test
    void contentImportRefusesTheAnonymousSession() throws Exception {
        WebletSessionPoolImpl pool = (WebletSessionPoolImpl) Startup.getDiscoverSingleton().get(SingletonEnum.WEBLETSESSIONPOOL);
        // A real pool session, so the refusal below comes from its user and not from an unknown
        // id.
        String sessionId = pool.createWebletSession(WebletSessionPoolType.XMAPS, null, "contentimporttest", true).getId();
        QName type = new QName("http://contentimport.webservice.vendor.example", "ContentImportReply");
        Call call = contentImportCall("singleContentImportR2");
        call.registerTypeMapping(ContentImportReply.class, type, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        // This replaces the WebServiceReply return type set by call() with the ContentImportReply
        // of the R2 operation.
        call.setReturnType(type, ContentImportReply.class);
        // The five parameters that the R2 operation adds after the common sixteen, in argument
        // order.
        call.addParameter("attachment", XMLType.XSD_ANYTYPE, ParameterMode.IN);
        call.addParameter("inlineFunctionName", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("prepareSearchText", XMLType.XSD_INT, ParameterMode.IN);
        call.addParameter("contextTags", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("ignore_metaData", XMLType.XSD_BOOLEAN, ParameterMode.IN);
        // The page travels as a SOAP attachment, while the attachment argument itself is null.
        call.addAttachmentPart(new DataHandler("<page/>", "text/xml"));
        // Twenty-one arguments: the sixteen common ones with a name, type xml and project given,
        // then a null attachment, a null inline function, prepareSearchText -1, null context tags
        // and false for ignore_metaData.
        ContentImportReply reply = (ContentImportReply) call.invoke(new Object[] {sessionId, Calendar.getInstance(), "gen1",
                "imported.xml", "junit", "UTF-8", "xml", "en", "group", null, false, false, false, false, false, false,
                null, null, -1, null, false});
        // the session exists, but its anonymous user has no web service role
        assertEquals(WSConstants.RETURN_INVALID_SESSION, reply.getReturnCode(), reply.getReturnMessage());
        assertNull(reply.getReport());
    }

    /** A call of the ContentImport service with the parameters all its import operations begin with. */
    private static Call contentImportCall(String operation) throws Exception {
        // Every import operation starts from a WebServiceReply return type; callers may replace
        // it.
        Call call = call("ContentImport", operation, WebServiceReply.class, new QName("http://webservice.elvotec.de", "WebServiceReply"));
        for (String name : new String[] {"sessionID", "generated_at", "generation_id", "name", "project", "encoding", "type",
                "language", "group", "script_before_import", "flag_archive_prev_version", "flag_create_log", "flag_set_final",
                "flag_overwrite_content", "flag_overwrite_group_assignment", "flag_indexing"}) {
            // generated_at is a dateTime, flag_ parameters are booleans, and the rest are strings;
            // e.g. flag_indexing becomes xsd:boolean.
            QName xmlType = name.equals("generated_at") ? XMLType.XSD_DATETIME
                    : name.startsWith("flag_") ? XMLType.XSD_BOOLEAN : XMLType.XSD_STRING;
            call.addParameter(name, xmlType, ParameterMode.IN);
        }
        return call;
    }

    private static Call call(String service, String operation, Class<?> replyClass, QName replyType) throws Exception {
        // Each call gets a new client Service and its own transport.
        Call call = (Call) new Service().createCall();
        LocalTransport transport = new LocalTransport(server);
        // The transport addresses the deployed service by name, and the operation QName uses the
        // service name as its namespace, e.g. {ContentImport}singleContentImport.
        transport.setRemoteService(service);
        call.setTransport(transport);
        call.setOperationName(new QName(service, operation));
        // A bean serializer and deserializer for the reply class under the given QName, paired
        // with the return type set below.
        call.registerTypeMapping(replyClass, replyType, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.setReturnType(replyType, replyClass);
        return call;
    }

    private static HttpServletRequest request() {
        // A POST to /services/Authenticate from localhost on port 8080 with an empty context path;
        // every service call carries this same request, whatever its target.
        Map<String, Object> values = new HashMap<>();
        values.put("getMethod", "POST");
        values.put("getServletPath", "/services");
        values.put("getPathInfo", "/Authenticate");
        values.put("getRequestURI", "/services/Authenticate");
        values.put("getRequestURL", new StringBuffer("http://localhost:8080/services/Authenticate"));
        values.put("getContextPath", "");
        values.put("getScheme", "http");
        values.put("getProtocol", "HTTP/1.1");
        values.put("getServerName", "localhost");
        values.put("getServerPort", 8080);
        values.put("getRemoteAddr", "127.0.0.1");
        values.put("getRemoteHost", "127.0.0.1");
        values.put("getLocale", Locale.ENGLISH);
        values.put("getCharacterEncoding", "UTF-8");
        values.put("getContentType", "text/xml; charset=utf-8");
        values.put("getParameterMap", Collections.emptyMap());
        return proxy(HttpServletRequest.class, values);
    }

    /** Answers from the map by method name, else a default of the return type. */
    private static <T> T proxy(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            String name = method.getName();
            // A stored value is returned whatever the arguments, so this proxy cannot answer a
            // lookup differently per name.
            if (values.containsKey(name)) {
                return values.get(name);
            }
            // Unlisted methods get false, 0, 0L, an empty enumeration or null by return type, and
            // toString names the proxied type.
            Class<?> returnType = method.getReturnType();
            if (returnType == boolean.class) {
                return false;
            } else if (returnType == int.class) {
                return 0;
            } else if (returnType == long.class) {
                return 0L;
            } else if (returnType == java.util.Enumeration.class) {
                return Collections.emptyEnumeration();
            } else if (name.equals("toString")) {
                return type.getSimpleName() + " of " + WebServicesSoapTest.class.getSimpleName();
            } else if (name.equals("hashCode")) {
                return System.identityHashCode(p);
            } else if (name.equals("equals")) {
                return p == args[0];
            }
            return null;
        }));
    }
}
