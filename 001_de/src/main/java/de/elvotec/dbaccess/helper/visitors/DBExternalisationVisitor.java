/*
 * Turns persistent objects into a stream of markers and values on a DaoOutput and rebuilds them
 * from a DaoInput, walking each object's members by member id. Writing runs writeDao, then a
 * per-type hook or writeMembers, then a per-member hook or writeMember, which ends in writeDao,
 * writeMapEntry or writeValue; reading mirrors this through readDao, readObject, readMembers and
 * readMember. Hooks are found by reflection on the runtime class under composed names, so a
 * subclass method with the matching name and parameters replaces the default step.
 * setCurrentOperation must start each run, since it sets the streams and resets the identity maps
 * that turn repeated objects into references.
 */
package de.elvotec.dbaccess.helper.visitors;

import de.elvotec.common.util.ProtectedObjectInputStream;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DAOVisitor;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.imex.DaoInput;
import de.elvotec.dbaccess.helper.imex.DaoOutput;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.helper.track.TrackedSet;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.blob.BLOB;
import de.elvotec.dbaccess.idea.importcis.ImportTask;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSetImpl;
import de.elvotec.dbaccess.idea.staging.ImexInfo;
import de.elvotec.dbaccess.idea.version.PartDiff;
import de.elvotec.dbaccess.taskqueue.TaskQueueEntry;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Writes persistent objects member by member to a {@link DaoOutput} and reads them back from a
 * {@link DaoInput} (the base of the XML import/export).
 * <p>
 * The members of a class are the entries of its <code>DAO_MEMBER_NAMES</code> (index = member id).
 * An object met a second time in one run is written as a reference to the first one. Subclasses
 * hook into single types and members by overriding the methods named after them:
 * <code>write&lt;Type&gt;(Type, long[])</code>, <code>read&lt;Type&gt;(Type, long[])</code>,
 * <code>read&lt;Type&gt;Member(Type, long[], int)</code>, <code>write&lt;Type&gt;&lt;member&gt;(Type)</code> and
 * <code>write&lt;Type&gt;&lt;Member&gt;Entry(Map.Entry)</code>; the visit configuration holds one bit per member
 * id (bit id % 64 of word id / 64) for the members that are visited.
 */
public abstract class DBExternalisationVisitor implements DAOVisitor {
	/** operation: reading from {@link #in} */
	public static final int OPERATION_READ = 1;
	/** operation: writing to {@link #out} */
	public static final int OPERATION_WRITE = 2;

	/**
	 * Both streams are set together by setCurrentOperation; the write path uses only out and the
	 * read path only in.
	 */
	protected DaoOutput out;
	protected DaoInput in;
	/** the object the next {@link #readDao(int, int)} fills instead of creating a new one */
	protected DAO daoToFill;
	/** the objects written in this run and their context ids */
	protected Map<Object, Integer> context = new IdentityHashMap<Object, Integer>();
	/** the members to visit, null for all */
	protected VisitGroup visitGroup;
	protected int visitGroupId;
	/**
	 * Set by setCurrentOperation; visitDAO reads only for OPERATION_READ and writes for any other
	 * value, including the initial 0.
	 */
	protected int currentOperation;
	/** true to write the values of encrypted attributes decrypted */
	protected boolean exportDecrypted;

	/**
	 * Maps each context id read in this run to the object created or filled for it, so a later
	 * reference marker resolves to that same instance.
	 */
	private final Map<Integer, DAO> readContext = new HashMap<Integer, DAO>();
	/**
	 * Next id handed to a newly written object; it restarts at 0 in each run, so ids run 0, 1, 2
	 * in write order.
	 */
	private int nextContextId;

	public void setVisitGroupId(int visitGroupId) {
		this.visitGroupId = visitGroupId;
	}

	public int getVisitGroupId() {
		return visitGroupId;
	}

	public void setVisitGroup(VisitGroup visitGroup) {
		this.visitGroup = visitGroup;
	}

	public int getVisitorDefaultGroup() {
		return 12;
	}

	public void setExportDecrypted(boolean exportDecrypted) {
		this.exportDecrypted = exportDecrypted;
	}

	public boolean isExportDecrypted() {
		return exportDecrypted;
	}

	/**
	 * Only the next readDao uses it: that call clears it again whether it then reads an object, a
	 * reference or a null.
	 */
	public void setDaoToFill(DAO daoToFill) {
		this.daoToFill = daoToFill;
	}

