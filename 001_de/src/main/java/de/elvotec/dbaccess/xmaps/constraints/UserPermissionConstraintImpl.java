package de.elvotec.dbaccess.xmaps.constraints;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Field-backed implementation of {@link UserPermissionConstraint}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class UserPermissionConstraintImpl extends ConstraintImpl implements UserPermissionConstraint
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of UserPermissionConstraint. */
	public static final int DAO_CLASS_ID = 109;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"description", "permission"};

	/**
	 * Member id 1, the index of "permission" in DAO_MEMBER_NAMES; null until set.
	 */
	protected String[] permission;

	public UserPermissionConstraintImpl() {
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

	private Interceptor icUserPermissionConstraint() {
		return (Interceptor) getInterceptor();
	}

	public String[] getPermission() {
		return icUserPermissionConstraint().getPermission();
	}

	public void setPermission(String[] value) {
		icUserPermissionConstraint().setPermission(value);
	}

	/**
	 * The properties of UserPermissionConstraint in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends ConstraintImpl.Interceptor
	{
		String[] getPermission();

		void setPermission(String[] value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends ConstraintImpl.Wrapper implements Interceptor
	{
		/**
		 * Property calls cast next to this Interceptor type, so next must be a non-null layer of a
		 * UserPermissionConstraint.
		 */
		public Wrapper(UserPermissionConstraintImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String[] getPermission() {
			return ((UserPermissionConstraintImpl.Interceptor) next).getPermission();
		}

		public void setPermission(String[] value) {
			((UserPermissionConstraintImpl.Interceptor) next).setPermission(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends ConstraintImpl.Base implements Interceptor
	{
		protected Base(UserPermissionConstraintImpl root) {
			super(root);
		}

		/**
		 * Returns the stored array itself, so writes into its elements set no changed bit.
		 */
		public String[] getPermission() {
			return ((UserPermissionConstraintImpl) root).permission;
		}

		/**
		 * Stores the caller's array as given, so later writes into that array change this object
		 * without a changed bit.
		 */
		public void setPermission(String[] value) {
			UserPermissionConstraintImpl self = (UserPermissionConstraintImpl) root;
			self.permission = value;
			self.markChanged(1);
		}
	}
}
