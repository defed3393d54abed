package de.elvotec.dbaccess.idea.bb.pam;

/**
 * Holds the extension that the PAM relation queries call back into (registered at start-up).
 */
public final class PamRelationUtils
{
	/**
	 * Static and unsynchronized. It is null until setExtension is called, and the latest call
	 * wins.
	 */
	private static PamRelationExtension extension;

	private PamRelationUtils()
	{
	}

	public static void setExtension(PamRelationExtension newExtension)
	{
		extension = newExtension;
	}

	public static PamRelationExtension getExtension()
	{
		return extension;
	}
}