	/**
	 * Starts a new run.
	 *
	 * @param operation {@link #OPERATION_READ} or {@link #OPERATION_WRITE}
	 */
	protected void setCurrentOperation(int operation, DaoInput in, DaoOutput out) {
		// Both identity maps and the id counter are reset here, so a reference written or read in
		// one run never points into an earlier run.
		this.currentOperation = operation;
		this.in = in;
		this.out = out;
		context.clear();
		readContext.clear();
		nextContextId = 0;
	}

	/**
	 * @return a new object of the class id (used when reading)
	 */
	protected DAO newDAO(int daoClassId) {
		return DAOHelper.newDAO(daoClassId);
	}

	/**
	 * @return the members to visit of the class: one bit per member id
	 */
	protected long[] getVisitConfig(int daoClassId) {
		// Two 64-bit words cover member ids 0 to 127, all bits set, so with no visit group every
		// member is visited. Example: excluding member 65 clears bit 1 of word 1, since 65 / 64 =
		// 1 and 65 % 64 = 1.
		long[] result = new long[] {-1L, -1L};
		if (visitGroup != null) {
			for (int memberId = 0; memberId < 128; memberId++) {
				if (!visitGroup.isMemberIncluded(daoClassId, memberId)) {
					result[memberId / 64] &= ~(1L << (memberId % 64));
				}
			}
		}
		return result;
	}

	protected static boolean isVisited(long[] visitConfig, int memberId) {
		// A null config, a negative id or an id beyond the last word counts as visited; otherwise
		// the bit is tested. Example: member 70 tests bit 6 of word 1.
		return visitConfig == null || memberId < 0 || memberId / 64 >= visitConfig.length
				|| (visitConfig[memberId / 64] & (1L << (memberId % 64))) != 0;
	}

	/**
	 * Reading fills the given object straight from its members, without first consuming a class id
	 * and context id as readDao does and without registering it for references; writing treats it
	 * as a top-level object with index and member id -1.
	 */
	public Object visitDAO(DAO dao) {
		if (currentOperation == OPERATION_READ) {
			readObject(dao, getVisitConfig(dao.getDAOClassId()));
		} else {
			writeDao(dao, -1, -1);
		}
		return dao;
	}

	public Object visitObjectFieldAttribute(ObjectFieldAttribute attribute) {
		return visitDAO(attribute);
	}

	// ---- writing ----

	/**
	 * Writes the object, or a reference if it was written before in this run.
	 *
	 * @param index the position in the collection holding it, -1 if none
	 * @param memberId the member holding it, -1 for a top level object
	 */
	protected void writeDao(DAO dao, int index, int memberId) {
		// Objects are keyed by their root, so all objects sharing a root are written once and
		// referenced afterwards.
		DAO root = DAOBase.getRoot(dao);
		if (root == null) {
			out.writeNULL();
			return;
		}
		int daoClassId = root.getDAOClassId();
		// The identity map compares by reference, so an equal but distinct object is written again
		// in full.
		Integer contextId = context.get(root);
		if (contextId != null) {
			out.writeREFERENCE(daoClassId, contextId.intValue());
			return;
		}
		// The id is recorded before the members are written, so a cycle leading back to this
		// object becomes a reference instead of endless recursion.
		contextId = Integer.valueOf(nextContextId++);
		context.put(root, contextId);
		out.startDao(daoClassId, contextId.intValue());
		long[] visitConfig = getVisitConfig(daoClassId);
		// A hook named write plus the short class name that takes the object and the config, such
		// as writeAttribute, replaces the default member walk.
		if (!invokeHook("write" + shortName(daoClassId), root, visitConfig)) {
			writeMembers(root, visitConfig);
		}
		out.endDao();
	}

	/**
	 * Writes every visited member of the object.
	 */
	protected void writeMembers(DAO dao, long[] visitConfig) {
		DAO root = DAOBase.getRoot(dao);
		// The array index is the member id; null entries are gaps that are never written.
		String[] names = DAOHelper.getMemberNames(root.getClass());
		String type = shortName(root.getDAOClassId());
		for (int memberId = 0; memberId < names.length; memberId++) {
			// Member hooks use the member name unchanged, not capitalised, as in
			// writeAttributeparent; when such a hook exists it takes over the member completely,
			// even if it writes nothing.
			if (names[memberId] != null && isVisited(visitConfig, memberId)
					&& !invokeHook("write" + type + names[memberId], root)) {
				writeMember(root, memberId);
			}
		}
	}

