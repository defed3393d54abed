package de.elvotec.dbaccess.helper;

import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

/**
 * Base class of all persistent classes.
 * <p>
 * The state of a persistent object lives in the plain (non static, non transient) fields of its
 * class and superclasses below DAOBase; the store saves exactly these fields. The fields of
 * DAOBase itself (database id, database ident, interceptor chain) are bookkeeping and are not
 * part of the stored state.
 * <p>
 * Calls may be routed through an interceptor chain: layer 0 (from {@link #createBaseInterceptor()})
 * touches the fields, the {@link InterceptorService} adds the type specific layers above it.
 */
public abstract class DAOBase implements DAO {
	private static final long serialVersionUID = 1L;

	/**
	 * volatile, so a service set by one thread is seen by objects building their chain in other
	 * threads.
	 */
	private static volatile InterceptorService interceptorService;

	/** database id, 0 for an object never stored */
	private long daoOid;
	/**
	 * Serialized with the object; DBIdent.readResolve maps it back to the shared instance.
	 */
	private DBIdent dbIdent;
	private transient ObjectIdentity objectIdentity;
	/** top of the interceptor chain, built on first use */
	private transient InterceptorImpl interceptorChain;
	/** the transaction managing this object, null for a local object */
	private transient Object daoSession;
	/** set when the object was deleted in its transaction */
	private transient boolean daoDeleted;

	public static void setInterceptorService(InterceptorService service) {
		interceptorService = service;
	}

	public static InterceptorService getInterceptorService() {
		return interceptorService;
	}

	/**
	 * @return the layer 0 interceptor that reads and writes the fields of this object
	 */
	protected InterceptorImpl createBaseInterceptor() {
		return new InterceptorImpl(this, null, 0);
	}

	public CommonInterceptor getInterceptor() {
		InterceptorImpl result = interceptorChain;
		// A chain built before a service was set lacks the service layers until resetInterceptor
		// is called.
		if (result == null) {
			result = createBaseInterceptor();
			// Read once into a local, so the service can not change between the null check and the
			// call.
			InterceptorService service = interceptorService;
			if (service != null) {
				result = service.addInterceptor(this, result);
			}
			interceptorChain = result;
		}
		return result;
	}

	public CommonInterceptor getInterceptor(int level) {
		InterceptorImpl result = (InterceptorImpl) getInterceptor();
		// Walks down until the layer id is at most level, e.g. chain 2, 1, 0 with level 1 gives
		// layer 1. A level below 0 gives null.
		while (result != null && result.getLayerId() > level) {
			result = result.getNext();
		}
		return result;
	}

	/**
	 * @return the interceptor of the given DAO for the given layer, null for a null DAO
	 */
	public static CommonInterceptor getInterceptor(DAO dao, int layerId) {
		return dao == null ? null : dao.getInterceptor(layerId);
	}

	/**
	 * @return the DAO behind an interceptor, the DAO itself for a DAO, otherwise null
	 */
	public static DAO getRoot(Object daoOrInterceptor) {
		DAO result = null;
		if (daoOrInterceptor instanceof CommonInterceptor) {
			result = ((CommonInterceptor) daoOrInterceptor).getRoot();
		} else if (daoOrInterceptor instanceof DAO) {
			result = (DAO) daoOrInterceptor;
		}
		return result;
	}

	/**
	 * @return true if both arguments (DAOs or interceptors) stand for the same object
	 */
	public static boolean rootSame(Object a, Object b) {
		// Compares roots by identity, so two values that are neither DAO nor interceptor count as
		// the same (both roots are null).
		return getRoot(a) == getRoot(b);
	}

	public Object getDatabaseId() {
		// 0 means never stored and maps to null; e.g. 42 gives Long 42.
		return daoOid == 0 ? null : Long.valueOf(daoOid);
	}

	public boolean isLocal() {
		return daoSession == null;
	}

	public boolean isNew() {
		return daoOid == 0;
	}

	public boolean dbEquals(DAO dao) {
		if (dao == this) {
			return true;
		}
		// A new object (id 0) equals only itself, even if the other object is new too.
		if (dao == null || dao.getDAOClassId() != getDAOClassId() || daoOid == 0) {
			return false;
		}
		// If the other object is also an interceptor, the id of its root is taken.
		Object otherId = DAOBase.getRoot(dao) instanceof DAOBase ? ((DAOBase) DAOBase.getRoot(dao)).getDatabaseId() : dao.getDatabaseId();
		// A missing ident on either side does not prevent equality; only two differing idents do.
		return getDatabaseId().equals(otherId) && (dbIdent == null || dao.getDbIdent() == null || dbIdent.equals(dao.getDbIdent()));
	}

