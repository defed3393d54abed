package com.weldero.deliveryserver.util.rdeid.model;

import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolImpl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * A result stored under an rde-id: its nodes and the protocol (dependencies) of the dynament that
 * built it.
 */
public class RdeIdData {

	private final DocumentRequestProtocol protocol;
	private final List<Node> nodes;
	private RdeIdDependencies dependency;

	/**
	 * @param protocol the protocol of the producing dynament, or null
	 */
	public RdeIdData(DocumentRequestProtocol protocol) {
		this(protocol, new ArrayList<>());
	}

	public RdeIdData(DocumentRequestProtocol protocol, List<Node> nodes) {
		this.protocol = protocol;
		// The list is copied, so later changes to the caller's list are not seen; null becomes an
		// empty list.
		this.nodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
	}

	/**
	 * @return the nodes (the list may be added to)
	 */
	public List<Node> getNodes() {
		return nodes;
	}

	public DocumentRequestProtocol getProtocol() {
		return protocol;
	}

	/**
	 * @return the dependency on this result (on the producing protocol, or on an empty one)
	 */
	public synchronized RdeIdDependencies getAttributeDependency() {
		// The dependency is built once under the lock, so every caller gets the same object.
		if (dependency == null) {
			// A null protocol, or one of another class, is replaced by a new empty protocol.
			DocumentRequestProtocolImpl impl = protocol instanceof DocumentRequestProtocolImpl ? (DocumentRequestProtocolImpl) protocol
					: new DocumentRequestProtocolImpl(null);
			dependency = new RdeIdDependencies(impl);
		}
		return dependency;
	}
}
