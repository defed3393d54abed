package de.elvotec.dbaccess.cluster;

import de.elvotec.dbaccess.helper.DAO;
import org.w3c.dom.Node;

/**
 * Node of the server cluster.
 */
public interface ClusterNode extends DAO
{
}
