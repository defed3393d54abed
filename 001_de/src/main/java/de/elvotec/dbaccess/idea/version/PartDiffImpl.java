package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.db.blob.Blob;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link PartDiff}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class PartDiffImpl extends DAOBase implements PartDiff
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of PartDiff. */
	public static final int DAO_CLASS_ID = 97;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"partId", "partExtension", "data"};

	/**
	 * The order of the fields matches DAO_MEMBER_NAMES. The Base setters mark partId 0,
	 * partExtension 1, data 2.
	 */
	protected int partId;
	protected String partExtension;
	protected Blob data;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public PartDiffImpl() {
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

	private Interceptor icPartDiff() {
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
		// interfaces each class declares directly. Only public visit methods whose parameter type
		// is exactly that interface match.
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
					// cause is wrapped.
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
		// This is the live array, not a copy. It is replaced when markChanged grows it.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// For example, id 70 is word 1, bit 6. The initial two words cover ids 0 to 127.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public int getPartId() {
		return icPartDiff().getPartId();
	}

	public void setPartId(int value) {
		icPartDiff().setPartId(value);
	}

	public String getPartExtension() {
		return icPartDiff().getPartExtension();
	}

	public void setPartExtension(String value) {
		icPartDiff().setPartExtension(value);
	}

	public Blob getData() {
		// Every property goes through the interceptor chain rather than the fields.
		return icPartDiff().getData();
	}

	public void setData(Blob value) {
		icPartDiff().setData(value);
	}

	/**
	 * The properties of PartDiff in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		int getPartId();

		void setPartId(int value);
		String getPartExtension();

		void setPartExtension(String value);
		Blob getData();

		void setData(Blob value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next must implement PartDiffImpl.Interceptor. Every method except beforeAdd needs it to
		 * be non-null.
		 */
		public Wrapper(PartDiffImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public int getPartId() {
			return ((PartDiffImpl.Interceptor) next).getPartId();
		}

		public void setPartId(int value) {
			((PartDiffImpl.Interceptor) next).setPartId(value);
		}
		public String getPartExtension() {
			return ((PartDiffImpl.Interceptor) next).getPartExtension();
		}

		public void setPartExtension(String value) {
			((PartDiffImpl.Interceptor) next).setPartExtension(value);
		}
		public Blob getData() {
			return ((PartDiffImpl.Interceptor) next).getData();
		}

		public void setData(Blob value) {
			((PartDiffImpl.Interceptor) next).setData(value);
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
		protected Base(PartDiffImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public int getPartId() {
			return ((PartDiffImpl) root).partId;
		}

		public void setPartId(int value) {
			PartDiffImpl self = (PartDiffImpl) root;
			self.partId = value;
			self.markChanged(0);
		}

		public String getPartExtension() {
			return ((PartDiffImpl) root).partExtension;
		}

		public void setPartExtension(String value) {
			PartDiffImpl self = (PartDiffImpl) root;
			self.partExtension = value;
			self.markChanged(1);
		}

		public Blob getData() {
			return ((PartDiffImpl) root).data;
		}

		public void setData(Blob value) {
			PartDiffImpl self = (PartDiffImpl) root;
			// The Blob reference is stored as given, and the bit is set even when it is the same
			// reference.
			self.data = value;
			self.markChanged(2);
		}
	}
}
