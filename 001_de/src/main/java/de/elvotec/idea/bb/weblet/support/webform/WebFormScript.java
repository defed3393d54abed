/*
 * Wraps script text in a JavaScript script node so it can be embedded in a web form. getHtmlNode
 * builds a new node on every call, and getScriptAsString renders that node to text.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;

@RevisionInfo
  ( revision = "$Revision: 1.6 $",
    name = ""
  )
public final class WebFormScript extends WebFormElement
  {
  private static final long serialVersionUID = 4130053314308696663L;

    private String scriptContent;

    public WebFormScript( String aScriptContent )
    {
      this.scriptContent = aScriptContent;
    }


    public String getScriptContent()
    {
      return this.scriptContent;
    }


    public String getScriptAsString()
    {
      return getHtmlNode().toString();
    }


    /**
     * Gets a html node.
     *
     * @return html node, not null
     */
    @Override
    public final HtmlNode getHtmlNode()
    {
      HtmlScriptNode htmlNode = new HtmlScriptNode( "JavaScript" );

      // Null content gives a script node without code; setNodeAttribute applies attributes in
      // either case.
      if ( this.scriptContent != null )
        {
          htmlNode.addScriptCode( this.scriptContent );
        }
      setNodeAttribute( htmlNode );
      return htmlNode;
    }
  }
