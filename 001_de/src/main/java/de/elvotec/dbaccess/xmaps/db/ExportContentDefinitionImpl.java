/*
 * Keeps an export definition's properties in plain fields but routes every public access through a
 * chain of interceptor layers. A public getter or setter takes the object from getInterceptor(),
 * casts it to the nested Interceptor and calls the method of the same name. Any Wrapper layers
 * pass the call on to their next layer until it reaches Base, layer 0, which reads or writes the
 * field. Base also records each write in the changedFields bit set under the member id that
 * DAO_MEMBER_NAMES lists at the same index.
 */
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
 * Field-backed implementation of {@link ExportContentDefinition}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ExportContentDefinitionImpl extends DAOBase implements ExportContentDefinition
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ExportContentDefinition. */
	public static final int DAO_CLASS_ID = 111;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"name", "directory", "defaultDirectory", "status", "updateFrom", "updateTo", "exportArchive", "definitionMode", "groups"};

	/**
	 * Only Base writes these fields, and its setters also set the member's changed bit; assigning
	 * a field directly skips both the upper layers and that bit.
	 */
	protected String name;
	protected String directory;
	protected String defaultDirectory;
	protected int status;
	protected long updateFrom;
	protected long updateTo;
	protected boolean exportArchive;
	protected int definitionMode;
	/**
	 * Starts empty, and Base.setGroups turns a null argument into a new empty list instead of
	 * storing null.
	 */
	protected List<String> groups = new ArrayList<String>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ExportContentDefinitionImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Supplies the layer that ends the chain, since Base has no next layer and layer id 0.
		return new Base(this);
	}

	private Interceptor icExportContentDefinition() {
		// Every layer returned here must implement Interceptor; otherwise this cast fails with
		// ClassCastException on the first property access.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// getInterfaces lists only the interfaces a class declares itself, so for this class the
		// first lookup is visitExportContentDefinition(ExportContentDefinition).
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods whose parameter type is exactly this
					// interface; a NoSuchMethodException moves the search on to the next
					// interface.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unwraps what the visit method threw, so an unchecked exception reaches the
					// caller unchanged and any other cause is wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no visit method matched any declared interface.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy. After markChanged grows the array, a reference
		// obtained earlier no longer sees new bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member id 8 (groups) gives word 0 and sets changedFields[0] |= 1L << 8, which
		// is 256. Ids 0 to 127 fit the initial two words.
		int word = memberId / 64;
		// Higher ids grow the array to word + 1 longs and keep the bits already set; for example,
		// id 130 grows it to three words and sets bit 2 of word 2.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getName() {
		return icExportContentDefinition().getName();
	}

	/**
	 * Like every setter here, the value passes through each layer of the chain, so an overriding
	 * layer may change it before Base stores it and marks member 0.
	 */
	public void setName(String value) {
		icExportContentDefinition().setName(value);
	}

	public String getDirectory() {
		return icExportContentDefinition().getDirectory();
	}

	public void setDirectory(String value) {
		icExportContentDefinition().setDirectory(value);
	}

	public String getDefaultDirectory() {
		return icExportContentDefinition().getDefaultDirectory();
	}

	public void setDefaultDirectory(String value) {
		icExportContentDefinition().setDefaultDirectory(value);
	}

	public int getStatus() {
		return icExportContentDefinition().getStatus();
	}

	public void setStatus(int value) {
		icExportContentDefinition().setStatus(value);
	}

	public long getUpdateFrom() {
		return icExportContentDefinition().getUpdateFrom();
	}

	public void setUpdateFrom(long value) {
		icExportContentDefinition().setUpdateFrom(value);
	}

	public long getUpdateTo() {
		return icExportContentDefinition().getUpdateTo();
	}

	public void setUpdateTo(long value) {
		icExportContentDefinition().setUpdateTo(value);
	}

	public boolean getExportArchive() {
		return icExportContentDefinition().getExportArchive();
	}

	public void setExportArchive(boolean value) {
		icExportContentDefinition().setExportArchive(value);
	}

	public int getDefinitionMode() {
		return icExportContentDefinition().getDefinitionMode();
	}

	public void setDefinitionMode(int value) {
		icExportContentDefinition().setDefinitionMode(value);
	}

	public boolean groupsContains(String value) {
		// Each groups* call asks the chain for the list again; at layer 0 that is a new
		// TrackedList over the same groups field, so successive calls share one underlying list.
		return groupsLive().contains(value);
	}

	public String groupsGet(int index) {
		return groupsLive().get(index);
	}

	public String groupsSet(int index, String value) {
		return groupsLive().set(index, value);
	}

	/**
	 * Removes by position and returns the removed path; groupsRemove(String) removes by equality
	 * instead.
	 */
	public String groupsRemove(int index) {
		return groupsLive().remove(index);
	}

	public void groupsAdd(int index, String value) {
		groupsLive().add(index, value);
	}

	public int groupsSize() {
		return groupsLive().size();
	}

	public boolean groupsIsEmpty() {
		return groupsLive().isEmpty();
	}

	public void groupsAdd(String value) {
		groupsLive().add(value);
	}

	public void groupsClear() {
		groupsLive().clear();
	}

	public Iterator<String> groupsIterator() {
		return groupsLive().iterator();
	}

	public boolean groupsRemove(String value) {
		// Resolves to List.remove(Object): it removes the first equal entry and returns whether
		// one was present.
		return groupsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<String> groupsLive() {
		// The raw List is cast unchecked, so a non-String entry stored through setGroups fails
		// only when it is read as a String.
		return icExportContentDefinition().getGroups();
	}

	/**
	 * The properties of ExportContentDefinition in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base answers true to every call and Wrapper asks its next layer, so a false answer has
		 * to come from an overriding layer.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		String getName();

		void setName(String value);
		String getDirectory();

		void setDirectory(String value);
		String getDefaultDirectory();

		void setDefaultDirectory(String value);
		int getStatus();

		void setStatus(int value);
		long getUpdateFrom();

		void setUpdateFrom(long value);
		long getUpdateTo();

		void setUpdateTo(long value);
		boolean getExportArchive();

		void setExportArchive(boolean value);
		int getDefinitionMode();

		void setDefinitionMode(int value);
		/**
		 * A raw List, so layers pass the list on without its element type; groupsLive casts it
		 * back.
		 */
		List getGroups();

		void setGroups(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * The property methods cast and call next without a check, so they need a non-null next;
		 * only beforeAdd handles a null next, and then it answers true.
		 */
		public Wrapper(ExportContentDefinitionImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getName() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((ExportContentDefinitionImpl.Interceptor) next).setName(value);
		}
		public String getDirectory() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getDirectory();
		}

		public void setDirectory(String value) {
			((ExportContentDefinitionImpl.Interceptor) next).setDirectory(value);
		}
		public String getDefaultDirectory() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getDefaultDirectory();
		}

		public void setDefaultDirectory(String value) {
			((ExportContentDefinitionImpl.Interceptor) next).setDefaultDirectory(value);
		}
		public int getStatus() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getStatus();
		}

		public void setStatus(int value) {
			((ExportContentDefinitionImpl.Interceptor) next).setStatus(value);
		}
		public long getUpdateFrom() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getUpdateFrom();
		}

		public void setUpdateFrom(long value) {
			((ExportContentDefinitionImpl.Interceptor) next).setUpdateFrom(value);
		}
		public long getUpdateTo() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getUpdateTo();
		}

		public void setUpdateTo(long value) {
			((ExportContentDefinitionImpl.Interceptor) next).setUpdateTo(value);
		}
		public boolean getExportArchive() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getExportArchive();
		}

		public void setExportArchive(boolean value) {
			((ExportContentDefinitionImpl.Interceptor) next).setExportArchive(value);
		}
		public int getDefinitionMode() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getDefinitionMode();
		}

		public void setDefinitionMode(int value) {
			((ExportContentDefinitionImpl.Interceptor) next).setDefinitionMode(value);
		}
		public List getGroups() {
			return ((ExportContentDefinitionImpl.Interceptor) next).getGroups();
		}

		public void setGroups(List value) {
			((ExportContentDefinitionImpl.Interceptor) next).setGroups(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ExportContentDefinitionImpl root) {
			// No next layer and layer id 0 make this the end of the chain.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getName() {
			return ((ExportContentDefinitionImpl) root).name;
		}

		/**
		 * Writes the field and then marks member 0, the index of "name" in DAO_MEMBER_NAMES. The
		 * setters below follow the same pattern with ids 1 to 8 in that array's order.
		 */
		public void setName(String value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.name = value;
			self.markChanged(0);
		}

		public String getDirectory() {
			return ((ExportContentDefinitionImpl) root).directory;
		}

		public void setDirectory(String value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.directory = value;
			self.markChanged(1);
		}

		public String getDefaultDirectory() {
			return ((ExportContentDefinitionImpl) root).defaultDirectory;
		}

		public void setDefaultDirectory(String value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.defaultDirectory = value;
			self.markChanged(2);
		}

		public int getStatus() {
			return ((ExportContentDefinitionImpl) root).status;
		}

		public void setStatus(int value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.status = value;
			self.markChanged(3);
		}

		public long getUpdateFrom() {
			return ((ExportContentDefinitionImpl) root).updateFrom;
		}

		public void setUpdateFrom(long value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.updateFrom = value;
			self.markChanged(4);
		}

		public long getUpdateTo() {
			return ((ExportContentDefinitionImpl) root).updateTo;
		}

		public void setUpdateTo(long value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.updateTo = value;
			self.markChanged(5);
		}

		public boolean getExportArchive() {
			return ((ExportContentDefinitionImpl) root).exportArchive;
		}

		public void setExportArchive(boolean value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.exportArchive = value;
			self.markChanged(6);
		}

		public int getDefinitionMode() {
			return ((ExportContentDefinitionImpl) root).definitionMode;
		}

		public void setDefinitionMode(int value) {
			ExportContentDefinitionImpl self = (ExportContentDefinitionImpl) root;
			self.definitionMode = value;
			self.markChanged(7);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getGroups() {
			// Builds a new wrapper on every call and passes it a callback on this layer and member
			// id 8, the groups index used by markChanged. The groups field itself is not replaced.
			return new TrackedList(((ExportContentDefinitionImpl) root).groups, new InterceptorTrackingCallback(this), 8);
		}

		@SuppressWarnings("unchecked")
		public void setGroups(List value) {
			// Without this unwrap, a list taken from getGroups and passed back would leave a
			// TrackedList in the field, and the next getGroups would wrap it again. The list is
			// stored as given, not copied, so later changes made by the caller show in this
			// object.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ExportContentDefinitionImpl) root).groups = value == null ? new ArrayList<String>() : value;
			((ExportContentDefinitionImpl) root).markChanged(8);
		}
	}
}
