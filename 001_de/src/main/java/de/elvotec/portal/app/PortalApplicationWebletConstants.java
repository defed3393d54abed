/*
 * Holds static header tables keyed by lowercase header names, filled once in the static
 * initializer. caseSensitiveHeaders maps each lowercase name to its capitalised wire form. The
 * must/mustnot request and response maps tag header names with one of the HEADER_VALUE_* marker
 * strings.
 */
package de.elvotec.portal.app;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class PortalApplicationWebletConstants {
  public static final Map<String, String> mustnotPassRequestHeaders = new HashMap();
  public static final Map<String, String> mustSendRequestHeaders = new HashMap();
  public static final Map<String, String> mustPassResponseHeaders = new HashMap();
  public static final Map<String, String> mustnotPassResponseHeaders = new HashMap();
  /**
   * Keys are lowercase, so a lookup needs the lowercased name: "user-agent" yields "User-Agent",
   * while "User-Agent" yields null.
   */
  public static final Map<String, String> caseSensitiveHeaders = new HashMap();
  public static final String HEADER_VALUE_UNKNOWN = "header.value.unknown";
  public static final String HEADER_VALUE_REQUIRED = "header.value.required";
  public static final String HEADER_VALUE_REQUIRED_CI = "header.value.required.ci";
  public static final String HEADER_VALUE_DEFAULT = "header.value.default";

  static {
    caseSensitiveHeaders.put("accept-encoding", "Accept-Encoding");
    caseSensitiveHeaders.put("cookie", "Cookie");
    caseSensitiveHeaders.put("host", "Host");
    caseSensitiveHeaders.put("set-cookie", "Set-Cookie");
    caseSensitiveHeaders.put("user-agent", "User-Agent");
    caseSensitiveHeaders.put("content-length", "Content-Length");
    caseSensitiveHeaders.put("transfer-encoding", "Transfer-Encoding");
    // host is tagged with the unknown marker and user-agent with the required.ci marker. Both are
    // also keys in caseSensitiveHeaders, which gives their capitalised form.
    mustSendRequestHeaders.put("host", "header.value.unknown");
    mustSendRequestHeaders.put("user-agent", "header.value.required.ci");
    // cookie is listed as not passed through; PortalApplicationUtils.setCookies builds and sets a
    // Cookie header separately from the portal's cookie map.
    mustnotPassRequestHeaders.put("cookie", "header.value.unknown");
    mustnotPassRequestHeaders.put("host", "header.value.unknown");
    mustnotPassRequestHeaders.put("method", "header.value.unknown");
    mustnotPassRequestHeaders.put("accept-encoding", "header.value.unknown");
    mustnotPassRequestHeaders.put("content-length", "header.value.unknown");
    // On the response side, set-cookie, host, content-length and transfer-encoding are listed,
    // each with the unknown marker.
    mustnotPassResponseHeaders.put("set-cookie", "header.value.unknown");
    mustnotPassResponseHeaders.put("host", "header.value.unknown");
    mustnotPassResponseHeaders.put("content-length", "header.value.unknown");
    mustnotPassResponseHeaders.put("transfer-encoding", "header.value.unknown");
  }
}
