package de.elvotec.xmaps.dynament.support;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.SimpleParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameters of the source "context": the loop variables of the attribute dynaments. Each
 * loop registers an alias that walks either over the values of a multi-value attribute, over one
 * attribute node, or over the children of an attribute node. Reading the alias gives the current
 * value; reading "alias.path" of a node or child reads "path" below the current node in its
 * source.
 */
public class SourceContextParameterHandler extends SimpleParameterHandler {

    private static final long serialVersionUID = 1L;

    private static final String SEP = ParameterHandlerConstants.PATH_SEPARATOR;

    /** The loop variables by alias, in the order they were registered. */
    private final Map<String, Data> aliases = new LinkedHashMap<String, Data>();

    /** What a loop walks over. */
    private enum Kind {
        /**
         * MULTIVALUE walks over given values, NODE over one attribute path, and CHILDREN over the
         * child names of a node.
         */
        MULTIVALUE, NODE, CHILDREN
    }

    /**
     * One loop variable: the alias, what it walks over and its current position.
     */
    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String alias;
        private final Kind kind;
        /**
         * For MULTIVALUE this holds the values, for NODE a one-element array with the node path,
         * and for CHILDREN the child names relative to the node.
         */
        private final String[] values;
        /**
         * Read only for MULTIVALUE loops. Node and children loops ask the source handler per key.
         */
        private final boolean passwordFlag;
        /**
         * Null only for MULTIVALUE loops.
         */
        private final NameBean nameBean;
        /**
         * Not serialized. After a transfer, node and children loops answer no values and no
         * children.
         */
        private final transient ParameterHandler handler;
        /**
         * Starts at -1, so next must be called before the first value can be read. Whenever index
         * lies outside values, current() gives null.
         */
        private int index = -1;

        Data(String alias, Kind kind, String[] values, boolean passwordFlag, NameBean nameBean, ParameterHandler handler) {
            this.alias = alias;
            this.kind = kind;
            this.values = values;
            this.passwordFlag = passwordFlag;
            this.nameBean = nameBean;
            this.handler = handler;
        }

        public String getAlias() {
            return alias;
        }

        /**
         * @return true if the loop walks over attribute nodes (node or children), false for the
         *         values of a multi-value attribute
         */
        public boolean hasChildren() {
            return kind != Kind.MULTIVALUE;
        }

        /**
         * @return the source of the attribute the loop walks over
         */
        public AttributeConstants.Source getSource() {
            // A loop without a name bean counts as source CONTEXT.
            return nameBean == null ? AttributeConstants.Source.CONTEXT : nameBean.getSource();
        }

        /**
         * @return the name of the attribute the loop walks over, as given to the dynament
         */
        public NameBean getNameBean() {
            return nameBean;
        }

        /**
         * @return the position of the current value or child (0 based, -1 before the first)
         */
        public int getIndex() {
            return index;
        }

        /**
         * @return the names (for children) or values (for multi-value) the loop walks over; for a
         *         node the node's path
         */
        public String[] getChildren() {
            // Returns a copy, so callers cannot change the loop.
            return values == null ? new String[0] : values.clone();
        }

        /**
         * @return the full path of the current node in its source; for a multi-value loop the
         *         alias
         */
        public String getAttributePath() {
            String result;
            switch (kind) {
                case CHILDREN:
                    // Before the first next the children loop yields the parent path itself. An
                    // empty parent yields the child alone, with no leading separator.
                    String parent = nameBean.getRawAttributeName();
                    String child = current();
                    result = child == null ? parent : (parent.isEmpty() ? child : parent + SEP + child);
                    break;
                case NODE:
                    result = nameBean.getRawAttributeName();
                    break;
                default:
                    result = alias;
                    break;
            }
            return result;
        }

        /**
         * @return the name of the current node (its last path part), or the current value of a
         *         multi-value loop
         */
        public String getAttributeName() {
            // For MULTIVALUE this is the current value, null before the first next.
            if (kind == Kind.MULTIVALUE) {
                return current();
            }
            String path = getAttributePath();
            int dot = path.lastIndexOf(SEP);
            return dot < 0 ? path : path.substring(dot + 1);
        }

        /**
         * @return the index notation ("[n]") of the attribute name given to the dynament, to be
         *         put behind the attribute path; "" if it has none
         */
        public String insertAdditinalInfo() {
            // A name bean index of -1 (none given) gives "".
            return nameBean != null && nameBean.getIndex() >= 0 ? "[" + nameBean.getIndex() + "]" : "";
        }

        private String current() {
            return values != null && index >= 0 && index < values.length ? values[index] : null;
        }

