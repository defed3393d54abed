/*
 * Carries one iolet call: the target iolet, by name or by alias, a method name and a map of named
 * Serializable values, where the main value lives under the key "default". Callers fill it through
 * setParameter or setValue, or through setNodeValue for DOM nodes, which are wrapped by
 * NodeSerializer first, and the receiving side reads values back through the typed getters. The
 * value map is created lazily on the first non-null put and stays null otherwise, so every reader
 * checks for null. clone copies name, method and values, replicating DAO values, while toString
 * and log print the values with filtered keys masked.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.ToStringExtension;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.iterators.IteratorEnumeration;
import org.w3c.dom.Node;

/**
 * Complete implementation of the Iolet request.
 */
@RevisionInfo(revision = "$Revision: 64184 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class IoletRequestImpl implements IoletRequest, java.io.Serializable {
    
	private static final long serialVersionUID = 7748997060156097737L;
    private static Logger frameworkLogger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    
    public static final String DEFAULT = "default";

    /**
     * Keys hidden from getParameterKeys(true) and therefore from getParameterKeysEnumeration, so
     * callers listing parameters do not see the main value.
     */
    private static final String[] internallyUsedParameters = {IoletRequestImpl.DEFAULT};
    
    
    /*
     * Each iolet request is directed by an iolet, a method within that iolet and a value.
     */
    private String iolet;
    /**
     * Only the alias constructor sets this field; the String constructor, which newInstance uses,
     * leaves it null.
     */
    private IoletCache.IoletAlias ioletAlias;
    private String method;
    private Map<String, Serializable> values;
    
    /**
     * Free extra object kept apart from the value map, so clone, toString and the key listings
     * never include it.
     */
    private Serializable contextParameter;
    
    /**
     * Filled by the String constructor as "IoletRequest.handleRequest." plus the method, e.g.
     * "IoletRequest.handleRequest.Save" for method "Save"; otherwise it is set only through
     * setCaller.
     */
    private String caller;


    /**
     * internal constructor
     * @param ioletAlias name of the receiving iolet
     * @param method method
     * @param aValue value or null
     */
    public IoletRequestImpl(IoletCache.IoletAlias ioletAlias, String method, Serializable aValue) {
        this.ioletAlias = ioletAlias;
        this.method = method;
        // A null value is dropped by setParameter, so new IoletRequestImpl() leaves the value map
        // null.
        setValue(aValue);
    }

    public IoletRequestImpl() {
        this(IoletCache.IoletAlias.UNSPEZIFIED, null, null);
    }    
    
    /**
     * internal api. do not use directly in your front, application, utility iolet or iolet adapter
     * @param anIolet name of the iolet
     */
    public void setIolet(String anIolet) {
        // A null name is stored as "default", so getIolet never returns null once this has run.
        if (anIolet == null) {
            iolet = DEFAULT;
        } else {
            iolet = anIolet;
        }
    }

    /**
     * @return simple iolet name
     */
    public String getIolet() {
        return iolet;
    }  
    
    /**
     * Set additional parameter.
     * @param aName parameter name
     * @param aValue parameters value
     */
    @Override
    public void setParameter(String aName, Serializable aValue) {
        // Null names and null values are ignored rather than stored, so a null can never be found
        // in the map; removing an entry needs removeParameter.
        if (aName != null && aValue != null) {
            if (values == null) {
                values = new HashMap<String, Serializable>();
            }
            values.put(aName, aValue);
        }
    }
    
    /**
     * Set default parameter.
     * @param aValue parameters value
     */
    public void setValue(Serializable aValue) {
        setParameter(DEFAULT, aValue);
    }

    /**
     * Get additional parameter.
     * @param aName parameters name
     * @return parameters value
     */
    @Override
    public <T extends Serializable> T getParameter(String aName) {
        Serializable result = null;
        if (aName != null && values != null) {
            result = values.get(aName);
        }

        // A Node found here is still in its NodeSerializer-wrapped form; getNodeValue unwraps it,
        // so this only prints a hint to the ignore console and still returns the value.
        if (result instanceof Node) {
            Console.ignore.println("IoletRequestImpl.getValue called on Node - use getNodeValue instead");
        }
        // The cast to T is unchecked, so a wrong target type fails only at the caller's
        // assignment.
        return ReflectionHelper.cast(result);
    }

    /**
     * Returns the entries whose key starts with the prefix, with the prefix cut off, e.g. prefix
     * "addr." and key "addr.city" give "city". It returns null, not an empty map, when there are
     * no values, the prefix is null or no key matches.
     */
    public Map<String, Serializable> getPrefixedValues(String aPrefix) {
        Map<String, Serializable> table;
        if (values != null && aPrefix != null) {
            table = new HashMap<String, Serializable>();
            int prefixLen = aPrefix.length();
            for (String valueKey : values.keySet()) {
                if (valueKey.startsWith(aPrefix)) {
                    table.put(valueKey.substring(prefixLen), values.get(valueKey));
                }
            }
            if (!table.isEmpty()) {
                return table;
            }
        }
        
        return null;
    }
        
    /**
     * @return value
     */
    @Override
    public <T extends Serializable> T getValue() {
        return getParameter(DEFAULT); 
    }

    @Override
    public IoletRequestImpl clone() {
        // The default constructor sets the alias to UNSPEZIFIED, and contextParameter and caller
        // are not copied, so the clone keeps only iolet, method and values.
        IoletRequestImpl cloned = new IoletRequestImpl();
        cloned.iolet = iolet;
        cloned.method = method;
        if (values != null) {
            for (Map.Entry<String, java.io.Serializable> entry : values.entrySet()) {
                Object value = entry.getValue();
                // DAO values are replicated through DBReplicationVisitor so the clone gets its own
                // persistent objects, while every other value is put by reference and is shared
                // with this request.
                if (value instanceof DAO) {
                    cloned.setParameter(entry.getKey(), DBReplicationVisitor.defaultReplicate((DAO)value));
                } else {
                    cloned.setParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return cloned;
    }
    
    @Override
    public String toString(){
        StringBuilder buf = new StringBuilder("IOLET: ");
        buf.append(iolet);
        buf.append(" / METHOD: ");
        buf.append(method);
        if (values != null) {
            for (Map.Entry<String, java.io.Serializable> entry : values.entrySet()) {
                buf.append(" / VALUE: ");
                buf.append(entry.getKey()).append(" = "); 
                // Keys that BasicStringTool treats as filtered print "*****" instead of their
                // value, and DAOs print their readable id rather than their whole state.
                if(BasicStringTool.isFilteredString(entry.getKey())) {
                    buf.append("*****");
                } else {
                    Object value = entry.getValue();
                    if(value instanceof DAO) {
                        buf.append(BAO.PersistentObject().getReadableBestId(((DAO)value)));
                    } else {
                        buf.append((CharSequence) ToStringExtension.extendsArray(value));
                    }
                }
                buf.append(" ");
            }
        }
        return buf.toString();
    }

    public void log() {
        // A request without values logs nothing at all, not even its iolet and method.
        if (values == null) {
            return;
        }
        
        if (frameworkLogger.isDebugEnabled()) {
            frameworkLogger.debug("Iolet request {}/{}", new Object[] {iolet, method});
            // The values, with filtered keys masked, go to trace, which is only reached when debug
            // is enabled as well.
            frameworkLogger.trace("{}-- ", new Object[] {toString()});
        }
    }
    
    /**
     * create new request for a simple iolet method
     * @param ioletAlias iolet name
     * @param method iolet method
     * @param value parameters value
     * @return new request
     */
    public static IoletRequest newInstance(String ioletAlias, String method, Serializable value) {
        return new IoletRequestImpl(ioletAlias, method, value);
    }

    /**
     * @param ioletAlias
     * @param method
     * @param value
     * @deprecated create request objects with the factory newInstance
     */
    @Deprecated
    public IoletRequestImpl(String ioletAlias, String method, Serializable value) {
        setIolet(ioletAlias);
        this.method = method;
        setValue(value);
        // The caller label is built from the method as it is at construction, so a later setMethod
        // does not change it.
        caller = "IoletRequest.handleRequest." + method;
    }

    public IoletCache.IoletAlias getIoletAlias() {
        return ioletAlias;
    }

    public int getParameterAsInt(String aName) {
        // -1 is handed to BasicStringTool.toInt as the fallback, so -1 cannot be told apart from a
        // stored -1.
        return BasicStringTool.toInt(getParameter(aName), -1);
    }    

    public boolean getParameterAsBoolean(String aName, boolean defaultValue) {
        Object value = getParameter(aName);
        if (value != null) {
            // A Boolean is used as is, and any other non-null value is judged by
            // BasicStringTool.isPositive; only a missing value returns defaultValue.
            if (value instanceof Boolean) {
                defaultValue = ((Boolean)value).booleanValue();
            } else {
                defaultValue = BasicStringTool.isPositive(value); 
            }
        }
        return defaultValue;
    }

    public Iterator<String> getParameterKeys(boolean filteredParameters) {
        // Creates an empty map as a side effect so the iterator is never null.
        if (values == null) {
            values = new HashMap<String, Serializable>();
        }
        Iterator<String> result;
        if (!filteredParameters) {
            // The unfiltered iterator runs over the live key set, so changing the request while
            // iterating affects it; the filtered branch iterates over a copy with the internal
            // keys removed.
            result = values.keySet().iterator();
        } else {
            Map<String, Serializable> tempObject = new HashMap<String, Serializable>(values);
            for (int i = internallyUsedParameters.length - 1; i >= 0; i--) {
                tempObject.remove(internallyUsedParameters[i]);
            }
            result = tempObject.keySet().iterator();
        }
        return result;
    }
    
    @Override
    public Enumeration<String> getParameterKeysEnumeration() {
        return new IteratorEnumeration(getParameterKeys(true));
    }

    /**
     * internal api. don't use directly.
     * @param method
     */
    public void setMethod(String method) {
        this.method = method;
    }
    
    /**
     * @return simple method name
     */    
    public String getMethod() {
        return method;
    }

    
    /**
     * @return internal java.servlet Request Object or null if no request was grabed.
     */
    public HttpServletRequest getHttpServletRequest() {
        HttpServletRequest result = null;
        // The servlet request comes from the weblet request bound to the current thread, so this
        // returns null when the call is not running on a thread that is serving a weblet request.
        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
        WebletRequest req = threadInfo.getWebletRequest();
        if (req != null) {
            result = req.getHttpServletRequest();
        }
        return result;
    }    

    public Serializable removeParameter(String name) {
        Serializable result = null;
        if (name != null && values != null) {
            // Returns the removed value, or null when the name, the map or the entry is missing.
            result = values.remove(name);
        }
        return result;
    }


    public Map<String, String> getParameterMap() {
        Map<String, String> result = new HashMap<String, String>();
        if (values != null) {
            for(Map.Entry<String, Serializable> entry: values.entrySet()) {
                // Only String values are copied into a fresh map, so other types, Nodes included,
                // are left out and changes to the result do not reach the request.
                if (entry.getValue() instanceof String) {
                    result.put(entry.getKey(), (String)entry.getValue());
                }
            }
        }
        return result;
    }

    public void setNodeValue(Node node) {
        // The node is wrapped by NodeSerializer before it is stored, and getNodeValue undoes the
        // wrapping.
        node = NodeSerializer.decorateSerializable(node);
        setParameter(DEFAULT, (Serializable)node);
    }

    /**
     * ONLY FOR INTERNAL USE IN WEBLET/IOLET-TAGS, DO NOT USE IT INSIDE YOUR APPLICATION
     */
    public Node getNodeValue() {
        Node node = null;
        if (values != null) {
            // Assumes the default value is a Node; any other stored type makes this cast throw
            // ClassCastException.
            node = (Node)values.get(DEFAULT);
            node = NodeSerializer.undecorateSerializable(node);
        }
        return node;
    }

    public Serializable getContextParameter() {
        return contextParameter;
    }

    public void setContextParameter(Serializable contextParameter) {
        this.contextParameter = contextParameter;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }
    
}
