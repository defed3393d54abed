package de.elvotec.dbaccess.idea.staging;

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
 * Field-backed implementation of {@link ImexInfo}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ImexInfoImpl extends DAOBase implements ImexInfo
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ImexInfo. */
	public static final int DAO_CLASS_ID = 34;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"name", "creationTime", "reportParts"};

	/**
	 * The order of the fields matches DAO_MEMBER_NAMES. Each Base setter marks the index of its
	 * member there: name 0, creationTime 1, reportParts 2.
	 */
	protected String name;
	protected long creationTime;
	/**
	 * This starts as an empty list, and setReportParts puts a new empty list in place of null, so
	 * Base does not wrap a null list.
	 */
	protected List<ImexInfoReportPart> reportParts = new ArrayList<ImexInfoReportPart>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ImexInfoImpl() {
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

	private Interceptor icImexInfo() {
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
		// interfaces each class declares directly. getMethod finds only public visit methods whose
		// parameter type is exactly that interface.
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
					// Runtime exceptions from the visit method are rethrown unchanged, so callers
					// see their own type. Any other cause is wrapped.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// This is reached only when no matching public visit method exists for any of the
		// interfaces tried.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// This is the live array, not a copy. markChanged replaces the array when it grows, so a
		// reference taken earlier no longer sees new bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// For example, id 70 lands in word 1, bit 6. Ids 0 to 127 fit the initial two words, and
		// growing keeps the earlier bits.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getName() {
		// Every property access goes through getInterceptor() instead of the fields, so layers
		// above Base can act on it.
		return icImexInfo().getName();
	}

	public void setName(String value) {
		icImexInfo().setName(value);
	}

	public long getCreationTime() {
		return icImexInfo().getCreationTime();
	}

	public void setCreationTime(long value) {
		icImexInfo().setCreationTime(value);
	}

	public boolean reportPartsContains(ImexInfoReportPart value) {
		return reportPartsLive().contains(value);
	}

	public ImexInfoReportPart reportPartsGet(int index) {
		return reportPartsLive().get(index);
	}

	public ImexInfoReportPart reportPartsSet(int index, ImexInfoReportPart value) {
		return reportPartsLive().set(index, value);
	}

	public ImexInfoReportPart reportPartsRemove(int index) {
		return reportPartsLive().remove(index);
	}

	public void reportPartsAdd(int index, ImexInfoReportPart value) {
		reportPartsLive().add(index, value);
	}

	public int reportPartsSize() {
		return reportPartsLive().size();
	}

	public boolean reportPartsIsEmpty() {
		return reportPartsLive().isEmpty();
	}

	public void reportPartsAdd(ImexInfoReportPart value) {
		reportPartsLive().add(value);
	}

	public void reportPartsClear() {
		reportPartsLive().clear();
	}

	public Iterator<ImexInfoReportPart> reportPartsIterator() {
		return reportPartsLive().iterator();
	}

	public boolean reportPartsRemove(ImexInfoReportPart value) {
		return reportPartsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<ImexInfoReportPart> reportPartsLive() {
		return icImexInfo().getReportParts();
	}

	/**
	 * The properties of ImexInfo in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base always returns true. A Wrapper without a next layer also returns true; otherwise
		 * the next layer decides.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		String getName();

		void setName(String value);
		long getCreationTime();

		void setCreationTime(long value);
		List getReportParts();

		void setReportParts(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next must implement this type's Interceptor. Every method except beforeAdd casts it and
		 * needs it to be non-null.
		 */
		public Wrapper(ImexInfoImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getName() {
			return ((ImexInfoImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((ImexInfoImpl.Interceptor) next).setName(value);
		}
		public long getCreationTime() {
			return ((ImexInfoImpl.Interceptor) next).getCreationTime();
		}

		public void setCreationTime(long value) {
			((ImexInfoImpl.Interceptor) next).setCreationTime(value);
		}
		public List getReportParts() {
			return ((ImexInfoImpl.Interceptor) next).getReportParts();
		}

		public void setReportParts(List value) {
			((ImexInfoImpl.Interceptor) next).setReportParts(value);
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
		protected Base(ImexInfoImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getName() {
			return ((ImexInfoImpl) root).name;
		}

		public void setName(String value) {
			ImexInfoImpl self = (ImexInfoImpl) root;
			self.name = value;
			// The changed bit is set on every write, even when the value does not change.
			self.markChanged(0);
		}

		public long getCreationTime() {
			return ((ImexInfoImpl) root).creationTime;
		}

		public void setCreationTime(long value) {
			ImexInfoImpl self = (ImexInfoImpl) root;
			self.creationTime = value;
			self.markChanged(1);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getReportParts() {
			// Each call builds a new wrapper over the field list, with a callback on this layer
			// and member id 2.
			return new TrackedList(((ImexInfoImpl) root).reportParts, new InterceptorTrackingCallback(this), 2);
		}

		@SuppressWarnings("unchecked")
		public void setReportParts(List value) {
			// The wrapped list is stored, not the wrapper, so getReportParts never wraps one
			// TrackedList inside another.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ImexInfoImpl) root).reportParts = value == null ? new ArrayList<ImexInfoReportPart>() : value;
			((ImexInfoImpl) root).markChanged(2);
		}
	}
}
