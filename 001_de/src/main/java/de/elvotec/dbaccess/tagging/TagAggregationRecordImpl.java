/*
 * Keeps one aggregation record in plain fields, but every public getter and setter goes through
 * the layer returned by getInterceptor(), so added layers see each access before Base touches the
 * fields. References to Tag, TagTarget and TagAggregation travel down the chain as those objects'
 * interceptors. On the way out they are turned back into the objects with DAOBase.getRoot. Each
 * Base setter flags its member in changedFields, using the member's index in DAO_MEMBER_NAMES, and
 * acceptVisitor chooses a visitor method by reflection.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link TagAggregationRecord}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagAggregationRecordImpl extends DAOBase implements TagAggregationRecord
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of TagAggregationRecord. */
	public static final int DAO_CLASS_ID = 16;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"qualifyingValue", "assignmentCount", "assignmentWeightSum", "assignmentWeightAverage", "tagTarget", "tag", "tagAggregation"};

	/**
	 * Reference fields hold the objects, not their interceptors: the Base setters store
	 * DAOBase.getRoot of the interceptor they are given.
	 */
	protected Tag tag;
	protected TagTarget tagTarget;
	protected TagAggregation tagAggregation;
	protected String qualifyingValue;
	protected int assignmentCount;
	protected int assignmentWeightSum;
	protected double assignmentWeightAverage;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public TagAggregationRecordImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Base becomes layer 0, with no next layer; it reads and writes this object's fields.
		return new Base(this);
	}

	private Interceptor icTagAggregationRecord() {
		// The cast needs every layer from getInterceptor to implement this class's Interceptor, as
		// Base and Wrapper do; any other layer throws ClassCastException here.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up through its superclasses, stopping before Object. A
		// subclass's own interfaces are therefore tried before those of TagAggregationRecordImpl.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			// getInterfaces lists only the interfaces a class declares directly, in declaration
			// order. For this class that is TagAggregationRecord, so the visitor is first asked
			// for visitTagAggregationRecord(TagAggregationRecord).
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds public methods only and needs the parameter type to be
					// exactly the interface. A visit method taking Object, or a non-public one, is
					// not found.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					// The first matching method wins and its return value is returned; the
					// remaining interfaces are not tried.
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unchecked exceptions thrown by the visit method are rethrown as they are.
					// Checked exceptions and Errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no interface in the class chain has a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy, so callers see later markChanged calls, and writes
		// into it change this record's flags.
		return changedFields;
	}

	/**
	 * Flags a member as written: setting a value equal to the old one still sets the bit, and
	 * nothing in this class clears it.
	 */
	protected void markChanged(int memberId) {
		// Example: memberId 6 gives word 0 and bit 6, so changedFields[0] |= 64. Ids 0 to 127 fit
		// the two initial words; id 130 gives word 2, so the array grows to three words, keeping
		// the old bits, before bit 2 of word 2 is set.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public Tag getTag() {
		// The chain returns the Tag's interceptor; DAOBase.getRoot maps it back to the Tag object
		// that callers work with.
		return (Tag) DAOBase.getRoot(icTagAggregationRecord().getTag());
	}

	public void setTag(Tag value) {
		// A null tag passes down as null. Any other Tag must return a TagImpl.Interceptor from
		// getInterceptor, or the cast throws ClassCastException.
		icTagAggregationRecord().setTag(value == null ? null : (TagImpl.Interceptor) value.getInterceptor());
	}

	public TagTarget getTagTarget() {
		return (TagTarget) DAOBase.getRoot(icTagAggregationRecord().getTagTarget());
	}

	public void setTagTarget(TagTarget value) {
		// Same conversion as setTag, requiring a TagTargetImpl.Interceptor.
		icTagAggregationRecord().setTagTarget(value == null ? null : (TagTargetImpl.Interceptor) value.getInterceptor());
	}

	public TagAggregation getTagAggregation() {
		return (TagAggregation) DAOBase.getRoot(icTagAggregationRecord().getTagAggregation());
	}

	public void setTagAggregation(TagAggregation value) {
		// Same conversion as setTag, requiring a TagAggregationImpl.Interceptor.
		icTagAggregationRecord().setTagAggregation(value == null ? null : (TagAggregationImpl.Interceptor) value.getInterceptor());
	}

	public String getQualifyingValue() {
		return icTagAggregationRecord().getQualifyingValue();
	}

	public void setQualifyingValue(String value) {
		icTagAggregationRecord().setQualifyingValue(value);
	}

	public int getAssignmentCount() {
		return icTagAggregationRecord().getAssignmentCount();
	}

	public void setAssignmentCount(int value) {
		icTagAggregationRecord().setAssignmentCount(value);
	}

	public int getAssignmentWeightSum() {
		return icTagAggregationRecord().getAssignmentWeightSum();
	}

	public void setAssignmentWeightSum(int value) {
		icTagAggregationRecord().setAssignmentWeightSum(value);
	}

	public double getAssignmentWeightAverage() {
		return icTagAggregationRecord().getAssignmentWeightAverage();
	}

	public void setAssignmentWeightAverage(double value) {
		icTagAggregationRecord().setAssignmentWeightAverage(value);
	}

	/**
	 * The properties of TagAggregationRecord in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		/**
		 * Reference properties use interceptor types at this level, unlike the outer getters and
		 * setters, which use Tag, TagTarget and TagAggregation.
		 */
		TagImpl.Interceptor getTag();

		void setTag(TagImpl.Interceptor value);
		TagTargetImpl.Interceptor getTagTarget();

		void setTagTarget(TagTargetImpl.Interceptor value);
		TagAggregationImpl.Interceptor getTagAggregation();

		void setTagAggregation(TagAggregationImpl.Interceptor value);
		String getQualifyingValue();

		void setQualifyingValue(String value);
		int getAssignmentCount();

		void setAssignmentCount(int value);
		int getAssignmentWeightSum();

		void setAssignmentWeightSum(int value);
		double getAssignmentWeightAverage();

		void setAssignmentWeightAverage(double value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer every call is forwarded to; root and layerId go to
		 * DAOBase.InterceptorImpl unchanged.
		 */
		public Wrapper(TagAggregationRecordImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is allowed; otherwise the next layer decides, so any
			// layer down to Base can refuse it. The property methods below have no such case and
			// need a next layer.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public TagImpl.Interceptor getTag() {
			// Forwards the interceptor unchanged, so a subclass that overrides only some methods
			// keeps the lower layers' behaviour for the rest.
			return ((TagAggregationRecordImpl.Interceptor) next).getTag();
		}

		public void setTag(TagImpl.Interceptor value) {
			((TagAggregationRecordImpl.Interceptor) next).setTag(value);
		}
		public TagTargetImpl.Interceptor getTagTarget() {
			return ((TagAggregationRecordImpl.Interceptor) next).getTagTarget();
		}

		public void setTagTarget(TagTargetImpl.Interceptor value) {
			((TagAggregationRecordImpl.Interceptor) next).setTagTarget(value);
		}
		public TagAggregationImpl.Interceptor getTagAggregation() {
			return ((TagAggregationRecordImpl.Interceptor) next).getTagAggregation();
		}

		public void setTagAggregation(TagAggregationImpl.Interceptor value) {
			((TagAggregationRecordImpl.Interceptor) next).setTagAggregation(value);
		}
		public String getQualifyingValue() {
			return ((TagAggregationRecordImpl.Interceptor) next).getQualifyingValue();
		}

		public void setQualifyingValue(String value) {
			((TagAggregationRecordImpl.Interceptor) next).setQualifyingValue(value);
		}
		public int getAssignmentCount() {
			return ((TagAggregationRecordImpl.Interceptor) next).getAssignmentCount();
		}

		public void setAssignmentCount(int value) {
			((TagAggregationRecordImpl.Interceptor) next).setAssignmentCount(value);
		}
		public int getAssignmentWeightSum() {
			return ((TagAggregationRecordImpl.Interceptor) next).getAssignmentWeightSum();
		}

		public void setAssignmentWeightSum(int value) {
			((TagAggregationRecordImpl.Interceptor) next).setAssignmentWeightSum(value);
		}
		public double getAssignmentWeightAverage() {
			return ((TagAggregationRecordImpl.Interceptor) next).getAssignmentWeightAverage();
		}

		public void setAssignmentWeightAverage(double value) {
			((TagAggregationRecordImpl.Interceptor) next).setAssignmentWeightAverage(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(TagAggregationRecordImpl root) {
			// No next layer and layer id 0: calls end here.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// The field layer never refuses an add; only higher layers can return false.
			return true;
		}

		public TagImpl.Interceptor getTag() {
			Tag value = ((TagAggregationRecordImpl) root).tag;
			// Returns the stored Tag's own interceptor, so layers above work with the same chain
			// the Tag uses. A null field yields null.
			return value == null ? null : (TagImpl.Interceptor) value.getInterceptor();
		}

		public void setTag(TagImpl.Interceptor value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			// The field keeps the object behind the interceptor, which the outer getTag reaches
			// again through getInterceptor and getRoot.
			Tag newValue = (Tag) DAOBase.getRoot(value);
			self.tag = newValue;
			// Id 5 is the index of "tag" in DAO_MEMBER_NAMES.
			self.markChanged(5);
		}

		public TagTargetImpl.Interceptor getTagTarget() {
			TagTarget value = ((TagAggregationRecordImpl) root).tagTarget;
			return value == null ? null : (TagTargetImpl.Interceptor) value.getInterceptor();
		}

		public void setTagTarget(TagTargetImpl.Interceptor value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			TagTarget newValue = (TagTarget) DAOBase.getRoot(value);
			self.tagTarget = newValue;
			// Id 4 is the index of "tagTarget".
			self.markChanged(4);
		}

		public TagAggregationImpl.Interceptor getTagAggregation() {
			TagAggregation value = ((TagAggregationRecordImpl) root).tagAggregation;
			return value == null ? null : (TagAggregationImpl.Interceptor) value.getInterceptor();
		}

		public void setTagAggregation(TagAggregationImpl.Interceptor value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			TagAggregation newValue = (TagAggregation) DAOBase.getRoot(value);
			self.tagAggregation = newValue;
			// Id 6 is the index of "tagAggregation".
			self.markChanged(6);
		}

		public String getQualifyingValue() {
			return ((TagAggregationRecordImpl) root).qualifyingValue;
		}

		public void setQualifyingValue(String value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			self.qualifyingValue = value;
			// Ids 0 to 3 are the scalar members: qualifyingValue 0, assignmentCount 1,
			// assignmentWeightSum 2 and assignmentWeightAverage 3.
			self.markChanged(0);
		}

		public int getAssignmentCount() {
			return ((TagAggregationRecordImpl) root).assignmentCount;
		}

		public void setAssignmentCount(int value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			self.assignmentCount = value;
			self.markChanged(1);
		}

		public int getAssignmentWeightSum() {
			return ((TagAggregationRecordImpl) root).assignmentWeightSum;
		}

		public void setAssignmentWeightSum(int value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			self.assignmentWeightSum = value;
			self.markChanged(2);
		}

		public double getAssignmentWeightAverage() {
			return ((TagAggregationRecordImpl) root).assignmentWeightAverage;
		}

		public void setAssignmentWeightAverage(double value) {
			TagAggregationRecordImpl self = (TagAggregationRecordImpl) root;
			// Stored as given; no setter here derives the average from assignmentCount and
			// assignmentWeightSum.
			self.assignmentWeightAverage = value;
			self.markChanged(3);
		}
	}
}
