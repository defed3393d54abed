/*
 * Stores the properties of an attribute owner and routes every read and write through a chain of
 * interceptor layers. The public accessors call the top interceptor from getInterceptor, handing
 * referenced objects down as their interceptors and turning returned interceptors back into
 * objects with DAOBase.getRoot. The layer-0 Base reads or writes the fields of this object and
 * records each written member id in the changedFields bit set. Base hands out the two lists
 * wrapped in a new TrackedList tied to its layer. Wrapper passes each call to the next layer, so
 * its subclasses override only what they change.
 */
package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field-backed implementation of {@link FAttrOwner}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class FAttrOwnerImpl extends DAOBase implements FAttrOwner
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of FAttrOwner. */
	public static final int DAO_CLASS_ID = 17;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"languageTag", null, "content", "attributes", null, null, null, null, null, null, "attributeValues", "target", "rootAttribute"};

	/**
	 * Member id 0 in DAO_MEMBER_NAMES; ids 1 and 4 to 9 have no field in this class.
	 */
	protected String languageTag;
	protected StandardContent content;
	/**
	 * Member id 3. A LinkedHashMap keeps keys in insertion order, so while this map is in place
	 * the key and entry iterators return attributes in the order they were put.
	 */
	protected Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
	/**
	 * Member id 10; setAttributeValues replaces null with an empty ArrayList, so the stored list
	 * is never null.
	 */
	protected List<AttributeValue> attributeValues = new ArrayList<AttributeValue>();
	/**
	 * Member id 11, with the same null rule as attributeValues.
	 */
	protected List<FAttrTarget> target = new ArrayList<FAttrTarget>();
	/**
	 * Member id 12; holds the Attribute object itself, not its interceptor.
	 */
	protected Attribute rootAttribute;

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public FAttrOwnerImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		// Supplies Base as layer 0, the layer that touches the fields.
		return new Base(this);
	}

	private Interceptor icFAttrOwner() {
		// The cast holds as long as every layer stacked on this object implements
		// FAttrOwnerImpl.Interceptor, as Base and Wrapper do.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up to, but not including, Object; getInterfaces lists only
		// the interfaces a class declares itself, so for FAttrOwnerImpl the first tried is
		// FAttrOwner, looking for visitFAttrOwner(FAttrOwner).
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod finds only public methods whose parameter type is exactly this
					// interface, so a visit method taking a supertype is not matched here; the
					// first match is invoked and ends the search.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// A matching but inaccessible visit method is not skipped; it fails the whole
					// visit.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions thrown inside the visit method reach the caller
					// unwrapped; checked ones arrive wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no declared interface along the class chain has a matching visit
		// method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, so callers see later marks and share the same array.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member id 12 gives word 0, bit 12; id 70 would give word 1, bit 6. The ids
		// marked here are at most 12, so the two initial words suffice.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			// Grows the array just far enough for the needed word and keeps the earlier bits; id
			// 130 would grow it from 2 to 3 words.
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// 1L keeps the shift in 64 bits; an int 1 shifted by 32 or more would wrap around. Bits
		// are only set here, never cleared.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getLanguageTag() {
		return icFAttrOwner().getLanguageTag();
	}

	public void setLanguageTag(String value) {
		icFAttrOwner().setLanguageTag(value);
	}

	public StandardContent getContent() {
		// The chain deals in interceptors; getRoot maps the one returned back to the object it
		// belongs to, which is then cast to StandardContent.
		return (StandardContent) DAOBase.getRoot(icFAttrOwner().getContent());
	}

	public void setContent(StandardContent value) {
		// Null is passed down as null without calling getInterceptor; otherwise the content's own
		// interceptor goes down the chain.
		icFAttrOwner().setContent(value == null ? null : (StandardContentImpl.Interceptor) value.getInterceptor());
	}

	public Attribute attributesGet(String key) {
		// Base hands out the field map itself rather than a tracked wrapper, so every attributes*
		// method reads and writes the stored map directly.
		return attributesLive().get(key);
	}

	public Attribute attributesPut(String key, Attribute value) {
		// Returns the attribute previously stored under the key, or null; writes through these map
		// methods do not call markChanged, only setAttributes does.
		return attributesLive().put(key, value);
	}

	public Attribute attributesRemove(String key) {
		return attributesLive().remove(key);
	}

	public boolean attributesContainsKey(String key) {
		return attributesLive().containsKey(key);
	}

	public int attributesSize() {
		return attributesLive().size();
	}

	public boolean attributesIsEmpty() {
		return attributesLive().isEmpty();
	}

	public void attributesClear() {
		attributesLive().clear();
	}

	public Iterator<Attribute> attributesIterator() {
		// These iterators are views of the stored map, so removing through them removes stored
		// attributes.
		return attributesLive().values().iterator();
	}

	public Iterator<String> attributesKeyIterator() {
		return attributesLive().keySet().iterator();
	}

	public Iterator<Map.Entry<String, Attribute>> attributesEntryIterator() {
		return attributesLive().entrySet().iterator();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Attribute> attributesLive() {
		// Unchecked because the interceptor returns a raw Map.
		return icFAttrOwner().getAttributes();
	}

	public boolean attributeValuesContains(AttributeValue value) {
		// Every attributeValues* call fetches a fresh TrackedList from the chain over the same
		// stored list.
		return attributeValuesLive().contains(value);
	}

	public AttributeValue attributeValuesGet(int index) {
		return attributeValuesLive().get(index);
	}

	public AttributeValue attributeValuesSet(int index, AttributeValue value) {
		return attributeValuesLive().set(index, value);
	}

	public AttributeValue attributeValuesRemove(int index) {
		return attributeValuesLive().remove(index);
	}

	public void attributeValuesAdd(int index, AttributeValue value) {
		attributeValuesLive().add(index, value);
	}

	public int attributeValuesSize() {
		return attributeValuesLive().size();
	}

	public boolean attributeValuesIsEmpty() {
		return attributeValuesLive().isEmpty();
	}

	public void attributeValuesAdd(AttributeValue value) {
		attributeValuesLive().add(value);
	}

	public void attributeValuesClear() {
		attributeValuesLive().clear();
	}

	public Iterator<AttributeValue> attributeValuesIterator() {
		return attributeValuesLive().iterator();
	}

	public boolean attributeValuesRemove(AttributeValue value) {
		return attributeValuesLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<AttributeValue> attributeValuesLive() {
		// Unchecked because the interceptor returns a raw List.
		return icFAttrOwner().getAttributeValues();
	}

	public boolean targetContains(FAttrTarget value) {
		return targetLive().contains(value);
	}

	public FAttrTarget targetGet(int index) {
		return targetLive().get(index);
	}

	public FAttrTarget targetSet(int index, FAttrTarget value) {
		return targetLive().set(index, value);
	}

	public FAttrTarget targetRemove(int index) {
		return targetLive().remove(index);
	}

	public void targetAdd(int index, FAttrTarget value) {
		// This indexed add leaves the target's owner as it is.
		targetLive().add(index, value);
	}

	public int targetSize() {
		return targetLive().size();
	}

	public boolean targetIsEmpty() {
		return targetLive().isEmpty();
	}

	/**
	 * Adds the index row and makes this its owner (the queries through a target index reach the content by it).
	 */
	public void targetAdd(FAttrTarget value) {
		// The owner is set before the add, so the row already points here once it is in the list;
		// a null value fails with NullPointerException before the list is touched.
		value.setOwner(this);
		targetLive().add(value);
	}

	public void targetClear() {
		targetLive().clear();
	}

	public Iterator<FAttrTarget> targetIterator() {
		return targetLive().iterator();
	}

	public boolean targetRemove(FAttrTarget value) {
		return targetLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<FAttrTarget> targetLive() {
		return icFAttrOwner().getTarget();
	}

	public Attribute getRootAttribute() {
		// Maps the root attribute's interceptor from the chain back to the Attribute itself.
		return (Attribute) DAOBase.getRoot(icFAttrOwner().getRootAttribute());
	}

	public void setRootAttribute(Attribute value) {
		// Passes the attribute's interceptor, or null, down the chain.
		icFAttrOwner().setRootAttribute(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The properties of FAttrOwner in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Asked with a member id, key and value; Base always answers true and Wrapper asks the
		 * layer below.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		String getLanguageTag();

		void setLanguageTag(String value);
		StandardContentImpl.Interceptor getContent();

		void setContent(StandardContentImpl.Interceptor value);
		/**
		 * Collections travel as raw types; the public accessors cast them to Map<String,
		 * Attribute> and to typed lists.
		 */
		Map getAttributes();

		void setAttributes(Map value);
		List getAttributeValues();

		void setAttributeValues(List value);
		List getTarget();

		void setTarget(List value);
		AttributeImpl.Interceptor getRootAttribute();

		void setRootAttribute(AttributeImpl.Interceptor value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below this one; layerId numbers the layer, Base being 0.
		 */
		public Wrapper(FAttrOwnerImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no layer below, the answer is true, the same as Base gives.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getLanguageTag() {
			// The cast requires every layer below to implement FAttrOwnerImpl.Interceptor.
			return ((FAttrOwnerImpl.Interceptor) next).getLanguageTag();
		}

		public void setLanguageTag(String value) {
			((FAttrOwnerImpl.Interceptor) next).setLanguageTag(value);
		}
		public StandardContentImpl.Interceptor getContent() {
			return ((FAttrOwnerImpl.Interceptor) next).getContent();
		}

		public void setContent(StandardContentImpl.Interceptor value) {
			((FAttrOwnerImpl.Interceptor) next).setContent(value);
		}
		public Map getAttributes() {
			return ((FAttrOwnerImpl.Interceptor) next).getAttributes();
		}

		public void setAttributes(Map value) {
			((FAttrOwnerImpl.Interceptor) next).setAttributes(value);
		}
		public List getAttributeValues() {
			return ((FAttrOwnerImpl.Interceptor) next).getAttributeValues();
		}

		public void setAttributeValues(List value) {
			((FAttrOwnerImpl.Interceptor) next).setAttributeValues(value);
		}
		public List getTarget() {
			return ((FAttrOwnerImpl.Interceptor) next).getTarget();
		}

		public void setTarget(List value) {
			((FAttrOwnerImpl.Interceptor) next).setTarget(value);
		}
		public AttributeImpl.Interceptor getRootAttribute() {
			return ((FAttrOwnerImpl.Interceptor) next).getRootAttribute();
		}

		public void setRootAttribute(AttributeImpl.Interceptor value) {
			((FAttrOwnerImpl.Interceptor) next).setRootAttribute(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(FAttrOwnerImpl root) {
			// No next layer: this is the bottom of the chain, layer 0.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Layer 0 accepts every add; any refusal has to come from a higher layer.
			return true;
		}

		public String getLanguageTag() {
			return ((FAttrOwnerImpl) root).languageTag;
		}

		public void setLanguageTag(String value) {
			FAttrOwnerImpl self = (FAttrOwnerImpl) root;
			self.languageTag = value;
			// Marks member id 0, the index of languageTag in DAO_MEMBER_NAMES.
			self.markChanged(0);
		}

		public StandardContentImpl.Interceptor getContent() {
			StandardContent value = ((FAttrOwnerImpl) root).content;
			// The field holds the object, while the chain expects its interceptor.
			return value == null ? null : (StandardContentImpl.Interceptor) value.getInterceptor();
		}

		public void setContent(StandardContentImpl.Interceptor value) {
			FAttrOwnerImpl self = (FAttrOwnerImpl) root;
			// Stores the object behind the interceptor, not the interceptor, and marks member id
			// 2.
			StandardContent newValue = (StandardContent) DAOBase.getRoot(value);
			self.content = newValue;
			self.markChanged(2);
		}

		public Map getAttributes() {
			return ((FAttrOwnerImpl) root).attributes;
		}

		/**
		 * A null map becomes an empty LinkedHashMap so the attributes* methods never meet null;
		 * any other map is stored as given, and member id 3 is marked.
		 */
		@SuppressWarnings("unchecked")
		public void setAttributes(Map value) {
			((FAttrOwnerImpl) root).attributes = value == null ? new LinkedHashMap<String, Attribute>() : value;
			((FAttrOwnerImpl) root).markChanged(3);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getAttributeValues() {
			// A new TrackedList on every call, wrapping the stored list with this layer's callback
			// and member id 10, the attributeValues index in DAO_MEMBER_NAMES.
			return new TrackedList(((FAttrOwnerImpl) root).attributeValues, new InterceptorTrackingCallback(this), 10);
		}

		@SuppressWarnings("unchecked")
		public void setAttributeValues(List value) {
			// Unwraps a TrackedList so the field holds the plain list; storing the wrapper would
			// make the next get wrap a wrapper.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((FAttrOwnerImpl) root).attributeValues = value == null ? new ArrayList<AttributeValue>() : value;
			((FAttrOwnerImpl) root).markChanged(10);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getTarget() {
			// Same as attributeValues, with member id 11.
			return new TrackedList(((FAttrOwnerImpl) root).target, new InterceptorTrackingCallback(this), 11);
		}

		@SuppressWarnings("unchecked")
		public void setTarget(List value) {
			// Unwrapped for the same reason as in setAttributeValues; null becomes an empty
			// ArrayList and member id 11 is marked.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((FAttrOwnerImpl) root).target = value == null ? new ArrayList<FAttrTarget>() : value;
			((FAttrOwnerImpl) root).markChanged(11);
		}
		public AttributeImpl.Interceptor getRootAttribute() {
			Attribute value = ((FAttrOwnerImpl) root).rootAttribute;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		public void setRootAttribute(AttributeImpl.Interceptor value) {
			FAttrOwnerImpl self = (FAttrOwnerImpl) root;
			// Keeps the Attribute behind the interceptor and marks member id 12.
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.rootAttribute = newValue;
			self.markChanged(12);
		}
	}
}
