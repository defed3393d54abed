package de.elvotec.idea.bb.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.w3c.dom.Document;

/**
 * Wraps a DOM document so that text, comment and CDATA nodes may be created from null: the
 * null becomes an empty text. All other calls go to the document unchanged.
 */
public final class NullHandlerDocumentWrapper implements InvocationHandler {

	private final Document document;

	private NullHandlerDocumentWrapper(Document document) {
		this.document = document;
	}

	/**
	 * @return the document wrapped, or the document itself if it is null or wrapped already
	 */
	public static Document decorateNullHandler(Document document) {
		// Checking for an existing wrapper keeps repeated calls from stacking proxies around one
		// document.
		if (document == null || (Proxy.isProxyClass(document.getClass())
				&& Proxy.getInvocationHandler(document) instanceof NullHandlerDocumentWrapper)) {
			return document;
		}
		// The proxy implements only Document, so it cannot be cast to the class of the wrapped
		// document.
		return (Document) Proxy.newProxyInstance(NullHandlerDocumentWrapper.class.getClassLoader(),
				new Class<?>[] {Document.class}, new NullHandlerDocumentWrapper(document));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		// Only a single null argument of these three methods is replaced. Every other call goes to
		// the document as is.
		if (args != null && args.length == 1 && args[0] == null
				&& ("createTextNode".equals(name) || "createComment".equals(name) || "createCDATASection".equals(name))) {
			args = new Object[] {""};
		}
		try {
			return method.invoke(document, args);
		} catch (InvocationTargetException e) {
			// Rethrows the document's own exception, for example a DOMException, rather than the
			// reflection wrapper.
			throw e.getCause();
		}
	}
}
