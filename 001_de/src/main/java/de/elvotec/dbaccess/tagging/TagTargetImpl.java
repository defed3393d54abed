package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link TagTarget}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagTargetImpl extends DAOBase implements TagTarget
{
	/**
	 * Changing this value stops objects serialized under the old value from being read back.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of TagTarget. */
	public static final int DAO_CLASS_ID = 37;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"type", "project", "owner", "ownerType", "guid", "variant", "targetDeleted"};

	/**
	 * Field order differs from member order; each field's member id is its index in
	 * DAO_MEMBER_NAMES, e.g. type 0, guid 4, targetDeleted 6.
	 */
	protected String project;
	protected String owner;
	protected String guid;
	protected String variant;
	protected String type;
	protected int ownerType;
	protected boolean targetDeleted;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public TagTargetImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Layer 0 of the chain; every property call ends in the returned Base.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Every layer put in the chain must implement Interceptor, or property calls fail with
	 * ClassCastException.
	 */
	private Interceptor icTagTarget() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Only interfaces a class declares directly are tried, most specific class first, so
		// visitTagTarget(TagTarget) comes before any DAOBase type.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods, and the parameter type must be the
					// interface itself, not a supertype.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unchecked exceptions from the visit method come out unwrapped; checked ones
					// and errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached when the visitor has no matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy; markChanged may replace it when it grows, so keep no
		// reference across writes.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Two words cover ids 0 to 127; e.g. id 130 grows the set to three words and sets bit 2 of
		// word 2.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// This method only sets bits.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getProject() {
		// Goes through the whole chain, so upper layers may alter what the field layer returns.
		return icTagTarget().getProject();
	}

	public void setProject(String value) {
		icTagTarget().setProject(value);
	}

	public String getOwner() {
		return icTagTarget().getOwner();
	}

	public void setOwner(String value) {
		icTagTarget().setOwner(value);
	}

	public String getGuid() {
		return icTagTarget().getGuid();
	}

	public void setGuid(String value) {
		icTagTarget().setGuid(value);
	}

	public String getVariant() {
		return icTagTarget().getVariant();
	}

	public void setVariant(String value) {
		icTagTarget().setVariant(value);
	}

	public String getType() {
		return icTagTarget().getType();
	}

	public void setType(String value) {
		icTagTarget().setType(value);
	}

	public int getOwnerType() {
		return icTagTarget().getOwnerType();
	}

	public void setOwnerType(int value) {
		icTagTarget().setOwnerType(value);
	}

	public boolean getTargetDeleted() {
		return icTagTarget().getTargetDeleted();
	}

	public void setTargetDeleted(boolean value) {
		icTagTarget().setTargetDeleted(value);
	}

	/**
	 * The properties of TagTarget in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getProject();

		void setProject(String value);
		String getOwner();

		void setOwner(String value);
		String getGuid();

		void setGuid(String value);
		String getVariant();

		void setVariant(String value);
		String getType();

		void setType(String value);
		int getOwnerType();

		void setOwnerType(int value);
		boolean getTargetDeleted();

		void setTargetDeleted(boolean value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below; the property methods need it to be non-null and an Interceptor.
		 */
		public Wrapper(TagTargetImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// A layer with no layer below accepts the add; otherwise the lower layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getProject() {
			return ((TagTargetImpl.Interceptor) next).getProject();
		}

		public void setProject(String value) {
			((TagTargetImpl.Interceptor) next).setProject(value);
		}
		public String getOwner() {
			return ((TagTargetImpl.Interceptor) next).getOwner();
		}

		public void setOwner(String value) {
			((TagTargetImpl.Interceptor) next).setOwner(value);
		}
		public String getGuid() {
			return ((TagTargetImpl.Interceptor) next).getGuid();
		}

		public void setGuid(String value) {
			((TagTargetImpl.Interceptor) next).setGuid(value);
		}
		public String getVariant() {
			return ((TagTargetImpl.Interceptor) next).getVariant();
		}

		public void setVariant(String value) {
			((TagTargetImpl.Interceptor) next).setVariant(value);
		}
		public String getType() {
			return ((TagTargetImpl.Interceptor) next).getType();
		}

		public void setType(String value) {
			((TagTargetImpl.Interceptor) next).setType(value);
		}
		public int getOwnerType() {
			return ((TagTargetImpl.Interceptor) next).getOwnerType();
		}

		public void setOwnerType(int value) {
			((TagTargetImpl.Interceptor) next).setOwnerType(value);
		}
		public boolean getTargetDeleted() {
			return ((TagTargetImpl.Interceptor) next).getTargetDeleted();
		}

		public void setTargetDeleted(boolean value) {
			((TagTargetImpl.Interceptor) next).setTargetDeleted(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is null and the layer id is 0, ending the chain.
		 */
		protected Base(TagTargetImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// The field layer never rejects an add.
			return true;
		}

		public String getProject() {
			return ((TagTargetImpl) root).project;
		}

		public void setProject(String value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.project = value;
			// The id passed is the member's index in DAO_MEMBER_NAMES; it is marked even when the
			// value is unchanged.
			self.markChanged(1);
		}

		public String getOwner() {
			return ((TagTargetImpl) root).owner;
		}

		public void setOwner(String value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.owner = value;
			self.markChanged(2);
		}

		public String getGuid() {
			return ((TagTargetImpl) root).guid;
		}

		public void setGuid(String value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.guid = value;
			self.markChanged(4);
		}

		public String getVariant() {
			return ((TagTargetImpl) root).variant;
		}

		public void setVariant(String value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.variant = value;
			self.markChanged(5);
		}

		public String getType() {
			return ((TagTargetImpl) root).type;
		}

		public void setType(String value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.type = value;
			self.markChanged(0);
		}

		public int getOwnerType() {
			return ((TagTargetImpl) root).ownerType;
		}

		public void setOwnerType(int value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.ownerType = value;
			self.markChanged(3);
		}

		public boolean getTargetDeleted() {
			return ((TagTargetImpl) root).targetDeleted;
		}

		public void setTargetDeleted(boolean value) {
			TagTargetImpl self = (TagTargetImpl) root;
			self.targetDeleted = value;
			self.markChanged(6);
		}
	}
}
