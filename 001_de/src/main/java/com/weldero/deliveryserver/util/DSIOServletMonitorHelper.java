package com.weldero.deliveryserver.util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * Gives the output of servlet responses as counted streams (helper of DSHelperProvider).
 */
public interface DSIOServletMonitorHelper {

	/**
	 * @return the response's output stream, counted as SOCKET
	 */
	ServletOutputStream getOutputStream(ServletResponse response) throws IOException;

	/**
	 * @return a writer on the counted output stream, in the response's character encoding
	 */
	Writer getWriter(ServletResponse response) throws IOException;
}