	/**
	 * Writes one member of the object by the type of its value.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void writeMember(DAO dao, int memberId) {
		DAO root = DAOBase.getRoot(dao);
		// A member id with no field on the class writes nothing at all.
		Field field = memberField(root, memberId);
		if (field == null) {
			return;
		}
		Object value = unwrap(fieldValue(field, root));
		// A null DAO, collection or map field takes the DAO branch, where writeDao writes a null
		// marker inside the member's group; casting null to DAO is allowed.
		if (value instanceof DAO || ((value == null) && (DAO.class.isAssignableFrom(field.getType())
				|| Collection.class.isAssignableFrom(field.getType()) || Map.class.isAssignableFrom(field.getType())))) {
			out.startGroup(memberId);
			writeDao((DAO) value, -1, memberId);
			out.endGroup();
		} else if (value instanceof Collection) {
			out.startGroup(memberId);
			Collection<?> collection = (Collection<?>) value;
			// An empty collection is written as a group holding one null marker.
			if (collection.isEmpty()) {
				out.writeNULL();
			}
			int index = 0;
			for (Object element : collection) {
				if (element instanceof DAO) {
					writeDao((DAO) element, index, memberId);
				} else {
					// Plain elements use member id -2, the same id writeMapEntry uses for plain
					// map values.
					writeValue(-2, unwrap(element));
				}
				index++;
			}
			out.endGroup();
		} else if (value instanceof Map) {
			out.startGroup(memberId);
			// The entry hook uses the capitalised field name, so field locvalues gives
			// writeContentLocalizedValueSetLocvaluesEntry; unlike a collection, an empty map
			// yields an empty group.
			String entryHook = "write" + shortName(root.getDAOClassId()) + capitalize(field.getName()) + "Entry";
			for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
				if (!invokeHook(entryHook, entry)) {
					writeMapEntry((Map.Entry) entry, memberId);
				}
			}
			out.endGroup();
		} else {
			writeValue(memberId, value);
		}
	}

	/**
	 * Writes one entry of a map member: its key and its value.
	 */
	protected void writeMapEntry(Map.Entry<Object, Object> entry, int memberId) {
		out.startEntry();
		// Keys are always written as text under member id -1; a null key goes out as a null
		// string.
		out.writeString(-1, entry.getKey() == null ? null : entry.getKey().toString());
		Object value = entry.getValue();
		if (value instanceof DAO) {
			writeDao((DAO) value, -1, memberId);
		} else {
			writeValue(-2, value);
		}
		out.endEntry();
	}

	/**
	 * Writes a plain value (no persistent object).
	 */
	protected void writeValue(int memberId, Object value) {
		// The order of the checks matters: null goes out as a null string, and Serializable comes
		// last so the specific types above win. Dates go out as epoch milliseconds, enums by name
		// and locales by toString; a value of none of these types writes nothing.
		if (value == null || value instanceof String) {
			out.writeString(memberId, (String) value);
		} else if (value instanceof Integer) {
			out.writeInt(memberId, ((Integer) value).intValue());
		} else if (value instanceof Long) {
			out.writeLong(memberId, ((Long) value).longValue());
		} else if (value instanceof Boolean) {
			out.writeBoolean(memberId, ((Boolean) value).booleanValue());
		} else if (value instanceof Double) {
			out.writeDouble(memberId, ((Double) value).doubleValue());
		} else if (value instanceof Float) {
			out.writeFloat(memberId, ((Float) value).floatValue());
		} else if (value instanceof Short) {
			out.writeShort(memberId, ((Short) value).shortValue());
		} else if (value instanceof Byte) {
			out.writeByte(memberId, ((Byte) value).byteValue());
		} else if (value instanceof Character) {
			out.writeChar(memberId, ((Character) value).charValue());
		} else if (value instanceof Date) {
			out.writeLong(memberId, ((Date) value).getTime());
		} else if (value instanceof Enum) {
			out.writeString(memberId, ((Enum<?>) value).name());
		} else if (value instanceof Locale) {
			out.writeString(memberId, ((Locale) value).toString());
		} else if (value instanceof byte[]) {
			out.writeBytes(memberId, (byte[]) value);
		} else if (value instanceof char[]) {
			out.writeChars(memberId, (char[]) value);
		} else if (value instanceof Serializable) {
			out.writeBytes(memberId, serialize(value));
		}
	}

