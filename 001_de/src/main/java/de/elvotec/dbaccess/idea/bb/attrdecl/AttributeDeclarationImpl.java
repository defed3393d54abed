package de.elvotec.dbaccess.idea.bb.attrdecl;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link AttributeDeclaration}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeDeclarationImpl extends PamObjectImpl implements AttributeDeclaration
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeDeclaration. */
	public static final int DAO_CLASS_ID = 46;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "projectName", "description", "entries"};

	/**
	 * Member ids follow DAO_MEMBER_NAMES: 0 and 1 are unnamed and 2 is the guid. projectName,
	 * description and entries are 3, 4 and 5, the ids Base passes to markChanged.
	 */
	protected String projectName;
	protected String description;
	/**
	 * Starts empty, and setEntries replaces null with an empty list, so the field is not null.
	 */
	protected List<AttributeDeclarationEntry> entries = new ArrayList<AttributeDeclarationEntry>();

	public AttributeDeclarationImpl() {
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

	private Interceptor icAttributeDeclaration() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * @return the guid, by which the declaration is locked (PamObjectURN)
	 */
	@Override
	public String getBindName() {
		return getGuidString();
	}

	public String getProjectName() {
		return icAttributeDeclaration().getProjectName();
	}

	public void setProjectName(String value) {
		icAttributeDeclaration().setProjectName(value);
	}

	public String getDescription() {
		return icAttributeDeclaration().getDescription();
	}

	public void setDescription(String value) {
		icAttributeDeclaration().setDescription(value);
	}

	public boolean entriesContains(AttributeDeclarationEntry value) {
		// Every list operation goes through entriesLive, so changes pass the interceptor chain
		// instead of touching the field directly.
		return entriesLive().contains(value);
	}

	public AttributeDeclarationEntry entriesGet(int index) {
		return entriesLive().get(index);
	}

	public AttributeDeclarationEntry entriesSet(int index, AttributeDeclarationEntry value) {
		return entriesLive().set(index, value);
	}

	public AttributeDeclarationEntry entriesRemove(int index) {
		return entriesLive().remove(index);
	}

	public void entriesAdd(int index, AttributeDeclarationEntry value) {
		entriesLive().add(index, value);
	}

	public int entriesSize() {
		return entriesLive().size();
	}

	public boolean entriesIsEmpty() {
		return entriesLive().isEmpty();
	}

	public void entriesAdd(AttributeDeclarationEntry value) {
		entriesLive().add(value);
	}

	public void entriesClear() {
		entriesLive().clear();
	}

	public Iterator<AttributeDeclarationEntry> entriesIterator() {
		return entriesLive().iterator();
	}

	public boolean entriesRemove(AttributeDeclarationEntry value) {
		return entriesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<AttributeDeclarationEntry> entriesLive() {
		// Asks the top interceptor on each call, so the list reflects the layers present at that
		// moment.
		return icAttributeDeclaration().getEntries();
	}

	/**
	 * The properties of AttributeDeclaration in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getProjectName();

		void setProjectName(String value);
		String getDescription();

		void setDescription(String value);
		/**
		 * Entries travel as raw lists at this level; entriesLive casts them to entry lists.
		 */
		List getEntries();

		void setEntries(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		public Wrapper(AttributeDeclarationImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getProjectName() {
			return ((AttributeDeclarationImpl.Interceptor) next).getProjectName();
		}

		public void setProjectName(String value) {
			((AttributeDeclarationImpl.Interceptor) next).setProjectName(value);
		}
		public String getDescription() {
			return ((AttributeDeclarationImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((AttributeDeclarationImpl.Interceptor) next).setDescription(value);
		}
		public List getEntries() {
			return ((AttributeDeclarationImpl.Interceptor) next).getEntries();
		}

		public void setEntries(List value) {
			((AttributeDeclarationImpl.Interceptor) next).setEntries(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		protected Base(AttributeDeclarationImpl root) {
			super(root);
		}

		public String getProjectName() {
			return ((AttributeDeclarationImpl) root).projectName;
		}

		public void setProjectName(String value) {
			AttributeDeclarationImpl self = (AttributeDeclarationImpl) root;
			self.projectName = value;
			self.markChanged(3);
		}

		public String getDescription() {
			return ((AttributeDeclarationImpl) root).description;
		}

		public void setDescription(String value) {
			AttributeDeclarationImpl self = (AttributeDeclarationImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getEntries() {
			// Each call wraps the stored list anew, tagged with member id 5 and a tracking
			// callback on this layer.
			return new TrackedList(((AttributeDeclarationImpl) root).entries, new InterceptorTrackingCallback(this), 5);
		}

		@SuppressWarnings("unchecked")
		public void setEntries(List value) {
			// Unwraps a tracked list so the field holds the plain list. This keeps wrappers from
			// nesting across a get and a set.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((AttributeDeclarationImpl) root).entries = value == null ? new ArrayList<AttributeDeclarationEntry>() : value;
			((AttributeDeclarationImpl) root).markChanged(5);
		}
	}
}
