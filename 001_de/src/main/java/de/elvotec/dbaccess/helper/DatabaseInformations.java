/*
 * Carries a serializable summary of one database: alias, product name and version, connection URL,
 * a total object count and a count per class name. The total and the per-class map are set
 * independently, so nothing here keeps them in step.
 */
package de.elvotec.dbaccess.helper;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Describes an open database: name, product, connection and the number of stored objects per class.
 */
public class DatabaseInformations implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dbAlias;
	private String productName;
	private String productVersion;
	private String url;
	private long objectCount;
	/**
	 * A TreeMap, so toString and any iteration list the class names in sorted order.
	 */
	private final Map<String, Long> objectCountByClass = new TreeMap<String, Long>();

	public String getDbAlias() {
		return dbAlias;
	}

	public void setDbAlias(String dbAlias) {
		this.dbAlias = dbAlias;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getObjectCount() {
		return objectCount;
	}

	public void setObjectCount(long objectCount) {
		this.objectCount = objectCount;
	}

	/**
	 * Hands out the map itself; callers fill the per-class counts through it, since there is no
	 * setter.
	 */
	public Map<String, Long> getObjectCountByClass() {
		return objectCountByClass;
	}

	@Override
	public String toString() {
		return "database " + dbAlias + " (" + productName + " " + productVersion + ", " + url + "): " + objectCount + " objects " + objectCountByClass;
	}
}
