package de.elvotec.dbaccess.idea.license;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link License}: the licence string as stored (encoded). Decoding
 * and checking it is the business of de.elvotec.common.license.License. Every property is read and
 * written through the interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the
 * value in the field of this object.
 */
public class LicenseImpl extends DAOBase implements License
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of License. */
	public static final int DAO_CLASS_ID = 121;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"licenseString"};

	protected String licenseString;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[1];

	public LicenseImpl() {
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

	private Interceptor icLicense() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (visitLicense(License)),
	 * looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to but not including Object, trying only the interfaces
		// each class lists itself, in declaration order. The first public visit method whose
		// parameter type is exactly that interface wins.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// For a plain LicenseImpl the first name tried is visitLicense with a License
					// parameter.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions from the visit method pass through unchanged; checked
					// exceptions and errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no listed interface has a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		return changedFields;
	}

	/**
	 * One word holds member ids 0 to 63, and this array never grows, so ids must stay below 64.
	 * Example: id 0 sets bit 0 of word 0, giving 1.
	 */
	protected void markChanged(int memberId) {
		changedFields[memberId / 64] |= 1L << (memberId % 64);
	}

	public String getLicenseString() {
		return icLicense().getLicenseString();
	}

	/**
	 * @param value the licence string as installed (encoded)
	 */
	public void setLicenseString(String value) {
		icLicense().setLicenseString(value);
	}

	/**
	 * The properties of License in interceptor form.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		String getLicenseString();

		void setLicenseString(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(LicenseImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getLicenseString() {
			return ((LicenseImpl.Interceptor) next).getLicenseString();
		}

		public void setLicenseString(String value) {
			((LicenseImpl.Interceptor) next).setLicenseString(value);
		}
	}

	/**
	 * Layer 0: reads and writes the field.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(LicenseImpl root) {
			// Layer 0 has no next layer; it ends the chain.
			super(root, null, 0);
		}

		public String getLicenseString() {
			return ((LicenseImpl) root).licenseString;
		}

		public void setLicenseString(String value) {
			LicenseImpl self = (LicenseImpl) root;
			self.licenseString = value;
			// Member id 0 is the index of licenseString in DAO_MEMBER_NAMES.
			self.markChanged(0);
		}
	}
}
