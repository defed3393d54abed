package de.elvotec.mlsupport.ml.html;

import de.elvotec.common.revision.RevisionInfo;

/**
 * NODE : form
 * 
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class HtmlFormNode extends HtmlNode
{

	private static final long	serialVersionUID	= -3571725785220515737L;

	/**
	 * NODE : form
	 */
	public HtmlFormNode()
	{
		super("FORM");
	}

	/**
	 * @param aName (form)
	 */
	public final void setName(String aName)
	{
		// Each setter ignores null, unlike setAttribute, which would turn null into a bare
		// attribute. A value set earlier stays in place.
		if (aName != null)
			setAttribute("name", aName);
	}

	/**
	 * @param aAction (form)
	 */
	public final void setAction(String aAction)
	{
		if (aAction != null)
			setAttribute("action", aAction);
	}

	/**
	 * @param aTarget (form)
	 */
	public final void setTarget(String aTarget)
	{
		if (aTarget != null)
			setAttribute("target", aTarget);
	}

	/** Set target to a frame of the web form */
	public final void setTarget(de.elvotec.idea.bb.weblet.support.webform.WebFormConstants.Frame aFrame)
	{
		if (aFrame != null)
			setTarget(aFrame.getTarget());
	}

	/**
	 * @param aMethod (form)
	 */
	public final void setMethod(String aMethod)
	{
		if (aMethod != null)
			setAttribute("method", aMethod);
	}

	/**
	 * @param anEnctype (form)
	 */
	public final void setEnctype(String anEnctype)
	{
		if (anEnctype != null)
			setAttribute("enctype", anEnctype);
	}

	/** set the onSubmit attribute
	 * @param javaScript onSubmit
	 */
	public final void setOnSubmit(String javaScript)

	{
		if (javaScript != null)
			setAttribute("onSubmit", javaScript);
	}

}
