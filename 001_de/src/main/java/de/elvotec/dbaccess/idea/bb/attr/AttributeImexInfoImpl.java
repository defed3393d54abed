/*
 * Stores one AttributeImexInfo in its own fields and sends every accessor through the interceptor
 * chain returned by getInterceptor. Each public getter and setter casts the chain head to this
 * type's Interceptor and calls the matching method. Wrapper layers pass each call on to next.
 * Base, the layer supplied by createBaseInterceptor, reads or writes the field on root. After each
 * write it calls markChanged with the member's index in DAO_MEMBER_NAMES. Writing a field directly
 * would skip both the layers above Base and that change mark.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;

/**
 * Field-backed implementation of {@link AttributeImexInfo}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeImexInfoImpl extends PamObjectImpl implements AttributeImexInfo
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeImexInfo. */
	public static final int DAO_CLASS_ID = 84;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "bindName", "attributePath", "importMode", "exportMode", "dbImportMode"};

	/**
	 * Only Base reads or writes these fields; the public accessors reach them through whatever
	 * layers sit above Base.
	 */
	protected String bindName;
	protected String attributePath;
	protected int importMode;
	protected int exportMode;
	protected int dbImportMode;

	public AttributeImexInfoImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies Base, the layer that touches the fields, as the bottom of this object's interceptor
	 * chain.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * The cast throws ClassCastException if the layer at the head of the chain does not implement
	 * this type's Interceptor.
	 */
	private Interceptor icAttributeImexInfo() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Here the bind name is a stored field of its own. AttributeImexInfoBao fills it with
	 * "attrimexinfo:" plus the path. In AttributeImpl the bind name is simply the path.
	 */
	public String getBindName() {
		return icAttributeImexInfo().getBindName();
	}

	public void setBindName(String value) {
		icAttributeImexInfo().setBindName(value);
	}

	public String getAttributePath() {
		return icAttributeImexInfo().getAttributePath();
	}

	/**
	 * At layer 0 only the path field changes; the bind name is not recomputed. After changing the
	 * path, set the bind name again with AttributeImexInfoBao.getBindName(path) to keep the two
	 * matched.
	 */
	public void setAttributePath(String value) {
		icAttributeImexInfo().setAttributePath(value);
	}

	public int getImportMode() {
		return icAttributeImexInfo().getImportMode();
	}

	public void setImportMode(int value) {
		icAttributeImexInfo().setImportMode(value);
	}

	public int getExportMode() {
		return icAttributeImexInfo().getExportMode();
	}

	public void setExportMode(int value) {
		icAttributeImexInfo().setExportMode(value);
	}

	public int getDbImportMode() {
		return icAttributeImexInfo().getDbImportMode();
	}

	public void setDbImportMode(int value) {
		icAttributeImexInfo().setDbImportMode(value);
	}

	/**
	 * The properties of AttributeImexInfo in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getBindName();

		void setBindName(String value);
		String getAttributePath();

		void setAttributePath(String value);
		int getImportMode();

		void setImportMode(int value);
		int getExportMode();

		void setExportMode(int value);
		int getDbImportMode();

		void setDbImportMode(int value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below this one; layerId is handed on to PamObjectImpl.Wrapper
		 * unchanged.
		 */
		public Wrapper(AttributeImexInfoImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * The cast requires next to implement AttributeImexInfoImpl.Interceptor; a layer below
		 * that lacks it fails with ClassCastException on first use.
		 */
		public String getBindName() {
			return ((AttributeImexInfoImpl.Interceptor) next).getBindName();
		}

		public void setBindName(String value) {
			((AttributeImexInfoImpl.Interceptor) next).setBindName(value);
		}
		public String getAttributePath() {
			return ((AttributeImexInfoImpl.Interceptor) next).getAttributePath();
		}

		public void setAttributePath(String value) {
			((AttributeImexInfoImpl.Interceptor) next).setAttributePath(value);
		}
		public int getImportMode() {
			return ((AttributeImexInfoImpl.Interceptor) next).getImportMode();
		}

		public void setImportMode(int value) {
			((AttributeImexInfoImpl.Interceptor) next).setImportMode(value);
		}
		public int getExportMode() {
			return ((AttributeImexInfoImpl.Interceptor) next).getExportMode();
		}

		public void setExportMode(int value) {
			((AttributeImexInfoImpl.Interceptor) next).setExportMode(value);
		}
		public int getDbImportMode() {
			return ((AttributeImexInfoImpl.Interceptor) next).getDbImportMode();
		}

		public void setDbImportMode(int value) {
			((AttributeImexInfoImpl.Interceptor) next).setDbImportMode(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * root is the AttributeImexInfoImpl whose fields this layer reads and writes.
		 */
		protected Base(AttributeImexInfoImpl root) {
			super(root);
		}

		public String getBindName() {
			return ((AttributeImexInfoImpl) root).bindName;
		}

		/**
		 * The field is written before markChanged, so the change mark always follows the stored
		 * value. The argument is the member's index in DAO_MEMBER_NAMES: bindName 3, attributePath
		 * 4, importMode 5, exportMode 6, dbImportMode 7, as in the setters below.
		 */
		public void setBindName(String value) {
			AttributeImexInfoImpl self = (AttributeImexInfoImpl) root;
			self.bindName = value;
			self.markChanged(3);
		}

		public String getAttributePath() {
			return ((AttributeImexInfoImpl) root).attributePath;
		}

		public void setAttributePath(String value) {
			AttributeImexInfoImpl self = (AttributeImexInfoImpl) root;
			self.attributePath = value;
			self.markChanged(4);
		}

		public int getImportMode() {
			return ((AttributeImexInfoImpl) root).importMode;
		}

		public void setImportMode(int value) {
			AttributeImexInfoImpl self = (AttributeImexInfoImpl) root;
			self.importMode = value;
			self.markChanged(5);
		}

		public int getExportMode() {
			return ((AttributeImexInfoImpl) root).exportMode;
		}

		public void setExportMode(int value) {
			AttributeImexInfoImpl self = (AttributeImexInfoImpl) root;
			self.exportMode = value;
			self.markChanged(6);
		}

		public int getDbImportMode() {
			return ((AttributeImexInfoImpl) root).dbImportMode;
		}

		public void setDbImportMode(int value) {
			AttributeImexInfoImpl self = (AttributeImexInfoImpl) root;
			self.dbImportMode = value;
			self.markChanged(7);
		}
	}
}
