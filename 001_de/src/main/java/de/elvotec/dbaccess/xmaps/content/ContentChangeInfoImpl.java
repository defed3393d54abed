/*
 * Holds a content's change record in five fields and passes every read and write through an
 * interceptor chain whose bottom layer, Base, touches the fields. Each scalar setter in Base
 * writes its field and then sets that member's bit in changedFields. For list access, Base builds
 * a new TrackedList over the stored list on every call and gives it a callback and the member id.
 * Wrapper layers above Base forward each call down. Member ids 0 to 4 follow the order of
 * DAO_MEMBER_NAMES.
 */
package de.elvotec.dbaccess.xmaps.content;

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
import java.util.Locale;

/**
 * Field-backed implementation of {@link ContentChangeInfo}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ContentChangeInfoImpl extends DAOBase implements ContentChangeInfo
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ContentChangeInfo. */
	public static final int DAO_CLASS_ID = 103;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"changedMetadata", "changedConstraints", "changedEvents", "changedAttributeLocales", "changedContentDataLocales"};

	/**
	 * Member ids 0 to 2. Each flag starts false.
	 */
	protected boolean changedMetadata;
	protected boolean changedConstraints;
	protected boolean changedEvents;
	/**
	 * Member ids 3 and 4. Both lists start empty, and Base's setters replace null with a new empty
	 * list.
	 */
	protected List<Locale> changedAttributeLocales = new ArrayList<Locale>();
	protected List<Locale> changedContentDataLocales = new ArrayList<Locale>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ContentChangeInfoImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Supplies layer 0. The casts in Wrapper and icContentChangeInfo need every layer to
		// implement ContentChangeInfoImpl.Interceptor.
		return new Base(this);
	}

	private Interceptor icContentChangeInfo() {
		// A layer in the chain that does not implement Interceptor fails here with a
		// ClassCastException.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object. For a plain
		// ContentChangeInfoImpl the first interface tried is ContentChangeInfo, so a visitor with
		// a public visitContentChangeInfo(ContentChangeInfo) gets the call.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			// getInterfaces returns only the interfaces a class names itself. The superinterfaces
			// of ContentChangeInfo, DAO and XmlViewable, are not tried at this level.
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods, and the parameter type must match
					// exactly, so a visit method that takes a supertype is not found.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// A runtime exception from the visit method is rethrown as it is. Checked
					// exceptions and errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no visit method matched any interface in the hierarchy.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, not a copy. When markChanged grows the array, it replaces the
		// field, so a reference taken earlier no longer sees new bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// For example, member id 3 gives word 0 and bit 3, so changedFields[0] gains the value 8.
		// Id 130 gives word 2 and bit 2.
		int word = memberId / 64;
		// Grows the array only when the word lies past its end, and copies the old words so
		// earlier bits survive. The five member ids here all fit in word 0.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// The long literal 1L makes shifts of 32 to 63 reach the upper half of the word. An int 1
		// would have its shift count taken modulo 32.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public boolean getChangedMetadata() {
		// Reads go through the chain's entry layer, so a wrapper layer can answer or alter a read
		// before it reaches the field.
		return icContentChangeInfo().getChangedMetadata();
	}

	public void setChangedMetadata(boolean value) {
		// Only Base sets the changed bit, so writing the field directly skips the bit and every
		// wrapper layer.
		icContentChangeInfo().setChangedMetadata(value);
	}

	public boolean getChangedConstraints() {
		return icContentChangeInfo().getChangedConstraints();
	}

	public void setChangedConstraints(boolean value) {
		icContentChangeInfo().setChangedConstraints(value);
	}

	public boolean getChangedEvents() {
		return icContentChangeInfo().getChangedEvents();
	}

	public void setChangedEvents(boolean value) {
		icContentChangeInfo().setChangedEvents(value);
	}

	/**
	 * Each list method asks the chain for the list again. Through Base that is a new TrackedList
	 * over the stored field with member id 3, so each operation acts on the stored list itself.
	 */
	public boolean changedAttributeLocalesContains(Locale value) {
		return changedAttributeLocalesLive().contains(value);
	}

	public Locale changedAttributeLocalesGet(int index) {
		return changedAttributeLocalesLive().get(index);
	}

	public Locale changedAttributeLocalesSet(int index, Locale value) {
		return changedAttributeLocalesLive().set(index, value);
	}

	public Locale changedAttributeLocalesRemove(int index) {
		return changedAttributeLocalesLive().remove(index);
	}

	public void changedAttributeLocalesAdd(int index, Locale value) {
		changedAttributeLocalesLive().add(index, value);
	}

	public int changedAttributeLocalesSize() {
		return changedAttributeLocalesLive().size();
	}

	public boolean changedAttributeLocalesIsEmpty() {
		return changedAttributeLocalesLive().isEmpty();
	}

	public void changedAttributeLocalesAdd(Locale value) {
		changedAttributeLocalesLive().add(value);
	}

	public void changedAttributeLocalesClear() {
		changedAttributeLocalesLive().clear();
	}

	public Iterator<Locale> changedAttributeLocalesIterator() {
		return changedAttributeLocalesLive().iterator();
	}

	public boolean changedAttributeLocalesRemove(Locale value) {
		return changedAttributeLocalesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<Locale> changedAttributeLocalesLive() {
		// The interceptor API uses a raw List, hence the unchecked conversion. Nothing checks the
		// element type here.
		return icContentChangeInfo().getChangedAttributeLocales();
	}

	/**
	 * Uses the same pattern as the attribute locales, with member id 4.
	 */
	public boolean changedContentDataLocalesContains(Locale value) {
		return changedContentDataLocalesLive().contains(value);
	}

	public Locale changedContentDataLocalesGet(int index) {
		return changedContentDataLocalesLive().get(index);
	}

	public Locale changedContentDataLocalesSet(int index, Locale value) {
		return changedContentDataLocalesLive().set(index, value);
	}

	public Locale changedContentDataLocalesRemove(int index) {
		return changedContentDataLocalesLive().remove(index);
	}

	public void changedContentDataLocalesAdd(int index, Locale value) {
		changedContentDataLocalesLive().add(index, value);
	}

	public int changedContentDataLocalesSize() {
		return changedContentDataLocalesLive().size();
	}

	public boolean changedContentDataLocalesIsEmpty() {
		return changedContentDataLocalesLive().isEmpty();
	}

	public void changedContentDataLocalesAdd(Locale value) {
		changedContentDataLocalesLive().add(value);
	}

	public void changedContentDataLocalesClear() {
		changedContentDataLocalesLive().clear();
	}

	public Iterator<Locale> changedContentDataLocalesIterator() {
		return changedContentDataLocalesLive().iterator();
	}

	public boolean changedContentDataLocalesRemove(Locale value) {
		return changedContentDataLocalesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<Locale> changedContentDataLocalesLive() {
		return icContentChangeInfo().getChangedContentDataLocales();
	}

	/**
	 * The properties of ContentChangeInfo in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base always returns true. Wrapper returns the next layer's answer, or true when it has
		 * no next layer.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		boolean getChangedMetadata();

		void setChangedMetadata(boolean value);
		boolean getChangedConstraints();

		void setChangedConstraints(boolean value);
		boolean getChangedEvents();

		void setChangedEvents(boolean value);
		/**
		 * List members travel as raw lists. Base's getter returns a tracked view of the field, and
		 * its setter stores the plain list.
		 */
		List getChangedAttributeLocales();

		void setChangedAttributeLocales(List value);
		List getChangedContentDataLocales();

		void setChangedContentDataLocales(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(ContentChangeInfoImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public boolean getChangedMetadata() {
			// Each forwarding method casts next to Interceptor, so the layer below must be a
			// ContentChangeInfoImpl layer.
			return ((ContentChangeInfoImpl.Interceptor) next).getChangedMetadata();
		}

		public void setChangedMetadata(boolean value) {
			((ContentChangeInfoImpl.Interceptor) next).setChangedMetadata(value);
		}
		public boolean getChangedConstraints() {
			return ((ContentChangeInfoImpl.Interceptor) next).getChangedConstraints();
		}

		public void setChangedConstraints(boolean value) {
			((ContentChangeInfoImpl.Interceptor) next).setChangedConstraints(value);
		}
		public boolean getChangedEvents() {
			return ((ContentChangeInfoImpl.Interceptor) next).getChangedEvents();
		}

		public void setChangedEvents(boolean value) {
			((ContentChangeInfoImpl.Interceptor) next).setChangedEvents(value);
		}
		public List getChangedAttributeLocales() {
			return ((ContentChangeInfoImpl.Interceptor) next).getChangedAttributeLocales();
		}

		public void setChangedAttributeLocales(List value) {
			((ContentChangeInfoImpl.Interceptor) next).setChangedAttributeLocales(value);
		}
		public List getChangedContentDataLocales() {
			return ((ContentChangeInfoImpl.Interceptor) next).getChangedContentDataLocales();
		}

		public void setChangedContentDataLocales(List value) {
			((ContentChangeInfoImpl.Interceptor) next).setChangedContentDataLocales(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ContentChangeInfoImpl root) {
			// A null next and layer id 0 make Base the bottom of every chain, with nothing below
			// it to forward to.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public boolean getChangedMetadata() {
			return ((ContentChangeInfoImpl) root).changedMetadata;
		}

		public void setChangedMetadata(boolean value) {
			ContentChangeInfoImpl self = (ContentChangeInfoImpl) root;
			self.changedMetadata = value;
			// The bit is set on every call, even when the value stays the same: setting false over
			// false still sets bit 0.
			self.markChanged(0);
		}

		public boolean getChangedConstraints() {
			return ((ContentChangeInfoImpl) root).changedConstraints;
		}

		public void setChangedConstraints(boolean value) {
			ContentChangeInfoImpl self = (ContentChangeInfoImpl) root;
			self.changedConstraints = value;
			// Member id 1 matches "changedConstraints". The ids used here must keep the order of
			// DAO_MEMBER_NAMES.
			self.markChanged(1);
		}

		public boolean getChangedEvents() {
			return ((ContentChangeInfoImpl) root).changedEvents;
		}

		public void setChangedEvents(boolean value) {
			ContentChangeInfoImpl self = (ContentChangeInfoImpl) root;
			self.changedEvents = value;
			self.markChanged(2);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getChangedAttributeLocales() {
			// The tracked list wraps the field itself rather than a copy, and its callback is
			// bound to this layer.
			return new TrackedList(((ContentChangeInfoImpl) root).changedAttributeLocales, new InterceptorTrackingCallback(this), 3);
		}

		@SuppressWarnings("unchecked")
		public void setChangedAttributeLocales(List value) {
			// Unwraps a TrackedList so the field holds the plain list. Without this, storing a
			// list taken from the getter would nest one tracked list inside the next. Null becomes
			// a new empty list, and bit 3 is set.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ContentChangeInfoImpl) root).changedAttributeLocales = value == null ? new ArrayList<Locale>() : value;
			((ContentChangeInfoImpl) root).markChanged(3);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getChangedContentDataLocales() {
			return new TrackedList(((ContentChangeInfoImpl) root).changedContentDataLocales, new InterceptorTrackingCallback(this), 4);
		}

		@SuppressWarnings("unchecked")
		public void setChangedContentDataLocales(List value) {
			// Unwraps a tracked list and replaces null in the same way, then sets bit 4.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ContentChangeInfoImpl) root).changedContentDataLocales = value == null ? new ArrayList<Locale>() : value;
			((ContentChangeInfoImpl) root).markChanged(4);
		}
	}
}
