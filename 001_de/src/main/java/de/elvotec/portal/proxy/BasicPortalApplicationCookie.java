package de.elvotec.portal.proxy;

import java.io.Serializable;

/**
 * The properties of a cookie that a portal application sets and that the proxy sends back to it
 * (name, value, comment, domain, max-age, path, secure, version), and its formatting as a
 * "Cookie" request header.
 * <p>
 * Display flags for {@link #toURLConnectionHeader(int)}: 2 the version is written, 4 the value is
 * quoted, 8 the attributes are written as "$Name" attributes, 16 the path is written.
 */
public class BasicPortalApplicationCookie implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in lower case; isCookieAttributeName lowers its argument before the lookup.
     */
    private static final java.util.Set<String> COOKIE_ATTRIBUTE_NAMES = new java.util.HashSet<String>(java.util.Arrays.asList(
            "comment", "domain", "max-age", "expires", "path", "version", "secure", "httponly"));

    private final String name;
    private String value;
    private String comment;
    private String domain;
    /**
     * -1 until set; toURLConnectionHeader writes neither max-age, comment nor secure.
     */
    private int maxAge = -1;
    private String path;
    private boolean secure;
    private int version;
    private int displayFlags;

    /**
     * @param name the name of the cookie
     * @param value the value of the cookie
     */
    public BasicPortalApplicationCookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @param name a name of a "Set-Cookie" header part, e.g. "Path"
     * @return true if the name is a cookie attribute (comment, domain, max-age, expires, path,
     *         version, secure, httponly; any case) and not the name of a cookie
     */
    public static boolean isCookieAttributeName(String name) {
        // Trimmed and lowered with Locale.ROOT, so " Max-Age " matches; a Turkish locale would
        // lower "HTTPONLY" with a dotless i and miss.
        return name != null && COOKIE_ATTRIBUTE_NAMES.contains(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * @return the cookie formatted with its own display flags
     */
    public String toURLConnectionHeader() {
        return toURLConnectionHeader(displayFlags);
    }

    /**
     * @param flags the display flags
     * @return the cookie formatted for a "Cookie" request header, e.g.
     *         <tt>name="value"; $Version="1"; $Path="/"</tt>
     */
    public String toURLConnectionHeader(int flags) {
        boolean quote = (flags & 4) != 0;
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('=').append(format(value, quote));
        // Flag 8 gates every attribute: without it flags 2 and 16 do nothing and the domain is
        // left out. Example: flags 28 (4|8|16), value "v", path "/" give name="v"; $Path="/".
        if ((flags & 8) != 0) {
            if ((flags & 2) != 0) {
                sb.append("; $Version=").append(format(Integer.toString(version), quote));
            }
            // The path needs flag 16 as well; the domain is written whenever flag 8 is set and it
            // is not null.
            if ((flags & 16) != 0 && path != null) {
                sb.append("; $Path=").append(format(path, quote));
            }
            if (domain != null) {
                sb.append("; $Domain=").append(format(domain, quote));
            }
        }
        return sb.toString();
    }

    private static String format(String text, boolean quote) {
        // A null value is written as empty text, or as "" when quoted.
        String result = text == null ? "" : text;
        return quote ? '"' + result + '"' : result;
    }

    public int getURLConnectionHeaderDisplayFlags() {
        return displayFlags;
    }

    public void setURLConnectionHeaderDisplayFlags(int flags) {
        this.displayFlags = flags;
    }

    /**
     * Adds one flag to the display flags.
     */
    public void addDisplayFlag(int flag) {
        // Flags are OR-ed, so this never clears one; use the setter for that.
        this.displayFlags |= flag;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Object clone() {
        try {
            // The fields are only strings and primitives, so the field copy shares nothing that
            // can change.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
