package de.elvotec.dbaccess.xmaps.constraints;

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
 * Field-backed implementation of {@link Constraints}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ConstraintsImpl extends DAOBase implements Constraints
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Constraints. */
	public static final int DAO_CLASS_ID = 110;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"constraints", "changed"};

	/**
	 * Member id 0; never null, since setConstraints replaces null with an empty list.
	 */
	protected List<Constraint> constraints = new ArrayList<Constraint>();
	protected boolean changed;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public ConstraintsImpl() {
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

	private Interceptor icConstraints() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Tries each interface the class itself declares, in declaration order, then the
		// superclass. The first visitor method found is called, for a plain ConstraintsImpl
		// visitConstraints(Constraints) if present. getMethod finds only public methods with
		// exactly that parameter type.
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
					// Runtime exceptions from the visit method pass through unchanged; any other
					// cause is wrapped in IllegalStateException.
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
		// The live array, not a copy; markChanged may swap in a larger one.
		return changedFields;
	}

	/**
	 * Two words cover ids 0 to 127; a higher id grows the array and keeps the old bits. Example:
	 * id 70 sets bit 6 of word 1. Bits are only set here, never cleared.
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

	public boolean constraintsContains(Constraint value) {
		return constraintsLive().contains(value);
	}

	public Constraint constraintsGet(int index) {
		return constraintsLive().get(index);
	}

	public Constraint constraintsSet(int index, Constraint value) {
		return constraintsLive().set(index, value);
	}

	public Constraint constraintsRemove(int index) {
		return constraintsLive().remove(index);
	}

	public void constraintsAdd(int index, Constraint value) {
		constraintsLive().add(index, value);
	}

	public int constraintsSize() {
		return constraintsLive().size();
	}

	public boolean constraintsIsEmpty() {
		return constraintsLive().isEmpty();
	}

	public void constraintsAdd(Constraint value) {
		constraintsLive().add(value);
	}

	public void constraintsClear() {
		constraintsLive().clear();
	}

	public Iterator<Constraint> constraintsIterator() {
		return constraintsLive().iterator();
	}

	public boolean constraintsRemove(Constraint value) {
		return constraintsLive().remove(value);
	}

	/**
	 * Fetched through the interceptor chain on every call; the field layer wraps the field in a
	 * new TrackedList with member id 0.
	 */
	@SuppressWarnings("unchecked")
	private List<Constraint> constraintsLive() {
		return icConstraints().getConstraints();
	}

	public boolean getChanged() {
		return icConstraints().getChanged();
	}

	public void setChanged(boolean value) {
		icConstraints().setChanged(value);
	}

	/**
	 * The properties of Constraints in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Veto hook for an add to member id; Wrapper defers to the next layer or allows when there
		 * is none, and Base always allows.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		List getConstraints();

		void setConstraints(List value);
		boolean getChanged();

		void setChanged(boolean value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Property calls cast next, so next must be a non-null layer of a Constraints object; only
		 * beforeAdd copes with a null next.
		 */
		public Wrapper(ConstraintsImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public List getConstraints() {
			return ((ConstraintsImpl.Interceptor) next).getConstraints();
		}

		public void setConstraints(List value) {
			((ConstraintsImpl.Interceptor) next).setConstraints(value);
		}
		public boolean getChanged() {
			return ((ConstraintsImpl.Interceptor) next).getChanged();
		}

		public void setChanged(boolean value) {
			((ConstraintsImpl.Interceptor) next).setChanged(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(ConstraintsImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getConstraints() {
			return new TrackedList(((ConstraintsImpl) root).constraints, new InterceptorTrackingCallback(this), 0);
		}

		@SuppressWarnings("unchecked")
		public void setConstraints(List value) {
			// Stores the wrapped list, not the wrapper, so the next get does not wrap a wrapper;
			// null becomes an empty list.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ConstraintsImpl) root).constraints = value == null ? new ArrayList<Constraint>() : value;
			((ConstraintsImpl) root).markChanged(0);
		}
		public boolean getChanged() {
			return ((ConstraintsImpl) root).changed;
		}

		/**
		 * Records member id 1 even for false or an unchanged value.
		 */
		public void setChanged(boolean value) {
			ConstraintsImpl self = (ConstraintsImpl) root;
			self.changed = value;
			self.markChanged(1);
		}
	}
}
