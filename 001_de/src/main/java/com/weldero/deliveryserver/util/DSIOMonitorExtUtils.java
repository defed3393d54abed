package com.weldero.deliveryserver.util;

import de.elvotec.common.util.IOMonitorService.StreamType;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletRequest;

/**
 * Counted streams of servlet requests.
 */
public final class DSIOMonitorExtUtils {

	private DSIOMonitorExtUtils() {
	}

	/**
	 * @return the body of the request, counted as SOCKET
	 */
	public static InputStream getInputStream(ServletRequest request) throws IOException {
		return DSIOMonitorUtils.decorate(request.getInputStream(), StreamType.SOCKET);
	}
}
