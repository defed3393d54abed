package com.weldero.deliveryserver.util.rdeid.model;

import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolImpl;

/**
 * The dependency on a result stored under an rde-id: the dependencies of the protocol that
 * built the result.
 */
public class RdeIdDependencies extends AttributeDependency {

	/**
	 * This may be an empty protocol when the result's own protocol was not a
	 * DocumentRequestProtocolImpl.
	 */
	private final DocumentRequestProtocolImpl dependencies;

	public RdeIdDependencies(DocumentRequestProtocolImpl dependencies) {
		super(DependencyType.RDEID);
		this.dependencies = dependencies;
	}

	/**
	 * @return the protocol of the stored result
	 */
	public DocumentRequestProtocolImpl getDependencies() {
		return dependencies;
	}
}
