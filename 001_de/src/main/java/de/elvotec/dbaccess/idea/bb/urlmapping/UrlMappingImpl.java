package de.elvotec.dbaccess.idea.bb.urlmapping;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link UrlMapping}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class UrlMappingImpl extends DAOBase implements UrlMapping
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of UrlMapping. */
	public static final int DAO_CLASS_ID = 91;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"pathFrom", "pathTo", "webletTo", "active", "guid"};

	/**
	 * Member ids: pathFrom 0, pathTo 1, webletTo 2, active 3, guid 4. These match DAO_MEMBER_NAMES
	 * and the field-layer setters.
	 */
	protected String pathFrom;
	protected String pathTo;
	protected String webletTo;
	/**
	 * Defaults to false; UrlMappingBao.newUrlMapping sets it to true.
	 */
	protected boolean active;
	protected String guid;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public UrlMappingImpl() {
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

	private Interceptor icUrlMapping() {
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
		// For example, setGuid marks id 4, so word 0 gains 16.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getPathFrom() {
		return icUrlMapping().getPathFrom();
	}

	public void setPathFrom(String value) {
		icUrlMapping().setPathFrom(value);
	}

	public String getPathTo() {
		return icUrlMapping().getPathTo();
	}

	public void setPathTo(String value) {
		icUrlMapping().setPathTo(value);
	}

	public String getWebletTo() {
		return icUrlMapping().getWebletTo();
	}

	public void setWebletTo(String value) {
		icUrlMapping().setWebletTo(value);
	}

	public boolean getActive() {
		return icUrlMapping().getActive();
	}

	public void setActive(boolean value) {
		icUrlMapping().setActive(value);
	}

	public String getGuid() {
		return icUrlMapping().getGuid();
	}

	public void setGuid(String value) {
		icUrlMapping().setGuid(value);
	}

	/**
	 * The properties of UrlMapping in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getPathFrom();

		void setPathFrom(String value);
		String getPathTo();

		void setPathTo(String value);
		String getWebletTo();

		void setWebletTo(String value);
		boolean getActive();

		void setActive(boolean value);
		String getGuid();

		void setGuid(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(UrlMappingImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is accepted; otherwise the next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getPathFrom() {
			return ((UrlMappingImpl.Interceptor) next).getPathFrom();
		}

		public void setPathFrom(String value) {
			((UrlMappingImpl.Interceptor) next).setPathFrom(value);
		}
		public String getPathTo() {
			return ((UrlMappingImpl.Interceptor) next).getPathTo();
		}

		public void setPathTo(String value) {
			((UrlMappingImpl.Interceptor) next).setPathTo(value);
		}
		public String getWebletTo() {
			return ((UrlMappingImpl.Interceptor) next).getWebletTo();
		}

		public void setWebletTo(String value) {
			((UrlMappingImpl.Interceptor) next).setWebletTo(value);
		}
		public boolean getActive() {
			return ((UrlMappingImpl.Interceptor) next).getActive();
		}

		public void setActive(boolean value) {
			((UrlMappingImpl.Interceptor) next).setActive(value);
		}
		public String getGuid() {
			return ((UrlMappingImpl.Interceptor) next).getGuid();
		}

		public void setGuid(String value) {
			((UrlMappingImpl.Interceptor) next).setGuid(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(UrlMappingImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getPathFrom() {
			return ((UrlMappingImpl) root).pathFrom;
		}

		public void setPathFrom(String value) {
			UrlMappingImpl self = (UrlMappingImpl) root;
			self.pathFrom = value;
			// Marked on every write, even when the value does not change.
			self.markChanged(0);
		}

		public String getPathTo() {
			return ((UrlMappingImpl) root).pathTo;
		}

		public void setPathTo(String value) {
			UrlMappingImpl self = (UrlMappingImpl) root;
			self.pathTo = value;
			self.markChanged(1);
		}

		public String getWebletTo() {
			return ((UrlMappingImpl) root).webletTo;
		}

		public void setWebletTo(String value) {
			UrlMappingImpl self = (UrlMappingImpl) root;
			self.webletTo = value;
			self.markChanged(2);
		}

		public boolean getActive() {
			return ((UrlMappingImpl) root).active;
		}

		public void setActive(boolean value) {
			UrlMappingImpl self = (UrlMappingImpl) root;
			self.active = value;
			// This holds for the boolean too: setActive(false) on an inactive mapping still marks
			// id 3.
			self.markChanged(3);
		}

		public String getGuid() {
			return ((UrlMappingImpl) root).guid;
		}

		public void setGuid(String value) {
			UrlMappingImpl self = (UrlMappingImpl) root;
			self.guid = value;
			self.markChanged(4);
		}
	}
}
