/*
 * Holds the nine properties of one declaration entry in plain fields and routes every public
 * getter and setter through a layered interceptor chain. Each public accessor fetches the chain's
 * interceptor and calls it. Wrapper layers forward each call to their next layer, and the layer-0
 * Base reads or writes the field. Every write that reaches Base also sets that property's bit in
 * changedFields through markChanged, using the property's position in DAO_MEMBER_NAMES as its id.
 * acceptVisitor uses reflection to call a visit method named after an interface this object
 * implements.
 */
package de.elvotec.dbaccess.idea.bb.attrdecl;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link AttributeDeclarationEntry}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeDeclarationEntryImpl extends DAOBase implements AttributeDeclarationEntry
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeDeclarationEntry. */
	public static final int DAO_CLASS_ID = 90;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"projectName", "scope", "application", "propertyName", "inheritanceMode", "path", "stringValue", "sourceReadOnly", "inlineFunction"};

	/**
	 * These are member ids 0 to 8, in the order of DAO_MEMBER_NAMES, and Base's setters pass those
	 * indexes to markChanged.
	 */
	protected String projectName;
	protected String scope;
	protected String application;
	protected String propertyName;
	/**
	 * The field is primitive, so an entry that was never set reads as 0; AttributeDeclarationBao
	 * also uses 0 when the mode is missing.
	 */
	protected int inheritanceMode;
	protected String path;
	protected String stringValue;
	/**
	 * Defaults to false; AttributeDeclarationBao parses it with Boolean.parseBoolean, which yields
	 * false for null or any text other than true, ignoring case.
	 */
	protected boolean sourceReadOnly;
	protected String inlineFunction;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public AttributeDeclarationEntryImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Base is the only layer in this file that touches the fields and records changes.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Casts the interceptor DAOBase returns to this type's Interceptor, so any layer installed for
	 * this object must implement it, or each property call fails with ClassCastException.
	 */
	private Interceptor icAttributeDeclarationEntry() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object. getInterfaces gives only
		// the interfaces a class names directly, so superinterfaces such as DAO or XmlViewable are
		// tried only if a class in the chain declares them itself; here the first candidate is
		// visitAttributeDeclarationEntry(AttributeDeclarationEntry).
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods whose single parameter type is exactly
					// this interface, so a visit method declared for a supertype parameter does
					// not match.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					// The first match wins and its result is returned; later interfaces and
					// DAOBase are not consulted.
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// Raised, for example, for a public method of a non-public visitor class; it
					// is reported as an unchecked failure.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// A runtime exception thrown inside the visit method is rethrown unchanged;
					// checked exceptions and Errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no interface in the whole chain had a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, not a copy: callers see later marks and may clear bits, but a
		// reference kept across a growth in markChanged still points at the old array.
		return changedFields;
	}

	/**
	 * Sets the bit of memberId, first growing the array when the id lies beyond its words.
	 * Example: id 5 gives word 0 and mask 1L << 5 = 32; id 130 gives word 2, so the two-word array
	 * grows to three with the old words copied, and bit 2 of word 2 is set. Ids 0 to 8, as used
	 * here, always fit in word 0.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// OR keeps earlier marks, so writing a member again leaves its bit set: the set records
		// whether a member changed, not how often.
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * A wrapper layer may override any call, so the field is read or written only when the call
	 * reaches Base.
	 */
	public String getProjectName() {
		return icAttributeDeclarationEntry().getProjectName();
	}

	/**
	 * The change bit is set only in Base, so a layer that does not forward a setter leaves both
	 * the field and the change set untouched.
	 */
	public void setProjectName(String value) {
		icAttributeDeclarationEntry().setProjectName(value);
	}

	public String getScope() {
		return icAttributeDeclarationEntry().getScope();
	}

	public void setScope(String value) {
		icAttributeDeclarationEntry().setScope(value);
	}

	public String getApplication() {
		return icAttributeDeclarationEntry().getApplication();
	}

	public void setApplication(String value) {
		icAttributeDeclarationEntry().setApplication(value);
	}

	public String getPropertyName() {
		return icAttributeDeclarationEntry().getPropertyName();
	}

	public void setPropertyName(String value) {
		icAttributeDeclarationEntry().setPropertyName(value);
	}

	public int getInheritanceMode() {
		return icAttributeDeclarationEntry().getInheritanceMode();
	}

	public void setInheritanceMode(int value) {
		icAttributeDeclarationEntry().setInheritanceMode(value);
	}

	public String getPath() {
		return icAttributeDeclarationEntry().getPath();
	}

	public void setPath(String value) {
		icAttributeDeclarationEntry().setPath(value);
	}

	public String getStringValue() {
		return icAttributeDeclarationEntry().getStringValue();
	}

	public void setStringValue(String value) {
		icAttributeDeclarationEntry().setStringValue(value);
	}

	public boolean getSourceReadOnly() {
		return icAttributeDeclarationEntry().getSourceReadOnly();
	}

	public void setSourceReadOnly(boolean value) {
		icAttributeDeclarationEntry().setSourceReadOnly(value);
	}

	public String getInlineFunction() {
		return icAttributeDeclarationEntry().getInlineFunction();
	}

	public void setInlineFunction(String value) {
		icAttributeDeclarationEntry().setInlineFunction(value);
	}

	/**
	 * The properties of AttributeDeclarationEntry in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Asks the layers whether a value may be added under this id and key; Wrapper passes the
		 * question down and Base always agrees, so the answer is false only if some layer refuses.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		String getProjectName();

		void setProjectName(String value);
		String getScope();

		void setScope(String value);
		String getApplication();

		void setApplication(String value);
		String getPropertyName();

		void setPropertyName(String value);
		int getInheritanceMode();

		void setInheritanceMode(int value);
		String getPath();

		void setPath(String value);
		String getStringValue();

		void setStringValue(String value);
		boolean getSourceReadOnly();

		void setSourceReadOnly(boolean value);
		String getInlineFunction();

		void setInlineFunction(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Subclasses override only the calls they change and inherit forwarding for the rest.
		 */
		public Wrapper(AttributeDeclarationEntryImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// A null next means there is no lower layer, and the add is allowed; otherwise the
			// next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		/**
		 * Property calls cast next without a null check, so unlike beforeAdd they need a next
		 * layer.
		 */
		public String getProjectName() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getProjectName();
		}

		public void setProjectName(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setProjectName(value);
		}
		public String getScope() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getScope();
		}

		public void setScope(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setScope(value);
		}
		public String getApplication() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getApplication();
		}

		public void setApplication(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setApplication(value);
		}
		public String getPropertyName() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getPropertyName();
		}

		public void setPropertyName(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setPropertyName(value);
		}
		public int getInheritanceMode() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getInheritanceMode();
		}

		public void setInheritanceMode(int value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setInheritanceMode(value);
		}
		public String getPath() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getPath();
		}

		public void setPath(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setPath(value);
		}
		public String getStringValue() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getStringValue();
		}

		public void setStringValue(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setStringValue(value);
		}
		public boolean getSourceReadOnly() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getSourceReadOnly();
		}

		public void setSourceReadOnly(boolean value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setSourceReadOnly(value);
		}
		public String getInlineFunction() {
			return ((AttributeDeclarationEntryImpl.Interceptor) next).getInlineFunction();
		}

		public void setInlineFunction(String value) {
			((AttributeDeclarationEntryImpl.Interceptor) next).setInlineFunction(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Null as next and 0 as layer id make Base the end of the chain.
		 */
		protected Base(AttributeDeclarationEntryImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Nothing at this layer restricts adds.
			return true;
		}

		public String getProjectName() {
			return ((AttributeDeclarationEntryImpl) root).projectName;
		}

		/**
		 * Writes the field, then marks member 0, projectName's position in DAO_MEMBER_NAMES; the
		 * mark is set even when the value is unchanged.
		 */
		public void setProjectName(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.projectName = value;
			self.markChanged(0);
		}

		public String getScope() {
			return ((AttributeDeclarationEntryImpl) root).scope;
		}

		/**
		 * Marks member 1; AttributeDeclarationBao selects and replaces entries by comparing this
		 * value with a rule type's key.
		 */
		public void setScope(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.scope = value;
			self.markChanged(1);
		}

		public String getApplication() {
			return ((AttributeDeclarationEntryImpl) root).application;
		}

		public void setApplication(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.application = value;
			self.markChanged(2);
		}

		public String getPropertyName() {
			return ((AttributeDeclarationEntryImpl) root).propertyName;
		}

		public void setPropertyName(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.propertyName = value;
			self.markChanged(3);
		}

		public int getInheritanceMode() {
			return ((AttributeDeclarationEntryImpl) root).inheritanceMode;
		}

		/**
		 * Stores any int without a range check and marks member 4.
		 */
		public void setInheritanceMode(int value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.inheritanceMode = value;
			self.markChanged(4);
		}

		public String getPath() {
			return ((AttributeDeclarationEntryImpl) root).path;
		}

		/**
		 * Marks member 5; AttributeDeclarationBao.getFastAccessRepresentation groups entries by
		 * this value, or by propertyName, and skips entries whose key is null.
		 */
		public void setPath(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.path = value;
			self.markChanged(5);
		}

		public String getStringValue() {
			return ((AttributeDeclarationEntryImpl) root).stringValue;
		}

		public void setStringValue(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.stringValue = value;
			self.markChanged(6);
		}

		public boolean getSourceReadOnly() {
			return ((AttributeDeclarationEntryImpl) root).sourceReadOnly;
		}

		public void setSourceReadOnly(boolean value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.sourceReadOnly = value;
			self.markChanged(7);
		}

		public String getInlineFunction() {
			return ((AttributeDeclarationEntryImpl) root).inlineFunction;
		}

		/**
		 * Marks member 8, the last one; the ids in these setters must stay in step with
		 * DAO_MEMBER_NAMES.
		 */
		public void setInlineFunction(String value) {
			AttributeDeclarationEntryImpl self = (AttributeDeclarationEntryImpl) root;
			self.inlineFunction = value;
			self.markChanged(8);
		}
	}
}
