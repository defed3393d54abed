/*
 * Serializable value object describing one deployed file: its name, size, modification time and a
 * hash value, each set through a plain setter. Two beans are equal only when all four fields
 * match, so a change to any of them tells two snapshots of the same file apart.
 */
package com.weldero.deliveryserver.hotdeploy.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name, size, modification time and hash code of a deployed file.
 */
public class DeploymentStatusBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private long size;

    private long lastModification;

    /**
     * Holds a hash value of the file's content, set by the caller, and is unrelated to the Object
     * hash code returned by hashCode().
     */
    private long hashcode;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getLastModification() {
        return lastModification;
    }

    public void setLastModification(long lastModification) {
        this.lastModification = lastModification;
    }

    public long getHashcode() {
        return hashcode;
    }

    public void setHashcode(long hashcode) {
        this.hashcode = hashcode;
    }

    /**
     * The name is compared null-safely with Objects.equals, and the three numbers are compared by
     * value, so two beans that both have a null name can still be equal.
     */
    @Override
    public boolean equals(Object other) {
        boolean result = false;
        if (other instanceof DeploymentStatusBean) {
            DeploymentStatusBean bean = (DeploymentStatusBean) other;
            result = Objects.equals(name, bean.name) && size == bean.size && lastModification == bean.lastModification
                && hashcode == bean.hashcode;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal beans always get equal hash codes and can
        // be used as map keys or set members.
        return Objects.hash(name, size, lastModification, hashcode);
    }

    @Override
    public String toString() {
        return "DeploymentStatusBean{name=" + name + ",size=" + size + ",lastModification=" + lastModification
            + ",hashcode=" + hashcode + '}';
    }
}
