package de.elvotec.idea.ws;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.ws.wsdlparser.WSDLParser;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.lock.impl.LocalLockService;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.model.StringURN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.description.OperationDesc;
import org.apache.axis.description.ParameterDesc;
import org.apache.axis.wsdl.gen.Parser;

/**
 * This class is a tool box for web service access.
 *
 * @version $Revision: 65568 $
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebServiceTool implements WebServiceConnectorConstants {

    /**
     * Shared logger for all web service tooling; errors here are the only trace of parse failures,
     * because the callers only get null back.
     */
    private static Logger wsLogger = LoggerFactory.getLogger(LoggerConstants.WEBSERVICES);

    public static final String ONS_KEY_PREFIX = "wsdlURI:";

    /**
     * This method retrieves the portInfo object that matches the given service
     * qualified name and port name from the WSDL
     *
     * @param wsdlParser    the parser to get information from WSDL
     * @param serviceQName  the qualified service name
     * @param portName      the port name
     * @return portInfo object if there is any for given service and port names
     *         otherwhise null
     * @see de.elvotec.idea.ws.wsdlparser.WSDLParser
     */
    public static WebServicePortInfo getServicePortInfo(Parser wsdlParser, String
            serviceQName, String portName) {
        // Stays null when the parser is null or when no port is stored under the key built from
        // service name and port name.
        WebServicePortInfo portInfo = null;
        Map<String, WebServicePortInfo> ports = getServicePorts(wsdlParser);
        if (ports != null) {
            String key = WebServicePortInfo.createPortKey(serviceQName, portName);
            portInfo = ports.get(key);
        }
        return portInfo;
    }

    /**
     * This method return the WSDL from given URL, the
     * argument updated lets you decide whether to create a new ne WSDL parser
     * or not. The access timeout is 60 seconds.
     *
     * @param url    url of the WSDL to retrieve
     * @param forceUpdate  updateParser triggers using a new parser
     * @param usr user to access the URL, if not supplied, will not be used
     * @param pwd password for user
     * @return Parser the parser used to retrieve information from WSDL
     * @see de.elvotec.idea.ws.WebServiceTool#ONS_KEY_PREFIX
     */
    public static Parser getWsdl(String url, boolean forceUpdate, String usr, Password pwd) {
        // Default access timeout of 60 seconds, which the overload turns into 60000 ms.
        return getWsdl(url, forceUpdate, 60, usr, pwd);
    }

    public static Parser getWsdl(String url, boolean forceUpdate, int timeout, String usr, Password pwd) {

        Parser parser = null;
        // One cache entry per URL: callers asking for the same URL with different credentials
        // share the same parser.
        String onsKey = ONS_KEY_PREFIX + url;

        URN urn = new StringURN(onsKey);
        // The write lock is per URN, so lookup, parse and bind run for one caller at a time per
        // URL, and concurrent callers do not parse the same WSDL twice. Other URLs are not
        // blocked.
        LocalLockService.getInstance().lock(urn, LockType.WRITE);
        try {
            ObjectNamingService ons = ObjectNamingService.getInstance();
            // With forceUpdate the cached entry is skipped, and a successful parse replaces the
            // binding.
            if (!forceUpdate) {
                parser = (Parser) ons.lookup(onsKey);
            }
            if (parser == null) {
                try {
                    parser = new WSDLParser();
                    // The timeout is given in seconds and the parser takes milliseconds: 60
                    // becomes 60000.
                    parser.setTimeout(timeout * 1000);
                    // Credentials are only applied when a user name is given; pwd must then be
                    // non-null.
                    if (!BasicStringTool.isEmptyString(usr)) {
                        parser.setUsername(usr);
                        String decpwd = pwd.getDecryptedPassword();
                        parser.setPassword(decpwd);
                    }
                    parser.run(url);
                    // The parser is bound only after run() succeeds, so a failed parse never
                    // enters the cache.
                    ons.bind(onsKey, parser);
                } catch (Exception ex) {
                    wsLogger.error("WebServiceTool.getWsdl", ex);
                    // Any failure returns null. On a forced update the previously bound parser, if
                    // any, stays in the cache.
                    parser = null;
                } finally {
                    // Credentials are cleared after the parse, so the parser kept in the cache and
                    // returned to callers does not hold the user name or the decrypted password.
                    if (parser != null) {
                        parser.setUsername(null);
                        parser.setPassword(null);
                    }
                }
            }
        } finally {
            // Unlock in finally so a failed parse does not leave the URL locked for later callers.
            LocalLockService.getInstance().unlock(urn);
        }
        return parser;
    }

    /**
     * This method parses the WSDL using the parser supplied in the arguments
     * and returns a Map with query-able map keys and the container portInfo
     * objects
     *
     * @param wsdlParser used to retrieve the portInfo object from the WSDL
     * @return Map a map with keys in qualified format consisting of service
     *                 and port name and values containing the portInfo objects
     * @see de.elvotec.idea.ws.WebServicePortInfo
     */
    public static Map<String, WebServicePortInfo> getServicePorts(Parser wsdlParser) {

        // Returns null only for a null parser. If an exception occurs, the ports collected so far
        // are still returned.
        Map<String, WebServicePortInfo> servicePorts = null;

        if (wsdlParser != null) {
            servicePorts = new HashMap<String, WebServicePortInfo>();
            try {
                Map<String, Service> services = wsdlParser.getCurrentDefinition().getServices();
                for (Service service : services.values()) {
                    Map<String, Port> ports = service.getPorts();
                    for (Port port : ports.values()) {
                        javax.wsdl.Binding binding = port.getBinding();
                        SOAPAddress soapAddr = null;

                        Iterator<?> extIter = port.getExtensibilityElements().iterator();
                        // Only the first SOAPAddress of a port is used.
                        while (soapAddr == null && extIter.hasNext()) {
                            Object element = extIter.next();
                            if (element instanceof javax.wsdl.extensions.soap.SOAPAddress) {
                                soapAddr = (SOAPAddress) element;
                            }
                        }

                        // Ports without a SOAP address are left out of the map.
                        if (soapAddr != null) {
                            WebServicePortInfo portInfo = new WebServicePortInfo();
                            portInfo.setWsdlURI(wsdlParser.getWSDLURI());
                            portInfo.setService(service);
                            portInfo.setPortName(port.getName());
                            portInfo.setServiceUrl(soapAddr.getLocationURI());

                            extIter = binding.getExtensibilityElements().iterator();
                            // If a binding carries several SOAPBinding elements, the last one
                            // wins.
                            while (extIter.hasNext()) {
                                Object element = extIter.next();
                                if (element instanceof SOAPBinding) {
                                    SOAPBinding soapBinding = (SOAPBinding) element;
                                    portInfo.setBinding(soapBinding);
                                }
                            }
                            portInfo.setOperations(binding.getBindingOperations());
                            // Keyed by the full display name. Ports that produce the same name
                            // overwrite each other, and the later one is kept.
                            servicePorts.put(portInfo.getDisplayName(true), portInfo);
                        }

                    } /* ports */
                } /* services */

            } catch (Exception ex) {
                wsLogger.error("WebServiceTool.getServicePorts - exception:", ex);
            }
        }
        return servicePorts;
    }

    /**
     * This method creates is used to create the envelope template needed for
     * creating a request for a method that takes a single
     * argument. The portInfo provides detailed information
     * about the port passed in and the BindingOperation about the web service
     * method signature its binding.
     * @param wsdlParser used to retrieve type and namespace information from
     *  WSDL for creating the full signature of one single argument envelope
     * @param port  holds detailed info about a web service port
     * @param method    holds binding information of the web service's method
     * @return  the soap envelope to post the SOAP request to the SOAP server
     */
    public static String createEnvelope(Parser wsdlParser, WebServicePortInfo port, BindingOperation method) {
        // The parser must be a WSDLParser, otherwise the cast throws ClassCastException.
        String envelope = EnvelopeGenerator.makeEnvelope((WSDLParser) wsdlParser, port, method);
        return envelope;
    }

    /**
     * This method creates a portInfo objec from the settings of a connector
     * and returns it.
     * 
     * @param connector the connector attribute holding the settings
     *
     * @return WebServicePortInfo
     */
    public static WebServicePortInfo buildPortInfo(Attribute connector) {
        WebServicePortInfo portInfo = new WebServicePortInfo();
        // Missing attributes leave the matching field of the port info unset. No exception is
        // raised.
        Attribute attr = BAO.Attribute().getAttributeByNameNoEx(connector, "ws-wsdl.ws-url");
        if (attr != null) {
            portInfo.setWsdlURI(attr.getValue());
        }
        attr = BAO.Attribute().getAttributeByNameNoEx(connector, "ws-service.ws-wsdlsoap.ws-binding.ws-style");
        Attribute transport = BAO.Attribute().getAttributeByNameNoEx(connector,
                "ws-service.ws-wsdlsoap.ws-binding.ws-transport");
        // The binding is set only when both style and transport are configured.
        if (attr != null && transport != null) {
            portInfo.setBinding(attr.getValue(), transport.getValue());
        }
        attr = BAO.Attribute().getAttributeByNameNoEx(connector, "ws-service.ws-name");
        if (attr != null) {
            portInfo.setService(attr.getValue());
        }
        attr = BAO.Attribute().getAttributeByNameNoEx(connector, "ws-service.ws-wsdlsoap.ws-target.ws-url");
        if (attr != null) {
            portInfo.setServiceUrl(attr.getValue());
        }
        attr = BAO.Attribute().getAttributeByNameNoEx(connector, "ws-service.ws-portname");
        if (attr != null) {
            portInfo.setPortName(attr.getValue());
        }
        return portInfo;
    }

    /**
     * This method retrieves a BindingOperation object from a WSDL based on a
     * given operation signature.
     * @param parser uses to retrieve WSDL
     * @param serviceName GDA service name provided by configuration
     * @param portName name of the service port
     * @param signature the operation signature provided by configuration
     * @return BindingOperation
     */
    public static BindingOperation getBindingOperationBySignature(Parser parser, String serviceName, String portName,
                                                                 String signature) {
        BindingOperation result = null;

        if (signature != null) {
            // The operation name is the text before the first '('. A signature without '(' yields
            // null.
            int operationNameEnd = signature.indexOf('(');

            if (operationNameEnd != -1) {
                String operationName = signature.substring(0, operationNameEnd);
                List<BindingOperation> matchingOperations = new ArrayList<BindingOperation>();

                // serviceName is parsed with QName.valueOf, so a namespaced name has the form
                // "{namespace}Local".
                Service service = parser.getCurrentDefinition().getService(QName.valueOf(serviceName));
                for (Object o : service.getPort(portName).getBinding().getBindingOperations()) {
                    BindingOperation op = (BindingOperation)o;


                    if (operationName.equals(op.getName())) {
                        matchingOperations.add(op);
                    }
                }

                try {
                    // Handle overloading stuff
                    if (matchingOperations.size() > 1) {
                        for (BindingOperation op : matchingOperations) {
                            // A fresh Axis Service is created for each candidate to look up its
                            // parameters.
                            org.apache.axis.client.Service sc = new
                                    org.apache.axis.client.Service(parser, QName.valueOf(serviceName));

                            List<String[]> parameters = getOperationParameters(op, sc, portName);
                            if (createOperationSignature(op, parameters, true).equals(signature)) {
                                // got a match
                                result = op;
                            }
                        }
                    } else if (matchingOperations.size() == 1) {
                        result = matchingOperations.get(0);
                    }
                } catch (ServiceException e) {
                    wsLogger.trace("", e, new Object[0]);
                }
            }
        }
        return result;
    }

    /**
     * This method retrieves the parameters for a given BindingOperation that
     * represents the call of a web service and the service object.
     * @param oper the oeration to retrieve parameters for
     * @param sc the service object representing the web service
     * @param portName the name of the port to represent
     * @return the parameters as a List of String arrays in the form of:<br>                 [
     * type1, name1] [ type2, name2], ... [ type3, name3]
     */
    public static List<String[]> getOperationParameters(BindingOperation oper, org.apache.axis.client.Service sc, String
            portName) {
        Operation op = oper.getOperation();
        List<String[]> parameters = new ArrayList<String[]>();
        Call call = null;

        try {
            // portName is parsed as a QName, like the service name.
            call =  (Call) sc.createCall(QName.valueOf(portName), op.getName());
        } catch (ServiceException ex) {
            wsLogger.error("WebServiceTool.getOperationParameters - can not create call to determine operation " +
                    "parameters - port:{} op:{}", ex, portName, op.getName());
        } catch (Exception ex) {
            wsLogger.error("WebServiceTool.getOperationParameters - can not create call to determine operation " +
                    "parameters - port:{} op:{}", ex, portName, op.getName());
        }

        // If no call could be created, a single placeholder pair is returned instead of an empty
        // list. A signature built from it will not equal a configured one.
        if (call != null) {
         	OperationDesc opDesc = call.getOperation();
            List list = opDesc.getAllInParams();
            for (Object o : list) {
                String[] param = new String[2];
                ParameterDesc pDesc = (ParameterDesc)o;
                // Only the local part of the type is kept, so the namespace is dropped: "{ns}int"
                // becomes "int".
                param[0] = pDesc.getTypeQName().getLocalPart();
                param[1] = pDesc.getName();
                parameters.add(param);
            }
        } else {
            parameters.add(new String[]{"<error in operation - see log for details (CAT: WEBSERVICE LVL: ERROR>", "error"});
        }
        return parameters;
    }

    /**
     * This method checks creates an operation signature from a given
     * BindingOperation and a little extra data.
     * @param op the operation to be represented as a signature
     * @param parameters the parameters that belong to the operation
     * @param full true: creates the full signature with parameter types and names, otherwise
     * only the types are displayed.
     * @return the operation signature like this: operationname(param1Type param1Name, param2Type param2Name)
     */
    public static String createOperationSignature(BindingOperation op, List<String[]> parameters, boolean full) {
        Operation oper = op.getOperation();
        // Example: with params [int a],[int b], full gives "add( int a, int b )" and short gives
        // "add(int,int)". With no params, full gives "add(  )".
        StringBuilder result = new StringBuilder(oper.getName());
        result.append("(");
        if (full) {
            result.append(" ");
        }
        String separator = "";
        for (String[] param : parameters) {
            result.append(separator);
            result.append(param[0]);
            if (full) {
                result.append(" ").append(param[1]);
                separator = ", ";
            } else {
                separator = ",";
            }
        }
        if (full) {
            result.append(' ');
        }
        result.append(")");
        return result.toString();
    }

    /**
     * This method creates an string array that has all port and service names for the
     * dropdown selectboxes.
     * @param portInfo a map of portinfo to build servicePort names from first
     * element is binding and port, second service
     * @return String[][]
     */
    public static String[][] createSelectBoxArray(Map<String, WebServicePortInfo> portInfo) {
        // Rows follow the map's iteration order. Column 0 holds the full display name, column 1
        // the short one.
        String[][] result = new String[portInfo.size()][2];
        Collection<WebServicePortInfo> ports =  portInfo.values();
        int count = 0;
        for (WebServicePortInfo info : ports) {
            result[count][0] = info.getDisplayName(true);
            result[count++][1] = info.getDisplayName(false);
        }
        return result;
    }

    /**
     * This method checks whether the WDSL was valid, if not parsing may have failed.
     * @param wsdlParser the parser to be tested
     * @return true of the WSDL was valid, otherwise false.
     */
    public static boolean isWsdlValid(Parser wsdlParser) {
        // A parser without a symbol table is treated as having failed to parse the WSDL.
        return wsdlParser != null && wsdlParser.getSymbolTable() != null;
    }


}
