package de.elvotec.dbaccess.idea.bb.binding;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Binding of a name to a stored object.
 */
public interface ObjectBinding extends DAO
{
}
