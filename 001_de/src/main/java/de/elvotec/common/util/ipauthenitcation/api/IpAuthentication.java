package de.elvotec.common.util.ipauthenitcation.api;

import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks IPv4 addresses against masks such as "127.0.0.1", "10.*.*.*" or "192.168.1.10-20". With
 * no mask every address passes; the own address always passes.
 */
public final class IpAuthentication {

	private final List<int[][]> masks = new ArrayList<>();
	private final String hostAddress;

	/**
	 * @param hostAddress the own address (always accepted)
	 */
	public IpAuthentication(DSInetAddress hostAddress) {
		this.hostAddress = hostAddress == null ? null : hostAddress.getHostAddress();
	}

	/**
	 * @param mask four dot-separated parts, each a number, a range "a-b" or "*"
	 * @return false (and nothing added) for a malformed mask
	 */
	public boolean addMask(String mask) {
		// split drops trailing empty tokens, so "10.1.2." has three tokens and is rejected.
		String[] tokens = mask == null ? new String[0] : mask.trim().split("\\.");
		if (tokens.length != 4) {
			return false;
		}
		int[][] ranges = new int[4][];
		for (int i = 0; i < 4; i++) {
			String token = tokens[i].trim();
			if ("*".equals(token)) {
				ranges[i] = new int[] { 0, 255 };
			} else {
				int minus = token.indexOf('-');
				int from = StringUtils.toInt(minus < 0 ? token : token.substring(0, minus), -1);
				int to = minus < 0 ? from : StringUtils.toInt(token.substring(minus + 1), -1);
				// Rejects parts read as -1, reversed ranges such as "20-10", and values above 255.
				if (from < 0 || to < from || to > 255) {
					return false;
				}
				ranges[i] = new int[] { from, to };
			}
		}
		masks.add(ranges);
		return true;
	}

	public boolean authenticate(DSInetAddress address) {
		return authenticate(address == null ? null : address.getHostAddress());
	}

	/**
	 * @return true if there is no mask, the address is the own one or a mask matches
	 */
	public boolean authenticate(String ip) {
		// Checked before the null test, so with no mask even a null address passes.
		if (masks.isEmpty()) {
			return true;
		}
		if (ip == null) {
			return false;
		}
		// An exact string compare against the own address, ahead of the masks.
		if (ip.equals(hostAddress)) {
			return true;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return false;
		}
		for (int[][] ranges : masks) {
			boolean match = true;
			for (int i = 0; i < 4 && match; i++) {
				// A part read as -1 lies outside every range, since all ranges start at 0 or
				// above.
				int value = StringUtils.toInt(parts[i], -1);
				match = value >= ranges[i][0] && value <= ranges[i][1];
			}
			if (match) {
				return true;
			}
		}
		return false;
	}
}
