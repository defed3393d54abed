package de.elvotec.idea.bb.cache.ons;

import de.elvotec.dbaccess.helper.DAO;

/**
 * A BAO that can tell how many bytes one of its objects takes in the object naming service cache
 * (see CacheSizeHelper); objects of other BAOs are estimated by CacheSizeHelper.
 */
public interface CacheSizeAwareBao {

	/**
	 * @return the estimated cache size of the object in bytes
	 */
	int getCacheSize(DAO dao);
}
