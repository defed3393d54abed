package de.elvotec.dbaccess.xmaps.db;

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
 * Field-backed implementation of {@link ImportReferenceList}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ImportReferenceListImpl extends DAOBase implements ImportReferenceList
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ImportReferenceList. */
	public static final int DAO_CLASS_ID = 11;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"name", "list"};

	protected String name;
	/**
	 * Never null: only setList assigns this field, and it turns null into an empty list.
	 */
	protected List<String> list = new ArrayList<String>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ImportReferenceListImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Layer 0 of the chain: every read and write of a property ends here.
		return new Base(this);
	}

	private Interceptor icImportReferenceList() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the concrete class upwards and tries only the interfaces each class declares
		// itself, in declaration order. The first public visit method whose parameter type is
		// exactly that interface is called.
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
					// A runtime exception from the visit method passes through unwrapped. Checked
					// exceptions and errors are wrapped.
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
		// The array itself is returned, not a copy. markChanged may replace it with a larger one,
		// so a held reference then misses later marks.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: id 1 is word 0, bit 1; id 70 is word 1, bit 6. Two words hold ids 0 to 127
		// without growing.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getName() {
		return icImportReferenceList().getName();
	}

	public void setName(String value) {
		icImportReferenceList().setName(value);
	}

	public boolean listContains(String value) {
		// Every list call gets a fresh tracking wrapper from the interceptor chain and never
		// touches the field directly.
		return listLive().contains(value);
	}

	public String listGet(int index) {
		return listLive().get(index);
	}

	public String listSet(int index, String value) {
		return listLive().set(index, value);
	}

	public String listRemove(int index) {
		return listLive().remove(index);
	}

	public void listAdd(int index, String value) {
		listLive().add(index, value);
	}

	public int listSize() {
		return listLive().size();
	}

	public boolean listIsEmpty() {
		return listLive().isEmpty();
	}

	public void listAdd(String value) {
		listLive().add(value);
	}

	public void listClear() {
		listLive().clear();
	}

	public Iterator<String> listIterator() {
		return listLive().iterator();
	}

	public boolean listRemove(String value) {
		return listLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<String> listLive() {
		return icImportReferenceList().getList();
	}

	@Override
	public String getBindName() {
		// The bind name follows the name, so renaming the list changes it.
		return getName();
	}

	/**
	 * The properties of ImportReferenceList in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getName();

		void setName(String value);
		List getList();

		void setList(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(ImportReferenceListImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is allowed; otherwise the next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getName() {
			// Every layer below must implement Interceptor, or this cast fails. Only beforeAdd
			// copes with a missing next layer.
			return ((ImportReferenceListImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((ImportReferenceListImpl.Interceptor) next).setName(value);
		}
		public List getList() {
			return ((ImportReferenceListImpl.Interceptor) next).getList();
		}

		public void setList(List value) {
			((ImportReferenceListImpl.Interceptor) next).setList(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ImportReferenceListImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// The field layer never refuses an add.
			return true;
		}

		public String getName() {
			return ((ImportReferenceListImpl) root).name;
		}

		public void setName(String value) {
			ImportReferenceListImpl self = (ImportReferenceListImpl) root;
			self.name = value;
			// Marked on every write, even when the value is unchanged; 0 is the index of "name" in
			// DAO_MEMBER_NAMES.
			self.markChanged(0);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getList() {
			// A new wrapper over the field list on each call; 1 is the index of "list" in
			// DAO_MEMBER_NAMES.
			return new TrackedList(((ImportReferenceListImpl) root).list, new InterceptorTrackingCallback(this), 1);
		}

		@SuppressWarnings("unchecked")
		public void setList(List value) {
			// Unwrapping keeps a wrapper out of the field, where the next getList would wrap it
			// again. The list given is stored as is, not copied, and null becomes an empty list.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ImportReferenceListImpl) root).list = value == null ? new ArrayList<String>() : value;
			((ImportReferenceListImpl) root).markChanged(1);
		}
	}
}
