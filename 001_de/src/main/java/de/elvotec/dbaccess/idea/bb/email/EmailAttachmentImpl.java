/*
 * Keeps an e-mail attachment's ten properties in fields and sends every getter and setter through
 * a layered interceptor chain. The public accessors cast the chain head to Interceptor and call
 * it. Wrapper layers forward each call to their next layer, and the Base layer, with id 0, finally
 * reads or writes the field. Each Base setter also sets that member's bit in changedFields, using
 * the member's position in DAO_MEMBER_NAMES as its id. acceptVisitor picks a visit method by
 * reflection from the implemented interfaces before falling back to DAOBase.
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link EmailAttachment}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class EmailAttachmentImpl extends DAOBase implements EmailAttachment
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of EmailAttachment. */
	public static final int DAO_CLASS_ID = 93;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"name", "type", "ref", "mimeType", "project", "content", "locale", "contentId", "encoding", "data"};

	/**
	 * Within this class only the Base layer writes these fields; going through the accessors keeps
	 * any upper layers and the change bits involved.
	 */
	protected String name;
	/**
	 * The type member is a primitive int, unlike the other members, so it reads 0 until set rather
	 * than null.
	 */
	protected int type;
	protected String ref;
	protected String mimeType;
	protected String project;
	protected String content;
	protected String locale;
	protected String contentId;
	protected String encoding;
	/**
	 * Raw attachment bytes; Base stores the caller's array reference as given, so the same array
	 * object is shared with the caller.
	 */
	protected byte[] data;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public EmailAttachmentImpl() {
		super();
	}

	/**
	 * The same constant, 93, is returned for every instance, so it identifies the class and not
	 * the object.
	 */
	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the innermost layer of the chain, a Base bound to this object, which is the only
	 * layer that touches the fields.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Every accessor goes through this cast, so the chain head must implement
	 * EmailAttachmentImpl.Interceptor or a ClassCastException follows.
	 */
	private Interceptor icEmailAttachment() {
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
		// directly declared interfaces, so for this class the first candidate is
		// visitEmailAttachment(EmailAttachment), and super-interfaces such as DAO are not tried at
		// this level.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod matches only public methods whose single parameter type is exactly
					// the interface; a visitor declaring visitEmailAttachment(Object) is not found
					// and the search moves on.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					// The first match wins and its result is returned as it is.
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// A method that is found but can't be invoked is reported as an
					// IllegalStateException and is not skipped.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unwraps what the visit method threw: runtime exceptions come out unchanged,
					// while checked exceptions and errors are wrapped in an IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no class in the hierarchy declares an interface with a matching visit
		// method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, not a copy; if markChanged later grows it, an array obtained
		// earlier no longer receives new bits.
		return changedFields;
	}

	/**
	 * The initial two words cover ids 0 to 127. For example, id 9 gives word 0 and mask 1L << 9 =
	 * 512, while id 130 would grow the array to three words and set bit 2 of word 2.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			// The old words are copied first so that bits set before growing are kept.
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * Reads start at the chain head, so an upper layer can replace the value before it reaches the
	 * caller.
	 */
	public String getName() {
		return icEmailAttachment().getName();
	}

	/**
	 * The field is set and member 0 is marked only when the call reaches Base.
	 */
	public void setName(String value) {
		icEmailAttachment().setName(value);
	}

	public int getType() {
		return icEmailAttachment().getType();
	}

	public void setType(int value) {
		icEmailAttachment().setType(value);
	}

	public String getRef() {
		return icEmailAttachment().getRef();
	}

	public void setRef(String value) {
		icEmailAttachment().setRef(value);
	}

	public String getMimeType() {
		return icEmailAttachment().getMimeType();
	}

	public void setMimeType(String value) {
		icEmailAttachment().setMimeType(value);
	}

	public String getProject() {
		return icEmailAttachment().getProject();
	}

	public void setProject(String value) {
		icEmailAttachment().setProject(value);
	}

	public String getContent() {
		return icEmailAttachment().getContent();
	}

	public void setContent(String value) {
		icEmailAttachment().setContent(value);
	}

	public String getLocale() {
		return icEmailAttachment().getLocale();
	}

	public void setLocale(String value) {
		icEmailAttachment().setLocale(value);
	}

	public String getContentId() {
		return icEmailAttachment().getContentId();
	}

	public void setContentId(String value) {
		icEmailAttachment().setContentId(value);
	}

	public String getEncoding() {
		return icEmailAttachment().getEncoding();
	}

	public void setEncoding(String value) {
		icEmailAttachment().setEncoding(value);
	}

	/**
	 * At the Base layer this is the stored array itself, so changing its contents alters the
	 * attachment without setting any change bit.
	 */
	public byte[] getData() {
		return icEmailAttachment().getData();
	}

	public void setData(byte[] value) {
		icEmailAttachment().setData(value);
	}

	/**
	 * The properties of EmailAttachment in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base answers true for any id, key and value; a Wrapper returns its next layer's answer,
		 * or true when it has none.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		/**
		 * The property methods match EmailAttachment one to one, and every layer implements all of
		 * them.
		 */
		String getName();

		void setName(String value);
		int getType();

		void setType(int value);
		String getRef();

		void setRef(String value);
		String getMimeType();

		void setMimeType(String value);
		String getProject();

		void setProject(String value);
		String getContent();

		void setContent(String value);
		String getLocale();

		void setLocale(String value);
		String getContentId();

		void setContentId(String value);
		String getEncoding();

		void setEncoding(String value);
		byte[] getData();

		void setData(byte[] value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below and layerId this layer's position; property calls cast next
		 * without a check, so it must be non-null and implement EmailAttachmentImpl.Interceptor.
		 */
		public Wrapper(EmailAttachmentImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * With no next layer the answer is true; otherwise the lower layers decide, ending at
		 * Base.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		/**
		 * Plain delegation; a subclass overrides a getter to change what callers see while the
		 * lower layers keep the stored value.
		 */
		public String getName() {
			return ((EmailAttachmentImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((EmailAttachmentImpl.Interceptor) next).setName(value);
		}
		public int getType() {
			return ((EmailAttachmentImpl.Interceptor) next).getType();
		}

		public void setType(int value) {
			((EmailAttachmentImpl.Interceptor) next).setType(value);
		}
		public String getRef() {
			return ((EmailAttachmentImpl.Interceptor) next).getRef();
		}

		public void setRef(String value) {
			((EmailAttachmentImpl.Interceptor) next).setRef(value);
		}
		public String getMimeType() {
			return ((EmailAttachmentImpl.Interceptor) next).getMimeType();
		}

		public void setMimeType(String value) {
			((EmailAttachmentImpl.Interceptor) next).setMimeType(value);
		}
		public String getProject() {
			return ((EmailAttachmentImpl.Interceptor) next).getProject();
		}

		public void setProject(String value) {
			((EmailAttachmentImpl.Interceptor) next).setProject(value);
		}
		public String getContent() {
			return ((EmailAttachmentImpl.Interceptor) next).getContent();
		}

		public void setContent(String value) {
			((EmailAttachmentImpl.Interceptor) next).setContent(value);
		}
		public String getLocale() {
			return ((EmailAttachmentImpl.Interceptor) next).getLocale();
		}

		public void setLocale(String value) {
			((EmailAttachmentImpl.Interceptor) next).setLocale(value);
		}
		public String getContentId() {
			return ((EmailAttachmentImpl.Interceptor) next).getContentId();
		}

		public void setContentId(String value) {
			((EmailAttachmentImpl.Interceptor) next).setContentId(value);
		}
		public String getEncoding() {
			return ((EmailAttachmentImpl.Interceptor) next).getEncoding();
		}

		public void setEncoding(String value) {
			((EmailAttachmentImpl.Interceptor) next).setEncoding(value);
		}
		/**
		 * Passes the lower layer's array through unchanged, with no copy made here.
		 */
		public byte[] getData() {
			return ((EmailAttachmentImpl.Interceptor) next).getData();
		}

		public void setData(byte[] value) {
			((EmailAttachmentImpl.Interceptor) next).setData(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Layer 0 has no next layer; root is cast back to EmailAttachmentImpl to reach the
		 * protected fields.
		 */
		protected Base(EmailAttachmentImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getName() {
			return ((EmailAttachmentImpl) root).name;
		}

		/**
		 * Stores first and then sets bit 0; the bit is set even when the value is null or equal to
		 * the old one.
		 */
		public void setName(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.name = value;
			self.markChanged(0);
		}

		public int getType() {
			return ((EmailAttachmentImpl) root).type;
		}

		/**
		 * Member id 1, so the bit goes to changedFields[0] with mask 2.
		 */
		public void setType(int value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.type = value;
			self.markChanged(1);
		}

		public String getRef() {
			return ((EmailAttachmentImpl) root).ref;
		}

		public void setRef(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.ref = value;
			self.markChanged(2);
		}

		public String getMimeType() {
			return ((EmailAttachmentImpl) root).mimeType;
		}

		public void setMimeType(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.mimeType = value;
			self.markChanged(3);
		}

		public String getProject() {
			return ((EmailAttachmentImpl) root).project;
		}

		public void setProject(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.project = value;
			self.markChanged(4);
		}

		public String getContent() {
			return ((EmailAttachmentImpl) root).content;
		}

		public void setContent(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.content = value;
			self.markChanged(5);
		}

		public String getLocale() {
			return ((EmailAttachmentImpl) root).locale;
		}

		public void setLocale(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.locale = value;
			self.markChanged(6);
		}

		public String getContentId() {
			return ((EmailAttachmentImpl) root).contentId;
		}

		public void setContentId(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.contentId = value;
			self.markChanged(7);
		}

		public String getEncoding() {
			return ((EmailAttachmentImpl) root).encoding;
		}

		public void setEncoding(String value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.encoding = value;
			self.markChanged(8);
		}

		public byte[] getData() {
			return ((EmailAttachmentImpl) root).data;
		}

		/**
		 * Member id 9, mask 512 in word 0; the caller's array is kept as it is, so later writes
		 * into it show up in data but set no bit.
		 */
		public void setData(byte[] value) {
			EmailAttachmentImpl self = (EmailAttachmentImpl) root;
			self.data = value;
			self.markChanged(9);
		}
	}
}
