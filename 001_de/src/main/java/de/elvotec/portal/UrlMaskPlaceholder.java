/*
 * Handles the "#RDE-URLMASK:" placeholder token by replacing its argument with the key that the
 * injected URLMapper returns for it. Reading the token is left to
 * PlaceholderUtils.readPlaceholderPattern, and output happens only when that call reports a match.
 */
package de.elvotec.portal;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.placeholder.PlaceholderHandler;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.liveserver.placeholder.StringPartToken;
import de.elvotec.portal.proxy.URLMapper;

import java.io.IOException;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class UrlMaskPlaceholder implements PlaceholderHandler {
  private URLMapper urlMapper;

  /**
   * The mapper is stored as given with no null check, so a null mapper only fails on the first
   * matched token.
   */
  public UrlMaskPlaceholder(URLMapper urlMapper) {
    this.urlMapper = urlMapper;
  }

  public void append(PlaceholderTokenController ptc, Appendable apndbl, StringPartToken spt) throws IOException {
    StringBuilder variable = new StringBuilder();
    if (PlaceholderUtils.readPlaceholderPattern(ptc, apndbl, variable, "#RDE-URLMASK:")) {
      // The mapper's key is written bare, with no framing characters, unlike the masked form from
      // MaskPlaceholder.
      apndbl.append(this.urlMapper.getKey(variable.toString()));
    }

  }

  public void append(PlaceholderTokenController ptc, Appendable apndbl, String string) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
