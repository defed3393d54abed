package de.elvotec.idea.bb.iolet.support;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.server.RDServerConstants;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Node;

/**
 * helper methods for individual processing of Iolet requests and responses
 */
@RevisionInfo(revision = "$Revision: 67691 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IoletUtils {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.ASYNCHRONOUS_PROCESSING);
    private static final Logger frameworkLogger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    private IoletUtils() {
        // private constructor for utility class
    }

    /**
     * Return a list of all installed iolets
     * 
     * @return a map, that has iolet aliases as keys and a string with the iolet class name and 
     * the name of the hot deployment config where it is defined.
     */
    public static Map<String, String> getIoletsList(WebletSession session) {
        TreeMap<String, String> ret = new TreeMap<String, String>();

        try {
            // The value of this request is expected to be a list of HotDeploymentConfig.
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IHOTD, "GetHotDeploymentConfigs", null);

            IoletResponse response = session.handleRequest(request);

            java.util.List<HotDeploymentConfig> hds = response.getValue();
            if (hds != null) {
                for (HotDeploymentConfig hdConfig : hds) {
                    for (String alias : hdConfig.getAliases(HotDeployConstants.ObjectType.IOLET)) {
                        String className = hdConfig.getClassName(HotDeployConstants.ObjectType.IOLET, alias);
                        ret.put(alias, className + ", " + hdConfig.getName());
                    }
                }
            }

        } catch (Exception ioletException) {
            // Any failure is logged at info level, and the entries gathered so far are still
            // returned, sorted by alias.
            logger.info("IoletUtils.getIoletsList()", ioletException); 
        }

        return ret;
    }
    
    /**
     * Get a list of methods of the given iolet, that can be requested from an application.
     * These are the public declared methods named "do" followed by an uppercase letter
     * that take the two iolet method parameters.
     * 
     * @param ioletAlias alias the iolet is known as.
     * 
     * @return list of String[3] arrays in the format {action, subject, method}
     */
    public static List<String[]> getActionsSubjectsAndMethods(String ioletAlias) {
        List<String[]> ret = new ArrayList<String[]>();

        if (ioletAlias == null) {
            return ret;
        }

        // access java Class of the given iolet
        BaseIolet iolet = IoletCache.getIoletFromAlias(ioletAlias);
        if (iolet == null) {
            // iolet is not known
            return ret;
        }

        Class<?> ioletClass = iolet.getClass();

        // iterate all Methods of the class
        Method[] ms = ioletClass.getDeclaredMethods();
        // Sorting ignores case, so the result order is the same no matter how reflection orders
        // the methods.
        Arrays.sort(ms, new MethodNameComparator());
        for (Method m : ms) {
            String methodName = m.getName();
            // The uppercase check runs only after startsWith succeeds. A method named exactly "do"
            // would throw here, but such a method would not be declared public.
            if (Modifier.isPublic(m.getModifiers()) 
                    && methodName.startsWith("do")
                    && Character.isUpperCase(methodName.charAt(2))) {

                // The method is public, the prefix is "do" and the 3rd letter is
                // uppercase.
                
                Class<?>[] params = m.getParameterTypes();
                // Each position may match either the internal or the customer signature, so mixed
                // combinations pass as well.
                boolean paramsMatch = params.length == 2;
                for (int n = 0; paramsMatch && n < params.length; n++) {
                    paramsMatch &=  
                    params[n].equals(RDServerConstants.METHODPARAM_INTERNAL[n]) 
                    || 
                    params[n].equals(RDServerConstants.METHODPARAM_CUSTOMER[n]);
                }
                if (paramsMatch) {

                    String action = getAction(methodName);
                    String subject = getSubject(methodName, action);
                    String method = getMethod(methodName);
                    ret.add( new String[] {action, subject, method} );
                }
            }
        }

        return ret;
    }

    /**
     * Get upper case defined infinite verb from method name. Eg. "doCutOut" will
     * result in "cut".
     */
    private static String getAction(String methodName) {

        // For example, "doCutOut" becomes "CutOut" and then "Cut", returned as "cut". The search
        // starts at index 1 so the action's own capital letter is kept.
        StringBuilder ret = new StringBuilder(methodName);
        ret.delete(0, 2);

        // Now only Actions are left. Search first following "uppercase" character.
        int cursor = 1;
        while (cursor < ret.length()) {
            char c = ret.charAt(cursor);
            if (Character.isUpperCase(c)) {
                ret.delete(cursor, ret.length());
                break;
            }
            ++cursor;
        }

        // we return normalized lower case 
        return StringUtils.toLowerCase(ret.toString());
    }

    /**
     * Get object of method as readable string. Eg. "doCutOut" will
     * result in "out".
     */
    private static String getSubject(String methodName, String action) {

        StringBuilder ret = new StringBuilder(methodName);
        // This depends on action having the same length as the matching part of methodName, so
        // lowercasing must not change the length.
        ret.delete(0, 2 + action.length());

        // Now only the subject is left. Insert a space before each further "uppercase" character.
        int cursor = 0;
        while (cursor < ret.length()) {
            char c = ret.charAt(cursor);
            // For example, "doGetUserName" with action "get" leaves "UserName", which becomes
            // "User Name" and is returned as "user name". The cursor skips the inserted space.
            if (Character.isUpperCase(c) && cursor != 0) {
                ret.insert(cursor, " ");
                cursor++;
            }
            ++cursor;
        }

        // we return normalized lower case 
        return StringUtils.toLowerCase(ret.toString());
    }

    /**
     * Get exactly the method name, that was in the source code.
     * There is no filtering needed, because the calling method query
     * returned only methods, that could conform to the individual
     * convention of BB / IoletAdapter.
     */
    private static String getMethod(String methodName) {
        // For example, "doCutOut" gives "CutOut", with the original capitalization kept.
        return methodName.substring(2);
    }


    private static class MethodNameComparator implements Comparator<Method> {
        public MethodNameComparator() {
        }

        public int compare(Method m1, Method m2) {
            return m1.getName().compareToIgnoreCase(m2.getName());
        }
    }


    
    /**
     * extract request parameter from the source request and save it in the target request
     * @param aParamName parameter name
     * @param aSource source request
     * @param aDest target request
     */
    public static void passParameter(String aParamName, IoletRequest aSource, IoletRequest aDest) {
        // If the parameter is missing from the source, the target is left unchanged, because
        // setParameter ignores null.
        aDest.setParameter(aParamName, aSource.getParameter(aParamName));
    }   


    /**
     * read parameter from a request or return the default value
     * @param aRequest request
     * @param aValue parameter name
     * @param aDefault default value
     * @return parameters value or the default value
     */
    public static String getValueOrDefault(IoletRequest aRequest, String aValue, String aDefault) {
        String value = aRequest.getParameter(aValue);
        // An empty string counts as missing as well. A non-String value causes a
        // ClassCastException here.
        if ((value == null) ||
            (value.isEmpty()))
        {
            value = aDefault;
        }
        return value;
    }
    
    /**
     * @return true, if the value of the response is a Message object
     */
    public static boolean isMessage(IoletResponse response) {
        return (response.getValue() instanceof Message);
    }
    
    public static boolean isException(IoletResponse response) {
        return (response.getValue() instanceof Exception);
    }

    /**
     * @return true, if the value of the response is boolean-TRUE
     */
    public static boolean isOK(IoletResponse response) {
        return Boolean.TRUE.equals(response.getValue());
    }

    
    public static void setNodeValue(IoletResponse response, Node node) {
        node = NodeSerializer.decorateSerializable(node);
        response.setValue((java.io.Serializable)node);
    }
    
    public static <T extends Node> T getNodeValue(IoletResponse response) {
        // The value is not checked first; a non-Node value causes a ClassCastException.
        return (T) NodeSerializer.undecorateSerializable((Node)response.getValue());
    }
    
    public static boolean isNode(IoletResponse response) {
        return (response.getValue() instanceof Node);
    }
    
    public static void setNodeParameter(IoletResponse response, String parameterName, Node node) {
        node = NodeSerializer.decorateSerializable(node);
        response.setParameter(parameterName, (java.io.Serializable)node);
    }
    
    public static <T extends Node> T getNodeParameter(IoletResponse response, String parameterName) {
        Node node = (Node)response.getParameter(parameterName);
        return (T) NodeSerializer.undecorateSerializable(node);
    }


    public static void setNodeValue(IoletRequest request, Node node) {
        node = NodeSerializer.decorateSerializable(node);
        request.setParameter(IoletRequestImpl.DEFAULT, (java.io.Serializable)node);
    }

    public static void setCaller(IoletRequest request, String caller) {
        // Works only with IoletRequestImpl; any other IoletRequest throws ClassCastException.
        IoletRequestImpl ioletRequestImpl = ((IoletRequestImpl)request);
        ioletRequestImpl.setCaller(caller);
    }

    public static Serializable removeParameter(IoletRequest request, String name) {
        return ((IoletRequestImpl)request).removeParameter(name);
    }

    public static boolean getParameterAsBoolean(IoletRequest request, String name, boolean defaultValue) {
        Object value = request.getParameter(name);
        if (value != null) {
            if (value instanceof Boolean) {
                defaultValue = ((Boolean)value).booleanValue();
            } else {
                // Any value that is not a Boolean is interpreted by BasicStringTool.isPositive;
                // the default is used only when the value is null.
                defaultValue = BasicStringTool.isPositive(value);
            }
        }
        return defaultValue;
    }

}
