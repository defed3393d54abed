package com.weldero.deliveryserver.util.rdeid.api;

import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stores and reads dynament results under rde-ids (see {@link RdeIdService}).
 */
public final class RdeIdUtils {

	private RdeIdUtils() {
	}

	public static RdeIdService getRdeIdServer() {
		return RdeIdService.getInstance();
	}

	/**
	 * Stores the node under the id, with the protocol of the producing dynament.
	 */
	public static void put(String id, Node node, DocumentRequestProtocol protocol) {
		List<Node> nodes = new ArrayList<>();
		nodes.add(node);
		getRdeIdServer().put(id, new RdeIdData(protocol, nodes));
	}

	/**
	 * Stores the nodes under the id, with the protocol of the producing dynament.
	 */
	public static void put(String id, NodeList nodeList, DocumentRequestProtocol protocol) {
		List<Node> nodes = new ArrayList<>();
		// A null or empty list still stores an empty result under the id, replacing any earlier
		// one.
		for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
			nodes.add(nodeList.item(i));
		}
		getRdeIdServer().put(id, new RdeIdData(protocol, nodes));
	}

	/**
	 * @return the result stored under the id in the current request, or null
	 */
	public static RdeIdData get(String id) {
		// This returns null when nothing has been stored under the id in the current request.
		return getRdeIdServer().get(id, AttributeConstants.Source.REQUEST);
	}
}
