/*
 * The contract for storing, filling and deleting beans held under a bind name within a session.
 */
package de.elvotec.liveserver.util.bean;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface IBeanSerializerService
{
	void serialize(Session session, Object bean, String bindName);
	void deserialize(Session session, Object resultBean, String bindName);
	void delete(Session session, String bindName);
}
