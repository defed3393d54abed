package de.elvotec.idea.bb.weblet.support.webform;

import java.io.Serializable;

/**
 * One key of a {@link WebFormKeyboard}: the key code, the button submitted when the key is pressed
 * and the parameter passed with it as script text.
 */
public final class WebFormKeyStroke implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int key;
	private final String button;
	private final String parameter;

	/**
	 * @param aKey the key code
	 * @param aButton the name of the button to submit
	 * @param aParameter the parameter as script text, may be null
	 */
	public WebFormKeyStroke( int aKey, String aButton, String aParameter ) {
		// All fields are final and set only here, so a keystroke never changes once built.
		key = aKey;
		button = aButton;
		parameter = aParameter;
	}

	public int getKey() {
		return( key );
	}

	public String getButton() {
		return( button );
	}

	public String getParameter() {
		// The parameter may be null when none was given.
		return( parameter );
	}
}
