package de.elvotec.webservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.webservice.authenticate.AuthenticateReply;
import de.elvotec.webservice.infoservice.ConstantsInfo;
import de.elvotec.webservice.infoservice.ConstantsInfoReply;
import de.elvotec.webservice.infoservice.NamedProperty;
import de.elvotec.webservice.infoservice.ProjectNamesReply;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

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
 * calls the Authenticate and InfoService web services over SOAP through an Axis engine deployed from
 * the program's server-config.wsdd. As the program's AxisServlet does, the engine hands the services
 * the HTTP servlet request in the message context.
 */
class WebServicesSoapTest {

    private static RunningProgram program;

    private static AxisServer server;

    @BeforeAll
    static void start() throws Exception {
        program = RunningProgram.start("webservices-test");
        HttpServletRequest request = request();
        server = new AxisServer(new FileProvider("src/main/webapp/WEB-INF/server-config.wsdd")) {
            private static final long serialVersionUID = 1L;

            @Override
            public void invoke(MessageContext msgContext) throws AxisFault {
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
        QName type = new QName("http://authenticate.webservice.elvotec.de", "AuthenticateReply");
        Call call = call("Authenticate", "login", AuthenticateReply.class, type);
        call.addParameter("login", XMLType.XSD_STRING, ParameterMode.IN);
        call.addParameter("password", XMLType.XSD_STRING, ParameterMode.IN);
        AuthenticateReply reply = (AuthenticateReply) call.invoke(new Object[] {"nosuchuser", "wrong"});
        // without the RPAS licence the iolet cache refuses the authentication iolet, the server broker
        // answers "iolet WS_AUTH not found!" and the service reports that as its internal error
        assertNull(IoletCache.getIolet(IoletCache.IoletAlias.WS_AUTH));
        assertEquals(-999, reply.getReturnCode(), reply.getReturnMessage());
        // the failure came before the iolet answered, so there is no bundle for a message
        assertEquals("", reply.getReturnMessage());
    }

    @Test
    void projectNamesOfAnUnknownSessionAreRefused() throws Exception {
        QName type = new QName("http://infoservice.webservice.elvotec.de", "ProjectNamesReply");
        Call call = call("InfoService", "getProjectNames", ProjectNamesReply.class, type);
        call.addParameter("sessionID", XMLType.XSD_STRING, ParameterMode.IN);
        ProjectNamesReply reply = (ProjectNamesReply) call.invoke(new Object[] {"nosuchsession"});
        // the session is looked up before any iolet runs
        assertEquals(-998, reply.getReturnCode(), reply.getReturnMessage());
        assertNull(reply.getProjectNames());
    }

    @Test
    void constantTypesAreRefusedWithoutTheLicence() throws Exception {
        String ns = "http://infoservice.webservice.elvotec.de";
        QName type = new QName(ns, "ConstantsInfoReply");
        Call call = call("InfoService", "getConstantTypes", ConstantsInfoReply.class, type);
        call.registerTypeMapping(ConstantsInfo.class, new QName(ns, "ConstantsInfo"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.registerTypeMapping(NamedProperty.class, new QName(ns, "NamedProperty"), BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.addParameter("language", XMLType.XSD_STRING, ParameterMode.IN);
        ConstantsInfoReply reply = (ConstantsInfoReply) call.invoke(new Object[] {"en"});
        // the attribute constant iolet needs a licence module too, so its refusal is the internal error
        assertNull(IoletCache.getIolet(IoletCache.IoletAlias.IATTCONHLPR));
        assertEquals(-999, reply.getReturnCode(), reply.getReturnMessage());
        assertTrue(reply.getReturnMessage().endsWith(new InternalException().getMessage()), reply.getReturnMessage());
        assertNull(reply.getConstants());
    }

    private static Call call(String service, String operation, Class<?> replyClass, QName replyType) throws Exception {
        Call call = (Call) new Service().createCall();
        LocalTransport transport = new LocalTransport(server);
        transport.setRemoteService(service);
        call.setTransport(transport);
        call.setOperationName(new QName(service, operation));
        call.registerTypeMapping(replyClass, replyType, BeanSerializerFactory.class, BeanDeserializerFactory.class);
        call.setReturnType(replyType, replyClass);
        return call;
    }

    private static HttpServletRequest request() {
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
            if (values.containsKey(name)) {
                return values.get(name);
            }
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
