package de.elvotec.common.util;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IP address of the program (of the server or of a client), built without name lookups
 * from its textual form.
 */
public final class DSInetAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The loopback address. */
	public static final DSInetAddress LOCALHOST = new DSInetAddress(InetAddress.getLoopbackAddress(), "localhost");

	/** An unknown address (0.0.0.0). */
	public static final DSInetAddress UNKNWOHOST = newInstance("0.0.0.0");

	private final InetAddress address;
	private final String text;

	private DSInetAddress(InetAddress address, String text) {
		this.address = address;
		this.text = text;
	}

	/**
	 * @param address an IP address or a host name (a host name is looked up)
	 * @return the address; {@link #UNKNWOHOST} for null or "", or one that cannot be resolved
	 */
	public static DSInetAddress newInstance(String address) {
		String a = address == null ? "" : address.trim();
		if (a.startsWith("/")) {
			a = a.substring(1);
		}
		if (a.isEmpty()) {
			return UNKNWOHOST;
		}
		try {
			return new DSInetAddress(InetAddress.getByName(a), a);
		} catch (UnknownHostException | SecurityException ex) {
			// While UNKNWOHOST itself is being initialised it is still null, so a failure then
			// yields an address-less instance rather than null.
			return UNKNWOHOST == null ? new DSInetAddress(null, a) : UNKNWOHOST;
		}
	}

	/**
	 * @return the address, {@link #UNKNWOHOST} for null
	 */
	public static DSInetAddress newInstance(InetAddress address) {
		return address == null ? UNKNWOHOST : new DSInetAddress(address, address.getHostAddress());
	}

	public InetAddress getInetAddress() {
		return address;
	}

	public String getHostAddress() {
		return address == null ? text : address.getHostAddress();
	}

	public String getHostName() {
		return address == null ? text : address.getHostName();
	}

	public String getCanonicalHostName() {
		return address == null ? text : address.getCanonicalHostName();
	}

	public byte[] getAddress() {
		// Without an address, four zero bytes, the length of an IPv4 address.
		return address == null ? new byte[4] : address.getAddress();
	}

	/**
	 * @return the address as it stands in a URL ("[...]" around an IPv6 address)
	 */
	public String toHttpIpPart() {
		return address instanceof Inet6Address ? "[" + getHostAddress() + "]" : getHostAddress();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the textual host address, so two instances of the same IP
		// match whatever host name made them.
		return obj instanceof DSInetAddress && getHostAddress().equals(((DSInetAddress) obj).getHostAddress());
	}

	@Override
	public int hashCode() {
		return getHostAddress().hashCode();
	}

	@Override
	public String toString() {
		return getHostAddress();
	}
}
