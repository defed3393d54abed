/*
 * Keeps one tag assignment's properties in protected fields, but serves every public getter,
 * setter and statistics-list method through the interceptor returned by getInterceptor(). That
 * interceptor is a chain of Wrapper layers forwarding call by call down to Base, the layer-0
 * interceptor made by createBaseInterceptor(). Base alone touches the fields, and each of its
 * setters records the written member in changedFields under the member's index in
 * DAO_MEMBER_NAMES. References to Tag and TagTarget cross the chain as those objects' interceptors
 * and are turned back into objects with DAOBase.getRoot. acceptVisitor picks a visitor method by
 * reflection from the interfaces this object implements.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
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
 * Field-backed implementation of {@link TagAssignment}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagAssignmentImpl extends DAOBase implements TagAssignment
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of TagAssignment. */
	public static final int DAO_CLASS_ID = 8;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"taggingConfiguration", "taggingConfigurationProject", "assigningUser", "assignmentTime", "weight", "uniquenessExprValue", "tag", "tagAssignmentStatistics", "tagTarget"};

	/**
	 * Within this class only Base reads and writes these fields; the public accessors never touch
	 * them directly, so every layer placed above Base sees each access.
	 */
	protected Tag tag;
	protected TagTarget tagTarget;
	protected String assigningUser;
	protected long assignmentTime;
	protected int weight;
	protected String uniquenessExprValue;
	protected String taggingConfiguration;
	protected String taggingConfigurationProject;
	/**
	 * Starts empty; Base.setTagAssignmentStatistics replaces a null argument with a new empty
	 * list.
	 */
	protected List<TagAssignmentStatistics> tagAssignmentStatistics = new ArrayList<TagAssignmentStatistics>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public TagAssignmentImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the bottom layer of the chain; Base passes null as its next layer and 0 as its
	 * layer id, so it ends every stack of Wrapper layers.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * The cast assumes every layer in the chain, Wrapper subclasses and Base alike, implements
	 * this class's Interceptor; a layer that does not fails with ClassCastException on the first
	 * property access.
	 */
	private Interceptor icTagAssignment() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object; getInterfaces() returns
		// only the interfaces each class declares directly, so for this class the first try is
		// visitTagAssignment(TagAssignment).
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only a public method whose single parameter type is exactly
					// this interface, so a visit method declared for a subtype or supertype is not
					// matched here.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					// The first match wins and its result is returned; later interfaces and
					// superclasses are not tried.
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions thrown inside the visit method are rethrown unchanged;
					// checked exceptions and errors come out wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no interface of any class in the hierarchy had a matching visit
		// method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, so a caller sees later marks; after markChanged grows the
		// array, a reference returned earlier no longer follows it.
		return changedFields;
	}

	/**
	 * Example: member id 7 gives word 0 and sets bit 7; an id of 130 would give word 2, so the
	 * two-word array is first grown to three words with the old bits copied over.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// In this class bits are only set, never cleared, and the setters call this whether or not
		// the new value differs from the old one.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public Tag getTag() {
		// The chain yields the Tag's interceptor; DAOBase.getRoot turns it back into the Tag
		// object that owns it.
		return (Tag) DAOBase.getRoot(icTagAssignment().getTag());
	}

	public void setTag(Tag value) {
		// Null stays null; otherwise the Tag's interceptor is passed down, and Base converts it
		// back with getRoot before storing it.
		icTagAssignment().setTag(value == null ? null : (TagImpl.Interceptor) value.getInterceptor());
	}

	public TagTarget getTagTarget() {
		return (TagTarget) DAOBase.getRoot(icTagAssignment().getTagTarget());
	}

	public void setTagTarget(TagTarget value) {
		icTagAssignment().setTagTarget(value == null ? null : (TagTargetImpl.Interceptor) value.getInterceptor());
	}

	public String getAssigningUser() {
		return icTagAssignment().getAssigningUser();
	}

	public void setAssigningUser(String value) {
		icTagAssignment().setAssigningUser(value);
	}

	public long getAssignmentTime() {
		return icTagAssignment().getAssignmentTime();
	}

	public void setAssignmentTime(long value) {
		icTagAssignment().setAssignmentTime(value);
	}

	public int getWeight() {
		return icTagAssignment().getWeight();
	}

	public void setWeight(int value) {
		icTagAssignment().setWeight(value);
	}

	public String getUniquenessExprValue() {
		return icTagAssignment().getUniquenessExprValue();
	}

	public void setUniquenessExprValue(String value) {
		icTagAssignment().setUniquenessExprValue(value);
	}

	public String getTaggingConfiguration() {
		return icTagAssignment().getTaggingConfiguration();
	}

	public void setTaggingConfiguration(String value) {
		icTagAssignment().setTaggingConfiguration(value);
	}

	public String getTaggingConfigurationProject() {
		return icTagAssignment().getTaggingConfigurationProject();
	}

	public void setTaggingConfigurationProject(String value) {
		icTagAssignment().setTaggingConfigurationProject(value);
	}

	public boolean tagAssignmentStatisticsContains(TagAssignmentStatistics value) {
		// Each statistics method asks the chain for a new list view on every call, so an iterator
		// from tagAssignmentStatisticsIterator belongs to its own view, not to one shared with
		// later calls.
		return tagAssignmentStatisticsLive().contains(value);
	}

	public TagAssignmentStatistics tagAssignmentStatisticsGet(int index) {
		return tagAssignmentStatisticsLive().get(index);
	}

	public TagAssignmentStatistics tagAssignmentStatisticsSet(int index, TagAssignmentStatistics value) {
		return tagAssignmentStatisticsLive().set(index, value);
	}

	public TagAssignmentStatistics tagAssignmentStatisticsRemove(int index) {
		return tagAssignmentStatisticsLive().remove(index);
	}

	public void tagAssignmentStatisticsAdd(int index, TagAssignmentStatistics value) {
		tagAssignmentStatisticsLive().add(index, value);
	}

	public int tagAssignmentStatisticsSize() {
		return tagAssignmentStatisticsLive().size();
	}

	public boolean tagAssignmentStatisticsIsEmpty() {
		return tagAssignmentStatisticsLive().isEmpty();
	}

	public void tagAssignmentStatisticsAdd(TagAssignmentStatistics value) {
		tagAssignmentStatisticsLive().add(value);
	}

	public void tagAssignmentStatisticsClear() {
		tagAssignmentStatisticsLive().clear();
	}

	public Iterator<TagAssignmentStatistics> tagAssignmentStatisticsIterator() {
		return tagAssignmentStatisticsLive().iterator();
	}

	public boolean tagAssignmentStatisticsRemove(TagAssignmentStatistics value) {
		return tagAssignmentStatisticsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<TagAssignmentStatistics> tagAssignmentStatisticsLive() {
		// Unchecked cast: Interceptor declares a raw List, which Base builds around the
		// List<TagAssignmentStatistics> field.
		return icTagAssignment().getTagAssignmentStatistics();
	}

	/**
	 * The properties of TagAssignment in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Wrapper forwards this question down the chain and Base always answers true, so only a
		 * layer above Base can refuse an add.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		TagImpl.Interceptor getTag();

		void setTag(TagImpl.Interceptor value);
		TagTargetImpl.Interceptor getTagTarget();

		void setTagTarget(TagTargetImpl.Interceptor value);
		String getAssigningUser();

		void setAssigningUser(String value);
		long getAssignmentTime();

		void setAssignmentTime(long value);
		int getWeight();

		void setWeight(int value);
		String getUniquenessExprValue();

		void setUniquenessExprValue(String value);
		String getTaggingConfiguration();

		void setTaggingConfiguration(String value);
		String getTaggingConfigurationProject();

		void setTaggingConfigurationProject(String value);
		/**
		 * Raw List: Base returns a TrackedList over the field's list, tagged with member id 7.
		 */
		List getTagAssignmentStatistics();

		void setTagAssignmentStatistics(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below, which every forwarding method casts to this Interceptor;
		 * layerId numbers the layer, with Base using 0.
		 */
		public Wrapper(TagAssignmentImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// A Wrapper with no layer below allows the add; otherwise the lower layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public TagImpl.Interceptor getTag() {
			// Unlike beforeAdd, each property call here needs a non-null next layer.
			return ((TagAssignmentImpl.Interceptor) next).getTag();
		}

		public void setTag(TagImpl.Interceptor value) {
			((TagAssignmentImpl.Interceptor) next).setTag(value);
		}
		public TagTargetImpl.Interceptor getTagTarget() {
			return ((TagAssignmentImpl.Interceptor) next).getTagTarget();
		}

		public void setTagTarget(TagTargetImpl.Interceptor value) {
			((TagAssignmentImpl.Interceptor) next).setTagTarget(value);
		}
		public String getAssigningUser() {
			return ((TagAssignmentImpl.Interceptor) next).getAssigningUser();
		}

		public void setAssigningUser(String value) {
			((TagAssignmentImpl.Interceptor) next).setAssigningUser(value);
		}
		public long getAssignmentTime() {
			return ((TagAssignmentImpl.Interceptor) next).getAssignmentTime();
		}

		public void setAssignmentTime(long value) {
			((TagAssignmentImpl.Interceptor) next).setAssignmentTime(value);
		}
		public int getWeight() {
			return ((TagAssignmentImpl.Interceptor) next).getWeight();
		}

		public void setWeight(int value) {
			((TagAssignmentImpl.Interceptor) next).setWeight(value);
		}
		public String getUniquenessExprValue() {
			return ((TagAssignmentImpl.Interceptor) next).getUniquenessExprValue();
		}

		public void setUniquenessExprValue(String value) {
			((TagAssignmentImpl.Interceptor) next).setUniquenessExprValue(value);
		}
		public String getTaggingConfiguration() {
			return ((TagAssignmentImpl.Interceptor) next).getTaggingConfiguration();
		}

		public void setTaggingConfiguration(String value) {
			((TagAssignmentImpl.Interceptor) next).setTaggingConfiguration(value);
		}
		public String getTaggingConfigurationProject() {
			return ((TagAssignmentImpl.Interceptor) next).getTaggingConfigurationProject();
		}

		public void setTaggingConfigurationProject(String value) {
			((TagAssignmentImpl.Interceptor) next).setTaggingConfigurationProject(value);
		}
		public List getTagAssignmentStatistics() {
			return ((TagAssignmentImpl.Interceptor) next).getTagAssignmentStatistics();
		}

		public void setTagAssignmentStatistics(List value) {
			((TagAssignmentImpl.Interceptor) next).setTagAssignmentStatistics(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(TagAssignmentImpl root) {
			// No next layer and layer id 0 mark Base as the end of the chain.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public TagImpl.Interceptor getTag() {
			// Reads the field directly and hands back the Tag's interceptor so upper layers work
			// in interceptor form; a null field gives null.
			Tag value = ((TagAssignmentImpl) root).tag;
			return value == null ? null : (TagImpl.Interceptor) value.getInterceptor();
		}

		public void setTag(TagImpl.Interceptor value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			Tag newValue = (Tag) DAOBase.getRoot(value);
			self.tag = newValue;
			// 6 is the index of "tag" in DAO_MEMBER_NAMES; the other setters use their own indexes
			// the same way, e.g. tagTarget 8 and assigningUser 2.
			self.markChanged(6);
		}

		public TagTargetImpl.Interceptor getTagTarget() {
			TagTarget value = ((TagAssignmentImpl) root).tagTarget;
			return value == null ? null : (TagTargetImpl.Interceptor) value.getInterceptor();
		}

		public void setTagTarget(TagTargetImpl.Interceptor value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			TagTarget newValue = (TagTarget) DAOBase.getRoot(value);
			self.tagTarget = newValue;
			self.markChanged(8);
		}

		public String getAssigningUser() {
			return ((TagAssignmentImpl) root).assigningUser;
		}

		public void setAssigningUser(String value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.assigningUser = value;
			self.markChanged(2);
		}

		public long getAssignmentTime() {
			return ((TagAssignmentImpl) root).assignmentTime;
		}

		public void setAssignmentTime(long value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.assignmentTime = value;
			self.markChanged(3);
		}

		public int getWeight() {
			return ((TagAssignmentImpl) root).weight;
		}

		public void setWeight(int value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.weight = value;
			self.markChanged(4);
		}

		public String getUniquenessExprValue() {
			return ((TagAssignmentImpl) root).uniquenessExprValue;
		}

		public void setUniquenessExprValue(String value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.uniquenessExprValue = value;
			self.markChanged(5);
		}

		public String getTaggingConfiguration() {
			return ((TagAssignmentImpl) root).taggingConfiguration;
		}

		public void setTaggingConfiguration(String value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.taggingConfiguration = value;
			// taggingConfiguration is member 0, so this sets bit 0 of word 0.
			self.markChanged(0);
		}

		public String getTaggingConfigurationProject() {
			return ((TagAssignmentImpl) root).taggingConfigurationProject;
		}

		public void setTaggingConfigurationProject(String value) {
			TagAssignmentImpl self = (TagAssignmentImpl) root;
			self.taggingConfigurationProject = value;
			self.markChanged(1);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getTagAssignmentStatistics() {
			// A new TrackedList is built on each call around the list held in the field, with a
			// callback on this layer and member id 7, the index of tagAssignmentStatistics.
			return new TrackedList(((TagAssignmentImpl) root).tagAssignmentStatistics, new InterceptorTrackingCallback(this), 7);
		}

		@SuppressWarnings("unchecked")
		public void setTagAssignmentStatistics(List value) {
			// Unwraps a TrackedList, such as one obtained from the getter and set back, so the
			// field holds the underlying list rather than a wrapper around it.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((TagAssignmentImpl) root).tagAssignmentStatistics = value == null ? new ArrayList<TagAssignmentStatistics>() : value;
			((TagAssignmentImpl) root).markChanged(7);
		}
	}
}
