// Stand-in for the bot family of the user agent detection library; detection is handed on to
// UserAgentUtils (eu.bitwalker.useragentutils).
package net.pieroxy.ua.detection;

/** Whether a user agent is a bot (crawler, spider) and of which kind. */
public enum BotFamily {
    NOT_A_BOT("Not a bot"),
    ROBOT("Robot"),
    UNKNOWN("Unknown");

    private final String label;

    BotFamily(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
