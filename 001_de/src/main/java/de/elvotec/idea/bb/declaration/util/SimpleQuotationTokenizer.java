/*
 * Splits a string on one delimiter character, ignoring delimiters between double quotes and
 * keeping the quotes in each token; empty tokens are dropped and tokens are not trimmed. It reads
 * one token ahead, so hasMoreTokens only tests the fetched token, and nextToken returns that token
 * while fetching the next one.
 */
package de.elvotec.idea.bb.declaration.util;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Tokenizes a string, handling double quotation marks (") and double double quotation marks (\") correctly.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SimpleQuotationTokenizer {

  private String value;

  private char delim;

  private int startPos;

  private int pos;

  private String nextToken;

  public SimpleQuotationTokenizer(String value, char delim) {
    this.value = value;
    this.delim = delim;
    this.startPos = 0;
    this.pos = 0;

    if (value.length() != 0) {
      this.nextToken = internNextToken();
    }
  }

  public boolean hasMoreTokens() {
    return nextToken != null;
  }

  private String internNextToken() {
    // Reached when nextToken is called after the last token, because the look-ahead is then null
    // and the input is used up; callers must check hasMoreTokens first.
    if (pos >= value.length() && nextToken == null) {
      throw new NullPointerException();
    }

    String result = nextToken;
    // skip empty tokens
    do {
      nextToken = getNextToken();
    } while (nextToken != null && nextToken.length() == 0);

    return result == null ? nextToken : result;
  }

  public String nextToken() {
    return internNextToken();
  }

  private String getNextToken() {
    boolean quotMode = false;
    String result = null;

    if (startPos != value.length()) {
      while (quotMode || value.charAt(pos) != delim) {
        if (quotMode && pos + 2 <= value.length() && value.charAt(pos) == '\\'
            && value.charAt(pos + 1) == '"') {
          // Schon hier den Char auslesen um den nächsten Rundlauf zu überspringen
          pos++;
          pos++;
        } else {
          if (value.charAt(pos) == '"') {
            quotMode = !quotMode;
          }
          pos++;
        }
        if (pos == value.length()) {
          break;
        }
      }

      result = value.substring(startPos, pos);

      // A delimiter right at startPos yields an empty token, and stepping past it lets the next
      // call start after the delimiter; for example "a;b" gives "a", "" and then "b".
      if (result.length() == 0) {
        pos++;
      }
      startPos = pos;
    }

    return result;
  }

}
