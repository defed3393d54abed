/*
 * Rewrites the "de" entry of the content's localized strings. Root-relative href and value
 * attributes lose their directory part and get a placeholder prefix, and /images/ gets a
 * context-root placeholder; the result replaces the entry in the same map.
 */
package de.elvotec.samples.event;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Map;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.5 $")
public class DemoCmsHrefEventActions {

public void cmsHrefEvent(final Map onContentLoadParamMap) {
  Map localizedStrings = (Map)onContentLoadParamMap.get("contentLocalizedStrings");

  // change the links of the content ...
  String content = (String)localizedStrings.get("de");

  // The pattern matches href="/ plus any run of directory segments ending in a slash, so
  // href="/a/b/page.html" becomes href=" followed by the prefix, hs.xsl/ and page.html; the next
  // line does the same for unquoted attributes.
  content = content.replaceAll("href=\"/([-_\\.\\w]*/)*", "href=\"#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/");
  content = content.replaceAll("href=/([-_\\.\\w]*/)*", "href=#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/");

  content = content.replaceAll("value=\"/([-_\\.\\w]*/)*", "value=\"#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/");
  content = content.replaceAll("value=/([-_\\.\\w]*/)*", "value=#RDE-REQUEST:rdeAbsolutePrefix/#/xchg#RDE-REQUEST:rdeUrlPathSessionID/#/#RDE-REQUEST:rdeProjectID/#/hs.xsl/");

  // Runs after the attribute rewrites, which have already dropped the directories of root-relative
  // links, so it changes only the /images/ occurrences left elsewhere, for example in src
  // attributes.
  content = content.replaceAll("/images/", "#RDE-REQUEST:rdeContextRoot/#/images/");

  // write the modified content back into the parameter map:
  localizedStrings.put("de", content);
 }
}
