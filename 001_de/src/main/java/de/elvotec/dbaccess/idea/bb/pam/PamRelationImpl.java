package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.UserImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link PamRelation}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class PamRelationImpl extends DAOBase implements PamRelation
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of PamRelation. */
	public static final int DAO_CLASS_ID = 1;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"type", "parentPath", "childKey", "parent", "child"};

	/**
	 * Member ids follow DAO_MEMBER_NAMES: type 0, parentPath 1, childKey 2, parent 3, child 4. The
	 * field-layer setters mark exactly these bits.
	 */
	protected long type;
	protected String parentPath;
	protected String childKey;
	/**
	 * References hold the objects themselves, never their interceptors; Base converts in both
	 * directions.
	 */
	protected PamObject parent;
	protected User child;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public PamRelationImpl() {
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

	private Interceptor icPamRelation() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from this class upwards, trying only the interfaces each class declares directly.
		// The first public visit method whose parameter is exactly that interface is called.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// Access failures become unchecked, as acceptVisitor declares no checked
					// exceptions.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions thrown by the visit method pass through unchanged;
					// checked ones are wrapped.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		return changedFields;
	}

	protected void markChanged(int memberId) {
		int word = memberId / 64;
		// The two initial words cover member ids 0 to 127. For example, id 130 gives word 2 and
		// grows the array to 3 words, keeping the bits already set.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// For example, id 4 sets bit 4 of word 0, which adds 16 to that word.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public long getType() {
		return icPamRelation().getType();
	}

	public void setType(long value) {
		icPamRelation().setType(value);
	}

	public String getParentPath() {
		return icPamRelation().getParentPath();
	}

	public void setParentPath(String value) {
		icPamRelation().setParentPath(value);
	}

	public String getChildKey() {
		return icPamRelation().getChildKey();
	}

	public void setChildKey(String value) {
		icPamRelation().setChildKey(value);
	}

	public PamObject getParent() {
		// The chain returns the parent in interceptor form; getRoot turns it back into the object
		// callers expect.
		return (PamObject) DAOBase.getRoot(icPamRelation().getParent());
	}

	public void setParent(PamObject value) {
		// The chain works on interceptors, so the parent is handed on as its interceptor; null
		// stays null.
		icPamRelation().setParent(value == null ? null : (PamObjectImpl.Interceptor) value.getInterceptor());
	}

	public User getChild() {
		return (User) DAOBase.getRoot(icPamRelation().getChild());
	}

	public void setChild(User value) {
		icPamRelation().setChild(value == null ? null : (UserImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The properties of PamRelation in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		long getType();

		void setType(long value);
		String getParentPath();

		void setParentPath(String value);
		String getChildKey();

		void setChildKey(String value);
		PamObjectImpl.Interceptor getParent();

		void setParent(PamObjectImpl.Interceptor value);
		UserImpl.Interceptor getChild();

		void setChild(UserImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(PamRelationImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Without a next layer every add is accepted; otherwise the next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public long getType() {
			return ((PamRelationImpl.Interceptor) next).getType();
		}

		public void setType(long value) {
			((PamRelationImpl.Interceptor) next).setType(value);
		}
		public String getParentPath() {
			return ((PamRelationImpl.Interceptor) next).getParentPath();
		}

		public void setParentPath(String value) {
			((PamRelationImpl.Interceptor) next).setParentPath(value);
		}
		public String getChildKey() {
			return ((PamRelationImpl.Interceptor) next).getChildKey();
		}

		public void setChildKey(String value) {
			((PamRelationImpl.Interceptor) next).setChildKey(value);
		}
		public PamObjectImpl.Interceptor getParent() {
			return ((PamRelationImpl.Interceptor) next).getParent();
		}

		public void setParent(PamObjectImpl.Interceptor value) {
			((PamRelationImpl.Interceptor) next).setParent(value);
		}
		public UserImpl.Interceptor getChild() {
			return ((PamRelationImpl.Interceptor) next).getChild();
		}

		public void setChild(UserImpl.Interceptor value) {
			((PamRelationImpl.Interceptor) next).setChild(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(PamRelationImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public long getType() {
			return ((PamRelationImpl) root).type;
		}

		public void setType(long value) {
			PamRelationImpl self = (PamRelationImpl) root;
			self.type = value;
			// Every setter marks its member id, even when the new value equals the old one.
			self.markChanged(0);
		}

		public String getParentPath() {
			return ((PamRelationImpl) root).parentPath;
		}

		public void setParentPath(String value) {
			PamRelationImpl self = (PamRelationImpl) root;
			self.parentPath = value;
			self.markChanged(1);
		}

		public String getChildKey() {
			return ((PamRelationImpl) root).childKey;
		}

		public void setChildKey(String value) {
			PamRelationImpl self = (PamRelationImpl) root;
			self.childKey = value;
			self.markChanged(2);
		}

		public PamObjectImpl.Interceptor getParent() {
			PamObject value = ((PamRelationImpl) root).parent;
			// Gives the chain the referenced object in interceptor form; a null field gives null.
			return value == null ? null : (PamObjectImpl.Interceptor) value.getInterceptor();
		}

		public void setParent(PamObjectImpl.Interceptor value) {
			PamRelationImpl self = (PamRelationImpl) root;
			// Stores the root object, not the interceptor passed in, so the field does not depend
			// on which layer the caller held.
			PamObject newValue = (PamObject) DAOBase.getRoot(value);
			self.parent = newValue;
			self.markChanged(3);
		}

		public UserImpl.Interceptor getChild() {
			User value = ((PamRelationImpl) root).child;
			return value == null ? null : (UserImpl.Interceptor) value.getInterceptor();
		}

		public void setChild(UserImpl.Interceptor value) {
			PamRelationImpl self = (PamRelationImpl) root;
			User newValue = (User) DAOBase.getRoot(value);
			self.child = newValue;
			self.markChanged(4);
		}
	}
}
