package de.elvotec.xmaps.dynament;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * One parameter of a prepared SQL statement of the rdb dynament or an rdb connector request: its
 * name, its SQL type, whether it is SQL NULL, and its value.
 */
public class RdbDynaMentParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The SQL types of the parameters. */
    public enum Type {
        STRING, NSTRING, INTEGER, BYTE, LONG, FLOAT, DOUBLE, BOOLEAN, DATE, TIME, DATETIME, TIMESTAMP
    }

    private String name;
    /**
     * A parameter without a set type is bound as STRING.
     */
    private Type type = Type.STRING;
    /**
     * Kept apart from value, so setNull(true) hides the value without losing it, and
     * setNull(false) brings it back.
     */
    private boolean isNull;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * @return true if the parameter is SQL NULL
     */
    public boolean isNull() {
        return isNull;
    }

    public void setNull(boolean isNull) {
        this.isNull = isNull;
    }

    /**
     * @return the value as it is bound (String, Integer, Byte, Long, Float, Double, Boolean,
     *         java.sql.Date, Time or Timestamp), null for SQL NULL
     */
    public Object getValue() {
        // Both getters give null for SQL NULL even when a value is set.
        return isNull ? null : value;
    }

    /**
     * @return the value as text, null for SQL NULL
     */
    public String getStringValue() {
        Object v = getValue();
        return v == null ? null : v.toString();
    }

    /**
     * No setter changes the type. Keeping the value's class in step with the type is up to the
     * caller.
     */
    public void setStringValue(String value) {
        this.value = value;
    }

    public void setIntegerValue(int value) {
        this.value = Integer.valueOf(value);
    }

    public void setByteValue(byte value) {
        this.value = Byte.valueOf(value);
    }

    public void setLongValue(long value) {
        this.value = Long.valueOf(value);
    }

    public void setFloatValue(float value) {
        this.value = Float.valueOf(value);
    }

    public void setDoubleValue(double value) {
        this.value = Double.valueOf(value);
    }

    public void setBooleanValue(boolean value) {
        this.value = Boolean.valueOf(value);
    }

    public void setDateValue(Date value) {
        this.value = value;
    }

    public void setTimeValue(Time value) {
        this.value = value;
    }

    public void setTimestampValue(Timestamp value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The value shows as null for SQL NULL.
        return "RdbDynaMentParam{name=" + name + ", type=" + type + ", value=" + getStringValue() + '}';
    }
}
