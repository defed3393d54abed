/*
 * Holds a queued e-mail's scalar fields, a reply-to Recipient and two lists, recipients and
 * attachments, and sends every access through an interceptor chain that ends at the Base layer.
 * Inside the chain a reference travels as the referenced object's interceptor, while the field
 * holds the object itself; the public accessors and Base convert between the two with
 * getInterceptor and DAOBase.getRoot. The lists are reached only through the chain's getRecipients
 * and getAttachments, which at Base return a new TrackedList over the field list, tagged with
 * member id 8 or 9. Base setters mark each member's bit in changedFields by its index in
 * DAO_MEMBER_NAMES.
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link Email}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class EmailImpl extends DAOBase implements Email
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Email. */
	public static final int DAO_CLASS_ID = 92;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"from", "subject", "body", "bodyType", "connectorAlias", "creationTime", "numFailed", "replyTo", "recipients", "attachments"};

	/**
	 * Scalar members 0 to 6; in this class only Base writes them, marking each member's bit as it
	 * does.
	 */
	protected String from;
	protected String subject;
	protected String body;
	protected String bodyType;
	protected String connectorAlias;
	/**
	 * EmailBao.newEmail fills this with System.currentTimeMillis(); otherwise it is 0 until set.
	 */
	protected long creationTime;
	protected int numFailed;
	/**
	 * Holds the Recipient object itself, not its interceptor; null means no reply-to is set.
	 */
	protected Recipient replyTo;
	/**
	 * The lists start empty, and setRecipients and setAttachments replace null with a new
	 * ArrayList, so through this class the fields are never null.
	 */
	protected List<Recipient> recipients = new ArrayList<Recipient>();
	protected List<EmailAttachment> attachments = new ArrayList<EmailAttachment>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public EmailImpl() {
		super();
	}

	/**
	 * Constant 92, the same for every Email instance.
	 */
	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * The innermost layer is a Base bound to this object, the only layer that reads or writes the
	 * fields.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * All accessors go through this cast, so the chain head must implement EmailImpl.Interceptor.
	 */
	private Interceptor icEmail() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Tries each class's directly declared interfaces, starting with the runtime class, so
		// here the first candidate is visitEmail(Email); Object itself is never searched.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// Only a public method whose parameter type is exactly the interface matches;
					// a missing method just moves the search on.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// A found but inaccessible method ends the search with an
					// IllegalStateException.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions from the visitor pass through unchanged; anything else is
					// wrapped in an IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Used only when no interface in the hierarchy had a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// The live array, not a copy, which stops being updated once markChanged replaces it with
		// a larger one.
		return changedFields;
	}

	/**
	 * For example, setRecipients marks id 8, giving word 0 and mask 1L << 8 = 256; ids of 128 and
	 * above grow the array first.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			// The old words are copied before the swap so that earlier bits survive.
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * Scalar getters and setters only pass through the chain; fields change and bits are set only
	 * at Base.
	 */
	public String getFrom() {
		return icEmail().getFrom();
	}

	public void setFrom(String value) {
		icEmail().setFrom(value);
	}

	public String getSubject() {
		return icEmail().getSubject();
	}

	public void setSubject(String value) {
		icEmail().setSubject(value);
	}

	public String getBody() {
		return icEmail().getBody();
	}

	public void setBody(String value) {
		icEmail().setBody(value);
	}

	public String getBodyType() {
		return icEmail().getBodyType();
	}

	public void setBodyType(String value) {
		icEmail().setBodyType(value);
	}

	public String getConnectorAlias() {
		return icEmail().getConnectorAlias();
	}

	public void setConnectorAlias(String value) {
		icEmail().setConnectorAlias(value);
	}

	public long getCreationTime() {
		return icEmail().getCreationTime();
	}

	public void setCreationTime(long value) {
		icEmail().setCreationTime(value);
	}

	public int getNumFailed() {
		return icEmail().getNumFailed();
	}

	public void setNumFailed(int value) {
		icEmail().setNumFailed(value);
	}

	/**
	 * The chain returns the reply-to's interceptor, and getRoot turns it back into the Recipient
	 * object, the inverse of what setReplyTo passes down.
	 */
	public Recipient getReplyTo() {
		return (Recipient) DAOBase.getRoot(icEmail().getReplyTo());
	}

	public void setReplyTo(Recipient value) {
		// Null goes down as null; otherwise the recipient's interceptor is passed, which must
		// implement RecipientImpl.Interceptor or the cast throws.
		icEmail().setReplyTo(value == null ? null : (RecipientImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Each of these methods asks recipientsLive for a list and applies one List operation to it,
	 * so index bounds and exceptions are those of that list.
	 */
	public boolean recipientsContains(Recipient value) {
		return recipientsLive().contains(value);
	}

	public Recipient recipientsGet(int index) {
		return recipientsLive().get(index);
	}

	public Recipient recipientsSet(int index, Recipient value) {
		return recipientsLive().set(index, value);
	}

	public Recipient recipientsRemove(int index) {
		return recipientsLive().remove(index);
	}

	public void recipientsAdd(int index, Recipient value) {
		recipientsLive().add(index, value);
	}

	public int recipientsSize() {
		return recipientsLive().size();
	}

	public boolean recipientsIsEmpty() {
		return recipientsLive().isEmpty();
	}

	public void recipientsAdd(Recipient value) {
		recipientsLive().add(value);
	}

	public void recipientsClear() {
		recipientsLive().clear();
	}

	/**
	 * The iterator comes from the list view fetched for this one call.
	 */
	public Iterator<Recipient> recipientsIterator() {
		return recipientsLive().iterator();
	}

	public boolean recipientsRemove(Recipient value) {
		return recipientsLive().remove(value);
	}

	/**
	 * Unchecked because the chain returns a raw List; at Base it is a new TrackedList around the
	 * recipients field.
	 */
	@SuppressWarnings("unchecked")
	private List<Recipient> recipientsLive() {
		return icEmail().getRecipients();
	}

	/**
	 * The attachment methods follow the same pattern as the recipient ones, each over a list
	 * fetched by attachmentsLive.
	 */
	public boolean attachmentsContains(EmailAttachment value) {
		return attachmentsLive().contains(value);
	}

	public EmailAttachment attachmentsGet(int index) {
		return attachmentsLive().get(index);
	}

	public EmailAttachment attachmentsSet(int index, EmailAttachment value) {
		return attachmentsLive().set(index, value);
	}

	public EmailAttachment attachmentsRemove(int index) {
		return attachmentsLive().remove(index);
	}

	public void attachmentsAdd(int index, EmailAttachment value) {
		attachmentsLive().add(index, value);
	}

	public int attachmentsSize() {
		return attachmentsLive().size();
	}

	public boolean attachmentsIsEmpty() {
		return attachmentsLive().isEmpty();
	}

	public void attachmentsAdd(EmailAttachment value) {
		attachmentsLive().add(value);
	}

	public void attachmentsClear() {
		attachmentsLive().clear();
	}

	public Iterator<EmailAttachment> attachmentsIterator() {
		return attachmentsLive().iterator();
	}

	public boolean attachmentsRemove(EmailAttachment value) {
		return attachmentsLive().remove(value);
	}

	/**
	 * Unchecked like recipientsLive; at Base this wraps the attachments field with member id 9.
	 */
	@SuppressWarnings("unchecked")
	private List<EmailAttachment> attachmentsLive() {
		return icEmail().getAttachments();
	}

	/**
	 * The properties of Email in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base returns true for any member id, key and value, and a Wrapper passes the question to
		 * its next layer.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		String getFrom();

		void setFrom(String value);
		String getSubject();

		void setSubject(String value);
		String getBody();

		void setBody(String value);
		String getBodyType();

		void setBodyType(String value);
		String getConnectorAlias();

		void setConnectorAlias(String value);
		long getCreationTime();

		void setCreationTime(long value);
		int getNumFailed();

		void setNumFailed(int value);
		/**
		 * Inside the chain, references travel as RecipientImpl.Interceptor rather than as
		 * Recipient, and the collections travel as raw Lists.
		 */
		RecipientImpl.Interceptor getReplyTo();

		void setReplyTo(RecipientImpl.Interceptor value);
		List getRecipients();

		void setRecipients(List value);
		List getAttachments();

		void setAttachments(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the lower layer; every property call casts it to EmailImpl.Interceptor, so it
		 * must be non-null and of that type.
		 */
		public Wrapper(EmailImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * True with no next layer; otherwise the answer comes from below and ends at Base.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		/**
		 * Plain delegation; subclasses override only the calls they change.
		 */
		public String getFrom() {
			return ((EmailImpl.Interceptor) next).getFrom();
		}

		public void setFrom(String value) {
			((EmailImpl.Interceptor) next).setFrom(value);
		}
		public String getSubject() {
			return ((EmailImpl.Interceptor) next).getSubject();
		}

		public void setSubject(String value) {
			((EmailImpl.Interceptor) next).setSubject(value);
		}
		public String getBody() {
			return ((EmailImpl.Interceptor) next).getBody();
		}

		public void setBody(String value) {
			((EmailImpl.Interceptor) next).setBody(value);
		}
		public String getBodyType() {
			return ((EmailImpl.Interceptor) next).getBodyType();
		}

		public void setBodyType(String value) {
			((EmailImpl.Interceptor) next).setBodyType(value);
		}
		public String getConnectorAlias() {
			return ((EmailImpl.Interceptor) next).getConnectorAlias();
		}

		public void setConnectorAlias(String value) {
			((EmailImpl.Interceptor) next).setConnectorAlias(value);
		}
		public long getCreationTime() {
			return ((EmailImpl.Interceptor) next).getCreationTime();
		}

		public void setCreationTime(long value) {
			((EmailImpl.Interceptor) next).setCreationTime(value);
		}
		public int getNumFailed() {
			return ((EmailImpl.Interceptor) next).getNumFailed();
		}

		public void setNumFailed(int value) {
			((EmailImpl.Interceptor) next).setNumFailed(value);
		}
		/**
		 * Hands the interceptor form through unchanged, so an override can return a different
		 * recipient interceptor.
		 */
		public RecipientImpl.Interceptor getReplyTo() {
			return ((EmailImpl.Interceptor) next).getReplyTo();
		}

		public void setReplyTo(RecipientImpl.Interceptor value) {
			((EmailImpl.Interceptor) next).setReplyTo(value);
		}
		/**
		 * Returns whatever list the lower layer builds, at the bottom a TrackedList.
		 */
		public List getRecipients() {
			return ((EmailImpl.Interceptor) next).getRecipients();
		}

		public void setRecipients(List value) {
			((EmailImpl.Interceptor) next).setRecipients(value);
		}
		public List getAttachments() {
			return ((EmailImpl.Interceptor) next).getAttachments();
		}

		public void setAttachments(List value) {
			((EmailImpl.Interceptor) next).setAttachments(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Layer 0 has no next layer; root is cast back to EmailImpl to reach the protected fields.
		 */
		protected Base(EmailImpl root) {
			super(root, null, 0);
		}

		/**
		 * Returns true for every id, key and value.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getFrom() {
			return ((EmailImpl) root).from;
		}

		/**
		 * Stores the value, then sets bit 0, even when it is null or unchanged.
		 */
		public void setFrom(String value) {
			EmailImpl self = (EmailImpl) root;
			self.from = value;
			self.markChanged(0);
		}

		public String getSubject() {
			return ((EmailImpl) root).subject;
		}

		public void setSubject(String value) {
			EmailImpl self = (EmailImpl) root;
			self.subject = value;
			self.markChanged(1);
		}

		public String getBody() {
			return ((EmailImpl) root).body;
		}

		public void setBody(String value) {
			EmailImpl self = (EmailImpl) root;
			self.body = value;
			self.markChanged(2);
		}

		public String getBodyType() {
			return ((EmailImpl) root).bodyType;
		}

		public void setBodyType(String value) {
			EmailImpl self = (EmailImpl) root;
			self.bodyType = value;
			self.markChanged(3);
		}

		public String getConnectorAlias() {
			return ((EmailImpl) root).connectorAlias;
		}

		public void setConnectorAlias(String value) {
			EmailImpl self = (EmailImpl) root;
			self.connectorAlias = value;
			self.markChanged(4);
		}

		public long getCreationTime() {
			return ((EmailImpl) root).creationTime;
		}

		/**
		 * Member id 5, so mask 32 in word 0.
		 */
		public void setCreationTime(long value) {
			EmailImpl self = (EmailImpl) root;
			self.creationTime = value;
			self.markChanged(5);
		}

		public int getNumFailed() {
			return ((EmailImpl) root).numFailed;
		}

		/**
		 * Member id 6, so mask 64 in word 0.
		 */
		public void setNumFailed(int value) {
			EmailImpl self = (EmailImpl) root;
			self.numFailed = value;
			self.markChanged(6);
		}

		/**
		 * Looks up the stored recipient's interceptor on every call; null stays null.
		 */
		public RecipientImpl.Interceptor getReplyTo() {
			Recipient value = ((EmailImpl) root).replyTo;
			return value == null ? null : (RecipientImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Stores the root object that getRoot finds for the interceptor, and marks member 7
		 * whether or not the value is null.
		 */
		public void setReplyTo(RecipientImpl.Interceptor value) {
			EmailImpl self = (EmailImpl) root;
			Recipient newValue = (Recipient) DAOBase.getRoot(value);
			self.replyTo = newValue;
			self.markChanged(7);
		}

		/**
		 * Builds a new TrackedList on every call, wrapping the recipients field list together with
		 * a tracking callback bound to this Base layer and tag 8.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getRecipients() {
			return new TrackedList(((EmailImpl) root).recipients, new InterceptorTrackingCallback(this), 8);
		}

		/**
		 * A TrackedList is unwrapped first, so storing a list obtained from getRecipients puts the
		 * plain list back in the field. Null becomes a new empty ArrayList, elements are not
		 * type-checked, and member 8 is marked in every case.
		 */
		@SuppressWarnings("unchecked")
		public void setRecipients(List value) {
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((EmailImpl) root).recipients = value == null ? new ArrayList<Recipient>() : value;
			((EmailImpl) root).markChanged(8);
		}
		/**
		 * Same as getRecipients, but over the attachments field with tag 9.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getAttachments() {
			return new TrackedList(((EmailImpl) root).attachments, new InterceptorTrackingCallback(this), 9);
		}

		/**
		 * Unwraps a TrackedList, replaces null with an empty ArrayList and marks member 9; the
		 * list must hold only EmailAttachment objects.
		 */
		@SuppressWarnings("unchecked")
		public void setAttachments(List value) {
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((EmailImpl) root).attachments = value == null ? new ArrayList<EmailAttachment>() : value;
			((EmailImpl) root).markChanged(9);
		}
	}
}
