/*
 * Stores an import task's properties and its list of content import definitions, and routes every
 * read and write through an interceptor chain. Each public accessor gets the top of the chain from
 * icImportTask() and calls the matching Interceptor method. Wrapper layers forward each call to
 * the next layer, and the layer-0 Base reads or writes the root object's fields and records the
 * member id with markChanged. An Attribute crosses the chain as its AttributeImpl.Interceptor and
 * is turned back into the root object at both ends. The definitions list is handed out wrapped in
 * a new TrackedList that carries a callback on Base.
 */
package de.elvotec.dbaccess.idea.importcis;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.event.api.EventContext;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link ImportTask}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ImportTaskImpl extends PamObjectImpl implements ImportTask
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ImportTask. */
	public static final int DAO_CLASS_ID = 70;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "taskID", "description", "method", "basisDirectory", "versionComment", "eventDeclarations", "processQueuedAt", "taskActive", "contentDynamentFlag", "definitions"};

	/**
	 * Within this class only Base touches these fields, through its root reference. Each field's
	 * member id is its index in DAO_MEMBER_NAMES, running from taskID at 3 to definitions at 12.
	 */
	protected String taskID;
	protected String description;
	protected String method;
	protected String basisDirectory;
	protected String versionComment;
	/**
	 * The field holds the root Attribute object, and Base.getEventDeclarations produces its
	 * interceptor form on each read.
	 */
	protected Attribute eventDeclarations;
	protected long processQueuedAt;
	protected boolean taskActive;
	protected boolean contentDynamentFlag;
	/**
	 * This starts as an empty ArrayList, and setDefinitions replaces null with a new empty list,
	 * so the code here never finds it null.
	 */
	protected List<ContentImportDefinition> definitions = new ArrayList<ContentImportDefinition>();

	public ImportTaskImpl() {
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

	/**
	 * The object's current interceptor is cast to this type's Interceptor, so a chain top that
	 * does not implement it makes every accessor fail with ClassCastException.
	 */
	private Interceptor icImportTask() {
		return (Interceptor) getInterceptor();
	}

	public String getTaskID() {
		return icImportTask().getTaskID();
	}

	public void setTaskID(String value) {
		icImportTask().setTaskID(value);
	}

	public String getDescription() {
		return icImportTask().getDescription();
	}

	public void setDescription(String value) {
		icImportTask().setDescription(value);
	}

	public String getMethod() {
		return icImportTask().getMethod();
	}

	public void setMethod(String value) {
		icImportTask().setMethod(value);
	}

	public String getBasisDirectory() {
		return icImportTask().getBasisDirectory();
	}

	public void setBasisDirectory(String value) {
		icImportTask().setBasisDirectory(value);
	}

	public String getVersionComment() {
		return icImportTask().getVersionComment();
	}

	public void setVersionComment(String value) {
		icImportTask().setVersionComment(value);
	}

	public Attribute getEventDeclarations() {
		// The chain returns an AttributeImpl.Interceptor, and DAOBase.getRoot maps it back to the
		// Attribute it belongs to, so callers get the Attribute rather than its interceptor.
		return (Attribute) DAOBase.getRoot(icImportTask().getEventDeclarations());
	}

	public void setEventDeclarations(Attribute value) {
		// The Attribute is turned into its interceptor before it enters the chain. A null value is
		// passed on as null, and getInterceptor is not called for it.
		icImportTask().setEventDeclarations(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public long getProcessQueuedAt() {
		return icImportTask().getProcessQueuedAt();
	}

	public void setProcessQueuedAt(long value) {
		icImportTask().setProcessQueuedAt(value);
	}

	public boolean getTaskActive() {
		return icImportTask().getTaskActive();
	}

	public void setTaskActive(boolean value) {
		icImportTask().setTaskActive(value);
	}

	public boolean getContentDynamentFlag() {
		return icImportTask().getContentDynamentFlag();
	}

	public void setContentDynamentFlag(boolean value) {
		icImportTask().setContentDynamentFlag(value);
	}

	/**
	 * All definitions* methods work on the list returned by definitionsLive. Each call therefore
	 * goes down the chain, and at Base it gets a new TrackedList around the same field list.
	 */
	public boolean definitionsContains(ContentImportDefinition value) {
		return definitionsLive().contains(value);
	}

	public ContentImportDefinition definitionsGet(int index) {
		return definitionsLive().get(index);
	}

	public ContentImportDefinition definitionsSet(int index, ContentImportDefinition value) {
		return definitionsLive().set(index, value);
	}

	/**
	 * This removes by position and returns the removed element. The overload at the end removes by
	 * value and returns a boolean instead.
	 */
	public ContentImportDefinition definitionsRemove(int index) {
		return definitionsLive().remove(index);
	}

	public void definitionsAdd(int index, ContentImportDefinition value) {
		definitionsLive().add(index, value);
	}

	public int definitionsSize() {
		return definitionsLive().size();
	}

	public boolean definitionsIsEmpty() {
		return definitionsLive().isEmpty();
	}

	public void definitionsAdd(ContentImportDefinition value) {
		definitionsLive().add(value);
	}

	public void definitionsClear() {
		definitionsLive().clear();
	}

	public Iterator<ContentImportDefinition> definitionsIterator() {
		return definitionsLive().iterator();
	}

	public boolean definitionsRemove(ContentImportDefinition value) {
		return definitionsLive().remove(value);
	}

	/**
	 * The interceptor declares a raw List, so the typed view rests on an unchecked conversion. An
	 * element of another type would only fail later, when it is read as a ContentImportDefinition.
	 */
	@SuppressWarnings("unchecked")
	private List<ContentImportDefinition> definitionsLive() {
		return icImportTask().getDefinitions();
	}

	/**
	 * The bind name is the task id, so two tasks with the same id share a bind name, and a null id
	 * gives a null name.
	 */
	@Override
	public String getBindName() {
		return getTaskID();
	}

	/**
	 * Creating the context is left to the ImportTaskExtension returned by
	 * BAO.ImportTask().getExtension(). If that extension is null, this call fails with
	 * NullPointerException.
	 */
	public EventContext getEventContext() {
		return BAO.ImportTask().getExtension().createEventContext(this);
	}

	/**
	 * String concatenation is used, so taskID "T1" gives "ImportTask T1" and a null taskID gives
	 * "ImportTask null".
	 */
	public String getEventObjectName() {
		return "ImportTask " + getTaskID();
	}

	/**
	 * The properties of ImportTask in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getTaskID();

		void setTaskID(String value);
		String getDescription();

		void setDescription(String value);
		String getMethod();

		void setMethod(String value);
		String getBasisDirectory();

		void setBasisDirectory(String value);
		String getVersionComment();

		void setVersionComment(String value);
		/**
		 * Unlike the public accessors, these take and return the attribute's
		 * AttributeImpl.Interceptor, and getDefinitions and setDefinitions use raw lists.
		 */
		AttributeImpl.Interceptor getEventDeclarations();

		void setEventDeclarations(AttributeImpl.Interceptor value);
		long getProcessQueuedAt();

		void setProcessQueuedAt(long value);
		boolean getTaskActive();

		void setTaskActive(boolean value);
		boolean getContentDynamentFlag();

		void setContentDynamentFlag(boolean value);
		List getDefinitions();

		void setDefinitions(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * Every forwarding method below casts next to ImportTaskImpl.Interceptor, so the layer
		 * passed as next must implement that interface.
		 */
		public Wrapper(ImportTaskImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getTaskID() {
			return ((ImportTaskImpl.Interceptor) next).getTaskID();
		}

		public void setTaskID(String value) {
			((ImportTaskImpl.Interceptor) next).setTaskID(value);
		}
		public String getDescription() {
			return ((ImportTaskImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((ImportTaskImpl.Interceptor) next).setDescription(value);
		}
		public String getMethod() {
			return ((ImportTaskImpl.Interceptor) next).getMethod();
		}

		public void setMethod(String value) {
			((ImportTaskImpl.Interceptor) next).setMethod(value);
		}
		public String getBasisDirectory() {
			return ((ImportTaskImpl.Interceptor) next).getBasisDirectory();
		}

		public void setBasisDirectory(String value) {
			((ImportTaskImpl.Interceptor) next).setBasisDirectory(value);
		}
		public String getVersionComment() {
			return ((ImportTaskImpl.Interceptor) next).getVersionComment();
		}

		public void setVersionComment(String value) {
			((ImportTaskImpl.Interceptor) next).setVersionComment(value);
		}
		public AttributeImpl.Interceptor getEventDeclarations() {
			return ((ImportTaskImpl.Interceptor) next).getEventDeclarations();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			((ImportTaskImpl.Interceptor) next).setEventDeclarations(value);
		}
		public long getProcessQueuedAt() {
			return ((ImportTaskImpl.Interceptor) next).getProcessQueuedAt();
		}

		public void setProcessQueuedAt(long value) {
			((ImportTaskImpl.Interceptor) next).setProcessQueuedAt(value);
		}
		public boolean getTaskActive() {
			return ((ImportTaskImpl.Interceptor) next).getTaskActive();
		}

		public void setTaskActive(boolean value) {
			((ImportTaskImpl.Interceptor) next).setTaskActive(value);
		}
		public boolean getContentDynamentFlag() {
			return ((ImportTaskImpl.Interceptor) next).getContentDynamentFlag();
		}

		public void setContentDynamentFlag(boolean value) {
			((ImportTaskImpl.Interceptor) next).setContentDynamentFlag(value);
		}
		public List getDefinitions() {
			return ((ImportTaskImpl.Interceptor) next).getDefinitions();
		}

		public void setDefinitions(List value) {
			((ImportTaskImpl.Interceptor) next).setDefinitions(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		protected Base(ImportTaskImpl root) {
			super(root);
		}

		public String getTaskID() {
			return ((ImportTaskImpl) root).taskID;
		}

		public void setTaskID(String value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.taskID = value;
			// The field is written first and then member id 3 is recorded, which is the index of
			// "taskID" in DAO_MEMBER_NAMES. The setters below follow the same pattern with ids 4
			// to 11.
			self.markChanged(3);
		}

		public String getDescription() {
			return ((ImportTaskImpl) root).description;
		}

		public void setDescription(String value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public String getMethod() {
			return ((ImportTaskImpl) root).method;
		}

		public void setMethod(String value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.method = value;
			self.markChanged(5);
		}

		public String getBasisDirectory() {
			return ((ImportTaskImpl) root).basisDirectory;
		}

		public void setBasisDirectory(String value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.basisDirectory = value;
			self.markChanged(6);
		}

		public String getVersionComment() {
			return ((ImportTaskImpl) root).versionComment;
		}

		public void setVersionComment(String value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.versionComment = value;
			self.markChanged(7);
		}

		public AttributeImpl.Interceptor getEventDeclarations() {
			// The field holds the Attribute itself, but its interceptor is what travels up the
			// chain, and null stays null.
			Attribute value = ((ImportTaskImpl) root).eventDeclarations;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			// The incoming interceptor is mapped back to its root Attribute, because the field
			// stores objects and not interceptors.
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.eventDeclarations = newValue;
			self.markChanged(8);
		}

		public long getProcessQueuedAt() {
			return ((ImportTaskImpl) root).processQueuedAt;
		}

		public void setProcessQueuedAt(long value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.processQueuedAt = value;
			self.markChanged(9);
		}

		public boolean getTaskActive() {
			return ((ImportTaskImpl) root).taskActive;
		}

		public void setTaskActive(boolean value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.taskActive = value;
			self.markChanged(10);
		}

		public boolean getContentDynamentFlag() {
			return ((ImportTaskImpl) root).contentDynamentFlag;
		}

		public void setContentDynamentFlag(boolean value) {
			ImportTaskImpl self = (ImportTaskImpl) root;
			self.contentDynamentFlag = value;
			self.markChanged(11);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getDefinitions() {
			// Each call returns a new TrackedList around the field list itself, not a copy. It
			// passes a callback on this Base layer and 12, the index of "definitions" in
			// DAO_MEMBER_NAMES. Because of this, every definitions* call such as definitionsSize
			// builds a fresh wrapper.
			return new TrackedList(((ImportTaskImpl) root).definitions, new InterceptorTrackingCallback(this), 12);
		}

		@SuppressWarnings("unchecked")
		public void setDefinitions(List value) {
			if (value instanceof TrackedList) {
				// A TrackedList, such as one taken from getDefinitions, is unwrapped so that the
				// field holds the plain list. Without this, wrappers would nest after a get
				// followed by a set.
				value = ((TrackedList) value).getWrapped();
			}
			((ImportTaskImpl) root).definitions = value == null ? new ArrayList<ContentImportDefinition>() : value;
			((ImportTaskImpl) root).markChanged(12);
		}
	}
}
