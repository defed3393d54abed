package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;

/**
 * Service interface that supplies a DeclarationStore and clears all caches on request.
 */
@RevisionInfo(
						revision = "$Revision: 65605 $",
						name = "$Name: 16.0.0.687_201612052302 $")
public interface DeclarationStoreService extends Service {

	/**
	 * Get a DeclarationStore instance.
	 *
	 * @return The DeclarationStore instance.
	 */
	DeclarationStore getDeclarationStore();

	/** Clear all caches
	 */
	void clearAllCaches();
}
