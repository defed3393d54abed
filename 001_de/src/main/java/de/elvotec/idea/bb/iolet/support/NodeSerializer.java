package de.elvotec.idea.bb.iolet.support;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Makes DOM nodes serializable, so that they can be values of iolet requests and responses:
 * the decorated node is a view of the node that is written as XML text and read back as a
 * new document (an element comes back as the document element of that document).
 */
public final class NodeSerializer {

	private NodeSerializer() {
	}

	/**
	 * @return a serializable view of the node; the node itself if it is null or serializable
	 */
	public static Node decorateSerializable(Node node) {
		// A null node, or one that can already be serialized, needs no view.
		if (node == null || node instanceof Serializable) {
			return node;
		}
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		// getInterfaces lists only directly declared interfaces, so every superclass is searched
		// as well.
		for (Class<?> c = node.getClass(); c != null; c = c.getSuperclass()) {
			collectDomInterfaces(c, interfaces);
		}
		// The proxy then passes "instanceof Serializable", and its handler is what gets written.
		interfaces.add(Serializable.class);
		// Every listed interface must be visible from this class loader, or Proxy rejects it.
		return (Node) Proxy.newProxyInstance(NodeSerializer.class.getClassLoader(),
				interfaces.toArray(new Class<?>[interfaces.size()]), new Handler(node));
	}

	/**
	 * @return the node behind a view made by {@link #decorateSerializable(Node)}, else the node
	 */
	public static Node undecorateSerializable(Node node) {
		// The handler type is checked, so proxies made elsewhere come back unchanged.
		if (node != null && Proxy.isProxyClass(node.getClass()) && Proxy.getInvocationHandler(node) instanceof Handler) {
			return ((Handler) Proxy.getInvocationHandler(node)).getNode();
		}
		return node;
	}

	private static void collectDomInterfaces(Class<?> type, Set<Class<?>> result) {
		for (Class<?> i : type.getInterfaces()) {
			// Only DOM interfaces are kept, so the proxy exposes no implementation types.
			if (i.getName().startsWith("org.w3c.dom.")) {
				result.add(i);
			}
			// The recursion adds super-interfaces too, such as Node behind Element.
			collectDomInterfaces(i, result);
		}
	}

	/**
	 * Holds the node; serialized as XML text.
	 */
	private static final class Handler implements InvocationHandler, Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Transient, because the node is written as XML text by writeObject rather than by default
		 * serialization.
		 */
		private transient Node node;

		Handler(Node node) {
			this.node = node;
		}

		Node getNode() {
			return node;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// equals, hashCode and toString also go to the node.
			try {
				return method.invoke(node, args);
			} catch (InvocationTargetException e) {
				// The cause is rethrown, so callers see a DOMException itself rather than an
				// InvocationTargetException.
				throw e.getCause();
			}
		}

		private void writeObject(ObjectOutputStream out) throws IOException {
			out.defaultWriteObject();
			try {
				StringWriter writer = new StringWriter();
				javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				transformer.transform(new DOMSource(node), new StreamResult(writer));
				// The flag is written before the text; readObject reads both in this same order.
				out.writeBoolean(node instanceof Document);
				out.writeObject(writer.toString());
			} catch (Exception e) {
				throw new IOException("cannot serialize node", e);
			}
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			in.defaultReadObject();
			boolean isDocument = in.readBoolean();
			String xml = (String) in.readObject();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Namespace awareness keeps prefixed names tied to their namespaces.
				factory.setNamespaceAware(true);
				Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
				// The node read back belongs to a new document. Changes to it never reach the
				// sender's node.
				node = isDocument ? document : document.getDocumentElement();
			} catch (Exception e) {
				throw new IOException("cannot read node", e);
			}
		}
	}
}