        /** Maps "alias" or "alias.sub" to the path in the source. */
        private String sourcePath(String name) {
            // getData only hands over names that are the alias or start with alias + SEP, so the
            // substring after the separator is the path below the current node.
            String sub = name.length() > alias.length() ? name.substring(alias.length() + SEP.length()) : "";
            String path = getAttributePath();
            return sub.isEmpty() ? path : path + SEP + sub;
        }
    }

    /**
     * @return true if a loop variable with the alias exists
     */
    public boolean existsAlias(String alias) {
        return aliases.containsKey(alias);
    }

    /**
     * Registers a loop over the given values.
     */
    public void setMultivalue(String alias, String[] values, boolean passwordFlag) {
        // Registering an alias again replaces the old loop and resets its position to -1. The
        // LinkedHashMap keeps the alias at its first place in the order.
        aliases.put(alias, new Data(alias, Kind.MULTIVALUE, values, passwordFlag, null, null));
    }

    /**
     * Registers a loop over the one attribute node named by the name bean, read from the handler.
     */
    public void setNode(String alias, NameBean nameBean, ParameterHandler handler) {
        // A node loop has one value, so it runs exactly once.
        String[] node = { nameBean.getRawAttributeName() };
        // The password flag is taken once, at registration.
        aliases.put(alias, new Data(alias, Kind.NODE, node, handler.isPasswordFlag(nameBean.getRawAttributeName()), nameBean, handler));
    }

    /**
     * Registers a loop over the children of the attribute node named by the name bean, read from
     * the handler.
     */
    public void setChildren(String alias, NameBean nameBean, ParameterHandler handler) {
        List<String> children = handler.getChildren(nameBean.getRawAttributeName());
        // A null list of children gives an empty loop, for which hasNext is false at once.
        String[] names = children == null ? new String[0] : children.toArray(new String[children.size()]);
        // The flag is unused for children loops, which ask the handler per key.
        aliases.put(alias, new Data(alias, Kind.CHILDREN, names, false, nameBean, handler));
    }

    /**
     * Returns the loop variable of the given name: the alias itself or "alias.path".
     *
     * @return the loop variable, or null if there is none
     */
    public Data getData(String name) {
        if (name == null) {
            return null;
        }
        // An exact alias wins. Otherwise the longest alias that the name starts with, followed by
        // SEP, wins, so a nested alias beats an outer one. Because the separator is required,
        // alias "ab" does not match "abc".
        Data result = aliases.get(name);
        if (result == null) {
            for (Data data : aliases.values()) {
                if (name.startsWith(data.alias + SEP)
                        && (result == null || data.alias.length() > result.alias.length())) {
                    result = data;
                }
            }
        }
        return result;
    }

    /**
     * @return true if the loop of the alias has a value or child after the current one
     */
    public boolean hasNext(String alias) {
        Data data = aliases.get(alias);
        // A multi-value loop registered with null values never has a next.
        return data != null && data.values != null && data.index + 1 < data.values.length;
    }

    /**
     * Moves the loop of the alias to its next value or child.
     */
    public void next(String alias) {
        Data data = aliases.get(alias);
        if (data != null) {
            // next does not check hasNext. Moving past the end makes the current value null. An
            // unknown alias is ignored.
            data.index++;
        }
    }

    /**
     * @return the position (0 based) of the current value or child of the alias, -1 if unknown
     */
    public int getIndex(String alias) {
        Data data = aliases.get(alias);
        return data == null ? -1 : data.index;
    }

    /**
     * Removes the loop variable of the alias.
     */
    public void remove(String alias) {
        // The position is lost, so registering again starts at -1.
        aliases.remove(alias);
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.CONTEXTHANDLER;
    }

    /**
     * Returns the current value of a multi-value loop, or the values of the current node (or the
     * path below it) read from the node's source.
     */
    @Override
    public String[] getParameterValues(String key) {
        Data data = getData(key);
        if (data == null) {
            return null;
        }
        if (data.kind == Kind.MULTIVALUE) {
            String current = data.current();
            // Only the alias itself has a value. "alias" + SEP + anything gives null for a
            // multi-value loop.
            return current == null || !key.equals(data.alias) ? null : new String[] { current };
        }
        // The key is mapped to the path below the current node and read from the node's source.
        return data.handler == null ? null : data.handler.getParameterValues(data.sourcePath(key));
    }

    @Override
    public boolean isPasswordFlag(String key) {
        Data data = getData(key);
        if (data == null) {
            return false;
        }
        if (data.kind == Kind.MULTIVALUE) {
            // This is the flag given at registration. Other loops ask the source handler for the
            // mapped path.
            return data.passwordFlag;
        }
        return data.handler != null && data.handler.isPasswordFlag(data.sourcePath(key));
    }

    /**
     * The children of "" are the aliases; below an alias of a node or child loop they are the
     * children in the node's source.
     */
    @Override
    public List<String> getChildren(String name) {
        if (name == null || name.isEmpty()) {
            // "" lists the aliases in registration order, as a new list on each call.
            return new ArrayList<String>(aliases.keySet());
        }
        Data data = getData(name);
        if (data == null || data.kind == Kind.MULTIVALUE || data.handler == null) {
            // Multi-value loops and loops without a handler have no children.
            return Collections.emptyList();
        }
        List<String> result = data.handler.getChildren(data.sourcePath(name));
        // A null answer from the source becomes an empty list.
        return result == null ? Collections.<String>emptyList() : result;
    }

    @Override
    public String toString() {
        return "SourceContextParameterHandler" + Arrays.toString(aliases.keySet().toArray());
    }
}
