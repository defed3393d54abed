package de.elvotec.mlsupport.ml;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Representation of markup node containing only text (no properties or subnodes)
 * 
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class MlText implements Serializable
{

	private static final long	serialVersionUID	= -4215545603917960044L;

	private String				text				= null;

	/**
	 * Constructor for String
	 * 
	 * @param aText a String to be represented here
	 */
	public MlText(String aText)
	{
		// A null argument is kept as is, and toString then returns null. printPretty would then
		// pass null to encode.
		this.text = aText;
	}

	/**
	 * Constructor for int
	 * 
	 * @param anInt a int to be represented here
	 */
	public MlText(int anInt)
	{
		this(String.valueOf(anInt));
	}

	/**
	 * Constructor for long
	 * 
	 * @param aLong a long to be represented here
	 */
	public MlText(long aLong)
	{
		this(String.valueOf(aLong));
	}

	/**
	 * Constructor for double
	 * 
	 * @param aDouble a double to be represented here
	 */
	public MlText(double aDouble)
	{
		this(String.valueOf(aDouble));
	}

	/**
	 * Constructor for boolean
	 * 
	 * @param aBool a boolean to be represented here
	 */
	public MlText(boolean aBool)
	{
		this(String.valueOf(aBool));
	}

	/**
	 * Constructor for any Object
	 * 
	 * @param anObject a Object to be represented here
	 */
	public MlText(Object anObject)
	{
		// A null Object becomes the text "null", unlike the String constructor, which keeps null.
		// Which one a call uses is fixed at compile time.
		this(String.valueOf(anObject));
	}

	/** get String representation */
	public final String toString()
	{
		return text;
	}

}
