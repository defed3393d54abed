package de.elvotec.dbaccess.idea.bb.rights.roles;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link Roles}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class RolesImpl extends DAOBase implements Roles
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Roles. */
	public static final int DAO_CLASS_ID = 87;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"roles"};

	/**
	 * Member id 0, the only member; setRoles never leaves it null.
	 */
	protected List<Role> roles = new ArrayList<Role>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public RolesImpl() {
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

	private Interceptor icRoles() {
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
					// Runtime exceptions from the visit method pass through unchanged; checked
					// ones are wrapped.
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
		// Two words cover ids 0 to 127. A higher id grows the array to (id / 64) + 1 words,
		// keeping the bits already set.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public boolean rolesContains(Role value) {
		return rolesLive().contains(value);
	}

	public Role rolesGet(int index) {
		return rolesLive().get(index);
	}

	public Role rolesSet(int index, Role value) {
		return rolesLive().set(index, value);
	}

	public Role rolesRemove(int index) {
		return rolesLive().remove(index);
	}

	public void rolesAdd(int index, Role value) {
		rolesLive().add(index, value);
	}

	public int rolesSize() {
		return rolesLive().size();
	}

	public boolean rolesIsEmpty() {
		return rolesLive().isEmpty();
	}

	public void rolesAdd(Role value) {
		rolesLive().add(value);
	}

	public void rolesClear() {
		rolesLive().clear();
	}

	public Iterator<Role> rolesIterator() {
		return rolesLive().iterator();
	}

	public boolean rolesRemove(Role value) {
		return rolesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<Role> rolesLive() {
		return icRoles().getRoles();
	}

	/**
	 * The properties of Roles in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		List getRoles();

		void setRoles(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(RolesImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is accepted; otherwise the next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public List getRoles() {
			return ((RolesImpl.Interceptor) next).getRoles();
		}

		public void setRoles(List value) {
			((RolesImpl.Interceptor) next).setRoles(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(RolesImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getRoles() {
			// Each call builds a new tracking wrapper around the stored list, and changes made
			// through it are reported to this layer's callback. The 0 matches the index of "roles"
			// in DAO_MEMBER_NAMES and the id setRoles marks.
			return new TrackedList(((RolesImpl) root).roles, new InterceptorTrackingCallback(this), 0);
		}

		/**
		 * Stores the given list itself, not a copy, so later changes by the caller show up here;
		 * null becomes an empty list.
		 */
		@SuppressWarnings("unchecked")
		public void setRoles(List value) {
			if (value instanceof TrackedList) {
				// Unwraps a tracked list so the field never holds a wrapper, which getRoles would
				// otherwise wrap a second time.
				value = ((TrackedList) value).getWrapped();
			}
			((RolesImpl) root).roles = value == null ? new ArrayList<Role>() : value;
			((RolesImpl) root).markChanged(0);
		}
	}
}