	// member hooks of the types the XML import/export refines

	protected void writeAttribute(Attribute value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	/**
	 * Looks up the member id by name on each call and writes it the default way; because this hook
	 * exists, writeMembers does not also write the member.
	 */
	protected void writeAttributechilds(Attribute value) {
		writeMember(value, DAOHelper.memberNameToId(value.getDAOClassId(), "childs"));
	}

	/**
	 * Writes the parent only as a reference to an attribute written before in this run: an attribute
	 * is written with the tree below it, not with what lies above it.
	 */
	protected void writeAttributeparent(Attribute value) {
		// Because the parent's root is already in the context, writeMember can only produce a
		// reference here; a parent not yet written in this run is left out entirely.
		if (context.containsKey(DAOBase.getRoot(value.getParent()))) {
			writeMember(value, DAOHelper.memberNameToId(value.getDAOClassId(), "parent"));
		}
	}

	protected void writeAttributeowner(Attribute value) {
		writeMember(value, DAOHelper.memberNameToId(value.getDAOClassId(), "owner"));
	}

	/**
	 * Writes the values of the attribute; those of an encrypted attribute are written decrypted
	 * when {@link #setExportDecrypted(boolean)} asks so.
	 */
	protected void writeAttributevalues(Attribute value) {
		int memberId = DAOHelper.memberNameToId(value.getDAOClassId(), "values");
		// Without the flag, or for an attribute that is not encrypted, the values are written as
		// stored.
		if (exportDecrypted && value.isEncrypted()) {
			out.startGroup(memberId);
			// The decrypted strings are wrapped in new attribute value objects and written with
			// their index, in the group layout writeMember uses for a collection, including the
			// null marker when there are none.
			String[] values = BAO.Attribute().getValuesDecrypted(value);
			if (values.length == 0) {
				out.writeNULL();
			}
			for (int i = 0; i < values.length; i++) {
				writeDao(BAO.AttributeValue().newAttributeValue(values[i], -1), i, memberId);
			}
			out.endGroup();
		} else {
			writeMember(value, memberId);
		}
	}

	protected void writeBLOB(BLOB value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeContentGroup(ContentGroup value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeFAttrOwner(FAttrOwner value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writePartDiff(PartDiff value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeStandardContentfattr(StandardContent value) {
		writeMember(value, DAOHelper.memberNameToId(value.getDAOClassId(), "fattr"));
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void writeContentLocalizedValueSetLocvaluesEntry(Map.Entry<String, DAO> entry) {
		writeMapEntry((Map.Entry) entry, DAOHelper.memberNameToId(ContentLocalizedValueSetImpl.DAO_CLASS_ID, "locvalues"));
	}

	protected void writeTextContentData(TextContentData value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeUserGroup(UserGroup value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeXmlContentData(XmlContentData value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	protected void writeTaskQueueEntry(TaskQueueEntry value, long[] visitConfig) {
		writeMembers(value, visitConfig);
	}

	// ---- reading ----

	/**
	 * Reads the next object: a new one (or {@link #daoToFill}) filled with the members read, or
	 * the object a reference names.
	 *
	 * @param index the position in the collection holding it, -1 if none
	 * @param memberId the member holding it, -1 for a top level object
	 * @return the object, null for a null value or at the end of a group
	 */
	protected DAO readDao(int index, int memberId) {
		// The fill target is taken and cleared first, so it applies only to this call and never
		// reaches the nested reads of the object's members.
		DAO fill = daoToFill;
		daoToFill = null;
		int daoClassId = in.readDaoId();
		// -1 is read as a null value and -3 as the end of a group; no context id is read after
		// either.
		if (daoClassId == -1 || daoClassId == -3) {
			return null;
		}
		// -2 is a reference to the context id of an object read earlier in this run; if daoToFill
		// was set, that object is returned instead, and an id not seen yet yields null.
		if (daoClassId == -2) {
			DAO referenced = readContext.get(Integer.valueOf(in.readContextId()));
			return fill != null ? fill : referenced;
		}
		int contextId = in.readContextId();
		DAO result = fill != null ? fill : newDAO(daoClassId);
		// The object is registered before its members are read, so a reference inside them back to
		// this object resolves.
		readContext.put(Integer.valueOf(contextId), result);
		readObject(result, getVisitConfig(daoClassId));
		return result;
	}

	private void readObject(DAO dao, long[] visitConfig) {
		if (!invokeHook("read" + shortName(dao.getDAOClassId()), dao, visitConfig)) {
			readMembers(dao, visitConfig);
		}
	}

	/**
	 * Reads the members of the current object until its end.
	 */
	protected void readMembers(DAO dao, long[] visitConfig) {
		// A hook such as readUserMember receives the object, the config and the member id as an
		// Integer, which findHook accepts for an int parameter.
		String hook = "read" + shortName(dao.getDAOClassId()) + "Member";
		for (int memberId = in.readMemberId(); memberId != -3; memberId = in.readMemberId()) {
			if (memberId < 0 || !isVisited(visitConfig, memberId)) {
				// Negative or unvisited members are skipped with readElement so the input stays in
				// step with the next member id; the loop stops at the end marker -3.
				in.readElement();
			} else if (!invokeHook(hook, dao, visitConfig, Integer.valueOf(memberId))) {
				readMember(dao, memberId);
			}
		}
	}

	/**
	 * Reads one member of the object by the type of its field.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void readMember(DAO dao, int memberId) {
		DAO root = DAOBase.getRoot(dao);
		Field field = memberField(root, memberId);
		// A member id with no matching field is skipped so the input stays in step.
		if (field == null) {
			in.readElement();
			return;
		}
		Class<?> type = field.getType();
		Object value;
		if (DAO.class.isAssignableFrom(type)) {
			value = readDao(-1, memberId);
		} else if (Collection.class.isAssignableFrom(type)) {
			// The existing collection is reused and cleared so the object keeps its own instance;
			// only a null field gets a new LinkedHashSet for Set types or an ArrayList otherwise.
			Collection collection = (Collection) fieldValue(field, root);
			if (collection == null) {
				collection = Set.class.isAssignableFrom(type) ? new LinkedHashSet() : new ArrayList();
			}
			collection.clear();
			// -1 from startGroup marks a null group, and the collection stays empty.
			if (in.startGroup() != -1) {
				Class<?> elementType = typeArgument(field, 0);
				// The EntryValue hook is looked up by name and parameter count only; for a
				// collection it is used only when its second parameter is Set, and it is called
				// with the index and a set whose contents are then added.
				Method entryHook = findHook("read" + shortName(root.getDAOClassId()) + capitalize(field.getName()) + "EntryValue", 2);
				for (int index = 0; in.readIndex() != -3; index++) {
					if (DAO.class.isAssignableFrom(elementType) && entryHook != null && entryHook.getParameterTypes()[1] == Set.class) {
						Set<DAO> read = new LinkedHashSet<DAO>();
						invoke(entryHook, Integer.valueOf(index), read);
						collection.addAll(read);
					} else if (DAO.class.isAssignableFrom(elementType)) {
						// Null markers, such as the one an empty collection is written with, are
						// not added.
						DAO element = readDao(index, memberId);
						if (element != null) {
							collection.add(element);
						}
					} else {
						// Plain elements are read as text and converted to the element type, which
						// is String when the declaration gives none.
						collection.add(toValue(elementType, in.readString()));
					}
				}
			}
			value = collection;
		} else if (Map.class.isAssignableFrom(type)) {
			Map map = (Map) fieldValue(field, root);
			if (map == null) {
				map = new LinkedHashMap();
			}
			map.clear();
			if (in.startGroup() != -1) {
				Class<?> keyType = typeArgument(field, 0);
				Class<?> valueType = typeArgument(field, 1);
				// For a map the same hook name is used only when its first parameter is Map; it is
				// then given the map and the key in place of the default read and put.
				Method entryHook = findHook("read" + shortName(root.getDAOClassId()) + capitalize(field.getName()) + "EntryValue", 2);
				while (in.startEntry() != -3) {
					// Keys come back as text converted to the declared key type, so an Integer key
					// written as 7 reads back as Integer 7.
					Object key = toValue(keyType, in.readString());
					if (DAO.class.isAssignableFrom(valueType) && entryHook != null && entryHook.getParameterTypes()[0] == Map.class) {
						invoke(entryHook, map, key);
					} else if (DAO.class.isAssignableFrom(valueType)) {
						map.put(key, readDao(-1, memberId));
					} else {
						map.put(key, toValue(valueType, in.readString()));
					}
				}
			}
			value = map;
		} else if (type == byte[].class) {
			value = in.readBytes();
		} else if (type == char[].class) {
			value = in.readChars();
		} else if (type == byte.class || type == Byte.class) {
			byte[] bytes = in.readBytes();
			// A byte member arrives as a byte array and only its first element is used.
			value = bytes == null ? null : Byte.valueOf(bytes[0]);
		} else if (isPlain(type)) {
			// Plain types are read as text and parsed by toValue.
			value = toValue(type, in.readString());
		} else {
			byte[] bytes = in.readBytes();
			// Any other type is rebuilt by Java deserialisation through
			// ProtectedObjectInputStream.
			value = bytes == null ? null : deserialize(bytes);
		}
		// A null for a primitive field is dropped in setFieldValue, so the field keeps its current
		// value.
		setFieldValue(field, root, value);
	}

	// member hooks of the types the XML import/export refines

	protected void readAttribute(Attribute value, long[] visitConfig) {
		readMembers(value, visitConfig);
	}

	protected void readAttributeMember(Attribute value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readBLOBMember(BLOB value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readContentGroupMember(ContentGroup value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readContentImportDefinitionMember(ContentImportDefinition value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readFAttrOwner(FAttrOwner value, long[] visitConfig) {
		readMembers(value, visitConfig);
	}

	protected void readImexInfoMember(ImexInfo value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readImportTaskMember(ImportTask value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readPartDiffMember(PartDiff value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readStandardContentMember(StandardContent value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readTextContentData(TextContentData value, long[] visitConfig) {
		readMembers(value, visitConfig);
	}

	protected void readTextContentDataMember(TextContentData value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readUser(User value, long[] visitConfig) {
		readMembers(value, visitConfig);
	}

	protected void readUserMember(User value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readUserGroupMember(UserGroup value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	protected void readXmlContentDataMember(XmlContentData value, long[] visitConfig, int memberId) {
		readMember(value, memberId);
	}

	// ---- helpers ----

	private static String shortName(int daoClassId) {
		// Unknown class ids give an empty string, so hook names still form without the text null.
		String result = DAOHelper.idToShortDaoClassNameOrNull(daoClassId);
		return result == null ? "" : result;
	}

	private static String capitalize(String name) {
		// Only the first character is upper-cased: locvalues becomes Locvalues.
		return name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	private static Field memberField(DAO root, int memberId) {
		String name = DAOHelper.fieldName(root.getClass(), memberId);
		return name == null ? null : DAOHelper.getField(root.getClass(), name);
	}

	private static Object fieldValue(Field field, Object target) {
		try {
			return field.get(target);
		} catch (IllegalAccessException ex) {
			throw new DatabaseException("can not read field " + field, ex);
		}
	}

	private static void setFieldValue(Field field, Object target, Object value) {
		// Primitive fields cannot hold null, so a missing value leaves them as they are.
		if (value == null && field.getType().isPrimitive()) {
			return;
		}
		try {
			field.set(target, value);
		} catch (IllegalAccessException ex) {
			throw new DatabaseException("can not set field " + field, ex);
		}
	}

	private static Object unwrap(Object value) {
		// Tracked collections are replaced by the collection they wrap and objects by their root,
		// so the type checks and the identity map see the underlying values.
		if (value instanceof TrackedList) {
			return ((TrackedList<?>) value).getWrapped();
		}
		if (value instanceof TrackedSet) {
			return ((TrackedSet<?>) value).getWrapped();
		}
		if (value instanceof DAO) {
			return DAOBase.getRoot(value);
		}
		return value;
	}

	private static Class<?> typeArgument(Field field, int index) {
		// Gives the raw class of the declared type argument: for Map<String, List<X>> index 1
		// gives List; a raw field, a wildcard or a type variable falls back to String.
		Type type = field.getGenericType();
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length && args[index] instanceof Class) {
				return (Class<?>) args[index];
			}
			if (index < args.length && args[index] instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) args[index]).getRawType();
			}
		}
		return String.class;
	}

	private static boolean isPlain(Class<?> type) {
		// Object is counted as plain, so fields of that type are read back as text.
		return type.isPrimitive() || type == String.class || type == Integer.class || type == Long.class || type == Double.class
				|| type == Float.class || type == Short.class || type == Byte.class || type == Boolean.class
				|| type == Character.class || type == Date.class || type.isEnum() || type == Locale.class || type == Object.class;
	}

	/**
	 * @return the text read converted to the given type (null stays null)
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object toValue(Class<?> type, String text) {
		// Numbers, booleans, dates and enums are parsed after trimming; a char takes the first
		// character untrimmed, so an empty text throws there.
		if (text == null) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text.trim());
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text.trim());
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(text.trim());
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(text.trim());
		} else if (type == char.class || type == Character.class) {
			return Character.valueOf(text.charAt(0));
		} else if (type == Date.class) {
			// Dates are read as epoch milliseconds, the form writeValue writes.
			return new Date(Long.parseLong(text.trim()));
		} else if (type.isEnum()) {
			return Enum.valueOf((Class<Enum>) type, text.trim());
		} else if (type == Locale.class) {
			// The split keeps at most three parts, so a variant may contain underscores; de_DE
			// gives language de and country DE.
			String[] parts = text.split("_", 3);
			return parts.length == 1 ? new Locale(parts[0]) : parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0], parts[1], parts[2]);
		}
		// Any other type, String included, gets the text unchanged.
		return text;
	}

	private static byte[] serialize(Object value) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream stream = new ObjectOutputStream(bytes);
			stream.writeObject(value);
			// Closing before toByteArray flushes the stream's buffered data into the byte array.
			stream.close();
			return bytes.toByteArray();
		} catch (IOException ex) {
			throw new DatabaseException("can not externalise " + value.getClass().getName(), ex);
		}
	}

	private static Object deserialize(byte[] bytes) {
		try {
			// Stream and class errors are wrapped as DatabaseException, and the stream is closed
			// even when readObject throws.
			ObjectInputStream stream = ProtectedObjectInputStream.newInstance(new ByteArrayInputStream(bytes));
			try {
				return stream.readObject();
			} finally {
				stream.close();
			}
		} catch (IOException ex) {
			throw new DatabaseException("can not read externalised value", ex);
		} catch (ClassNotFoundException ex) {
			throw new DatabaseException("can not read externalised value", ex);
		}
	}

	/**
	 * @return the method of this visitor (or its superclasses) with the name whose parameters take
	 * the given arguments, null if there is none
	 */
	private Method findHook(String name, Object... args) {
		// The walk starts at the runtime class, so a subclass method is found before a method of
		// this class with the same name; setAccessible lets protected and private hooks be called.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length && accepts(method.getParameterTypes(), args)) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	private Method findHook(String name, int parameterCount) {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				// Parameter types are not checked here; readMember tests the one parameter type it
				// needs after the lookup.
				if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// Only int is mapped to its wrapper type, and a null argument matches any parameter.
			Class<?> type = types[i].isPrimitive() ? (types[i] == int.class ? Integer.class : types[i]) : types[i];
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calls the hook method of the name if this visitor has one for the arguments.
	 *
	 * @return true if a hook was called
	 */
	private boolean invokeHook(String name, Object... args) {
		// Returns false when no method matches, so the caller falls back to its default step.
		Method method = findHook(name, args);
		if (method == null) {
			return false;
		}
		invoke(method, args);
		return true;
	}

	private void invoke(Method method, Object... args) {
		try {
			method.invoke(this, args);
		} catch (IllegalAccessException ex) {
			throw new DatabaseException("can not call " + method, ex);
		} catch (InvocationTargetException ex) {
			// Unchecked exceptions and errors thrown by the hook are rethrown unchanged; only
			// checked ones are wrapped.
			if (ex.getCause() instanceof RuntimeException) {
				throw (RuntimeException) ex.getCause();
			}
			if (ex.getCause() instanceof Error) {
				throw (Error) ex.getCause();
			}
			throw new DatabaseException("error in " + method, ex.getCause());
		}
	}

	/**
	 * @return the objects read in this run, by context id
	 */
	protected List<DAO> getReadObjects() {
		// A new list in the HashMap's iteration order, so changing it leaves the read context
		// untouched.
		return new ArrayList<DAO>(readContext.values());
	}
}
