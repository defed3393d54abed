package de.elvotec.liveserver.placeholder;

/**
 * Constants of the placeholders in rendered pages. A placeholder is
 * <code>#RDE-TYPE:value/#</code> or, with switches, <code>#RDE-TYPE[switches]:value/#</code>.
 */
public final class PlaceholderConstants {
    /** the start of each placeholder */
    public static final String PLACEHOLDERPREFIX = "#RDE-";

    /** the end of each placeholder */
    public static final String PLACEHOLDEREND = "/#";

    /** break mode of {@link PlaceholderTokenController#append(Appendable, int)}: stop at the placeholder end */
    public static final int PLACEHOLDERENDBREAK = 1;

    /** break mode of {@link PlaceholderTokenController#append(Appendable, int)}: run to the end of the tokens */
    public static final int NOBREAK = 0;

    /**
     * Kinds of tokens. Each placeholder type is named as in the text, e.g. <code>#RDE-URL:</code>.
     */
    public enum TokenType {
        /** plain text */
        TEXT(null),
        /** the end of a placeholder */
        PLACEHOLDEREND(null),
        /** the session id the page was rendered with */
        SESSIONID(null),
        /** end of the tokens */
        EOF(null),
        /**
         * Placeholder types carry their name in the text. It differs from the constant name for
         * WEBLET ("WEB") and REPORT ("REPORTING"). The tokenizer reads only upper case letters and
         * '_' as a name.
         */
        USER("USER"),
        SYSTEM("SYSTEM"),
        SESSION("SESSION"),
        REQUEST("REQUEST"),
        REGISTRY("REGISTRY"),
        COOKIE("COOKIE"),
        RESPONSE("RESPONSE"),
        CONTENTATTRIBUTE("CONTENTATTRIBUTE"),
        URL("URL"),
        PSX("PSX"),
        WEBLET("WEB"),
        REPORT("REPORTING"),
        FUNCTION("FUNCTION"),
        INLINEFUNCTION("INLINEFUNCTION"),
        OTDS("OTDS"),
        OTCSTICKET("OTCSTICKET"),
        SSOTICKET("SSOTICKET"),
        URLMASK("URLMASK"),
        MASK("MASK");

        private final String placeholderName;

        TokenType(String placeholderName) {
            this.placeholderName = placeholderName;
        }

        /**
         * @return the name in the text (after "#RDE-"), null for tokens that are no placeholder start
         */
        public String getPlaceholderName() {
            return placeholderName;
        }

        /**
         * @return the placeholder type of the name, or null
         */
        public static TokenType forPlaceholderName(String name) {
            // Types with a null name are skipped, so TEXT, PLACEHOLDEREND, SESSIONID and EOF are
            // never found by name, and a null name gives null.
            for (TokenType type : values()) {
                if (type.placeholderName != null && type.placeholderName.equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private PlaceholderConstants() {
    }
}
