package de.elvotec.liveserver.parameterhandler;

import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerWrapper;
import de.elvotec.idea.util.SimpleParameterHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the part of a parameter handler below a prefix: the name <code>a.b</code> reads
 * <code>prefix.a.b</code> of the underlying handler.
 */
public class SubTreeParameterHandler extends SimpleParameterHandler implements ParameterHandlerWrapper {
    private static final long serialVersionUID = 1L;

    private final ParameterHandler handler;
    private final String prefix;

    /**
     * @param handler the underlying handler
     * @param prefix the name of the sub tree, e.g. "userconfiguration" or "a.b"
     */
    public SubTreeParameterHandler(ParameterHandler handler, String prefix) {
        this.handler = handler;
        // An empty prefix makes this a pass-through: fullName keeps every name and relativeName
        // accepts every name.
        this.prefix = prefix == null ? "" : prefix;
    }

    /**
     * Creates the sub tree handler; a sub tree of a sub tree handler reads its underlying handler
     * directly.
     */
    public static SubTreeParameterHandler newInstance(ParameterHandler handler, String prefix) {
        // Nesting is flattened. A sub tree "b" of a sub tree "a" becomes one handler with prefix
        // "a.b" on the innermost handler, so each call goes through one wrapper only.
        if (handler instanceof SubTreeParameterHandler) {
            SubTreeParameterHandler parent = (SubTreeParameterHandler) handler;
            return new SubTreeParameterHandler(parent.handler, parent.fullName(prefix));
        }
        return new SubTreeParameterHandler(handler, prefix);
    }

    /**
     * @return the prefix of a sub tree handler followed by '.', for any other handler ""
     */
    public static String getPrefix(ParameterHandler handler) {
        if (handler instanceof SubTreeParameterHandler) {
            String prefix = ((SubTreeParameterHandler) handler).prefix;
            // An empty prefix gives "" rather than ".", so callers can always put the result in
            // front of a name.
            return prefix.isEmpty() ? "" : prefix + ".";
        }
        return "";
    }

    public String getPrefix() {
        return prefix;
    }

    public ParameterHandler getParameterHandler() {
        return handler;
    }

    /**
     * With prefix "a", a null or "" name gives "a", the root of the sub tree, and "x" gives "a.x".
     * With an empty prefix a null name gives "".
     */
    private String fullName(String name) {
        if (prefix.isEmpty()) {
            return name == null ? "" : name;
        }
        if (name == null || name.isEmpty()) {
            return prefix;
        }
        return prefix + "." + name;
    }

    /**
     * @return the name relative to the prefix, or null if it lies outside the sub tree
     */
    private String relativeName(String fullName) {
        if (prefix.isEmpty()) {
            return fullName;
        }
        // The dot is required, so prefix "a" does not take "ab.c". The name "a" itself is also
        // left out, since it has no relative name.
        if (fullName.startsWith(prefix + ".")) {
            return fullName.substring(prefix.length() + 1);
        }
        return null;
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return handler.getType();
    }

    @Override
    public List<String> getChildren(String name) {
        return handler.getChildren(fullName(name));
    }

    @Override
    public Iterator<String> iterator() {
        // Builds a list of the relative names when called; names outside the sub tree are skipped.
        List<String> names = new ArrayList<String>();
        Iterator<String> it = handler.iterator();
        while (it.hasNext()) {
            String relative = relativeName(it.next());
            if (relative != null) {
                names.add(relative);
            }
        }
        return names.iterator();
    }

    @Override
    public boolean isReadOnlyFlag(String key) {
        return handler.isReadOnlyFlag(fullName(key));
    }

    @Override
    public boolean isPasswordFlag(String key) {
        return handler.isPasswordFlag(fullName(key));
    }

    @Override
    public boolean isPersistentFlag(String key) {
        return handler.isPersistentFlag(fullName(key));
    }

    @Override
    public Map<String, String[]> getParameters() {
        // Keys are made relative and entries outside the sub tree are dropped. The insertion order
        // of the underlying map is kept.
        Map<String, String[]> result = new LinkedHashMap<String, String[]>();
        for (Map.Entry<String, String[]> entry : handler.getParameters().entrySet()) {
            String relative = relativeName(entry.getKey());
            if (relative != null) {
                result.put(relative, entry.getValue());
            }
        }
        return result;
    }

    @Override
    public String[] getParameterValues(String key) {
        return handler.getParameterValues(fullName(key));
    }

    @Override
    public String[] getParameterValuesDecrypted(String key) {
        return handler.getParameterValuesDecrypted(fullName(key));
    }

    /** Writes through to the underlying handler, so a sub tree of a writable handler is writable. */
    @Override
    public String[] setParameter(String key, String[] values) {
        return handler.setParameter(fullName(key), values);
    }

    @Override
    public String[] removeParameter(String key) {
        return handler.removeParameter(fullName(key));
    }

    @Override
    public String toString() {
        return "SubTreeParameterHandler[" + prefix + "]";
    }
}
