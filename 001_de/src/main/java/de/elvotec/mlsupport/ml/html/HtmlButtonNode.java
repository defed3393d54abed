package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * this class represents buttons and special input-fields
 * 
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlButtonNode extends HtmlNode
{

	private static final long	serialVersionUID	= 2025853515052399474L;

	/** Button type */
	public static final int		TYPE_SUBMIT			= 0;

	/** Button type */
	public static final int		TYPE_RESET			= 1;

	/** Button type */
	public static final int		TYPE_RADIO			= 2;

	/** Button type */
	public static final int		TYPE_CHECKBOX		= 3;

	/** Button type */
	public static final int		TYPE_FILE			= 4;

	/** Button type */
	public static final int		TYPE_BUTTON			= 5;

	/** Button type */
	public static final int		TYPE_IMAGE			= 6;

	/**
	 * Constructor creates a input button tag
	 * 
	 * @param aType the type
	 * @param aName look at all the set functions for more info
	 * @param aTooltip the tooltiptext, null for no tooltip
	 * @param aValue
	 * @param aSrc (markup)
	 */
	public HtmlButtonNode(int aType, String aName, String aTooltip, String aValue, String aSrc)
	{
		super("INPUT");
		// With no children, INPUT prints as "<INPUT ...>" with no closing tag. Adding a
		// description child later makes it print a full "</INPUT>" closing tag.
		setNoClosing();
		setType(aType);
		setName(aName);
		// When a source is given, the value attribute is never set, not even to its default.
		if (aSrc == null)
			setValue(aValue);
		else
			setSrc(aSrc);
		if (aTooltip != null)
			setTooltip(aTooltip);
	}

	/**
	 * Constructor creates a input button tag
	 * 
	 * @param aType the type
	 * @param aName look at all the set functions for more info
	 * @param aValue
	 */
	public HtmlButtonNode(int aType, String aName, String aValue)
	{
		this(aType, aName, null, aValue, null);
	}

	/**
	 * Constructor creates a input button tag
	 * 
	 * @param aType the type
	 * @param aName look at all the set functions for more info
	 * @param aValue
	 * @param aDescription
	 */
	public HtmlButtonNode(int aType, String aName, String aValue, String aDescription)
	{
		// The description is added as a child only for radio and checkbox. It is ignored for every
		// other type.
		this(aType, aName, null, aValue, null);

		if (aType == TYPE_RADIO || aType == TYPE_CHECKBOX)
		{
			appendChild(new HtmlText(aDescription));
		}
	}

	/**
	 * general
	 * 
	 * @param aType the BUTTON_TYPE
	 */
	public final void setType(int aType)
	{
		// An unknown type code falls back to "submit", the same as TYPE_SUBMIT.
		switch (aType)
		{
			case TYPE_SUBMIT:
				setAttribute("type", "submit");
				break;
			case TYPE_RESET:
				setAttribute("type", "reset");
				break;
			case TYPE_RADIO:
				setAttribute("type", "radio");
				break;
			case TYPE_CHECKBOX:
				setAttribute("type", "checkbox");
				break;
			case TYPE_FILE:
				setAttribute("type", "file");
				break;
			case TYPE_BUTTON:
				setAttribute("type", "button");
				break;
			case TYPE_IMAGE:
				setAttribute("type", "image");
				break;
			default:
				setAttribute("type", "submit");
				break;
		}
	}

	/**
	 * set name, general
	 * 
	 * @param aName the name of the HTML element
	 */
	public final void setName(String aName)
	{
		// A null name is replaced with "btDefault", so the name attribute is always present.
		if (aName == null)
			setAttribute("name", "btDefault");
		else
			setAttribute("name", aName);
	}

	/**
	 * set the value
	 * 
	 * @param aValue this was the text of the button before
	 */
	public final void setValue(String aValue)
	{
		if (aValue == null)
			setAttribute("value", "BUTTON / KNOPF");
		else
			setAttribute("value", aValue);
	}

	/**
	 * On Click: JavaScript, also without quotation marks <br>
	 * aBtnNode.putAttribute("onClick", "window.open('publisher_print.htm','','left=55px,top=55px,width=750px,height=550px,statusbar=1,resizable=yes,menubar=1,copyhistory=1,scrollbars=1');");
	 * 
	 * @param anOnClickCommand
	 */
	public final void setOnClick(String anOnClickCommand)
	{
		setAttribute("onClick", anOnClickCommand);
	}

	/**
	 * Anzahl der Zeichen die dargestellt werden, entferntl wie breit das Feld ist (Image)
	 * 
	 * @param aSize
	 */
	public final void setSize(int aSize)
	{
		setAttribute("size", aSize);
	}

	/**
	 * @param aMaxLength (type="text")
	 */
	public final void setMaxLength(int aMaxLength)
	{
		setAttribute("maxlength", aMaxLength);
	}

	/**
	 * only for type="file"
	 * 
	 * @param mimeType
	 */
	public final void setAccept(String mimeType)
	{
		setAttribute("accept", mimeType);
	}

	/**
	 * Default von RADIO und CHECKBOX ist <strong>false</strong>
	 * 
	 * @param anChecked
	 */
	public final void setChecked(boolean anChecked)
	{
		// Passing false still writes CHECKED="false". Depending on the browser, the mere presence
		// of the attribute may count as checked.
		setAttribute("CHECKED", anChecked);
	}

	/**
	 * @param aSrc for an image
	 */
	public final void setSrc(String aSrc)
	{
		setAttribute("src", aSrc);
	}

	/**
	 * Set the tooltip (title)
	 * 
	 * @param aTooltip
	 */
	public final void setTooltip(String aTooltip)
	{
		setAttribute("title", aTooltip);
	}
}
