package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link Recipient}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class RecipientImpl extends DAOBase implements Recipient
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Recipient. */
	public static final int DAO_CLASS_ID = 94;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"type", "emailAddress", "emailAddressQuery"};

	/**
	 * Field order follows DAO_MEMBER_NAMES: type 0, emailAddress 1, emailAddressQuery 2. These are
	 * the ids Base passes to markChanged.
	 */
	protected String type;
	protected String emailAddress;
	protected String emailAddressQuery;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public RecipientImpl() {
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

	private Interceptor icRecipient() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Same lookup as in EmailImpl: only the interfaces each class names directly, exact
		// parameter type, and the first match wins.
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
					if (e.getCause() instanceof RuntimeException) {
						// The visitor's runtime exception is rethrown as is, and checked ones are
						// wrapped.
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
		// The array itself, not a copy. markChanged replaces it when it grows, so a kept reference
		// can go stale.
		return changedFields;
	}

	/**
	 * Example: id 2 sets bit 2 of word 0 (value 4). An id of 128 or more grows the array first.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// 1L keeps the shift 64 bits wide.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getType() {
		return icRecipient().getType();
	}

	public void setType(String value) {
		icRecipient().setType(value);
	}

	public String getEmailAddress() {
		return icRecipient().getEmailAddress();
	}

	public void setEmailAddress(String value) {
		icRecipient().setEmailAddress(value);
	}

	public String getEmailAddressQuery() {
		return icRecipient().getEmailAddressQuery();
	}

	public void setEmailAddressQuery(String value) {
		icRecipient().setEmailAddressQuery(value);
	}

	/**
	 * The properties of Recipient in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getType();

		void setType(String value);
		String getEmailAddress();

		void setEmailAddress(String value);
		String getEmailAddressQuery();

		void setEmailAddressQuery(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(RecipientImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * No layer below means accept. Otherwise the layer below decides.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getType() {
			// next must implement RecipientImpl.Interceptor, or the cast throws.
			return ((RecipientImpl.Interceptor) next).getType();
		}

		public void setType(String value) {
			((RecipientImpl.Interceptor) next).setType(value);
		}
		public String getEmailAddress() {
			return ((RecipientImpl.Interceptor) next).getEmailAddress();
		}

		public void setEmailAddress(String value) {
			((RecipientImpl.Interceptor) next).setEmailAddress(value);
		}
		public String getEmailAddressQuery() {
			return ((RecipientImpl.Interceptor) next).getEmailAddressQuery();
		}

		public void setEmailAddressQuery(String value) {
			((RecipientImpl.Interceptor) next).setEmailAddressQuery(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(RecipientImpl root) {
			// Layer 0 has no next layer.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getType() {
			return ((RecipientImpl) root).type;
		}

		public void setType(String value) {
			RecipientImpl self = (RecipientImpl) root;
			self.type = value;
			// The member is marked changed even if the value is the same. Ids must match
			// DAO_MEMBER_NAMES.
			self.markChanged(0);
		}

		public String getEmailAddress() {
			return ((RecipientImpl) root).emailAddress;
		}

		public void setEmailAddress(String value) {
			RecipientImpl self = (RecipientImpl) root;
			self.emailAddress = value;
			self.markChanged(1);
		}

		public String getEmailAddressQuery() {
			return ((RecipientImpl) root).emailAddressQuery;
		}

		public void setEmailAddressQuery(String value) {
			RecipientImpl self = (RecipientImpl) root;
			self.emailAddressQuery = value;
			self.markChanged(2);
		}
	}
}
