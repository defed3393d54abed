/*
 * Stores one attribute value and routes every property read and write through a chain of
 * interceptor layers. The public accessors call the current top interceptor, and Wrapper layers
 * forward each call to their next layer. The bottom layer, Base, reads and writes this object's
 * fields and records each write in a changed-member bit set. References to other objects travel
 * between layers as interceptors but are stored as root objects. Setting the owner also keeps the
 * owner's collection of attribute values in step.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.db.blob.Blob;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.fattr.FAttrOwnerImpl;
import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Field-backed implementation of {@link AttributeValue}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class AttributeValueImpl extends DAOBase implements AttributeValue
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of AttributeValue. */
	public static final int DAO_CLASS_ID = 18;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"owner", "stringValue", null, null, null, "attribute", "largeStringValue", "stringValueBlob", "longValue", "encrypted"};

	/**
	 * Only Base reads and writes these fields; each Base setter marks the field's index in
	 * DAO_MEMBER_NAMES as its member id, for example stringValue is 1 and encrypted is 9.
	 */
	protected String stringValue;
	protected String largeStringValue;
	protected Blob stringValueBlob;
	protected long longValue;
	/**
	 * Starts at -1, which AttributeValueBao documents as no key id, so a new value has no key
	 * until setEncrypted is called.
	 */
	protected int encrypted = -1;
	/**
	 * Holds the root object, not its interceptor; Base converts with getInterceptor on read and
	 * DAOBase.getRoot on write.
	 */
	protected Attribute attribute;
	protected FAttrOwner owner;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public AttributeValueImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies layer 0 for DAOBase, so the chain bottoms out at Base and therefore at the fields
	 * of this object.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Whatever layer is on top must implement Interceptor, as Wrapper and Base do; any other layer
	 * makes every accessor throw ClassCastException.
	 */
	private Interceptor icAttributeValue() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object, trying each class's
		// directly declared interfaces in order; AttributeValue, declared here, is tried before
		// DAOBase's interfaces, and super-interfaces such as DAO are not checked.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only a public method whose parameter type is exactly the
					// interface, so visitAttributeValue(AttributeValue) matches but
					// visitAttributeValue(Object) does not.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Rethrows a runtime exception from inside the visit method unchanged; checked
					// exceptions and errors are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no interface had a matching visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, not a copy; markChanged may later replace it with a larger
		// one, which an earlier caller would not see.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member 9 gives word 0 and bit 9; member 130 gives word 2 and bit 2, which grows
		// the two-word array to three words and keeps the bits already set.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * Each accessor goes through the top interceptor, so every wrapper layer sees a read or write
	 * before Base does.
	 */
	public String getStringValue() {
		return icAttributeValue().getStringValue();
	}

	public void setStringValue(String value) {
		icAttributeValue().setStringValue(value);
	}

	public String getLargeStringValue() {
		return icAttributeValue().getLargeStringValue();
	}

	public void setLargeStringValue(String value) {
		icAttributeValue().setLargeStringValue(value);
	}

	public Blob getStringValueBlob() {
		return icAttributeValue().getStringValueBlob();
	}

	public void setStringValueBlob(Blob value) {
		icAttributeValue().setStringValueBlob(value);
	}

	public long getLongValue() {
		return icAttributeValue().getLongValue();
	}

	public void setLongValue(long value) {
		icAttributeValue().setLongValue(value);
	}

	public int getEncrypted() {
		return icAttributeValue().getEncrypted();
	}

	public void setEncrypted(int value) {
		icAttributeValue().setEncrypted(value);
	}

	public Attribute getAttribute() {
		// The chain yields an interceptor; getRoot turns it back into the Attribute object that
		// callers expect.
		return (Attribute) DAOBase.getRoot(icAttributeValue().getAttribute());
	}

	public void setAttribute(Attribute value) {
		// Passes the attribute's interceptor down the chain rather than the object itself; null is
		// passed through as null.
		icAttributeValue().setAttribute(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public FAttrOwner getOwner() {
		return (FAttrOwner) DAOBase.getRoot(icAttributeValue().getOwner());
	}

	public void setOwner(FAttrOwner value) {
		// Base also moves this value between the old and new owner's collections.
		icAttributeValue().setOwner(value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The properties of AttributeValue in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getStringValue();

		void setStringValue(String value);
		String getLargeStringValue();

		void setLargeStringValue(String value);
		Blob getStringValueBlob();

		void setStringValueBlob(Blob value);
		long getLongValue();

		void setLongValue(long value);
		int getEncrypted();

		void setEncrypted(int value);
		AttributeImpl.Interceptor getAttribute();

		void setAttribute(AttributeImpl.Interceptor value);
		FAttrOwnerImpl.Interceptor getOwner();

		void setOwner(FAttrOwnerImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next must implement Interceptor, because every forwarding method casts it.
		 */
		public Wrapper(AttributeValueImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Answers true when there is no next layer, otherwise the next layer's answer; Base
			// always answers true.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getStringValue() {
			// Forwards the call and returns the next layer's result unchanged; unlike beforeAdd,
			// this throws NullPointerException when next is null.
			return ((AttributeValueImpl.Interceptor) next).getStringValue();
		}

		public void setStringValue(String value) {
			((AttributeValueImpl.Interceptor) next).setStringValue(value);
		}
		public String getLargeStringValue() {
			return ((AttributeValueImpl.Interceptor) next).getLargeStringValue();
		}

		public void setLargeStringValue(String value) {
			((AttributeValueImpl.Interceptor) next).setLargeStringValue(value);
		}
		public Blob getStringValueBlob() {
			return ((AttributeValueImpl.Interceptor) next).getStringValueBlob();
		}

		public void setStringValueBlob(Blob value) {
			((AttributeValueImpl.Interceptor) next).setStringValueBlob(value);
		}
		public long getLongValue() {
			return ((AttributeValueImpl.Interceptor) next).getLongValue();
		}

		public void setLongValue(long value) {
			((AttributeValueImpl.Interceptor) next).setLongValue(value);
		}
		public int getEncrypted() {
			return ((AttributeValueImpl.Interceptor) next).getEncrypted();
		}

		public void setEncrypted(int value) {
			((AttributeValueImpl.Interceptor) next).setEncrypted(value);
		}
		public AttributeImpl.Interceptor getAttribute() {
			return ((AttributeValueImpl.Interceptor) next).getAttribute();
		}

		public void setAttribute(AttributeImpl.Interceptor value) {
			((AttributeValueImpl.Interceptor) next).setAttribute(value);
		}
		public FAttrOwnerImpl.Interceptor getOwner() {
			return ((AttributeValueImpl.Interceptor) next).getOwner();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			((AttributeValueImpl.Interceptor) next).setOwner(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(AttributeValueImpl root) {
			// Has no next layer; root is the AttributeValueImpl whose fields it reads and writes.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getStringValue() {
			return ((AttributeValueImpl) root).stringValue;
		}

		public void setStringValue(String value) {
			// Every write marks the member, here 1, even when the new value equals the old one.
			AttributeValueImpl self = (AttributeValueImpl) root;
			self.stringValue = value;
			self.markChanged(1);
		}

		public String getLargeStringValue() {
			return ((AttributeValueImpl) root).largeStringValue;
		}

		public void setLargeStringValue(String value) {
			AttributeValueImpl self = (AttributeValueImpl) root;
			self.largeStringValue = value;
			self.markChanged(6);
		}

		public Blob getStringValueBlob() {
			return ((AttributeValueImpl) root).stringValueBlob;
		}

		public void setStringValueBlob(Blob value) {
			AttributeValueImpl self = (AttributeValueImpl) root;
			self.stringValueBlob = value;
			self.markChanged(7);
		}

		public long getLongValue() {
			return ((AttributeValueImpl) root).longValue;
		}

		public void setLongValue(long value) {
			AttributeValueImpl self = (AttributeValueImpl) root;
			self.longValue = value;
			self.markChanged(8);
		}

		public int getEncrypted() {
			return ((AttributeValueImpl) root).encrypted;
		}

		public void setEncrypted(int value) {
			// Marks member 9; the value is stored as given, with no check against known key ids.
			AttributeValueImpl self = (AttributeValueImpl) root;
			self.encrypted = value;
			self.markChanged(9);
		}

		public AttributeImpl.Interceptor getAttribute() {
			// Turns the stored object into its interceptor; a null reference gives null.
			Attribute value = ((AttributeValueImpl) root).attribute;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		public void setAttribute(AttributeImpl.Interceptor value) {
			AttributeValueImpl self = (AttributeValueImpl) root;
			// getRoot turns the incoming interceptor back into the object to store; unlike
			// setOwner, nothing on the attribute side is updated.
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.attribute = newValue;
			self.markChanged(5);
		}

		public FAttrOwnerImpl.Interceptor getOwner() {
			FAttrOwner value = ((AttributeValueImpl) root).owner;
			return value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			AttributeValueImpl self = (AttributeValueImpl) root;
			// Example: moving from owner A to owner B removes this value from A, stores B, marks
			// bit 0, then adds this value to B if it is missing; setting null only removes it from
			// A.
			FAttrOwner old = self.owner;
			FAttrOwner newValue = (FAttrOwner) DAOBase.getRoot(value);
			// Removal is skipped when the same owner is set again, so its collection keeps the
			// entry.
			if (old != null && old != newValue) {
				old.attributeValuesRemove(self);
			}
			self.owner = newValue;
			self.markChanged(0);
			// The containment check keeps repeated sets from adding this value twice; by the time
			// attributeValuesAdd runs, the field already holds the new owner.
			if (newValue != null && !newValue.attributeValuesContains(self)) {
				newValue.attributeValuesAdd(self);
			}
		}
	}
}
