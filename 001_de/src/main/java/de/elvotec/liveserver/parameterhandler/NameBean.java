package de.elvotec.liveserver.parameterhandler;

import de.elvotec.idea.bb.attr.AttributeConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Names one attribute of one source, e.g. the notation <code>user:name</code> or
 * <code>content:project:content:policy:locale:title</code>.
 * <p/>
 * The value is the text after the source. Its last ':'-separated part is the attribute name, the
 * parts before it are the source infos (the data), e.g. project, content, locale policy and locale of
 * a content attribute. An attribute name may end with an index in brackets (<code>name[2]</code>):
 * then {@link #getRawAttributeName()} is the name without it and {@link #getIndex()} the index,
 * otherwise the index is -1.
 */
public class NameBean implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These shared beans can be changed through reset and the setters, which changes them for
     * every user; change a copy made with new NameBean(bean) instead. Each has an empty value: no
     * infos, attribute name "" and index -1.
     */
    public static final NameBean REQUEST_BEAN = new NameBean(AttributeConstants.Source.REQUEST, "");
    public static final NameBean SESSION_BEAN = new NameBean(AttributeConstants.Source.SESSION, "");
    public static final NameBean USER_BEAN = new NameBean(AttributeConstants.Source.USER, "");
    public static final NameBean SYSTEM_BEAN = new NameBean(AttributeConstants.Source.SYSTEM, "");
    public static final NameBean REGISTRY_BEAN = new NameBean(AttributeConstants.Source.REGISTRY, "");
    public static final NameBean RESPONSE_BEAN = new NameBean(AttributeConstants.Source.RESPONSE, "");
    public static final NameBean GROUP_BEAN = new NameBean(AttributeConstants.Source.GROUP, "");
    public static final NameBean COOKIE_BEAN = new NameBean(AttributeConstants.Source.COOKIE, "");
    public static final NameBean CONTEXT_BEAN = new NameBean(AttributeConstants.Source.CONTEXT, "");
    public static final NameBean CONFIG_BEAN = new NameBean(configSource(), "");
    public static final NameBean PARAM_BEAN = new NameBean(AttributeConstants.Source.PARAM, "");

    /**
     * @return the source of the configuration values: CONFIG where the sources have it, else INTERN
     */
    private static AttributeConstants.Source configSource() {
        // Looked up by name, so this compiles whether or not Source has a CONFIG constant; without
        // it INTERN is used.
        for (AttributeConstants.Source source : AttributeConstants.Source.values()) {
            if ("CONFIG".equals(source.name())) {
                return source;
            }
        }
        return AttributeConstants.Source.INTERN;
    }

    private AttributeConstants.Source source;
    private String value;
    private String data;
    private String[] infos;
    private String attributeName;
    private String rawAttributeName;
    private int index;

    public NameBean() {
        this(AttributeConstants.Source.UNSPECIFIED, "");
    }

    /**
     * The infos array is shared, not copied; setValue always makes a new one, so changing one bean
     * leaves the other as it was.
     */
    public NameBean(NameBean nameBean) {
        this.source = nameBean.source;
        this.value = nameBean.value;
        this.data = nameBean.data;
        this.infos = nameBean.infos;
        this.attributeName = nameBean.attributeName;
        this.rawAttributeName = nameBean.rawAttributeName;
        this.index = nameBean.index;
    }

    public NameBean(AttributeConstants.Source source, String value) {
        this.source = source;
        setValue(value);
    }

    /**
     * @return the name bean of the whole source (no attribute), e.g. {@link #USER_BEAN}
     */
    public static NameBean get(AttributeConstants.Source source) {
        return new NameBean(source, "");
    }

    /**
     * Sets a new value (infos and attribute name); the source stays.
     */
    public void reset(String value) {
        setValue(value);
    }

    private void setValue(String value) {
        // A null value is kept as "", so value never starts out null.
        this.value = value == null ? "" : value;
        // The last ':' splits the infos from the name, e.g. "proj:cont:pol:de:title[2]" gives data
        // "proj:cont:pol:de", infos [proj, cont, pol, de], name "title[2]", raw name "title" and
        // index 2.
        int pos = this.value.lastIndexOf(':');
        if (pos > -1) {
            data = this.value.substring(0, pos);
            List<String> parts = new ArrayList<String>();
            int start = 0;
            int next;
            // Split by hand so empty parts stay: data "a:" gives [a, ""], where String.split would
            // drop the trailing empty part.
            while ((next = data.indexOf(':', start)) > -1) {
                parts.add(data.substring(start, next));
                start = next + 1;
            }
            parts.add(data.substring(start));
            infos = parts.toArray(new String[parts.size()]);
            setAttributeNameIntern(this.value.substring(pos + 1));
        } else {
            // No ':': no data, no infos, and the whole value is the attribute name.
            data = null;
            infos = new String[0];
            setAttributeNameIntern(this.value);
        }
    }

    private void setAttributeNameIntern(String name) {
        attributeName = name == null ? "" : name;
        rawAttributeName = attributeName;
        index = -1;
        // Only a trailing "[...]" counts as an index.
        if (attributeName.endsWith("]")) {
            int open = attributeName.lastIndexOf('[');
            // A '[' at position 0, as in "[2]", is not an index: the whole text stays the name and
            // the index stays -1.
            if (open > 0) {
                try {
                    // Spaces inside the brackets are allowed: "name[ 3 ]" gives 3.
                    // rawAttributeName is cut only after the number parsed.
                    index = Integer.parseInt(attributeName.substring(open + 1, attributeName.length() - 1).trim());
                    rawAttributeName = attributeName.substring(0, open);
                } catch (NumberFormatException e) {
                    // A text index such as "name[x]" keeps the whole name as the raw name, with
                    // index -1.
                    index = -1;
                }
            }
        }
    }

    public AttributeConstants.Source getSource() {
        return source;
    }

    public void setSource(AttributeConstants.Source source) {
        this.source = source;
    }

    /**
     * @return the name of the source, e.g. "user"
     */
    public String getSourceName() {
        return source == null ? "" : source.getName();
    }

    /**
     * @return the whole text after the source: infos and attribute name
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the infos before the attribute name as one string (null when there are none)
     */
    public String getData() {
        return data;
    }

    /**
     * @return the info with the given position, or null when there is none
     */
    public String getInfo(int position) {
        // An out-of-range position gives null rather than an exception.
        return position >= 0 && position < infos.length ? infos[position] : null;
    }

    public int getInfoCount() {
        return infos.length;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Sets the attribute name and keeps the infos.
     */
    public void setAttributeName(String attributeName) {
        setAttributeNameIntern(attributeName);
        // The value is rebuilt from the unchanged infos, e.g. data "p:c" and name "t" give
        // "p:c:t".
        value = data == null ? attributeName : data + ':' + attributeName;
    }

    public String getRawAttributeName() {
        return rawAttributeName;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NameBean)) {
            return false;
        }
        NameBean other = (NameBean) obj;
        // Only source and value are compared; all other fields follow from the value.
        return source == other.source && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal beans hash alike.
        return (source == null ? 0 : source.hashCode()) * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        // E.g. "user:name"; a null source gives ":name".
        return getSourceName() + ':' + value;
    }
}
