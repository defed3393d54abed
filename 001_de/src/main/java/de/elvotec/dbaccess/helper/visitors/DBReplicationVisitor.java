package de.elvotec.dbaccess.helper.visitors;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DAOVisitor;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.helper.track.TrackedSet;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Makes local copies of persistent objects.
 * <p>
 * The copy takes the stored fields of the object. Referenced persistent objects are copied too
 * when they are parts of the object: objects that were never stored, and objects that point back
 * to the referencing object with a single valued field (children pointing to their parent, values
 * to their attribute). Other referenced objects (e.g. the groups of a user, the parent of an
 * attribute) are shared with the original, unless they were copied themselves in the same run.
 * <p>
 * Copies are local: without database id, unless the ids are kept ({@link #setKeepIds(boolean)}).
 */
public class DBReplicationVisitor implements DAOVisitor {
	private int visitGroupId;
	private boolean newGuid;
	private boolean onlyPersistentAttributes;
	private boolean keepIds;
	/**
	 * Keyed by identity, so two originals that are equal() still get separate copies. An original
	 * met twice, or through a cycle, maps to one copy. Entries are kept across calls to replicate,
	 * so a second call on the same visitor returns the copies already made.
	 */
	private final Map<DAOBase, DAOBase> copies = new IdentityHashMap<DAOBase, DAOBase>();
	/**
	 * Copies made in the current replicate call. They are used for the guid pass and cleared at
	 * the end of each call.
	 */
	private final List<DAOBase> created = new ArrayList<DAOBase>();

	public DBReplicationVisitor() {
	}

	/**
	 * @return a local copy of the object (without database id)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T defaultReplicate(T dao) {
		// The argument is cast to DAO, so anything else fails with a ClassCastException.
		return dao == null ? null : (T) new DBReplicationVisitor().replicate((DAO) dao);
	}

	/**
	 * @return a copy of the object that keeps the database ids, so storing it updates the original
	 */
	@SuppressWarnings("unchecked")
	public static <T> T defaultReplicateWithId(T dao) {
		if (dao == null) {
			return null;
		}
		DBReplicationVisitor visitor = new DBReplicationVisitor();
		visitor.setKeepIds(true);
		return (T) visitor.replicate((DAO) dao);
	}

	/**
	 * @param visitGroupId the visit group (kept for the caller, the copy rule is the same)
	 */
	@SuppressWarnings("unchecked")
	public static <T> T replicate(T dao, int visitGroupId) {
		if (dao == null) {
			return null;
		}
		DBReplicationVisitor visitor = new DBReplicationVisitor();
		visitor.setVisitGroupId(visitGroupId);
		return (T) visitor.replicate((DAO) dao);
	}

	public void setVisitGroupId(int visitGroupId) {
		this.visitGroupId = visitGroupId;
	}

	public int getVisitGroupId() {
		return visitGroupId;
	}

	/**
	 * @param newGuid true to give every copied object a new guid
	 */
	public void setNewGuid(boolean newGuid) {
		this.newGuid = newGuid;
	}

	/**
	 * @param onlyPersistentAttributes true to copy only stored state (the copy never takes
	 * transient fields)
	 */
	public void setOnlyPersistentAttributes(boolean onlyPersistentAttributes) {
		this.onlyPersistentAttributes = onlyPersistentAttributes;
	}

	public boolean isOnlyPersistentAttributes() {
		return onlyPersistentAttributes;
	}

	public void setKeepIds(boolean keepIds) {
		this.keepIds = keepIds;
	}

	/**
	 * @param keepIdentity true to keep the database ids in the copies
	 */
	public void setKeepIdentity(boolean keepIdentity) {
		this.keepIds = keepIdentity;
	}

	/**
	 * @return the copy of the object
	 */
	@SuppressWarnings("unchecked")
	public <T extends DAO> T replicate(T dao) {
		if (dao == null) {
			return null;
		}
		DAOBase root = toBase(dao);
		if (root == null) {
			throw new DatabaseException("can not replicate " + dao.getClass().getName());
		}
		DAOBase result = copyObject(root);
		if (newGuid) {
			// Runs only after the whole graph is copied, over every copy made in this call, not
			// just the root.
			for (DAOBase copy : created) {
				if (copy instanceof PamObject) {
					BAO.PamObject().setNewGuid((PamObject) copy);
				}
			}
		}
		// Only the per-call list is cleared; the original-to-copy map stays filled.
		created.clear();
		return (T) result;
	}

	public Object visitDAO(DAO dao) {
		return replicate(dao);
	}

	private static DAOBase toBase(Object dao) {
		// A DAO that is not itself a DAOBase is resolved through the root of its interceptor.
		Object root = dao instanceof DAO && !(dao instanceof DAOBase) ? DAOBase.getRoot(((DAO) dao).getInterceptor()) : DAOBase.getRoot(dao);
		return root instanceof DAOBase ? (DAOBase) root : null;
	}

	private DAOBase copyObject(DAOBase original) {
		DAOBase copy = copies.get(original);
		if (copy != null) {
			return copy;
		}
		copy = (DAOBase) DAOHelper.newInstance(original.getClass());
		// Registered before the fields are copied, so a back reference to this original met while
		// copying them resolves to this copy and the recursion ends.
		copies.put(original, copy);
		created.add(copy);
		// The database and the object identity are always carried over; the database id only with
		// keepIds.
		copy.setDbIdent(original.getDbIdent());
		copy.setObjectIdentity(original.getObjectIdentity());
		if (keepIds) {
			copy.setDaoOid(original.getDaoOid());
		}
		for (Field field : DAOHelper.getPersistentFields(original.getClass())) {
			try {
				field.set(copy, copyValue(original, field.get(original)));
			} catch (IllegalAccessException ex) {
				throw new DatabaseException("can not copy field " + field, ex);
			}
		}
		// The fields were written directly by reflection, so the interceptor is reset afterwards.
		copy.resetInterceptor();
		return copy;
	}

	/**
	 * @return true if the referenced object is a part of the referencing one
	 */
	private boolean isPart(DAOBase owner, DAOBase referenced) {
		// Anything already copied in this run counts as a part, so references to it point at the
		// copy.
		if (copies.containsKey(referenced)) {
			return true;
		}
		// Never stored: oid 0 and local.
		if (referenced.getDaoOid() == 0 && referenced.isLocal()) {
			return true;
		}
		// Only single valued reference fields are checked for a back pointer to the owner. A back
		// reference held only in a collection does not make the object a part.
		for (Field field : DAOHelper.getPersistentFields(referenced.getClass())) {
			if (DAO.class.isAssignableFrom(field.getType()) || CommonInterceptor.class.isAssignableFrom(field.getType())
					|| field.getType() == Object.class) {
				try {
					if (DAOBase.getRoot(field.get(referenced)) == owner) {
						return true;
					}
				} catch (IllegalAccessException ex) {
					throw new DatabaseException("can not read field " + field, ex);
				}
			}
		}
		return false;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object copyValue(DAOBase owner, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof DAO || value instanceof CommonInterceptor) {
			DAOBase referenced = toBase(value);
			if (referenced == null) {
				// A reference without a DAOBase root is shared as it is.
				return value;
			}
			return isPart(owner, referenced) ? copyObject(referenced) : referenced;
		}
		// Tracked wrappers are unwrapped, so the copy holds a plain collection, not a tracked one.
		if (value instanceof TrackedList) {
			return copyValue(owner, ((TrackedList) value).getWrapped());
		}
		if (value instanceof TrackedSet) {
			return copyValue(owner, ((TrackedSet) value).getWrapped());
		}
		if (value instanceof Collection) {
			Collection result = newCollection((Collection) value);
			for (Object element : (Collection) value) {
				result.add(copyValue(owner, element));
			}
			return result;
		}
		if (value instanceof Map) {
			Map result = newMap((Map) value);
			for (Map.Entry entry : ((Map<?, ?>) value).entrySet()) {
				result.put(copyValue(owner, entry.getKey()), copyValue(owner, entry.getValue()));
			}
			return result;
		}
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			Object result = Array.newInstance(value.getClass().getComponentType(), length);
			for (int i = 0; i < length; i++) {
				// Elements of primitive arrays are taken over as they are; elements of object
				// arrays are copied like any other value.
				Array.set(result, i, value.getClass().getComponentType().isPrimitive() ? Array.get(value, i) : copyValue(owner, Array.get(value, i)));
			}
			return result;
		}
		if (value instanceof Date) {
			// Dates are mutable and are cloned. All other values fall through and are shared with
			// the original.
			return ((Date) value).clone();
		}
		return value;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Collection newCollection(Collection original) {
		if (original instanceof SortedSet) {
			// Keeps the ordering of the original; a null comparator means natural ordering.
			return new TreeSet(((SortedSet) original).comparator());
		}
		try {
			// Classes without a public no-arg constructor (e.g. the list of Arrays.asList) fall
			// back to an insertion-ordered set or list.
			return original.getClass().getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			return original instanceof Set ? new LinkedHashSet() : new ArrayList();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Map newMap(Map original) {
		if (original instanceof SortedMap) {
			return new TreeMap(((SortedMap) original).comparator());
		}
		try {
			return original.getClass().getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			return new LinkedHashMap();
		}
	}
}
