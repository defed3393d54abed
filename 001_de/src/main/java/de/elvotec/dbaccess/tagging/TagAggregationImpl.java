package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link TagAggregation}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagAggregationImpl extends DAOBase implements TagAggregation
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of TagAggregation. */
	public static final int DAO_CLASS_ID = 15;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"project", "taggingConfiguration", "aggregationRule", "startTime", "endTime", "timeStep", "aggregationType"};

	/**
	 * Only Base reads and writes these fields. Member ids follow DAO_MEMBER_NAMES, not this order:
	 * aggregationType is member 6 and timeStep member 5.
	 */
	protected String project;
	protected String taggingConfiguration;
	protected String aggregationRule;
	protected int aggregationType;
	protected long startTime;
	protected long endTime;
	protected int timeStep;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public TagAggregationImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies layer 0 of the interceptor chain, where every getter and setter ends.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Every layer of the chain must implement this class's Interceptor, or this cast fails.
	 */
	private Interceptor icTagAggregation() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks the class and its superclasses, taking only the interfaces each one declares
		// directly. The first interface with a matching visit method wins and later ones are not
		// tried.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods whose parameter is exactly the interface
					// type. A visit method declared for a supertype is not matched.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unchecked exceptions thrown by the visit method pass on unwrapped. Checked
					// ones are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no interface had a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy. Once markChanged replaces the array for an id of 128
		// or above, a held reference no longer sees new bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member id 70 gives word 1, bit 6. The initial two words cover ids 0 to 127.
		// Larger ids grow the array and keep the bits already set.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// The shift must be on a long, because an int 1 would wrap at 32 and set the wrong bit.
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * Accessors go through the chain so higher layers see every read and write. Touching the
	 * fields directly would bypass them.
	 */
	public String getProject() {
		return icTagAggregation().getProject();
	}

	public void setProject(String value) {
		icTagAggregation().setProject(value);
	}

	public String getTaggingConfiguration() {
		return icTagAggregation().getTaggingConfiguration();
	}

	public void setTaggingConfiguration(String value) {
		icTagAggregation().setTaggingConfiguration(value);
	}

	public String getAggregationRule() {
		return icTagAggregation().getAggregationRule();
	}

	public void setAggregationRule(String value) {
		icTagAggregation().setAggregationRule(value);
	}

	public int getAggregationType() {
		return icTagAggregation().getAggregationType();
	}

	public void setAggregationType(int value) {
		icTagAggregation().setAggregationType(value);
	}

	public long getStartTime() {
		return icTagAggregation().getStartTime();
	}

	public void setStartTime(long value) {
		icTagAggregation().setStartTime(value);
	}

	public long getEndTime() {
		return icTagAggregation().getEndTime();
	}

	public void setEndTime(long value) {
		icTagAggregation().setEndTime(value);
	}

	public int getTimeStep() {
		return icTagAggregation().getTimeStep();
	}

	public void setTimeStep(int value) {
		icTagAggregation().setTimeStep(value);
	}

	public void setEndTime(int value) {
		// Widens to long and takes the same path as setEndTime(long), so it also marks member 4.
		setEndTime((long) value);
	}

	/**
	 * The properties of TagAggregation in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getProject();

		void setProject(String value);
		String getTaggingConfiguration();

		void setTaggingConfiguration(String value);
		String getAggregationRule();

		void setAggregationRule(String value);
		int getAggregationType();

		void setAggregationType(int value);
		long getStartTime();

		void setStartTime(long value);
		long getEndTime();

		void setEndTime(long value);
		int getTimeStep();

		void setTimeStep(int value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below. It must implement this class's Interceptor, since every call is
		 * cast to it.
		 */
		public Wrapper(TagAggregationImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no layer below, the add is allowed. Otherwise the layer below decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getProject() {
			// Property calls need a layer below, because unlike beforeAdd they do not check next
			// for null.
			return ((TagAggregationImpl.Interceptor) next).getProject();
		}

		public void setProject(String value) {
			((TagAggregationImpl.Interceptor) next).setProject(value);
		}
		public String getTaggingConfiguration() {
			return ((TagAggregationImpl.Interceptor) next).getTaggingConfiguration();
		}

		public void setTaggingConfiguration(String value) {
			((TagAggregationImpl.Interceptor) next).setTaggingConfiguration(value);
		}
		public String getAggregationRule() {
			return ((TagAggregationImpl.Interceptor) next).getAggregationRule();
		}

		public void setAggregationRule(String value) {
			((TagAggregationImpl.Interceptor) next).setAggregationRule(value);
		}
		public int getAggregationType() {
			return ((TagAggregationImpl.Interceptor) next).getAggregationType();
		}

		public void setAggregationType(int value) {
			((TagAggregationImpl.Interceptor) next).setAggregationType(value);
		}
		public long getStartTime() {
			return ((TagAggregationImpl.Interceptor) next).getStartTime();
		}

		public void setStartTime(long value) {
			((TagAggregationImpl.Interceptor) next).setStartTime(value);
		}
		public long getEndTime() {
			return ((TagAggregationImpl.Interceptor) next).getEndTime();
		}

		public void setEndTime(long value) {
			((TagAggregationImpl.Interceptor) next).setEndTime(value);
		}
		public int getTimeStep() {
			return ((TagAggregationImpl.Interceptor) next).getTimeStep();
		}

		public void setTimeStep(int value) {
			((TagAggregationImpl.Interceptor) next).setTimeStep(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(TagAggregationImpl root) {
			// Layer 0 ends the chain, so it has no next layer.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// The field layer never rejects an add.
			return true;
		}

		public String getProject() {
			return ((TagAggregationImpl) root).project;
		}

		public void setProject(String value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.project = value;
			// Member id 0 is the index of "project" in DAO_MEMBER_NAMES. Setters mark their member
			// even when the value is unchanged.
			self.markChanged(0);
		}

		public String getTaggingConfiguration() {
			return ((TagAggregationImpl) root).taggingConfiguration;
		}

		public void setTaggingConfiguration(String value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.taggingConfiguration = value;
			self.markChanged(1);
		}

		public String getAggregationRule() {
			return ((TagAggregationImpl) root).aggregationRule;
		}

		public void setAggregationRule(String value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.aggregationRule = value;
			self.markChanged(2);
		}

		public int getAggregationType() {
			return ((TagAggregationImpl) root).aggregationType;
		}

		public void setAggregationType(int value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.aggregationType = value;
			// Member 6, not 3: ids follow DAO_MEMBER_NAMES, where aggregationType comes last.
			self.markChanged(6);
		}

		public long getStartTime() {
			return ((TagAggregationImpl) root).startTime;
		}

		public void setStartTime(long value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.startTime = value;
			self.markChanged(3);
		}

		public long getEndTime() {
			return ((TagAggregationImpl) root).endTime;
		}

		public void setEndTime(long value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.endTime = value;
			self.markChanged(4);
		}

		public int getTimeStep() {
			return ((TagAggregationImpl) root).timeStep;
		}

		public void setTimeStep(int value) {
			TagAggregationImpl self = (TagAggregationImpl) root;
			self.timeStep = value;
			self.markChanged(5);
		}
	}
}
