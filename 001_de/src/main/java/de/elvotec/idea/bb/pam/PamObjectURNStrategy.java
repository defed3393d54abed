/*
 * URNStrategy that builds PamObjectURNs either from a PamObject, whose bind name becomes the id,
 * or directly from an id string that is used as it is.
 */
package de.elvotec.idea.bb.pam;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;

@RevisionInfo( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PamObjectURNStrategy implements URNStrategy 
{
	public PamObjectURNStrategy()
	{
	}

	@Override
	public URN createURN(Object obj) 
	{
		// The cast throws ClassCastException when obj is not a PamObject.
		URN ret = new PamObjectURN((PamObject)obj);		
		return ret;
	}

	@Override
	public URN createURN(String id) 
	{
		// Here the id string goes into the URN as it is, with no bind-name lookup.
		URN ret = new PamObjectURN(id);		
		return ret;
	}
	
	@Override
	public boolean existsObject(URN urn) 
	{
		throw new RuntimeException("not implemented");
	}

	@Override
	public Object getObject(URN urn) 
	{
		throw new RuntimeException("not implemented");
	}
}
