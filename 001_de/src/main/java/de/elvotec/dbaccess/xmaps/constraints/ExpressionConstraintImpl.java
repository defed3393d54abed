package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Field-backed implementation of {@link ExpressionConstraint}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ExpressionConstraintImpl extends ConstraintImpl implements ExpressionConstraint
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ExpressionConstraint. */
	public static final int DAO_CLASS_ID = 108;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"description", "expression"};

	/**
	 * Member id 1, the index of "expression" in DAO_MEMBER_NAMES; id 0 is description, not held in
	 * this class.
	 */
	protected String expression;
	/**
	 * Transient and outside the interceptor chain: no layer sees it, no changed bit is set, and it
	 * is not serialized.
	 */
	protected transient Object expressionPrepared;

	public ExpressionConstraintImpl() {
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

	private Interceptor icExpressionConstraint() {
		return (Interceptor) getInterceptor();
	}

	public String getExpression() {
		return icExpressionConstraint().getExpression();
	}

	public void setExpression(String value) {
		icExpressionConstraint().setExpression(value);
	}

	public Object getExpressionPrepared() {
		return expressionPrepared;
	}

	public void setExpressionPrepared(Object value) {
		this.expressionPrepared = value;
	}

	/**
	 * The properties of ExpressionConstraint in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends ConstraintImpl.Interceptor
	{
		String getExpression();

		void setExpression(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends ConstraintImpl.Wrapper implements Interceptor
	{
		/**
		 * Property calls cast next to this Interceptor type, so next must be a non-null layer of
		 * an ExpressionConstraint.
		 */
		public Wrapper(ExpressionConstraintImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getExpression() {
			return ((ExpressionConstraintImpl.Interceptor) next).getExpression();
		}

		public void setExpression(String value) {
			((ExpressionConstraintImpl.Interceptor) next).setExpression(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends ConstraintImpl.Base implements Interceptor
	{
		/**
		 * Description handling is inherited from ConstraintImpl.Base.
		 */
		protected Base(ExpressionConstraintImpl root) {
			super(root);
		}

		public String getExpression() {
			return ((ExpressionConstraintImpl) root).expression;
		}

		/**
		 * Records member id 1 even when the value is unchanged.
		 */
		public void setExpression(String value) {
			ExpressionConstraintImpl self = (ExpressionConstraintImpl) root;
			self.expression = value;
			self.markChanged(1);
		}
	}
}
