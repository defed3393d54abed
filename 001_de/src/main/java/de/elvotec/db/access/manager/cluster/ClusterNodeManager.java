package de.elvotec.db.access.manager.cluster;

import de.elvotec.dbaccess.cluster.ClusterNode;
import de.elvotec.dbaccess.cluster.ClusterNodeImpl;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Keeps the nodes of the server cluster in the master database: each server registers itself
 * when its cluster communication starts, refreshes its entry while it runs and marks it stopped
 * when it stops.
 */
public class ClusterNodeManager {

	/**
	 * Registers the node as started (creating its entry if needed).
	 */
	public void startCluster(String alias, String ip, int port) {
		store(alias, ip, port, ClusterNode.STATUS_STARTED);
	}

	/**
	 * Refreshes the entry of a running node.
	 */
	public void updateCluster(String alias, String ip, int port) {
		// Identical to startCluster, so a refresh also recreates an entry that is missing.
		store(alias, ip, port, ClusterNode.STATUS_STARTED);
	}

	/**
	 * Marks the node as stopped; an unknown alias is ignored.
	 */
	public void stopCluster(final String alias) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			ClusterNode node = find(tha, alias);
			if (node != null) {
				node.setStatus(ClusterNode.STATUS_STOPPED);
				node.setUpdatedAt(new Date());
			}
			// This is the last step, so an exception before it never reaches the commit.
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return all known nodes
	 */
	public Collection<ClusterNode> list() {
		// A null handler and a null condition select all nodes in a handler of their own.
		return ManagerHelper.select(DBIdent.RDEMASTER, null, ClusterNode.class, null);
	}

	/**
	 * @return the aliases of the started nodes
	 */
	public Collection<String> listStarted() {
		List<String> result = new ArrayList<String>();
		for (ClusterNode node : list()) {
			// Constant first, so a null status counts as not started.
			if (ClusterNode.STATUS_STARTED.equals(node.getStatus())) {
				result.add(node.getAlias());
			}
		}
		return result;
	}

	private void store(String alias, String ip, int port, String status) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			ClusterNode node = find(tha, alias);
			if (node == null) {
				node = new ClusterNodeImpl();
				node.setAlias(alias);
				Database database = ManagerHelper.getDatabase(DBIdent.RDEMASTER, tha);
				database.makePersistent(tha, node, 0);
			}
			// Set after makePersistent, so a new node and an existing node get the same updates.
			node.setIp(ip);
			node.setPort(port);
			node.setStatus(status);
			node.setUpdatedAt(new Date());
			tha.commitOnCleanup();
		}
	}

	private ClusterNode find(TransactionHandler tha, final String alias) {
		return ManagerHelper.selectFirst(DBIdent.RDEMASTER, tha, ClusterNode.class, new ManagerHelper.Condition<ClusterNode>() {
			public boolean matches(ClusterNode node) {
				// With several entries for one alias, only the first one found is updated.
				return ManagerHelper.same(alias, node.getAlias());
			}
		});
	}
}
