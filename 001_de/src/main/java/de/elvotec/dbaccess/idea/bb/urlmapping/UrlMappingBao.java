package de.elvotec.dbaccess.idea.bb.urlmapping;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link UrlMapping}.
 */
public class UrlMappingBao extends BAOBase
{
	/**
	 * @return a new, active mapping for the request path
	 */
	public UrlMapping newUrlMapping(String pathFrom)
	{
		UrlMapping result = new UrlMappingImpl();
		result.setPathFrom(pathFrom);
		// Both setters mark their members, so the new mapping has ids 0 and 3 changed and word 0
		// equals 9.
		result.setActive(true);
		return result;
	}
}
