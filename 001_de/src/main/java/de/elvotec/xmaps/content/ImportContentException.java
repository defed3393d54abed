package de.elvotec.xmaps.content;

import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.text.MessageFormat;

/**
 * Thrown when the import instructions of a content (import dynament) are invalid. The message is
 * a resource key with arguments, localized by {@link #getMessage(CisResourceBundle, String)}.
 */
public class ImportContentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String[] messageData;

    /**
     * @param messageData the resource key of the message, followed by its arguments
     */
    public ImportContentException(String[] messageData) {
        // The key and its arguments are joined with spaces, so getMessage() without a bundle still
        // shows them all; an empty array gives a null message.
        super(messageData == null || messageData.length == 0 ? null : String.join(" ", messageData));
        this.messageData = messageData;
    }

    /**
     * @param message a plain message
     */
    public ImportContentException(String message) {
        super(message);
        this.messageData = null;
    }

    /**
     * Returns the localized message, beginning with the name of the content it concerns.
     *
     * @param rsrc the resource bundle of the user
     * @param contentName the name of the content
     * @return the message
     */
    public String getMessage(CisResourceBundle rsrc, String contentName) {
        String text;
        if (messageData == null || messageData.length == 0 || rsrc == null) {
            text = getMessage();
        } else {
            // All elements after the key are the arguments, e.g. {"key", "a", "b"} gives {"a",
            // "b"}.
            Object[] args = new Object[messageData.length - 1];
            System.arraycopy(messageData, 1, args, 0, args.length);
            String pattern = rsrc.get(messageData[0]);
            try {
                text = MessageFormat.format(pattern, args);
            } catch (IllegalArgumentException e) {
                text = pattern;
            }
            // If formatting left the pattern unchanged, the arguments are appended: "key, a, b"
            // minus the key and ", " gives "pattern: a, b".
            if (args.length > 0 && text.equals(pattern)) {
                text = pattern + ": " + String.join(", ", messageData).substring(messageData[0].length() + 2);
            }
        }
        // Without a content name the message stands alone.
        return contentName == null ? text : contentName + ": " + text;
    }
}
