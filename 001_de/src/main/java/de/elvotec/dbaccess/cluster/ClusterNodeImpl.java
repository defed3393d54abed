package de.elvotec.dbaccess.cluster;

import de.elvotec.dbaccess.helper.DAOBase;

import java.util.Date;

/**
 * Stored node of the server cluster (one per server alias, in the master database).
 */
public class ClusterNodeImpl extends DAOBase implements ClusterNode
{
	/**
	 * Plain fields with no interceptor chain and no change tracking. Every setter stores its value
	 * as given, including null.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of ClusterNode. */
	public static final int DAO_CLASS_ID = 120;

	/** Member ids (index) and the fields holding them. */
	public static final String[] DAO_MEMBER_NAMES = {"alias", "ip", "port", "status", "updatedAt"};

	protected String alias;
	protected String ip;
	/**
	 * Stays 0 until setPort is called.
	 */
	protected int port;
	protected String status;
	protected Date updatedAt;

	public ClusterNodeImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Any string is accepted here. Only the two STATUS_ constants of ClusterNode are documented
	 * values.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
