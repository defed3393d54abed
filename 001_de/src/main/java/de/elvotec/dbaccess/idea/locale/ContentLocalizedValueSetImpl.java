package de.elvotec.dbaccess.idea.locale;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field-backed implementation of {@link ContentLocalizedValueSet}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ContentLocalizedValueSetImpl extends DAOBase implements ContentLocalizedValueSet
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ContentLocalizedValueSet. */
	public static final int DAO_CLASS_ID = 75;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"locvalues"};

	protected Map<String, ContentData> locvalues = new LinkedHashMap<String, ContentData>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ContentLocalizedValueSetImpl() {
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

	private Interceptor icContentLocalizedValueSet() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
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

	/**
	 * Grows the bit set when an id lies beyond it. Example: id 130 is word 2, bit 2; with two
	 * words the array grows to three first.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public ContentData locvaluesGet(String key) {
		return locvaluesLive().get(key);
	}

	public ContentData locvaluesPut(String key, ContentData value) {
		// Any layer may veto the put. Then nothing is stored, nothing is marked changed, and null
		// is returned, the same result as a put under a new key.
		if (!icContentLocalizedValueSet().beforeAdd(0, key, value)) {
			return null;
		}
		ContentData previous = locvaluesLive().put(key, value);
		markChanged(0);
		return previous;
	}

	public ContentData locvaluesRemove(String key) {
		ContentData removed = locvaluesLive().remove(key);
		// Marked changed even when the key was absent.
		markChanged(0);
		return removed;
	}

	public boolean locvaluesContainsKey(String key) {
		return locvaluesLive().containsKey(key);
	}

	public int locvaluesSize() {
		return locvaluesLive().size();
	}

	public boolean locvaluesIsEmpty() {
		return locvaluesLive().isEmpty();
	}

	public void locvaluesClear() {
		locvaluesLive().clear();
		// Marked changed even when the map was already empty.
		markChanged(0);
	}

	/**
	 * These iterators are live views of the map; removing through them changes it without this
	 * class calling markChanged.
	 */
	public Iterator<ContentData> locvaluesIterator() {
		return locvaluesLive().values().iterator();
	}

	public Iterator<String> locvaluesKeyIterator() {
		return locvaluesLive().keySet().iterator();
	}

	public Iterator<Map.Entry<String, ContentData>> locvaluesEntryIterator() {
		return locvaluesLive().entrySet().iterator();
	}

	@SuppressWarnings("unchecked")
	private Map<String, ContentData> locvaluesLive() {
		// At the field layer this is the field map itself, not a tracking wrapper, so only the
		// locvalues methods above mark member 0 as changed.
		return icContentLocalizedValueSet().getLocvalues();
	}

	/**
	 * The properties of ContentLocalizedValueSet in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		Map getLocvalues();

		void setLocvalues(Map value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(ContentLocalizedValueSetImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no layer below, the add is allowed; otherwise the lower layers decide.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public Map getLocvalues() {
			return ((ContentLocalizedValueSetImpl.Interceptor) next).getLocvalues();
		}

		public void setLocvalues(Map value) {
			((ContentLocalizedValueSetImpl.Interceptor) next).setLocvalues(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ContentLocalizedValueSetImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// The field layer never vetoes an add.
			return true;
		}

		public Map getLocvalues() {
			return ((ContentLocalizedValueSetImpl) root).locvalues;
		}

		/**
		 * A null map is replaced by an empty LinkedHashMap so the field is never null; any other
		 * map is stored as given, without a copy.
		 */
		@SuppressWarnings("unchecked")
		public void setLocvalues(Map value) {
			((ContentLocalizedValueSetImpl) root).locvalues = value == null ? new LinkedHashMap<String, ContentData>() : value;
			((ContentLocalizedValueSetImpl) root).markChanged(0);
		}
	}
}
