package de.elvotec.dbaccess.idea.blob;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbsupport.jdo.helper.DbBlob;

/**
 * Field-backed implementation of {@link BLOB}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class BLOBImpl extends PamObjectImpl implements BLOB
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of BLOB. */
	public static final int DAO_CLASS_ID = 67;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "name", "description", "mimeType", "size", "creation", "blobData"};

	/**
	 * Member ids follow DAO_MEMBER_NAMES: name 3, description 4, mimeType 5, size 6, creation 7,
	 * blobData 8. These ids belong to this class alone; UserGroupImpl's description, for example,
	 * is 5.
	 */
	protected String name;
	protected String description;
	protected String mimeType;
	/**
	 * size is not derived from blobData here. BLOBBao.setData keeps it equal to the length of the
	 * stored data.
	 */
	protected int size;
	protected long creation;
	/**
	 * getBlobData returns non-null until setBlobData stores null, which is kept as given.
	 */
	protected DbBlob blobData = new DbBlob();

	public BLOBImpl() {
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

	private Interceptor icBLOB() {
		return (Interceptor) getInterceptor();
	}

	public String getName() {
		return icBLOB().getName();
	}

	public void setName(String value) {
		icBLOB().setName(value);
	}

	public String getDescription() {
		return icBLOB().getDescription();
	}

	public void setDescription(String value) {
		icBLOB().setDescription(value);
	}

	public String getMimeType() {
		return icBLOB().getMimeType();
	}

	public void setMimeType(String value) {
		icBLOB().setMimeType(value);
	}

	public int getSize() {
		return icBLOB().getSize();
	}

	public void setSize(int value) {
		icBLOB().setSize(value);
	}

	public long getCreation() {
		return icBLOB().getCreation();
	}

	public void setCreation(long value) {
		icBLOB().setCreation(value);
	}

	/**
	 * Not part of the BLOB interface, so it is reachable only through BLOBImpl.
	 */
	public DbBlob getBlobData() {
		return icBLOB().getBlobData();
	}

	public void setBlobData(DbBlob value) {
		icBLOB().setBlobData(value);
	}

	/**
	 * The properties of BLOB in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getName();

		void setName(String value);
		String getDescription();

		void setDescription(String value);
		String getMimeType();

		void setMimeType(String value);
		int getSize();

		void setSize(int value);
		long getCreation();

		void setCreation(long value);
		DbBlob getBlobData();

		void setBlobData(DbBlob value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		public Wrapper(BLOBImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public String getName() {
			return ((BLOBImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((BLOBImpl.Interceptor) next).setName(value);
		}
		public String getDescription() {
			return ((BLOBImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((BLOBImpl.Interceptor) next).setDescription(value);
		}
		public String getMimeType() {
			return ((BLOBImpl.Interceptor) next).getMimeType();
		}

		public void setMimeType(String value) {
			((BLOBImpl.Interceptor) next).setMimeType(value);
		}
		public int getSize() {
			return ((BLOBImpl.Interceptor) next).getSize();
		}

		public void setSize(int value) {
			((BLOBImpl.Interceptor) next).setSize(value);
		}
		public long getCreation() {
			return ((BLOBImpl.Interceptor) next).getCreation();
		}

		public void setCreation(long value) {
			((BLOBImpl.Interceptor) next).setCreation(value);
		}
		public DbBlob getBlobData() {
			return ((BLOBImpl.Interceptor) next).getBlobData();
		}

		public void setBlobData(DbBlob value) {
			((BLOBImpl.Interceptor) next).setBlobData(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		protected Base(BLOBImpl root) {
			super(root);
		}

		public String getName() {
			return ((BLOBImpl) root).name;
		}

		public void setName(String value) {
			BLOBImpl self = (BLOBImpl) root;
			self.name = value;
			self.markChanged(3);
		}

		public String getDescription() {
			return ((BLOBImpl) root).description;
		}

		public void setDescription(String value) {
			BLOBImpl self = (BLOBImpl) root;
			self.description = value;
			self.markChanged(4);
		}

		public String getMimeType() {
			return ((BLOBImpl) root).mimeType;
		}

		public void setMimeType(String value) {
			BLOBImpl self = (BLOBImpl) root;
			self.mimeType = value;
			self.markChanged(5);
		}

		public int getSize() {
			return ((BLOBImpl) root).size;
		}

		public void setSize(int value) {
			BLOBImpl self = (BLOBImpl) root;
			self.size = value;
			// Must stay 6 to match "size" in DAO_MEMBER_NAMES.
			self.markChanged(6);
		}

		public long getCreation() {
			return ((BLOBImpl) root).creation;
		}

		public void setCreation(long value) {
			BLOBImpl self = (BLOBImpl) root;
			self.creation = value;
			self.markChanged(7);
		}

		public DbBlob getBlobData() {
			return ((BLOBImpl) root).blobData;
		}

		public void setBlobData(DbBlob value) {
			BLOBImpl self = (BLOBImpl) root;
			self.blobData = value;
			self.markChanged(8);
		}
	}
}
