package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;

/**
 * Field-backed implementation of {@link ObjectFieldAttribute}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ObjectFieldAttributeImpl extends AttributeImpl implements ObjectFieldAttribute
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ObjectFieldAttribute. */
	public static final int DAO_CLASS_ID = 78;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "name", "path", "pathHash", null, null, null, null, null, null, null, null, null, null, null, "childs", null, null, "values", "cookieName", "dontPersistValues", "displayChilds", "readonly", "cisReserved", "cisAutomatic", "encryption", "encryptionMode", "index", "parent", "owner", "constraints", "passwordFlag", "hashCodeSet", "hashCode", "parentAttributes", "fieldName", "objectClassName"};

	protected String fieldName;
	protected String objectClassName;
	/** Values read from the object, to see whether the attribute was changed. */
	protected transient String[] originalValues;

	public ObjectFieldAttributeImpl() {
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

	private Interceptor icObjectFieldAttribute() {
		return (Interceptor) getInterceptor(0);
	}

	public String getFieldName() {
		return icObjectFieldAttribute().getFieldName();
	}

	public void setFieldName(String value) {
		icObjectFieldAttribute().setFieldName(value);
	}

	public String getObjectClassName() {
		return icObjectFieldAttribute().getObjectClassName();
	}

	public void setObjectClassName(String value) {
		icObjectFieldAttribute().setObjectClassName(value);
	}

	public String[] getOriginalValues() {
		return originalValues;
	}

	/**
	 * Set by addObjectFieldAttribute to the values read from the object; markChanged is not
	 * called.
	 */
	public void setOriginalValues(String[] values) {
		this.originalValues = values;
	}

	/**
	 * The properties of ObjectFieldAttribute in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends AttributeImpl.Interceptor
	{
		String getFieldName();

		void setFieldName(String value);
		String getObjectClassName();

		void setObjectClassName(String value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends AttributeImpl.Wrapper implements Interceptor
	{
		public Wrapper(ObjectFieldAttributeImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getFieldName() {
			return ((ObjectFieldAttributeImpl.Interceptor) next).getFieldName();
		}

		public void setFieldName(String value) {
			((ObjectFieldAttributeImpl.Interceptor) next).setFieldName(value);
		}
		public String getObjectClassName() {
			return ((ObjectFieldAttributeImpl.Interceptor) next).getObjectClassName();
		}

		public void setObjectClassName(String value) {
			((ObjectFieldAttributeImpl.Interceptor) next).setObjectClassName(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends AttributeImpl.Base implements Interceptor
	{
		protected Base(ObjectFieldAttributeImpl root) {
			super(root);
		}

		public String getFieldName() {
			return ((ObjectFieldAttributeImpl) root).fieldName;
		}

		public void setFieldName(String value) {
			ObjectFieldAttributeImpl self = (ObjectFieldAttributeImpl) root;
			self.fieldName = value;
			self.markChanged(37);
		}

		public String getObjectClassName() {
			return ((ObjectFieldAttributeImpl) root).objectClassName;
		}

		public void setObjectClassName(String value) {
			ObjectFieldAttributeImpl self = (ObjectFieldAttributeImpl) root;
			self.objectClassName = value;
			self.markChanged(38);
		}
	}
}
