package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.IOUtils;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 64777 $")
public class TransportItemFactory extends DefaultService {

	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
	/**
	 * properties file with mapping entrys between item type and implementation class
	 */
	protected static final String MAPPING_PROPERTIES = "transportitemfactory.properties";

	/**
	 * Suffix that signals an import order in the properties file
	 */
	private static final String IMPORT_ORDER = "importOrder";

	/**
	 * Map with item type and implementation class
	 */
	private final ListOrderedMap itemImpls = new ListOrderedMap();

	private static TransportItemFactory INSTANCE;

	/**
	 * Return the instance set during service initialization
	 *
	 * @return the TransportItemFactory or null if the service is not initialized
	 */
	public static TransportItemFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Return an ordered list of all available transprt items
	 *
	 * @return a list of TransportItems in the correct ordering
	 */
	@SuppressWarnings("unchecked")
	public List<TransportItem> getAllTransportItems() {
		List<TransportItem> result = new ArrayList<TransportItem>();
		OrderedMapIterator iter = this.itemImpls.orderedMapIterator();
		while (iter.hasNext()) {
			String itemType = (String) iter.next();
			TransportItem transportItem = createItemInstance(itemType);
			if (transportItem != null) {
				result.add(transportItem);
			}
		}
		return result;
	}


	/**
	 * Return the instance of the requested transport item type
	 *
	 * @param itemType Item type
	 * @return a transport item or null by error
	 */
	public TransportItem getTransportItem(String itemType) {
		// can be null by error
		TransportItem result = createItemInstance(itemType);
		return result;
	}

	/**
	 * Return the instance of the requested transport item type
	 *
	 * @param itemType Item type
	 * @return a transport item or null by error
	 */
	private TransportItem createItemInstance(String itemType) {
		TransportItem result = null;
		String itemImplClassName = (String) this.itemImpls.get(itemType);
		if (itemImplClassName != null) {
			try {
				// Each call builds a fresh instance by reflection, so items never share state
				// between calls.
				result = (TransportItem) ReflectionHelper.newInstance(TransportItemFactory.class.getSimpleName() + ".createItemInstance", itemImplClassName);
			} catch (Exception e) {
				// Any failure is logged and swallowed, leaving the result null for the caller to
				// handle.
				transport_packagesLogger.error("Cannot create transport item instance, itemType={}, class={}", e, itemType, itemImplClassName);
			}
		} else {
			transport_packagesLogger.debug("No implementation class registered for transport item type itemType={}", itemType);
		}
		return result;
	}

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);

		transport_packagesLogger.trace("Initialize " + TransportItemFactory.class.getSimpleName() + " ");

		// If the properties file is missing this stream is null and load throws, which the catch
		// below turns into a logged error with an empty mapping.
		InputStream in = getClass().getResourceAsStream(MAPPING_PROPERTIES);
		Properties mappingProperties = new Properties();
		try {
			mappingProperties.load(in);

			// sort the classes based on the import order
			SortedSet<TreeSetEntry> itemImplClasses = new TreeSet<TreeSetEntry>(new TreeSetEntryComparator());

			// Keys with no dot are type-to-class entries; dotted keys such as "page.importOrder"
			// carry the order of type "page".
			for (String key : mappingProperties.stringPropertyNames()) {
				// add only the global config parameter
				if (key.indexOf('.') == -1) {
					String className = mappingProperties.getProperty(key);
					String orderProperty = mappingProperties.getProperty(key + "." + IMPORT_ORDER);
					// A missing importOrder entry makes orderProperty null and parseInt throws,
					// which aborts the whole loop, so every type must have an order.
					int index = Integer.parseInt(orderProperty);
					TreeSetEntry entry = new TreeSetEntry(key, className, index);
					// The comparator orders by import order, and types with the same order are kept
					// and ordered by item type.
					itemImplClasses.add(entry);
				}
			}

			// read sort content to properties ListOrdered map
			for (TreeSetEntry entry : itemImplClasses) {
				// Inserting in ascending order makes the map's iteration order the import order
				// used by getAllTransportItems.
				this.itemImpls.put(entry.getItemType(), entry.getClassName());
			}
		} catch (IOException | NumberFormatException e) {
			transport_packagesLogger.error("Cannot load the mapping properties used by the TransportItemFactory", e);
		} finally {
			IOUtils.closeQuietly(in);
		}
		// The instance is published even when loading failed, in which case the factory knows no
		// types and returns empty or null results.
		INSTANCE = this;
	}

	@Override
	public void destroy() {
		// Cleared first so no caller gets a factory that is being torn down.
		INSTANCE = null;
		super.destroy();
	}

	@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 64777 $")
	private static class TreeSetEntry {

		private final String itemType;
		private final String className;
		private final int importOrder;

		private TreeSetEntry(String itemType, String className, int importOrder) {
			this.itemType = itemType;
			this.className = className;
			this.importOrder = importOrder;
		}

		private String getItemType() {
			return itemType;
		}

		private String getClassName() {
			return className;
		}

		private int getImportOrder() {
			return importOrder;
		}
	}

	@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 64777 $")
	private static class TreeSetEntryComparator implements Comparator<TreeSetEntry> {
		@Override
		public int compare(TreeSetEntry entry1, TreeSetEntry entry2) {
			int result = 0;
			// Compared by hand rather than by subtraction, so extreme order values cannot overflow
			// the difference.
			if (entry1.getImportOrder() < entry2.getImportOrder()) {
				result = -1;
			} else if (entry1.getImportOrder() > entry2.getImportOrder()) {
				result = 1;
			} else {
				result = entry1.getItemType().compareTo(entry2.getItemType());
			}
			return result;
		}
	}

}
