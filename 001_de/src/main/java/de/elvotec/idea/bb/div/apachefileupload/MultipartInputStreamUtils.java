package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.util.StringUtils;

import java.util.Map;

/**
 * Helpers for the header maps built by {@link MultipartInputStream#parseHeaders(String)}: the keys
 * are lower case header names, a value is a String or, for a repeated header, a String[].
 */
public final class MultipartInputStreamUtils {

    private MultipartInputStreamUtils() {
        // static helpers only
    }

    /**
     * Returns the value of a header, looked up without regard to case. For a header given more
     * than once the first value is returned.
     *
     * @param headers    header map of a part, may be null
     * @param headerName name of the header
     * @return the value, or null if the header is not there
     */
    public static String getHeader(final Map headers, final String headerName) {

        if (headers == null || headerName == null) {
            return null;
        }
        // The lower case key is tried first, as the header maps store it. The name as given is a
        // fallback for maps built some other way.
        Object value = headers.get(StringUtils.toLowerCase(headerName));
        if (value == null) {
            value = headers.get(headerName);
        }
        if (value instanceof String[]) {
            final String[] values = (String[]) value;
            // An empty array counts as a missing header.
            return values.length > 0 ? values[0] : null;
        }
        // Only String or String[] values are expected here; any other type throws
        // ClassCastException.
        return (String) value;
    }
}
