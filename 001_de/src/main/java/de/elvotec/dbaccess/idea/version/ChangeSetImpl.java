package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link ChangeSet}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ChangeSetImpl extends DAOBase implements ChangeSet
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ChangeSet. */
	public static final int DAO_CLASS_ID = 95;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"id", "comment", "creator", "creationDate"};

	/**
	 * The order of the fields matches DAO_MEMBER_NAMES. The Base setters mark id 0, comment 1,
	 * creator 2, creationDate 3.
	 */
	protected int id;
	protected String comment;
	protected String creator;
	protected long creationDate;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ChangeSetImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	private Interceptor icChangeSet() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// The walk goes from the runtime class up to Object, which is excluded, and tries only the
		// interfaces each class declares directly. getMethod matches only public visit methods
		// whose parameter type is exactly that interface.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions from the visit method are rethrown unchanged. Any other
					// cause is wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// This is reached only when no interface tried has a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// This is the live array, not a copy. A reference taken before markChanged grows the array
		// no longer sees new bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// For example, id 70 is word 1, bit 6. Ids 0 to 127 fit the initial two words, and growing
		// keeps the earlier bits.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public int getId() {
		// Every property goes through the interceptor chain, so layers above Base see each access.
		return icChangeSet().getId();
	}

	public void setId(int value) {
		icChangeSet().setId(value);
	}

	public String getComment() {
		return icChangeSet().getComment();
	}

	public void setComment(String value) {
		icChangeSet().setComment(value);
	}

	public String getCreator() {
		return icChangeSet().getCreator();
	}

	public void setCreator(String value) {
		icChangeSet().setCreator(value);
	}

	public long getCreationDate() {
		return icChangeSet().getCreationDate();
	}

	public void setCreationDate(long value) {
		icChangeSet().setCreationDate(value);
	}

	/**
	 * The properties of ChangeSet in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base always returns true. A Wrapper without a next layer also returns true; otherwise
		 * the next layer decides.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		int getId();

		void setId(int value);
		String getComment();

		void setComment(String value);
		String getCreator();

		void setCreator(String value);
		long getCreationDate();

		void setCreationDate(long value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next must implement ChangeSetImpl.Interceptor. Every method except beforeAdd casts it
		 * and needs it to be non-null.
		 */
		public Wrapper(ChangeSetImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public int getId() {
			return ((ChangeSetImpl.Interceptor) next).getId();
		}

		public void setId(int value) {
			((ChangeSetImpl.Interceptor) next).setId(value);
		}
		public String getComment() {
			return ((ChangeSetImpl.Interceptor) next).getComment();
		}

		public void setComment(String value) {
			((ChangeSetImpl.Interceptor) next).setComment(value);
		}
		public String getCreator() {
			return ((ChangeSetImpl.Interceptor) next).getCreator();
		}

		public void setCreator(String value) {
			((ChangeSetImpl.Interceptor) next).setCreator(value);
		}
		public long getCreationDate() {
			return ((ChangeSetImpl.Interceptor) next).getCreationDate();
		}

		public void setCreationDate(long value) {
			((ChangeSetImpl.Interceptor) next).setCreationDate(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Layer id 0 with no next layer: this layer ends the chain.
		 */
		protected Base(ChangeSetImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public int getId() {
			return ((ChangeSetImpl) root).id;
		}

		public void setId(int value) {
			ChangeSetImpl self = (ChangeSetImpl) root;
			self.id = value;
			// The changed bit is set on every write, even when the value is equal.
			self.markChanged(0);
		}

		public String getComment() {
			return ((ChangeSetImpl) root).comment;
		}

		public void setComment(String value) {
			ChangeSetImpl self = (ChangeSetImpl) root;
			self.comment = value;
			self.markChanged(1);
		}

		public String getCreator() {
			return ((ChangeSetImpl) root).creator;
		}

		public void setCreator(String value) {
			ChangeSetImpl self = (ChangeSetImpl) root;
			self.creator = value;
			self.markChanged(2);
		}

		public long getCreationDate() {
			return ((ChangeSetImpl) root).creationDate;
		}

		public void setCreationDate(long value) {
			ChangeSetImpl self = (ChangeSetImpl) root;
			self.creationDate = value;
			self.markChanged(3);
		}
	}
}
