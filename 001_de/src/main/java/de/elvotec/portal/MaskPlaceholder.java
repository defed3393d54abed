/*
 * Handles the "#RDE-MASK:" placeholder token and writes a masked form of its argument. When
 * PlaceholderUtils.readPlaceholderPattern accepts the token, the collected argument is hex-encoded
 * against a fixed character set and framed by exclamation marks.
 */
package de.elvotec.portal;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.liveserver.placeholder.PlaceholderHandler;
import de.elvotec.liveserver.placeholder.PlaceholderTokenController;
import de.elvotec.liveserver.placeholder.PlaceholderUtils;
import de.elvotec.liveserver.placeholder.StringPartToken;

import java.io.IOException;
import java.util.BitSet;

@RevisionInfo(
  revision = "$Revision: 61735 $",
  name = "$Name: 16.0.0.687_201612052302 $"
)
public class MaskPlaceholder implements PlaceholderHandler {
  private BitSet bitset = new BitSet();

  public MaskPlaceholder() {
    // BitSet.set excludes its end index, so bits 32 through 254 are set and 255 stays clear; this
    // set is handed unchanged to every encode call.
    this.bitset.set(32, 255);
  }

  public void append(PlaceholderTokenController ptc, Appendable apndbl, StringPartToken spt) throws IOException {
    StringBuilder variable = new StringBuilder();
    if (PlaceholderUtils.readPlaceholderPattern(ptc, apndbl, variable, "#RDE-MASK:")) {
      // Example: a collected argument V is written as "!" + encodeToHexHex(V, bitset, '~') + "!",
      // with nothing else appended.
      apndbl.append("!").append(StringUtils.encodeToHexHex(variable.toString(), this.bitset, '~')).append("!");
    }

  }

  public void append(PlaceholderTokenController ptc, Appendable apndbl, String string) throws IOException {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
