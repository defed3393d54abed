/*
 * Renders one navigation entry as a TD cell of fixed 100 by 42 size, with a background image
 * chosen by its state. A null URL marks the entry disabled: it gets the naviDisabled class, the
 * "_disabled" image and no handlers. Otherwise it gets a click handler that calls a JavaScript
 * function with the URL, plus mouse handlers that swap between the normal image and the "_active"
 * image.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;

/**
 * This class creates a Navigation interface object.<BR>
 * $Revision: 1.24 $
 */

@RevisionInfo(
        revision = "$Revision: 1.24 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public final class WebFormNavigation extends WebFormElement {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = -4349738250881310191L;

	private String url;
	private String method;
	private String image;
	private String name;
	private String tooltip;

	public WebFormNavigation( String aUrl, String aMethod, String aImage, String aName, String aTooltip ) {
		super();
		url = aUrl;
		method = aMethod;
		image = aImage;

		// A null name becomes "" so the cell always gets a text child.
		if( aName == null )
			name = "";
		else
			name = aName;

		tooltip = aTooltip;
	}

		/**
		 * For image "home" this gives "image.navi.home_disabled" when url is null,
		 * "image.navi.home_active" when active, else "image.navi.home"; a null url outranks the
		 * active flag.
		 */
		private String buildSource(boolean active) {
			String imageName = "image.navi." + image;

			if( url == null )
				imageName += "_disabled";
			else if( active )
				imageName += "_active";

			return( buildSource( imageName ) );
		}

		private void setAction( HtmlNode node ) {
			String javaMethod;

			if (method == null)
				javaMethod = "remoteSubmit('";
			else
				javaMethod = method + "('";

			// With a null method and url "x" this gives onClick="remoteSubmit('x'); return
			// false;", where returning false suppresses the browser's default click handling.
			node.setAttribute("onClick", javaMethod + url + "'); return false;");
		}

	public HtmlNode getHtmlNode() {
		HtmlNode node = new HtmlNode( "TD" );
		node.append( name );
		node.setAttribute( "width",  100 );
		node.setAttribute( "height",  42 );
		node.setAttribute( "background", buildSource(false));

		if( url == null) {
			node.setClass( "naviDisabled" );
		}else{
			node.setClass( "naviEnabled" );
			setAction( node );
			node.setAttribute( "onmouseover", "this.style.backgroundImage='url(" + buildSource(true) + ")'" );
			node.setAttribute( "onmouseout",  "this.style.backgroundImage='url(" + buildSource(false) + ")'" );
		}

		if( tooltip != null )
			node.setAttribute( "title", tooltip );

	return( node );
	}
}
