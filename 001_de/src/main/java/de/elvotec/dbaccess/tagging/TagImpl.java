/*
 * Keeps one tag's properties in protected fields: a long id, name, project, author, description,
 * an int type, weight, last-change time, an int isIndexedRubric and a list of rubric tags. Every
 * public accessor goes through the interceptor chain, which ends at Base. Base writes the fields
 * and marks each written member in changedFields by its index in DAO_MEMBER_NAMES. TagBao fills
 * type with a TagType ordinal and sets lastChange on creation, and TagAggregationURN builds part
 * of its id from getProject() and getName(). acceptVisitor chooses a visit method by reflection
 * over the implemented interfaces.
 */
package de.elvotec.dbaccess.tagging;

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
 * Field-backed implementation of {@link Tag}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagImpl extends DAOBase implements Tag
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Tag. */
	public static final int DAO_CLASS_ID = 114;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"name", "id", "project", "author", "description", "type", "weight", "lastChange", "isIndexedRubric", "rubrics"};

	/**
	 * Only Base accesses these fields in this class. The declaration order differs from
	 * DAO_MEMBER_NAMES, where name is member 0 and id member 1, and markChanged records the member
	 * index, not the declaration order.
	 */
	protected long id;
	protected String name;
	protected String project;
	protected String author;
	protected String description;
	protected int type;
	protected int weight;
	protected long lastChange;
	protected int isIndexedRubric;
	/**
	 * Initialised empty; Base.setRubrics swaps a null argument for a new empty list.
	 */
	protected List<Tag> rubrics = new ArrayList<Tag>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public TagImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Base is the layer-0 end of this object's chain: its next layer is null.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Every accessor of this class goes through this cast, so each layer of the chain must
	 * implement TagImpl.Interceptor.
	 */
	private Interceptor icTag() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// For TagImpl the first interface checked is Tag, i.e. a public visitTag(Tag) on the
		// visitor's class; getInterfaces lists only directly declared interfaces, so
		// superinterfaces of Tag are not tried by this loop.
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
					// Unchecked exceptions from the visitor pass through unchanged; anything else
					// is wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Fallback when no directly declared interface in the class hierarchy matched a visit
		// method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Callers get the live array, not a copy, until markChanged replaces it with a larger one.
		return changedFields;
	}

	/**
	 * Example: setRubrics passes 9, so word 0 gets bit 9 (value 512); ids 0 to 127 fit the initial
	 * two words without growth.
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

	public long getId() {
		return icTag().getId();
	}

	public void setId(long value) {
		icTag().setId(value);
	}

	public String getName() {
		return icTag().getName();
	}

	public void setName(String value) {
		icTag().setName(value);
	}

	public String getProject() {
		return icTag().getProject();
	}

	public void setProject(String value) {
		icTag().setProject(value);
	}

	public String getAuthor() {
		return icTag().getAuthor();
	}

	public void setAuthor(String value) {
		icTag().setAuthor(value);
	}

	public String getDescription() {
		return icTag().getDescription();
	}

	public void setDescription(String value) {
		icTag().setDescription(value);
	}

	public int getType() {
		// Holds the TagType ordinal stored by TagBao.setType, 0 when the type was null;
		// TagBao.getType maps values outside 0 to length-1 back to null.
		return icTag().getType();
	}

	public void setType(int value) {
		icTag().setType(value);
	}

	public int getWeight() {
		return icTag().getWeight();
	}

	public void setWeight(int value) {
		icTag().setWeight(value);
	}

	public long getLastChange() {
		return icTag().getLastChange();
	}

	public void setLastChange(long value) {
		// TagBao.newTag sets this to System.currentTimeMillis() when it creates a tag.
		icTag().setLastChange(value);
	}

	public int getIsIndexedRubric() {
		return icTag().getIsIndexedRubric();
	}

	public void setIsIndexedRubric(int value) {
		icTag().setIsIndexedRubric(value);
	}

	/**
	 * Each rubrics method obtains a new view from the chain; TagBao.rubrics copies the elements
	 * into a separate ArrayList through rubricsIterator.
	 */
	public boolean rubricsContains(Tag value) {
		return rubricsLive().contains(value);
	}

	public Tag rubricsGet(int index) {
		return rubricsLive().get(index);
	}

	public Tag rubricsSet(int index, Tag value) {
		return rubricsLive().set(index, value);
	}

	public Tag rubricsRemove(int index) {
		return rubricsLive().remove(index);
	}

	public void rubricsAdd(int index, Tag value) {
		rubricsLive().add(index, value);
	}

	public int rubricsSize() {
		return rubricsLive().size();
	}

	public boolean rubricsIsEmpty() {
		return rubricsLive().isEmpty();
	}

	public void rubricsAdd(Tag value) {
		rubricsLive().add(value);
	}

	public void rubricsClear() {
		rubricsLive().clear();
	}

	public Iterator<Tag> rubricsIterator() {
		return rubricsLive().iterator();
	}

	public boolean rubricsRemove(Tag value) {
		return rubricsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<Tag> rubricsLive() {
		// Unchecked cast: the Interceptor declares a raw List, which Base builds around the
		// List<Tag> field.
		return icTag().getRubrics();
	}

	/**
	 * The properties of Tag in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base always permits the add, and a Wrapper with no lower layer permits it too.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		long getId();

		void setId(long value);
		String getName();

		void setName(String value);
		String getProject();

		void setProject(String value);
		String getAuthor();

		void setAuthor(String value);
		String getDescription();

		void setDescription(String value);
		int getType();

		void setType(int value);
		int getWeight();

		void setWeight(int value);
		long getLastChange();

		void setLastChange(long value);
		int getIsIndexedRubric();

		void setIsIndexedRubric(int value);
		/**
		 * Base answers with a TrackedList tagged with member id 9.
		 */
		List getRubrics();

		void setRubrics(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * The forwarding property calls cast next without a null check; only beforeAdd handles a
		 * missing lower layer.
		 */
		public Wrapper(TagImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public long getId() {
			return ((TagImpl.Interceptor) next).getId();
		}

		public void setId(long value) {
			((TagImpl.Interceptor) next).setId(value);
		}
		public String getName() {
			return ((TagImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((TagImpl.Interceptor) next).setName(value);
		}
		public String getProject() {
			return ((TagImpl.Interceptor) next).getProject();
		}

		public void setProject(String value) {
			((TagImpl.Interceptor) next).setProject(value);
		}
		public String getAuthor() {
			return ((TagImpl.Interceptor) next).getAuthor();
		}

		public void setAuthor(String value) {
			((TagImpl.Interceptor) next).setAuthor(value);
		}
		public String getDescription() {
			return ((TagImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((TagImpl.Interceptor) next).setDescription(value);
		}
		public int getType() {
			return ((TagImpl.Interceptor) next).getType();
		}

		public void setType(int value) {
			((TagImpl.Interceptor) next).setType(value);
		}
		public int getWeight() {
			return ((TagImpl.Interceptor) next).getWeight();
		}

		public void setWeight(int value) {
			((TagImpl.Interceptor) next).setWeight(value);
		}
		public long getLastChange() {
			return ((TagImpl.Interceptor) next).getLastChange();
		}

		public void setLastChange(long value) {
			((TagImpl.Interceptor) next).setLastChange(value);
		}
		public int getIsIndexedRubric() {
			return ((TagImpl.Interceptor) next).getIsIndexedRubric();
		}

		public void setIsIndexedRubric(int value) {
			((TagImpl.Interceptor) next).setIsIndexedRubric(value);
		}
		public List getRubrics() {
			return ((TagImpl.Interceptor) next).getRubrics();
		}

		public void setRubrics(List value) {
			((TagImpl.Interceptor) next).setRubrics(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(TagImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public long getId() {
			return ((TagImpl) root).id;
		}

		public void setId(long value) {
			TagImpl self = (TagImpl) root;
			self.id = value;
			// id is member 1 in DAO_MEMBER_NAMES although it is declared first among the fields.
			self.markChanged(1);
		}

		public String getName() {
			return ((TagImpl) root).name;
		}

		public void setName(String value) {
			TagImpl self = (TagImpl) root;
			self.name = value;
			// name is member 0, so this sets the lowest bit of word 0.
			self.markChanged(0);
		}

		public String getProject() {
			return ((TagImpl) root).project;
		}

		public void setProject(String value) {
			TagImpl self = (TagImpl) root;
			self.project = value;
			self.markChanged(2);
		}

		public String getAuthor() {
			return ((TagImpl) root).author;
		}

		public void setAuthor(String value) {
			TagImpl self = (TagImpl) root;
			self.author = value;
			self.markChanged(3);
		}

		public String getDescription() {
			return ((TagImpl) root).description;
		}

		public void setDescription(String value) {
			TagImpl self = (TagImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public int getType() {
			return ((TagImpl) root).type;
		}

		public void setType(int value) {
			TagImpl self = (TagImpl) root;
			self.type = value;
			// No range check here; TagBao.getType turns an out-of-range value into null when it
			// reads it.
			self.markChanged(5);
		}

		public int getWeight() {
			return ((TagImpl) root).weight;
		}

		public void setWeight(int value) {
			TagImpl self = (TagImpl) root;
			self.weight = value;
			self.markChanged(6);
		}

		public long getLastChange() {
			return ((TagImpl) root).lastChange;
		}

		public void setLastChange(long value) {
			TagImpl self = (TagImpl) root;
			self.lastChange = value;
			self.markChanged(7);
		}

		public int getIsIndexedRubric() {
			return ((TagImpl) root).isIndexedRubric;
		}

		public void setIsIndexedRubric(int value) {
			TagImpl self = (TagImpl) root;
			self.isIndexedRubric = value;
			self.markChanged(8);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getRubrics() {
			// Built anew on each call around the field's list, with a callback on this layer and
			// member id 9, the index of rubrics.
			return new TrackedList(((TagImpl) root).rubrics, new InterceptorTrackingCallback(this), 9);
		}

		@SuppressWarnings("unchecked")
		public void setRubrics(List value) {
			if (value instanceof TrackedList) {
				// Storing the wrapped list keeps a list taken from getRubrics and set back from
				// ending up in the field as a wrapper.
				value = ((TrackedList) value).getWrapped();
			}
			((TagImpl) root).rubrics = value == null ? new ArrayList<Tag>() : value;
			((TagImpl) root).markChanged(9);
		}
	}
}
