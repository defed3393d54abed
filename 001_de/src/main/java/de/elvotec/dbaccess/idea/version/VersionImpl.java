/*
 * Keeps a version's members in fields, and every public read and write passes through an
 * interceptor chain whose layer 0, Base, touches those fields. Object references cross the chain
 * as interceptors. The public setters pass value.getInterceptor() down, Base turns it back into
 * the object with DAOBase.getRoot and stores that, and getters do the reverse. Each list call gets
 * a TrackedList over the field list, tagged with the member id, and every public list method works
 * on it. Each write in Base sets the member's bit in changedFields.
 */
package de.elvotec.dbaccess.idea.version;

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
 * Field-backed implementation of {@link Version}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class VersionImpl extends DAOBase implements Version
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of Version. */
	public static final int DAO_CLASS_ID = 99;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"urn", "versionNumber", "changeSet", "changedParts", "partDiffs"};

	/**
	 * Reference members hold the persistent objects themselves; only the interceptor methods
	 * exchange them as interceptors.
	 */
	protected UniqueUrn urn;
	protected int versionNumber;
	protected ChangeSet changeSet;
	/**
	 * Both lists start empty, and the Base list setters put a new empty list in place of null, so
	 * those setters never leave them null.
	 */
	protected List<PartId> changedParts = new ArrayList<PartId>();
	protected List<PartDiff> partDiffs = new ArrayList<PartDiff>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public VersionImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies layer 0 of the chain; Base has no next layer, so forwarded calls end there.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Casts the chain's interceptor to this type's Interceptor; every public accessor goes through
	 * it, so layers above Base see each read and write.
	 */
	private Interceptor icVersion() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up through its superclasses and tries the interfaces each
		// class declares directly, in declaration order. For VersionImpl the first is Version, so
		// a visitor with a public visitVersion(Version) is called. Superinterfaces such as DAO or
		// XmlViewable are not tried here.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod needs a public method whose parameter type is exactly the
					// interface, so an overload such as visitVersion(Object) does not match.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Unwraps what the visit method threw: a RuntimeException is rethrown as it
					// is, while any other cause, an Error included, is wrapped in
					// IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no class in the chain declares an interface with a matching visit
		// method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy, so a caller writing to it changes the recorded
		// state. markChanged may replace the array when it grows, and a held reference then misses
		// later bits.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Example: member id 4 gives word 0 and bit 4, so changedFields[0] |= 16. Id 130 gives
		// word 2, which first grows the two-word array to three words. The ids used here, 0 to 4,
		// all fall in word 0.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			// Growing copies the old words, so bits already set are kept.
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public UniqueUrn getUrn() {
		// Base hands back the stored object's interceptor, and getRoot turns it back into the
		// object, so callers get the persistent object and not the interceptor.
		return (UniqueUrn) DAOBase.getRoot(icVersion().getUrn());
	}

	public void setUrn(UniqueUrn value) {
		// Only the interceptor crosses the chain, so layers above Base can act on it; null is
		// passed down as null.
		icVersion().setUrn(value == null ? null : (UniqueUrnImpl.Interceptor) value.getInterceptor());
	}

	public int getVersionNumber() {
		return icVersion().getVersionNumber();
	}

	public void setVersionNumber(int value) {
		icVersion().setVersionNumber(value);
	}

	public ChangeSet getChangeSet() {
		// Same conversion as for the URN, with ChangeSet interceptors.
		return (ChangeSet) DAOBase.getRoot(icVersion().getChangeSet());
	}

	public void setChangeSet(ChangeSet value) {
		icVersion().setChangeSet(value == null ? null : (ChangeSetImpl.Interceptor) value.getInterceptor());
	}

	public boolean changedPartsContains(PartId value) {
		// Each list method fetches a fresh wrapper through the chain and keeps none between calls;
		// the same holds for every changedParts and partDiffs method below.
		return changedPartsLive().contains(value);
	}

	public PartId changedPartsGet(int index) {
		return changedPartsLive().get(index);
	}

	public PartId changedPartsSet(int index, PartId value) {
		return changedPartsLive().set(index, value);
	}

	public PartId changedPartsRemove(int index) {
		return changedPartsLive().remove(index);
	}

	public void changedPartsAdd(int index, PartId value) {
		changedPartsLive().add(index, value);
	}

	public int changedPartsSize() {
		return changedPartsLive().size();
	}

	public boolean changedPartsIsEmpty() {
		return changedPartsLive().isEmpty();
	}

	public void changedPartsAdd(PartId value) {
		changedPartsLive().add(value);
	}

	public void changedPartsClear() {
		changedPartsLive().clear();
	}

	public Iterator<PartId> changedPartsIterator() {
		return changedPartsLive().iterator();
	}

	public boolean changedPartsRemove(PartId value) {
		return changedPartsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<PartId> changedPartsLive() {
		// The interceptor returns a raw List; the unchecked cast relies on every element being a
		// PartId.
		return icVersion().getChangedParts();
	}

	public boolean partDiffsContains(PartDiff value) {
		return partDiffsLive().contains(value);
	}

	public PartDiff partDiffsGet(int index) {
		return partDiffsLive().get(index);
	}

	public PartDiff partDiffsSet(int index, PartDiff value) {
		return partDiffsLive().set(index, value);
	}

	public PartDiff partDiffsRemove(int index) {
		return partDiffsLive().remove(index);
	}

	public void partDiffsAdd(int index, PartDiff value) {
		partDiffsLive().add(index, value);
	}

	public int partDiffsSize() {
		return partDiffsLive().size();
	}

	public boolean partDiffsIsEmpty() {
		return partDiffsLive().isEmpty();
	}

	public void partDiffsAdd(PartDiff value) {
		partDiffsLive().add(value);
	}

	public void partDiffsClear() {
		partDiffsLive().clear();
	}

	public Iterator<PartDiff> partDiffsIterator() {
		return partDiffsLive().iterator();
	}

	public boolean partDiffsRemove(PartDiff value) {
		return partDiffsLive().remove(value);
	}

	@SuppressWarnings("unchecked")
	private List<PartDiff> partDiffsLive() {
		// Same as changedPartsLive, for the partDiffs member.
		return icVersion().getPartDiffs();
	}

	/**
	 * The properties of Version in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		/**
		 * References cross the chain as interceptors of the referenced type, and lists as raw
		 * Lists.
		 */
		UniqueUrnImpl.Interceptor getUrn();

		void setUrn(UniqueUrnImpl.Interceptor value);
		int getVersionNumber();

		void setVersionNumber(int value);
		ChangeSetImpl.Interceptor getChangeSet();

		void setChangeSet(ChangeSetImpl.Interceptor value);
		List getChangedParts();

		void setChangedParts(List value);
		List getPartDiffs();

		void setPartDiffs(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(VersionImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// With no next layer the add is allowed; otherwise the next layer decides.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		/**
		 * Forwards unchanged; a subclass overrides only the getters and setters where its layer
		 * adds behaviour.
		 */
		public UniqueUrnImpl.Interceptor getUrn() {
			return ((VersionImpl.Interceptor) next).getUrn();
		}

		public void setUrn(UniqueUrnImpl.Interceptor value) {
			((VersionImpl.Interceptor) next).setUrn(value);
		}
		public int getVersionNumber() {
			return ((VersionImpl.Interceptor) next).getVersionNumber();
		}

		public void setVersionNumber(int value) {
			((VersionImpl.Interceptor) next).setVersionNumber(value);
		}
		public ChangeSetImpl.Interceptor getChangeSet() {
			return ((VersionImpl.Interceptor) next).getChangeSet();
		}

		public void setChangeSet(ChangeSetImpl.Interceptor value) {
			((VersionImpl.Interceptor) next).setChangeSet(value);
		}
		public List getChangedParts() {
			return ((VersionImpl.Interceptor) next).getChangedParts();
		}

		public void setChangedParts(List value) {
			((VersionImpl.Interceptor) next).setChangedParts(value);
		}
		public List getPartDiffs() {
			return ((VersionImpl.Interceptor) next).getPartDiffs();
		}

		public void setPartDiffs(List value) {
			((VersionImpl.Interceptor) next).setPartDiffs(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(VersionImpl root) {
			super(root, null, 0);
		}

		/**
		 * Layer 0 accepts every add, so any refusal must come from a higher layer.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public UniqueUrnImpl.Interceptor getUrn() {
			UniqueUrn value = ((VersionImpl) root).urn;
			return value == null ? null : (UniqueUrnImpl.Interceptor) value.getInterceptor();
		}

		public void setUrn(UniqueUrnImpl.Interceptor value) {
			VersionImpl self = (VersionImpl) root;
			// Stores the root object rather than the interceptor, matching the field's type, then
			// marks member 0, the index of urn in DAO_MEMBER_NAMES.
			UniqueUrn newValue = (UniqueUrn) DAOBase.getRoot(value);
			self.urn = newValue;
			self.markChanged(0);
		}

		public int getVersionNumber() {
			return ((VersionImpl) root).versionNumber;
		}

		public void setVersionNumber(int value) {
			VersionImpl self = (VersionImpl) root;
			self.versionNumber = value;
			// Marks member 1, versionNumber, even when the value is unchanged; no Base setter
			// compares old and new values.
			self.markChanged(1);
		}

		public ChangeSetImpl.Interceptor getChangeSet() {
			ChangeSet value = ((VersionImpl) root).changeSet;
			return value == null ? null : (ChangeSetImpl.Interceptor) value.getInterceptor();
		}

		public void setChangeSet(ChangeSetImpl.Interceptor value) {
			VersionImpl self = (VersionImpl) root;
			ChangeSet newValue = (ChangeSet) DAOBase.getRoot(value);
			self.changeSet = newValue;
			// Marks member 2, changeSet.
			self.markChanged(2);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getChangedParts() {
			// Builds a new TrackedList over the field list on each call, tagged with member id 3
			// (changedParts) and given a callback bound to this layer.
			return new TrackedList(((VersionImpl) root).changedParts, new InterceptorTrackingCallback(this), 3);
		}

		@SuppressWarnings("unchecked")
		public void setChangedParts(List value) {
			// Unwraps a TrackedList, such as one from getChangedParts, so the field holds the
			// plain list and a later get wraps it once, not twice.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((VersionImpl) root).changedParts = value == null ? new ArrayList<PartId>() : value;
			((VersionImpl) root).markChanged(3);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getPartDiffs() {
			// Same wrapping as getChangedParts, with member id 4, partDiffs.
			return new TrackedList(((VersionImpl) root).partDiffs, new InterceptorTrackingCallback(this), 4);
		}

		@SuppressWarnings("unchecked")
		public void setPartDiffs(List value) {
			// Unwraps as in setChangedParts; null becomes a new empty list, and member 4 is
			// marked.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((VersionImpl) root).partDiffs = value == null ? new ArrayList<PartDiff>() : value;
			((VersionImpl) root).markChanged(4);
		}
	}
}
