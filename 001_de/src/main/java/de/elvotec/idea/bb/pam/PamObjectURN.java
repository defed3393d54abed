/*
 * URN for a PamObject, built from the fixed parts "reddot" and "pamobject" plus an id. The
 * constructor that takes a PamObject uses that object's bind name as the id. The same instance
 * also serves as its own lock URN.
 */
package de.elvotec.idea.bb.pam;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

@RevisionInfo( revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PamObjectURN extends URN implements LockURN
{
	private static final long serialVersionUID = 6208060617016076086L;

	public PamObjectURN(String pamObjectId)
	{
		super("reddot", "pamobject", pamObjectId);
	}

	public PamObjectURN(PamObject pobj)
	{
		this(createId(pobj));
	}

    private static String createId(PamObject pobj)
    {
        String ret = BAO.PamObject().getBindName(pobj);

        return ret;
    }

    public LockURN getLockURN() 
	{
		// No separate lock object is created; callers asking for the lock URN get this URN itself.
		LockURN ret = this;
		return ret;
	}	
	
}
