/*
 * Creates change sets stamped with the current time; id, comment and creator keep their defaults
 * until the caller sets them.
 */
package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link ChangeSet}.
 */
public class ChangeSetBao extends BAOBase
{
	public ChangeSet newChangeSet()
	{
		ChangeSet result = new ChangeSetImpl();
		result.setCreationDate(System.currentTimeMillis());
		return result;
	}
}
