package de.elvotec.mlsupport.ml;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Representation of a markup node. A markup node comprises properties and a list of text batches and chhild nodes.
 * 
 */
@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class MlNode implements Serializable
{

	private static final long	serialVersionUID	= 5696737094061872738L;

	private String				tag					= null;															// tag name

	private Properties			attributes			= null;															// Properties of this node

	private List<Object>		children			= null;															// child nodes
																													// (List<MlText>,
																													// List<MlNode>)

	private boolean				shortClosing		= false;														// if true: tag without
																													// value will print "<tag />",
																													// else "<tag></tag>"

	private boolean				noClosing			= false;														// if true: tag without value
																													// will print "<tag>" only,
																													// else "<tag></tag>"
	private boolean				noClosingIndent		= false;														// if true no linebreak at
																													// closing tag, else linebreak
																													// (if MlNode printPretty
																													// is given)

	private boolean				noOpeningIndent;																// if true no linebreak at
																													// opening tag (for MlNode
																													// printPretty), else linebreak

	/**
	 * creates a new, empty MlNode
	 */
	public MlNode()
	{
	}

	/**
	 * creates a new MlNode with the given Tag
	 * 
	 * @param aTag markup tag name
	 */
	public MlNode(String aTag)
	{
		this();
		tag = aTag;
	}

	/**
	 * Adds a String as tag-less text. Null or empty strings are ignored.
	 * 
	 * @param txt
	 * @return this node
	 */
	@SuppressWarnings("unchecked")
    public <T extends MlNode> T append(String txt)
	{
		// Only non-empty text becomes a child, so append(null) or append("") leaves children null
		// and the node still prints as empty.
		if ((txt != null) && (!txt.isEmpty()))
			appendChild(new MlText(txt));
		return (T)this;
	}

	/**
	 * tag without value will print "<tag />" instead of "<tag></tag>"
	 */
	public final void setShortClosing()
	{
		shortClosing = true;
	}

	/**
	 * tag without value will print "<tag>" only instead of "<tag></tag>"
	 */
	public final void setNoClosing()
	{
		noClosing = true;
	}

	/** Set Attribute String to a String value */
	public void setAttribute(String aName, String aValue)
	{
		// The Properties table is created on first use, so a node that never gets an attribute
		// prints no attribute section at all.
		if (attributes == null)
			attributes = new Properties();
		// A null value is stored as the marker "!EMPTY!", because Properties rejects null values.
		// printPretty then writes the bare name, for example "noresize".
		if (aValue == null)
			attributes.put(aName, "!EMPTY!");
		else
			attributes.put(aName, aValue);
	}

	/**
	 * Lookup if the Attribute is already set with a value
	 * 
	 * @param aName to look up
	 * @return true if found
	 */
	public boolean hasAttribute(String aName)
	{
		if (attributes == null)
			return false;
		String aValue = (String)attributes.get(aName);
		// The "!EMPTY!" marker counts as not set, so an attribute set without a value reports
		// false here even though it is printed.
		if ((aValue == null) || (aValue.equals("!EMPTY!")))
			return false;
		return true;
	}

	/** Set Attribute String to an int value */
	public void setAttribute(String aName, int aValue)
	{
		setAttribute(aName, String.valueOf(aValue));
	}

	/** Set Attribute String to a long value */
	public void setAttribute(String aName, long aValue)
	{
		setAttribute(aName, String.valueOf(aValue));
	}

	/** Set Attribute String to a boolean value */
	public void setAttribute(String aName, boolean aValue)
	{
		setAttribute(aName, String.valueOf(aValue));
	}

	/** Set Attribute String to an Object
	 * @param aName for the attribute
	 * @param aValue which String representation will be taken as the value of the Attribute
	 */
	public void setAttribute(String aName, Object aValue)
	{
		// A null Object is turned into the text "null" by String.valueOf, not into the "!EMPTY!"
		// marker. Only the String overload produces the bare-name form.
		setAttribute(aName, String.valueOf(aValue));
	}

	/** creates a property without value and sets it (only for plain HTML)
	 * @param aName for the attribute
	 */
	public void setAttribute(String aName)
	{
		setAttribute(aName, (String)null);
	}

	/** appends a child and returns this node
	 * @param aChildNode
	 * @return this node
	 */
	@SuppressWarnings("unchecked")
    public <T extends MlNode> T appendChild(MlNode aChildNode)
	{
		if (children == null)
			children = new ArrayList<Object>();
		children.add(aChildNode);
		// This returns the same node as append, only through ReflectionHelper.cast. The caller
		// picks T, so a wrong T fails with a ClassCastException at the call site.
		return (T)ReflectionHelper.cast(this);
	}

	/** appends a child
	 * @param aChildNode to insert
	 */
	public void appendChild(MlText aChildNode)
	{
		if (children == null)
			children = new ArrayList<Object>();
		children.add(aChildNode);
	}

	/** get the tag name */
	public final String getTagName()
	{
		return tag;
	}

	/**
	 * Encodes a string.<br>
	 * This method can be overridden in subclasses to encode all Texts that appear within MultiNodes.<br>
	 * Default behaviour is: return the given String unchanged.
	 * 
	 * @param unicodeString string to encode
	 * @return the encoded string
	 */
	public String encode(String unicodeString)
	{
		return unicodeString;
	}

	/** get an Enumeration of all attribute keys */
	public final Enumeration getAttributes()
	{
		// Returns null, not an empty Enumeration, when no attribute was ever set.
		Enumeration ret = null;
		if (attributes != null)
		{
			ret = attributes.propertyNames();
		}
		return ret;
	}

	/** get the value of a specified attribute */
	public final String getAttribute(String attributeName)
	{
		String ret = null;
		if (attributes != null)
		{
			ret = attributes.getProperty(attributeName);
		}
		return ret;
	}

	/**
	 * get the list of children (MlText and MlNode)
	 */
	public Iterable getChildNodes()
	{
		// Returns an empty list when there are no children, so callers can loop over the result
		// without a null check.
		if (children != null)
		{
			return children;
		}
		return Collections.emptyList();
	}

	/**
	 * prints Markup with linebreaks if indent is set
	 */
	public String printPretty(String indent)
	{
		String nextIndent = null;
		boolean isTextNode = false;
		StringBuilder ml = new StringBuilder();

		// A null indent means a raw, single-line output. Because nextIndent stays null in that
		// case, every child also prints raw.
		if ((indent != null) && (!noOpeningIndent))
		{
			ml.append("\n");
			ml.append(indent);
			// Each nesting level adds two spaces. For example, a top level of "" gives its
			// children "  " and their children "    ".
			nextIndent = indent + "  ";
		}
		ml.append("<");
		ml.append(tag);
		if (attributes != null)
		{
			Enumeration ae = getAttributes();
			String key;
			String value;
			while (ae.hasMoreElements())
			{
				key = (String)ae.nextElement();

				// Attribute values pass through encode, so a subclass override changes both
				// attribute values and text. The marker check on the next step runs on the encoded
				// value.
				value = encode(getAttribute(key));

				ml.append(" ");
				ml.append(key);
				if (!value.equals("!EMPTY!"))
				{
					ml.append("=\"");
					ml.append(value);
					ml.append("\"");
				}
			}
		}
		// The three closing styles apply only when no child was ever added, either by append or by
		// appendChild. Once a node has children it always gets a full closing tag.
		if (children == null)
		{
			if (shortClosing)
			{
				ml.append(" />");
			}
			else
			{
				ml.append(">");
				if (noClosing == false)
				{
					ml.append("</");
					ml.append(tag);
					ml.append(">");
				}
			}

		}
		else
		{

			// children
			ml.append(">");
			for (Object node : getChildNodes())
			{
				if (node instanceof MlNode)
				{
					MlNode mn = (MlNode)node;
					// Child nodes print themselves, so their own encode override and flags apply,
					// not this node's.
					ml.append(mn.printPretty(nextIndent));
				}
				else if (node instanceof MlText)
				{
					// Once any text child is written, no line break is placed before the closing
					// tag, so whitespace is not added after the text content.
					isTextNode = true;
					MlText mt = (MlText)node;
					ml.append(encode(mt.toString()));
				}
			}

			// closing
			if ((indent != null) && (!noClosingIndent))
			{
				if (isTextNode)
				{
					// no linebreak before the closing tag when text was written
					isTextNode = false;
				}
				else
				{
					ml.append("\n");
					ml.append(indent);
				}
			}
			ml.append("</");
			ml.append(tag);
			ml.append(">");
		}
		return ml.toString();
	}

	/**
	 * @return markup as string without breaks
	 */
	public final String printRaw()
	{
		return printPretty(null);
	}

	/**
	 * prints markup with certain standard indentation
	 */
	public final String toString()
	{
		// An empty indent turns on pretty printing, so the output starts with a line break before
		// the opening tag.
		return printPretty("");
	}

	/**
	 * @param aFlag if true, no linebreak before the closing tag
	 */
	public void setNoClosingIndent(boolean aFlag)
	{
		noClosingIndent = aFlag;
	}

	/**
	 * @return noClosingIndent
	 */
	public boolean getNoClosingIndent()
	{
		return noClosingIndent;
	}

	/**
	 * @param aFlag if true, no linebreak before the opening tag
	 */
	public void setNoOpeningIndent(boolean aFlag)
	{
		noOpeningIndent = aFlag;
	}

	/**
	 * @return noOpeningIndent
	 */
	public boolean getNoOpeningIndent()
	{
		return noOpeningIndent;
	}

}
