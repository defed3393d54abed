/*
 * Wraps a page of content identities and turns it into content objects only when iterator() is
 * called. Each call reads every identity of the page again inside one transaction handler for the
 * page's database. An extension set through the static setter is asked first, and the content
 * manager is the fallback. moreUp and moreDown are passed straight on to the wrapped page.
 */
package de.elvotec.db.access.controller.project.content;

import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A page of contents over a page of content identities: the contents are read when the page is
 * iterated (through the extension if one is plugged in).
 */
public class ContentPageImpl implements ContentPage {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by every page in the JVM and may be replaced at any time; null means contents come
	 * only from the content manager.
	 */
	private static volatile ContentPageExtension extension;

	private final DBIdent dbIdent;
	/**
	 * Transient, so a deserialized page has a null requestor, and iterator() then skips the
	 * extension and reads only through the manager.
	 */
	private final transient Requestor requestor;
	private final Page<ContentIdentity> page;

	public ContentPageImpl(DBIdent dbIdent, Requestor requestor, Page<ContentIdentity> page) {
		this.dbIdent = dbIdent;
		this.requestor = requestor;
		this.page = page;
	}

	public static void setExtension(ContentPageExtension newExtension) {
		extension = newExtension;
	}

	public static ContentPageExtension getExtension() {
		return extension;
	}

	public Page<ContentIdentity> getPage() {
		return page;
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	public Requestor getRequestor() {
		return requestor;
	}

	public Iterator<StandardContent> iterator() {
		List<StandardContent> result = new ArrayList<StandardContent>();
		// The field is read once here so that the whole loop uses one extension, even if
		// setExtension runs meanwhile.
		ContentPageExtension current = extension;
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			ContentManager manager = de.elvotec.db.access.manager.ManagerFactory.getContentManager(dbIdent);
			for (ContentIdentity oid : page) {
				StandardContent content = null;
				// Any exception from the extension is swallowed and treated like a null result, so
				// a failing extension falls back to the manager instead of failing the iteration.
				if (current != null && requestor != null) {
					try {
						content = current.next(requestor, oid);
					} catch (Exception ex) {
						content = null;
					}
				}
				if (content == null) {
					content = manager.readContent(tha, oid, null);
				}
				// Identities that neither source can read are dropped, so the iterator can yield
				// fewer elements than the page holds.
				if (content != null) {
					result.add(content);
				}
			}
		}
		return result.iterator();
	}

	public boolean moreUp() {
		return page.moreUp();
	}

	public boolean moreDown() {
		return page.moreDown();
	}
}
