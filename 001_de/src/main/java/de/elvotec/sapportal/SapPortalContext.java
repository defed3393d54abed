/*
 * Serializable per-session state built around two maps of the same shape. currentCatalogs is
 * filled by callers through its getter, and selectedCatalogs holds the user's choice.
 * updateCatalog and both forceCatalog methods write into selectedCatalogs. refreshSelectedCatalogs
 * prunes it against currentCatalogs and swaps in the current application objects. reseat drops
 * both maps and the selection strings. updateCatalog needs lastSelectedCatalog set to a catalog
 * already present in currentCatalogs.
 */
package de.elvotec.sapportal;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores information for current portal session.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SapPortalContext implements Serializable {
	/**
	 * Used only by getSelectedSapApplication, to log a failed lookup at info level.
	 */
	private static Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);
	private static final long serialVersionUID = 1L;

	/**
	 * The getters hand out these map objects themselves, not copies, so callers fill them in
	 * place. reseat replaces both with new maps, so references obtained before it no longer reach
	 * the context.
	 */
	private Map<String, Map<String, SapApplication>> selectedCatalogs;    // Map <catalogName, Map<applName,ApplObject>
	private Map<String, Map<String, SapApplication>> currentCatalogs;    // Map <catalogName, Map<applName,ApplObject>
	private List<String> connectionList;        //list of all available SapApplication connections
	private String connection;                //current SapApplication connection
	private String selectedCatalog;                //selectedCatalog from the list of catalogs (frontend)
	private String selectedApplication;        //selectedApplication from the list of applications (frontend)
	private String lastSelectedCatalog;        //selected catalog, used to link applications with catalogs when "Apply" was clicked

	private boolean isCatalogeditor;

	public SapPortalContext() {
		selectedCatalogs = new HashMap<String, Map<String, SapApplication>>();
		currentCatalogs = new HashMap<String, Map<String, SapApplication>>();
	}

	public Map<String, Map<String, SapApplication>> getSelectedCatalogs() {
		return selectedCatalogs;
	}

	public Map<String, Map<String, SapApplication>> getCurrentCatalogs() {
		return currentCatalogs;
	}

	public void setConnectionList(List<String> connectionList) {
		this.connectionList = connectionList;
	}

	public List<String> getConnectionList() {
		return connectionList;
	}

	public void setCatalogeditor(boolean isCatalogeditor) {
		this.isCatalogeditor = isCatalogeditor;
	}

	public boolean isCatalogeditor() {
		return isCatalogeditor;
	}

	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getConnection() {
		return connection;
	}

	public void setSelectedCatalog(String selectedCatalog) {
		this.selectedCatalog = selectedCatalog;
	}

	public String getSelectedCatalog() {
		return selectedCatalog;
	}

	public void setSelectedApplication(String selectedApplication) {
		this.selectedApplication = selectedApplication;
	}

	public String getSelectedApplication() {
		return selectedApplication;
	}

	public void setLastSelectedCatalog(String lastSelectedCatalog) {
		this.lastSelectedCatalog = lastSelectedCatalog;
	}

	public String getLastSelectedCatalog() {
		return lastSelectedCatalog;
	}

	/**
	 * Rebuilds the selection of lastSelectedCatalog from the names in selApplications, keeping
	 * only names found in that current catalog. Example: current {A,B} and input [B,X] store {B};
	 * X is dropped silently. An empty array stores an empty map rather than removing the entry. If
	 * lastSelectedCatalog has no current entry, curMap is null and a non-empty array throws
	 * NullPointerException.
	 */
	public void updateCatalog(String[] selApplications) {
		int size = selApplications.length;
		String applName;
		Map<String, SapApplication> curMap = currentCatalogs.get(lastSelectedCatalog);
		Map<String, SapApplication> selMap = new HashMap<String, SapApplication>();
		for (int i = 0; i < size; i++) {
			applName = selApplications[i];
			if (curMap.containsKey(applName)) {
				selMap.put(applName, curMap.get(applName));
			}
		}
		selectedCatalogs.put(lastSelectedCatalog, selMap);
	}

	/**
	 * Copies the current catalog into the selection only when currentCatalogs has entries and the
	 * catalog is not selected yet. The same inner map object is stored, so both maps then share
	 * it.
	 */
	public void forceCatalog(String catalogName) {
		if (!currentCatalogs.isEmpty() && (!selectedCatalogs.containsKey(catalogName))) {
			selectedCatalogs.put(catalogName, currentCatalogs.get(catalogName));
		}
	}

	/**
	 * Builds new SapApplication objects from the context's connection and the given catalog, with
	 * URL, description and permission left null. Any existing selection for the catalog is
	 * replaced, and duplicate names collapse to one entry.
	 */
	public void forceCatalog(String catalogName, List<String> applList) {
		Map<String, SapApplication> selMap;

		selMap = new HashMap<String, SapApplication>();
		for (String applName : applList) {
			selMap.put(applName, new SapApplication(connection, catalogName, applName));
		}
		selectedCatalogs.put(catalogName, selMap);
	}

	/**
	 * Keeps connection, connectionList and the catalog-editor flag; only catalog data and the
	 * selection strings are reset.
	 */
	public void reseat() {
		currentCatalogs = new HashMap<String, Map<String, SapApplication>>();
		selectedCatalogs = new HashMap<String, Map<String, SapApplication>>();
		selectedCatalog = null;
		selectedApplication = null;
		lastSelectedCatalog = null;
	}

	/**
	 * checks are the catalogs (selected by user) present in the current version of catalogs, which are read form SAP,
	 * in case no, corresponding record are removed from selected catalogs
	 */
	public void refreshSelectedCatalogs() {
		// If either map is empty nothing is pruned, so selections survive an empty current state.
		if ((!selectedCatalogs.isEmpty()) && (!currentCatalogs.isEmpty())) {
			Set<String> selectedSet = selectedCatalogs.keySet();
			String catalogName;
			String catName;
			int size;
			// Names are collected and removed after the loop. Removing from selectedCatalogs while
			// iterating its keySet would throw ConcurrentModificationException.
			Set<String> catalogToDelete = new HashSet<String>();

			for (Iterator<String> iter = selectedSet.iterator(); iter.hasNext(); ) {
				catalogName = iter.next();

				if (currentCatalogs.containsKey(catalogName)) {
					refreshSelectedApplication(catalogName, catalogToDelete);
				} else {
					catalogToDelete.add(catalogName);
				}
			}

			size = catalogToDelete.size();
			if (size > 0) {
				for (Iterator<String> iter = catalogToDelete.iterator(); iter.hasNext(); ) {
					catName = iter.next();
					selectedCatalogs.remove(catName);
				}
			}
		}
	}

	/**
	 * Replaces each selected application with the current object of the same name, so URL,
	 * description and permission follow the current data. It then removes names no longer current.
	 * Example: selected {A,B} with current {B,C} leaves {B}; selected {A} alone ends up empty and
	 * the catalog is marked for deletion.
	 */
	private void refreshSelectedApplication(String catalogName, Set<String> catalogToDelete) {
		Map<String, SapApplication> curMap;
		SapApplication sapAppl;
		String applName;

		curMap = currentCatalogs.get(catalogName);
		Map<String, SapApplication> selMap = selectedCatalogs.get(catalogName);
		// An empty selection or an empty current catalog marks the whole catalog for deletion.
		if ((!selMap.isEmpty()) && (!curMap.isEmpty())) {
			Set<String> selectedSet2 = selMap.keySet();
			Set<String> applicationToDelete = new HashSet<String>();
			String applicationName;
			for (Iterator<String> iter = selectedSet2.iterator(); iter.hasNext(); ) {
				applicationName = iter.next();
				if (curMap.containsKey(applicationName)) {
					// update informations for application
					sapAppl = curMap.get(applicationName);
					// Put replaces the value of an existing key without changing the map's
					// structure, so the running keySet iterator stays valid.
					selMap.put(applicationName, sapAppl);
				} else {
					applicationToDelete.add(applicationName);
				}
			}
			if (applicationToDelete.size() > 0) {
				for (Iterator<String> iter2 = applicationToDelete.iterator(); iter2.hasNext(); ) {
					applName = iter2.next();
					selMap.remove(applName);
				}
				if (selMap.isEmpty()) {
					catalogToDelete.add(catalogName);
				}
			}
		} else {
			catalogToDelete.add(catalogName);
		}
	}

	public String getFirstCurrentCatalogName() {
		return getFirstCatalogName(currentCatalogs);
	}

	public String getFirstSelectedCatalogName() {
		return getFirstCatalogName(selectedCatalogs);
	}


	/**
	 * Walks all keys and returns the last one in HashMap iteration order, not a sorted first. An
	 * empty map gives "".
	 */
	private String getFirstCatalogName(Map<String, Map<String, SapApplication>> catalogs) {
		String catalogName = "";

		Set<String> set = catalogs.keySet();
		for (Iterator<String> iter = set.iterator(); iter.hasNext(); ) {
			catalogName = iter.next();
		}
		return (catalogName);
	}

	/**
	 * Returns null when the application is not in the selected catalog. If selectedCatalog is not
	 * a selected catalog, the NullPointerException is caught and logged, and null is returned.
	 */
	public SapApplication getSelectedSapApplication() {
		SapApplication sapAppl = null;
		try {
			sapAppl = selectedCatalogs.get(selectedCatalog).get(selectedApplication);
		} catch (Exception ex) {
			logger.info("SapPortalContext.getSelectedSapApplication", ex);
		}
		return sapAppl;
	}
}
