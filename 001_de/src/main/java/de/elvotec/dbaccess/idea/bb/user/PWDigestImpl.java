package de.elvotec.dbaccess.idea.bb.user;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link PWDigest}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class PWDigestImpl extends DAOBase implements PWDigest
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of PWDigest. */
	public static final int DAO_CLASS_ID = 85;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"digest", "salt", "validUntil", "wornout"};

	/**
	 * Member ids follow the order of DAO_MEMBER_NAMES: digest 0, salt 1, validUntil 2, wornout 3.
	 * The Base setters pass these ids to markChanged, so reordering either list breaks change
	 * tracking.
	 */
	protected String digest;
	protected String salt;
	protected long validUntil;
	protected boolean wornout;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public PWDigestImpl() {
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

	/**
	 * Every layer returned by getInterceptor must implement PWDigestImpl.Interceptor, for example
	 * by extending Wrapper. Otherwise every property call fails with ClassCastException.
	 */
	private Interceptor icPWDigest() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Only the interfaces a class declares directly are tried, not their superinterfaces. For
		// this class that is PWDigest, so a public visitPWDigest(PWDigest) on the visitor is
		// called. The parameter type must match exactly.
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
					// Runtime exceptions from the visit method pass through unwrapped; checked
					// exceptions and errors are wrapped in IllegalStateException.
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
		// Returns the live array, not a copy. Writes into it change the tracking, and once
		// markChanged grows the array, an earlier returned reference no longer sees new bits.
		return changedFields;
	}

	/**
	 * Bits are only ever set, even when the written value equals the old one, and nothing here
	 * clears them. Example: id 3 sets bit 3 of word 0 (value 8). Id 130 grows the array to three
	 * words and sets bit 2 of word 2. The two initial words cover ids 0 to 127.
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

	public String getDigest() {
		return icPWDigest().getDigest();
	}

	public void setDigest(String value) {
		icPWDigest().setDigest(value);
	}

	public String getSalt() {
		return icPWDigest().getSalt();
	}

	public void setSalt(String value) {
		icPWDigest().setSalt(value);
	}

	public long getValidUntil() {
		return icPWDigest().getValidUntil();
	}

	public void setValidUntil(long value) {
		icPWDigest().setValidUntil(value);
	}

	public boolean getWornout() {
		return icPWDigest().getWornout();
	}

	public void setWornout(boolean value) {
		icPWDigest().setWornout(value);
	}

	/**
	 * The properties of PWDigest in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getDigest();

		void setDigest(String value);
		String getSalt();

		void setSalt(String value);
		long getValidUntil();

		void setValidUntil(long value);
		boolean getWornout();

		void setWornout(boolean value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(PWDigestImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Without a next layer the add is allowed. The property calls below have no such guard
			// and need a next layer.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getDigest() {
			return ((PWDigestImpl.Interceptor) next).getDigest();
		}

		public void setDigest(String value) {
			((PWDigestImpl.Interceptor) next).setDigest(value);
		}
		public String getSalt() {
			return ((PWDigestImpl.Interceptor) next).getSalt();
		}

		public void setSalt(String value) {
			((PWDigestImpl.Interceptor) next).setSalt(value);
		}
		public long getValidUntil() {
			return ((PWDigestImpl.Interceptor) next).getValidUntil();
		}

		public void setValidUntil(long value) {
			((PWDigestImpl.Interceptor) next).setValidUntil(value);
		}
		public boolean getWornout() {
			return ((PWDigestImpl.Interceptor) next).getWornout();
		}

		public void setWornout(boolean value) {
			((PWDigestImpl.Interceptor) next).setWornout(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(PWDigestImpl root) {
			// Layer 0 ends the chain and has no next layer.
			super(root, null, 0);
		}

		/**
		 * The field layer never vetoes an add.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getDigest() {
			return ((PWDigestImpl) root).digest;
		}

		public void setDigest(String value) {
			PWDigestImpl self = (PWDigestImpl) root;
			self.digest = value;
			self.markChanged(0);
		}

		public String getSalt() {
			return ((PWDigestImpl) root).salt;
		}

		public void setSalt(String value) {
			PWDigestImpl self = (PWDigestImpl) root;
			self.salt = value;
			self.markChanged(1);
		}

		public long getValidUntil() {
			return ((PWDigestImpl) root).validUntil;
		}

		public void setValidUntil(long value) {
			PWDigestImpl self = (PWDigestImpl) root;
			self.validUntil = value;
			self.markChanged(2);
		}

		public boolean getWornout() {
			return ((PWDigestImpl) root).wornout;
		}

		public void setWornout(boolean value) {
			PWDigestImpl self = (PWDigestImpl) root;
			self.wornout = value;
			self.markChanged(3);
		}
	}
}
