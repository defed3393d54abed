package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.MlNode;

/**
 * Serves as the base HTML element that the other node classes extend. It adds class and id setters
 * and an encode method. By default, encode turns markup-significant characters and German umlauts
 * into HTML entities; subclasses can override it.
 */
@RevisionInfo(
   revision = "$Revision: 1.13 $",
   name = "$Name: 11.0.0.329_201201102318 $"
)
public class HtmlNode extends MlNode {
   private static final long serialVersionUID = -5570909399758991326L;

   public HtmlNode(String aTag) {
      super(aTag);
   }

   public final void setClass(String aClass) {
      this.setAttribute("class", aClass);
   }

   public final void setId(String anId) {
      this.setAttribute("id", anId);
   }

   /**
    * Returns null for null input. Otherwise it copies the text character by character into a new
    * builder, escaping as it goes.
    */
   public String encode(String text) {
      if(text == null) {
         return null;
      } else {
         StringBuilder buffer = new StringBuilder();
         int strlen = text.length();

         for(int ptr = 0; ptr < strlen; ++ptr) {
            char c = text.charAt(ptr);
            // '\uf777' marks the next character to be written unencoded
            if(c == '\uf777' && ptr + 1 < strlen) {
               buffer.append(text.charAt(++ptr));
            } else {
               // For example, 'a<ü' becomes "a&lt;&uuml;". Characters not listed here, such as the
               // single quote, are copied unchanged.
               switch(c) {
               case '\"':
                  buffer.append("&quot;");
                  break;
               case '&':
                  buffer.append("&amp;");
                  break;
               case '<':
                  buffer.append("&lt;");
                  break;
               case '>':
                  buffer.append("&gt;");
                  break;
               case 'Ä':
                  buffer.append("&Auml;");
                  break;
               case 'Ö':
                  buffer.append("&Ouml;");
                  break;
               case 'Ü':
                  buffer.append("&Uuml;");
                  break;
               case 'ß':
                  buffer.append("&szlig;");
                  break;
               case 'ä':
                  buffer.append("&auml;");
                  break;
               case 'ö':
                  buffer.append("&ouml;");
                  break;
               case 'ü':
                  buffer.append("&uuml;");
                  break;
               default:
                  buffer.append(c);
               }
            }
         }

         return buffer.toString();
      }
   }
}
