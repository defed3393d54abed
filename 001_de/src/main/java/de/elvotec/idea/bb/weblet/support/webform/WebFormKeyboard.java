/*
 * Generates a JavaScript keydown handler that maps key codes to calls of a submit function. Each
 * stroke holds a key code, a button name and a parameter expression. getHtmlNode joins three
 * pieces into one script node: the handler header from getFunctionKeySubmit, one if-block per
 * stroke in the order the strokes were added, and a closing brace. The function called defaults to
 * localSubmit; setJavaScriptName can replace it, but only before the script text is built, because
 * the name is read at that point.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlNode;
import de.elvotec.mlsupport.ml.html.HtmlScriptNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class creates a Keyboard interface object.<BR>
 *
 */

@RevisionInfo(
  revision = "$Revision: 1.9 $",
  name = "$Name: 11.0.0.329_201201102318 $"
)
public final class WebFormKeyboard extends WebFormElement {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = 5388842409221574698L;

	/**
	 * Starts non-null, and every constructor adds one stroke, so the handler always tests at least
	 * one key.
	 */
	private List<WebFormKeyStroke> keyStrokes = new ArrayList<WebFormKeyStroke>();
	private String javaScriptName;

	public WebFormKeyboard( int aKey, String aButton, String aParameter ) {
		keyStrokes.add( new WebFormKeyStroke( aKey, aButton, aParameter ) );
		javaScriptName = "localSubmit";
	}

	public WebFormKeyboard( int aKey, String aButton ) {
		this( aKey, aButton, null );
	}

	public String getJavaScriptName() {
		return( javaScriptName );
	}

	public void setJavaScriptName( String javaScriptName ) {
		this.javaScriptName = javaScriptName;
	}

	public String getKeyboardAction() {
		StringBuffer buffer = new StringBuffer();

		Iterator iter = keyStrokes.iterator();
		while( iter.hasNext() ) {
			WebFormKeyStroke stroke = (WebFormKeyStroke) iter.next();
			buffer.append( getKeyStrokeAction( stroke ) );
		}
		return( buffer.toString() );
	}

	/**
	 * The parameter goes into the script unquoted as a JavaScript expression, so a string argument
	 * has to bring its own quotes.
	 */
	public void addKeyStroke( int aKey, String aButton, String aParameter ) {
		if( keyStrokes == null ) {
			keyStrokes = new ArrayList<WebFormKeyStroke>();
		}
		keyStrokes.add( new WebFormKeyStroke( aKey, aButton, aParameter ) );
	}

	public void addKeyStroke( int aKey, String aButton ) {
		if( keyStrokes == null ) {
			keyStrokes = new ArrayList<WebFormKeyStroke>();
		}
		// "''" is an empty JavaScript string literal, so the generated call receives an empty
		// second argument.
		keyStrokes.add( new WebFormKeyStroke( aKey, aButton, "''" ) );
	}

	private String getKeyStrokeAction( WebFormKeyStroke stroke ) {
		StringBuffer buffer = new StringBuffer();
		// For key 13, button "ok", a null parameter and the default name, the output is "if(
		// keyAction == 13 ) { localSubmit( 'ok','' ); return false; }" spread over three lines.
		// Returning false stops the browser's default handling of that key.
		buffer.append( "    if( keyAction == " ).append( String.valueOf( stroke.getKey() ) ).append( " ) { \n      " + javaScriptName + "( '" );
		buffer.append( stroke.getButton() ).append( "'," );
		if( stroke.getParameter() != null ) {
			buffer.append( stroke.getParameter() );
		} else {
			buffer.append( "''" );
		}
		buffer.append( " ); return false;\n    }\n" );
		return( buffer.toString() );
	}

	/**
	 * Opens keySubmit but leaves its body unclosed; the caller must append the stroke blocks and a
	 * closing brace, as getHtmlNode does. The key code is taken from the event argument's which,
	 * or else from the global event.keyCode.
	 */
	public static String getFunctionKeySubmit() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "  document.onkeydown=keySubmit;\n" );
		buffer.append( "  function keySubmit() {\n" );
		buffer.append( "  var keyAction;\n" );
		buffer.append( "  if (arguments[0]) keyAction = arguments[0].which;\n" );
		buffer.append( "  else              keyAction = event.keyCode;\n" );
		return( buffer.toString() );
	}

	public final HtmlNode getHtmlNode() {
		HtmlScriptNode htmlNode = new HtmlScriptNode( "JavaScript" );
		StringBuffer buffer = new StringBuffer();
		buffer.append( getFunctionKeySubmit() ).append( getKeyboardAction() ).append( "  }\n" );
		htmlNode.addScriptCode( buffer.toString() );
		return( htmlNode );
	}
}