	public DBIdent getDbIdent() {
		return dbIdent;
	}

	public void setDbIdent(DBIdent dbIdent) {
		this.dbIdent = dbIdent;
	}

	public void setObjectIdentity(ObjectIdentity oid) {
		this.objectIdentity = oid;
	}

	public ObjectIdentity getObjectIdentity() {
		return objectIdentity;
	}

	public String getBindName() {
		return null;
	}

	public Object acceptVisitor(Visitor visitor) {
		if (visitor instanceof DAOVisitor) {
			return ((DAOVisitor) visitor).visitDAO(this);
		}
		throw new DatabaseException("visitor " + visitor + " can not visit " + getClass().getName());
	}

	// ---- bookkeeping used by the store ----

	public long getDaoOid() {
		return daoOid;
	}

	public void setDaoOid(long oid) {
		this.daoOid = oid;
	}

	public Object getDaoSession() {
		return daoSession;
	}

	public void setDaoSession(Object session) {
		this.daoSession = session;
	}

	public boolean isDaoDeleted() {
		return daoDeleted;
	}

	public void setDaoDeleted(boolean deleted) {
		this.daoDeleted = deleted;
	}

	/**
	 * @return true if the object was changed since it was read or stored (always true for a new
	 * object, and for an object outside a transaction whose stored state is not known)
	 */
	public boolean isChanged() {
		if (daoOid == 0) {
			return true;
		}
		if (daoSession instanceof TransactionImpl) {
			return ((TransactionImpl) daoSession).isChanged(this);
		}
		return true;
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was
	 * written since the object was created or read; types that track their members override this
	 */
	public long[] getChangedFields() {
		// A fresh array on every call, so in this default writes to it are lost and no member
		// counts as changed.
		return new long[2];
	}

	/**
	 * Sets the changed-member bits back to the given ones (e.g. saved before changes that must not
	 * count as changes).
	 */
	public void setChangedFields(long[] changedFields) {
		// Copies into the object's own array instead of replacing it. A shorter source leaves the
		// remaining words zero, e.g. one word copied into two clears the second.
		long[] own = getChangedFields();
		if (own != changedFields && changedFields != null) {
			java.util.Arrays.fill(own, 0L);
			System.arraycopy(changedFields, 0, own, 0, Math.min(own.length, changedFields.length));
		}
	}

	/**
	 * Drops the interceptor chain, so that it is built again on next use.
	 */
	public void resetInterceptor() {
		// Needed after setInterceptorService so that the next use picks up the service's layers.
		interceptorChain = null;
	}

	@Override
	public String toString() {
		// e.g. "AttributeImpl[RDEMASTER:42]", or "AttributeImpl[0]" for a new object without
		// ident.
		return getClass().getSimpleName() + "[" + (dbIdent == null ? "" : dbIdent + ":") + daoOid + "]";
	}

	/**
	 * One layer of the interceptor chain. The default implementation hands add/remove events on
	 * to the next lower layer.
	 */
	public static class InterceptorImpl implements CommonInterceptor {
		protected final DAOBase root;
		protected final InterceptorImpl next;
		protected final int layerId;

		public InterceptorImpl(DAOBase root, InterceptorImpl next, int layerId) {
			this.root = root;
			this.next = next;
			this.layerId = layerId;
		}

		public int getLayerId() {
			return layerId;
		}

		public DAOBase getRoot() {
			return root;
		}

		/**
		 * @return the interceptor directly below this one, or null
		 */
		public InterceptorImpl getNext() {
			return next;
		}

		public CommonInterceptor next(int layer) {
			InterceptorImpl result = next;
			// Skips every layer at or above the given id; e.g. on chain 3, 2, 0, next(2) from
			// layer 3 returns layer 0.
			while (result != null && result.getLayerId() >= layer) {
				result = result.getNext();
			}
			return result;
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Any lower layer can veto the add; the lowest layer (no next) allows it.
			return next == null || next.beforeAdd(id, key, value);
		}

		public void afterAdd(int id, Object key, Object value) {
			if (next != null) {
				next.afterAdd(id, key, value);
			}
		}

		public void afterRemove(int id, Object key, Object value) {
			if (next != null) {
				next.afterRemove(id, key, value);
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "(" + layerId + ") of " + root;
		}
	}
}
