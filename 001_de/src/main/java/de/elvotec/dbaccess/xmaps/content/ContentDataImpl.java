package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.blob.BLOBImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link ContentData}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public abstract class ContentDataImpl extends DAOBase implements ContentData
{
	private static final long serialVersionUID = 1L;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"localeString", "mimeType", "blob", "creationTime", "lastUpdateTime"};

	protected String localeString;
	protected String mimeType;
	protected BLOB blob;
	protected long creationTime;
	protected long lastUpdateTime;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ContentDataImpl() {
		super();
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Layer 0, where every call through the chain ends.
		return new Base(this);
	}

	/**
	 * Every accessor goes through the interceptor returned here, so higher layers see each read
	 * and write.
	 */
	private Interceptor icContentData() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks up the class hierarchy and at each level tries the interfaces that class declares
		// itself; the first visit method found is used. getMethod finds only public methods.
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
					// Runtime exceptions of the visit method are rethrown as they are; checked
					// ones are wrapped in IllegalStateException.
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
		// The live array is returned, not a copy; writes to it change the bits of this object.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: id 70 sets bit 6 of word 1. The array starts with 128 bits and grows for higher
		// ids, keeping the bits already set.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// 1L, not 1, so that bits 32 to 63 can be reached.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getLocaleString() {
		return icContentData().getLocaleString();
	}

	public void setLocaleString(String value) {
		icContentData().setLocaleString(value);
	}

	public String getMimeType() {
		return icContentData().getMimeType();
	}

	public void setMimeType(String value) {
		icContentData().setMimeType(value);
	}

	public BLOB getBlob() {
		// The chain passes the BLOB as its interceptor; getRoot turns that back into the BLOB
		// object.
		return (BLOB) DAOBase.getRoot(icContentData().getBlob());
	}

	public void setBlob(BLOB value) {
		// Handed down as the interceptor of the BLOB; null stays null.
		icContentData().setBlob(value == null ? null : (BLOBImpl.Interceptor) value.getInterceptor());
	}

	public long getCreationTime() {
		return icContentData().getCreationTime();
	}

	public void setCreationTime(long value) {
		icContentData().setCreationTime(value);
	}

	public long getLastUpdateTime() {
		return icContentData().getLastUpdateTime();
	}

	public void setLastUpdateTime(long value) {
		icContentData().setLastUpdateTime(value);
	}

	public Object get() {
		return getBlob();
	}

	/**
	 * The properties of ContentData in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getLocaleString();

		void setLocaleString(String value);
		String getMimeType();

		void setMimeType(String value);
		BLOBImpl.Interceptor getBlob();

		void setBlob(BLOBImpl.Interceptor value);
		long getCreationTime();

		void setCreationTime(long value);
		long getLastUpdateTime();

		void setLastUpdateTime(long value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(ContentDataImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is allowed.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getLocaleString() {
			return ((ContentDataImpl.Interceptor) next).getLocaleString();
		}

		public void setLocaleString(String value) {
			((ContentDataImpl.Interceptor) next).setLocaleString(value);
		}
		public String getMimeType() {
			return ((ContentDataImpl.Interceptor) next).getMimeType();
		}

		public void setMimeType(String value) {
			((ContentDataImpl.Interceptor) next).setMimeType(value);
		}
		public BLOBImpl.Interceptor getBlob() {
			return ((ContentDataImpl.Interceptor) next).getBlob();
		}

		public void setBlob(BLOBImpl.Interceptor value) {
			((ContentDataImpl.Interceptor) next).setBlob(value);
		}
		public long getCreationTime() {
			return ((ContentDataImpl.Interceptor) next).getCreationTime();
		}

		public void setCreationTime(long value) {
			((ContentDataImpl.Interceptor) next).setCreationTime(value);
		}
		public long getLastUpdateTime() {
			return ((ContentDataImpl.Interceptor) next).getLastUpdateTime();
		}

		public void setLastUpdateTime(long value) {
			((ContentDataImpl.Interceptor) next).setLastUpdateTime(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ContentDataImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getLocaleString() {
			return ((ContentDataImpl) root).localeString;
		}

		public void setLocaleString(String value) {
			ContentDataImpl self = (ContentDataImpl) root;
			self.localeString = value;
			// Member ids follow DAO_MEMBER_NAMES: 0 localeString, 1 mimeType, 2 blob, 3
			// creationTime, 4 lastUpdateTime. Every setter marks its member, even when the value
			// does not change.
			self.markChanged(0);
		}

		public String getMimeType() {
			return ((ContentDataImpl) root).mimeType;
		}

		public void setMimeType(String value) {
			ContentDataImpl self = (ContentDataImpl) root;
			self.mimeType = value;
			self.markChanged(1);
		}

		public BLOBImpl.Interceptor getBlob() {
			BLOB value = ((ContentDataImpl) root).blob;
			// Reads return the interceptor of the BLOB, while the field holds the BLOB object
			// itself.
			return value == null ? null : (BLOBImpl.Interceptor) value.getInterceptor();
		}

		public void setBlob(BLOBImpl.Interceptor value) {
			ContentDataImpl self = (ContentDataImpl) root;
			BLOB newValue = (BLOB) DAOBase.getRoot(value);
			self.blob = newValue;
			self.markChanged(2);
		}

		public long getCreationTime() {
			return ((ContentDataImpl) root).creationTime;
		}

		public void setCreationTime(long value) {
			ContentDataImpl self = (ContentDataImpl) root;
			self.creationTime = value;
			self.markChanged(3);
		}

		public long getLastUpdateTime() {
			return ((ContentDataImpl) root).lastUpdateTime;
		}

		public void setLastUpdateTime(long value) {
			ContentDataImpl self = (ContentDataImpl) root;
			self.lastUpdateTime = value;
			self.markChanged(4);
		}
	}
}
