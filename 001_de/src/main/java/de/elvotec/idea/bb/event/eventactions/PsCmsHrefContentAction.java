/*
 * Rewrites root-relative links in content text so they start with a path made of RDE-REQUEST
 * placeholder tokens, for content load and import events. getProcessedContentString takes the text
 * stored under PARAM_CONTENT and applies five regular-expression substitutions in a row, each
 * working on the previous result.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.RegExHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class PsCmsHrefContentAction extends AbstractContentStringAction {

    private static final long serialVersionUID = 6167282484257913316L;
    private static final String ACTION_NAME_RESOURCE_KEY = "optPsCmsHrefContentAction";

    private static final Set<String> enabledEvents;

    static {
        Set<String> eventNames = new HashSet<String>();
        eventNames.add("de.elvotec.idea.bb.event.OnContentLoadEvent");
        eventNames.add("de.elvotec.idea.bb.event.AfterImportContentReadEvent");
        eventNames.add("de.elvotec.idea.bb.event.BeforeImportContentSaveEvent");
        enabledEvents = eventNames;
    }

    public String getActionName() {
        return "PsCmsHrefContentAction";
    }

    public String getProcessedContentString(Map parameterMap) {
        String content = (String) parameterMap.get(PARAM_CONTENT);
        RegExHelper regExHelper = new RegExHelper();

        // Matches href=" and a slash, followed by any run of path segments made of word
        // characters, dots, hyphens and underscores, each ending in a slash. The name after the
        // last slash is kept. Example: in href="/docs/v1/page.html the part href="/docs/v1/ is
        // replaced by the placeholder prefix ending in hs.xsl/, and page.html follows it.
        String pattern = "(href=\"/([-_\\.\\w]*/)*)";
        String result = regExHelper.substitute(pattern, "href=\"#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/", content);

        // Unquoted form. It needs a slash right after the equals sign, so values already rewritten
        // by the quoted pattern are not matched again.
        pattern = "(href=/([-_\\.\\w]*/)*)";
        result = regExHelper.substitute(pattern, "href=#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/", result);

        pattern = "(value=\"/([-_\\.\\w]*/)*)";
        result = regExHelper.substitute(pattern, "value=\"#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/", result);

        pattern = "(value=/([-_\\.\\w]*/)*)";
        result = regExHelper.substitute(pattern, "value=#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/", result);

        // Runs last and matches /images/ anywhere in the text. A link such as href="/images/a.png
        // was already rewritten whole by the first pattern, so this step only reaches occurrences
        // the earlier patterns left.
        pattern = "(/images/)";
        result = regExHelper.substitute(pattern, "#RDE-REQUEST:rdeContextRoot/#/images/", result);
        return result;
    }

    public String getActionNameResourceKey() {
        return ACTION_NAME_RESOURCE_KEY;
    }

    public boolean enabledForEvent(String eventName) {
        return (enabledEvents.contains(eventName));
    }

    public int getDeclarationLevel() {
        return 7;
    }
}
