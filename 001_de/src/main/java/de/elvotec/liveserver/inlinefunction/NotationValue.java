package de.elvotec.liveserver.inlinefunction;

import de.elvotec.liveserver.parameterhandler.NameBean;

/**
 * One inline notation that a parser met: the attribute it names, its default and its values.
 */
public class NotationValue {
    private final NameBean nameBean;
    private final String defaultValue;
    /**
     * Null when the datas did not replace the sources; otherwise the values before any inline
     * function ran. A null default means the notation had none; "" means an empty one.
     */
    private final String[] values;

    public NotationValue(NameBean nameBean, String defaultValue, String[] values) {
        this.nameBean = nameBean;
        this.defaultValue = defaultValue;
        this.values = values;
    }

    public NameBean getNameBean() {
        return nameBean;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return nameBean + "#" + (defaultValue == null ? "" : defaultValue);
    }
}
