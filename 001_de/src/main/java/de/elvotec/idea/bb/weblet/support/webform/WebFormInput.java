/*
 * Builds one HTML input element from a field name, size, maximum length, flags and a value. Each
 * constructor funnels into the seven-argument one, which fixes the value once: the first request
 * parameter under the field name beats the given default, and a missing value becomes an empty
 * string. The setters only change fields that getHtmlNode reads later, so they must be called
 * before rendering to take effect. When rendering, the password, hidden and file flags are checked
 * in that order to choose the input type, and then the id, style and disabled attributes are
 * added.
 */
package de.elvotec.idea.bb.weblet.support.webform;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.mlsupport.ml.html.HtmlInputNode;
import de.elvotec.mlsupport.ml.html.HtmlNode;

import java.util.Map;

/**
 * This class creates a simple input field.<P>
 *
 */

@RevisionInfo(
        revision = "$Revision: 1.23 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public final class WebFormInput extends WebFormElement {
	/**
	 * Serialization id
	 */
	private static final long serialVersionUID = -8717811762583621458L;

	private int size;
		private int maxLength;
		private boolean readOnly;
		private boolean disabled;
		/**
		 * Only setFile and setHidden change these three flags, and each of those leaves at most
		 * one of them true; the constructor can set only password.
		 */
		private boolean file;
		private boolean hidden;
		private boolean password;
		private String value;
		private boolean autocomplete;
		private String style;

	public WebFormInput(String aName, int aSize, int aMaxLen, boolean isReadOnly, boolean isPassword, String aValue, Map<String, String[]> param) {
		super();
		setFieldName(aName);

			size = aSize;
			maxLength = aMaxLen;
			readOnly = isReadOnly;
			password = isPassword;
			disabled = false;
			hidden = false;
			file = false;
			autocomplete = false;
			style = null;

		// This must follow setFieldName above, because setValue looks up the request parameter by
		// the field name.
		setValue(aValue, param);

		// The no-trim flag comes from the constructor argument alone; later calls to setFile or
		// setHidden clear password but do not touch this flag.
		setNoTrim( password );
	}

	public WebFormInput(String aName, int aSize, int aMaxLen, boolean isReadOnly, boolean isPassword, String aValue) {
		this(aName, aSize, aMaxLen, isReadOnly, isPassword, aValue, null);
	}

	public WebFormInput(String aName, int aSize, int aMaxLen, boolean isReadOnly, String aValue) {
		this(aName, aSize, aMaxLen, isReadOnly, false, aValue, null);
	}

	public WebFormInput(String aName, int aSize, int aMaxLen, boolean isReadOnly, String aValue, Map<String, String[]> param) {
		this(aName, aSize, aMaxLen, isReadOnly, false, aValue, param);
	}

	public WebFormInput(String aName, int aSize, int aMaxLen, String aValue) {
		this(aName, aSize, aMaxLen, false, false, aValue, null);
	}

	public WebFormInput(String aName, int aSize, int aMaxLen, String aValue, Map<String, String[]> param) {
		this(aName, aSize, aMaxLen, false, false, aValue, param);
	}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}

		public void enableAutoComplete() {
			autocomplete = true;
		}

		public void setStyle(final String aStyle) {
			style = aStyle;
		}

		public HtmlNode getHtmlNode() {
			HtmlInputNode input;

			// input types: 0 = text, 1 = password, 2 = hidden, 3 = file
			if( password ) {
				input = new HtmlInputNode(getFieldName(), 1, size, maxLength, readOnly, value);

				// Password fields get autocomplete="off" unless enableAutoComplete was called
				// first.
				if (!autocomplete)
					input.setAttribute("autocomplete", "off");

			} else if( hidden ) {
				input = new HtmlInputNode(getFieldName(), 2, size, maxLength, readOnly, value);
			} else if( file ) {
				input = new HtmlInputNode(getFieldName(), 3, size, maxLength, readOnly, value);
			} else {
				input = new HtmlInputNode(getFieldName(), 0, size, maxLength, readOnly, value);
				// Only the plain text type receives the event attributes.
				setEventAsAttributes(input);
			}

			input.setId(getFieldName());

			// An explicit style wins over the grey disabled background, so a disabled field with
			// style "width:5em" keeps that style and still gets the disabled attribute below.
			if (style != null) {
				input.setAttribute("style", style);
			} else if (disabled)
				input.setAttribute("style", "background-color: LightGrey");

			if (disabled)
				input.setAttribute("disabled", true);

			setNodeAttribute(input);

		return( input );
	}

		public void setFile() {
			file = true;
			hidden = false;
			password = false;
		}

		/**
		 * Given a map holding "name" -> ["abc","x"], value becomes "abc" and aValue is ignored;
		 * with no entry for the name and a null aValue, the field keeps its initial null, which is
		 * then replaced by "".
		 */
		private void setValue(String aValue, Map<String, String[]> param) {
			if ( param == null )
				value = aValue;
			else {
				// reload value from parameter if available
				String[] values = param.get( getFieldName());

				if (values != null)
					value = values[0];
				else if (aValue != null)
					value = aValue;
			}

			if (value == null)
				value = "";
		}

		public String getValue() {
			return value;
		}

		/**
		 * Password and file inputs count as writable unless they are read-only; hidden ones never
		 * do.
		 */
		public boolean isWritable() {
			boolean result = true;

			if (readOnly || hidden)
				result = false;

			return result;
		}

		public void setHidden() {
			file = false;
			hidden = true;
			password = false;
		}

	public void setReadOnly() {
			readOnly = true;
	}
}
