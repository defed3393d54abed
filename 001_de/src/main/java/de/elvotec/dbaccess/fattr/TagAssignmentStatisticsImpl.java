package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagAssignmentImpl;

/**
 * Field-backed implementation of {@link TagAssignmentStatistics}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class TagAssignmentStatisticsImpl extends FAttrTargetImpl implements TagAssignmentStatistics
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of TagAssignmentStatistics. */
	public static final int DAO_CLASS_ID = 21;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"tagAssignment", "alias", "indexId", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11", "s12", "s13", "s14", "s15", "s16", "l17", "l18", "l19", "l20", "l21", "l22", "l23", "l24", "l25", "l26", "l27", "l28", "l29", "l30", "targetDaoClassId"};

	/**
	 * Holds the root object; the interceptor layers see it only through its interceptor.
	 */
	protected TagAssignment tagAssignment;

	public TagAssignmentStatisticsImpl() {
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

	private Interceptor icTagAssignmentStatistics() {
		// Every layer for this root must implement this class's Interceptor, or the cast fails.
		return (Interceptor) getInterceptor();
	}

	public TagAssignment getTagAssignment() {
		// The chain works on interceptors; getRoot turns the result back into the object itself.
		return (TagAssignment) DAOBase.getRoot(icTagAssignmentStatistics().getTagAssignment());
	}

	public void setTagAssignment(TagAssignment value) {
		// null is passed on as null; otherwise the chain receives the interceptor of value.
		icTagAssignmentStatistics().setTagAssignment(value == null ? null : (TagAssignmentImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The properties of TagAssignmentStatistics in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends FAttrTargetImpl.Interceptor
	{
		TagAssignmentImpl.Interceptor getTagAssignment();

		void setTagAssignment(TagAssignmentImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends FAttrTargetImpl.Wrapper implements Interceptor
	{
		public Wrapper(TagAssignmentStatisticsImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public TagAssignmentImpl.Interceptor getTagAssignment() {
			// next must implement TagAssignmentStatisticsImpl.Interceptor, otherwise this cast
			// throws ClassCastException.
			return ((TagAssignmentStatisticsImpl.Interceptor) next).getTagAssignment();
		}

		public void setTagAssignment(TagAssignmentImpl.Interceptor value) {
			((TagAssignmentStatisticsImpl.Interceptor) next).setTagAssignment(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends FAttrTargetImpl.Base implements Interceptor
	{
		protected Base(TagAssignmentStatisticsImpl root) {
			super(root);
		}

		public TagAssignmentImpl.Interceptor getTagAssignment() {
			TagAssignment value = ((TagAssignmentStatisticsImpl) root).tagAssignment;
			// Converted back to an interceptor because the field holds the root.
			return value == null ? null : (TagAssignmentImpl.Interceptor) value.getInterceptor();
		}

		public void setTagAssignment(TagAssignmentImpl.Interceptor value) {
			TagAssignmentStatisticsImpl self = (TagAssignmentStatisticsImpl) root;
			TagAssignment newValue = (TagAssignment) DAOBase.getRoot(value);
			self.tagAssignment = newValue;
			// Member id 0 is "tagAssignment", the first entry of DAO_MEMBER_NAMES; the two must
			// stay in step.
			self.markChanged(0);
		}
	}
}
