package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Field-backed implementation of {@link AttributeConstraint}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeConstraintImpl extends ConstraintImpl implements AttributeConstraint
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeConstraint. */
	public static final int DAO_CLASS_ID = 107;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"description", "attribute", "mode", "operatorIndex", "stringValue"};

	/**
	 * Member ids continue after "description" (0) from ConstraintImpl: attribute 1, mode 2,
	 * operatorIndex 3, stringValue 4.
	 */
	protected String attribute;
	protected int mode;
	protected int operatorIndex;
	protected String stringValue;

	public AttributeConstraintImpl() {
		super();
	}

	/**
	 * Visitor dispatch is inherited from ConstraintImpl and starts at this class's interfaces.
	 */
	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Layer 0 must be this Base, which also serves description through ConstraintImpl.Base.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * The chain must implement this interface; it extends ConstraintImpl.Interceptor, so the
	 * superclass getters work on the same chain.
	 */
	private Interceptor icAttributeConstraint() {
		return (Interceptor) getInterceptor();
	}

	public String getAttribute() {
		return icAttributeConstraint().getAttribute();
	}

	public void setAttribute(String value) {
		icAttributeConstraint().setAttribute(value);
	}

	public int getMode() {
		return icAttributeConstraint().getMode();
	}

	public void setMode(int value) {
		icAttributeConstraint().setMode(value);
	}

	public int getOperatorIndex() {
		return icAttributeConstraint().getOperatorIndex();
	}

	public void setOperatorIndex(int value) {
		icAttributeConstraint().setOperatorIndex(value);
	}

	public String getStringValue() {
		return icAttributeConstraint().getStringValue();
	}

	public void setStringValue(String value) {
		icAttributeConstraint().setStringValue(value);
	}

	/**
	 * The properties of AttributeConstraint in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends ConstraintImpl.Interceptor
	{
		String getAttribute();

		void setAttribute(String value);
		int getMode();

		void setMode(int value);
		int getOperatorIndex();

		void setOperatorIndex(int value);
		String getStringValue();

		void setStringValue(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends ConstraintImpl.Wrapper implements Interceptor
	{
		/**
		 * description and beforeAdd are forwarded by ConstraintImpl.Wrapper; next must implement
		 * this Interceptor.
		 */
		public Wrapper(AttributeConstraintImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getAttribute() {
			return ((AttributeConstraintImpl.Interceptor) next).getAttribute();
		}

		public void setAttribute(String value) {
			((AttributeConstraintImpl.Interceptor) next).setAttribute(value);
		}
		public int getMode() {
			return ((AttributeConstraintImpl.Interceptor) next).getMode();
		}

		public void setMode(int value) {
			((AttributeConstraintImpl.Interceptor) next).setMode(value);
		}
		public int getOperatorIndex() {
			return ((AttributeConstraintImpl.Interceptor) next).getOperatorIndex();
		}

		public void setOperatorIndex(int value) {
			((AttributeConstraintImpl.Interceptor) next).setOperatorIndex(value);
		}
		public String getStringValue() {
			return ((AttributeConstraintImpl.Interceptor) next).getStringValue();
		}

		public void setStringValue(String value) {
			((AttributeConstraintImpl.Interceptor) next).setStringValue(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends ConstraintImpl.Base implements Interceptor
	{
		protected Base(AttributeConstraintImpl root) {
			// Passes null next and layer id 0 on through ConstraintImpl.Base.
			super(root);
		}

		public String getAttribute() {
			return ((AttributeConstraintImpl) root).attribute;
		}

		public void setAttribute(String value) {
			AttributeConstraintImpl self = (AttributeConstraintImpl) root;
			self.attribute = value;
			// markChanged and the changed bits are inherited from ConstraintImpl, so these ids
			// share one set with description.
			self.markChanged(1);
		}

		public int getMode() {
			return ((AttributeConstraintImpl) root).mode;
		}

		public void setMode(int value) {
			AttributeConstraintImpl self = (AttributeConstraintImpl) root;
			self.mode = value;
			self.markChanged(2);
		}

		public int getOperatorIndex() {
			return ((AttributeConstraintImpl) root).operatorIndex;
		}

		public void setOperatorIndex(int value) {
			AttributeConstraintImpl self = (AttributeConstraintImpl) root;
			self.operatorIndex = value;
			// Stored as given; getOperatorName falls back to the number for indexes outside
			// OPERATORS.
			self.markChanged(3);
		}

		public String getStringValue() {
			return ((AttributeConstraintImpl) root).stringValue;
		}

		public void setStringValue(String value) {
			AttributeConstraintImpl self = (AttributeConstraintImpl) root;
			self.stringValue = value;
			self.markChanged(4);
		}
	}
}
