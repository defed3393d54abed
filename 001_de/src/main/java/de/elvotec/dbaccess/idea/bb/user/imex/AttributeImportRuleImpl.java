package de.elvotec.dbaccess.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link AttributeImportRule}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeImportRuleImpl extends DAOBase implements AttributeImportRule
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeImportRule. */
	public static final int DAO_CLASS_ID = 88;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"attributeName", "action", "attributeValue", "description"};

	/**
	 * Base writes these fields and marks their member id; assigning them directly skips
	 * markChanged.
	 */
	protected String attributeName;
	protected int action;
	protected String attributeValue;
	protected String description;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public AttributeImportRuleImpl() {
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

	private Interceptor icAttributeImportRule() {
		// The topmost interceptor must implement AttributeImportRuleImpl.Interceptor, otherwise
		// every property access fails with ClassCastException.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object; the first visit method
		// found wins, so interfaces of a subclass take precedence over those of DAOBase.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			// getInterfaces gives only the interfaces a class declares itself, so DAO and
			// XmlViewable, inherited through AttributeImportRule, are never tried; for an
			// AttributeImportRuleImpl the first name tried is visitAttributeImportRule.
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods whose parameter type is exactly this
					// interface; a visit method taking a supertype is not found.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// A public visit method on a non-public visitor class can end up here; the
					// call fails instead of falling back to DAOBase.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions from the visit method are rethrown unchanged; checked
					// exceptions and errors are wrapped.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached when no interface in the class chain has a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, not a copy: writes to it alter the tracking, and markChanged
		// may replace the array, so a held reference can go stale.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member id 70 goes to word 1, bit 6. The two initial words cover ids 0 to 127;
		// this class uses 0 to 3.
		int word = memberId / 64;
		// Grows to exactly the needed word count and keeps the bits already set.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getAttributeName() {
		return icAttributeImportRule().getAttributeName();
	}

	public void setAttributeName(String value) {
		icAttributeImportRule().setAttributeName(value);
	}

	public int getAction() {
		return icAttributeImportRule().getAction();
	}

	public void setAction(int value) {
		icAttributeImportRule().setAction(value);
	}

	public String getAttributeValue() {
		return icAttributeImportRule().getAttributeValue();
	}

	public void setAttributeValue(String value) {
		icAttributeImportRule().setAttributeValue(value);
	}

	public String getDescription() {
		return icAttributeImportRule().getDescription();
	}

	public void setDescription(String value) {
		icAttributeImportRule().setDescription(value);
	}

	/**
	 * The properties of AttributeImportRule in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getAttributeName();

		void setAttributeName(String value);
		int getAction();

		void setAction(int value);
		String getAttributeValue();

		void setAttributeValue(String value);
		String getDescription();

		void setDescription(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(AttributeImportRuleImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is allowed.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getAttributeName() {
			// Every layer above Base needs a next layer implementing this Interceptor; the cast
			// fails otherwise.
			return ((AttributeImportRuleImpl.Interceptor) next).getAttributeName();
		}

		public void setAttributeName(String value) {
			((AttributeImportRuleImpl.Interceptor) next).setAttributeName(value);
		}
		public int getAction() {
			return ((AttributeImportRuleImpl.Interceptor) next).getAction();
		}

		public void setAction(int value) {
			((AttributeImportRuleImpl.Interceptor) next).setAction(value);
		}
		public String getAttributeValue() {
			return ((AttributeImportRuleImpl.Interceptor) next).getAttributeValue();
		}

		public void setAttributeValue(String value) {
			((AttributeImportRuleImpl.Interceptor) next).setAttributeValue(value);
		}
		public String getDescription() {
			return ((AttributeImportRuleImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((AttributeImportRuleImpl.Interceptor) next).setDescription(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(AttributeImportRuleImpl root) {
			// No next layer: Base ends the chain, at layer id 0.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getAttributeName() {
			return ((AttributeImportRuleImpl) root).attributeName;
		}

		public void setAttributeName(String value) {
			AttributeImportRuleImpl self = (AttributeImportRuleImpl) root;
			self.attributeName = value;
			// Member ids equal the index in DAO_MEMBER_NAMES: attributeName 0, action 1,
			// attributeValue 2, description 3. The bit is set even when the value is unchanged.
			self.markChanged(0);
		}

		public int getAction() {
			return ((AttributeImportRuleImpl) root).action;
		}

		public void setAction(int value) {
			AttributeImportRuleImpl self = (AttributeImportRuleImpl) root;
			self.action = value;
			self.markChanged(1);
		}

		public String getAttributeValue() {
			return ((AttributeImportRuleImpl) root).attributeValue;
		}

		public void setAttributeValue(String value) {
			AttributeImportRuleImpl self = (AttributeImportRuleImpl) root;
			self.attributeValue = value;
			self.markChanged(2);
		}

		public String getDescription() {
			return ((AttributeImportRuleImpl) root).description;
		}

		public void setDescription(String value) {
			AttributeImportRuleImpl self = (AttributeImportRuleImpl) root;
			self.description = value;
			self.markChanged(3);
		}
	}
}
