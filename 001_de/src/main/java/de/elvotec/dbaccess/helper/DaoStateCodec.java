package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.helper.track.TrackedSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Turns the stored fields of a persistent object into bytes and back.
 * <p>
 * The state is a Java-serialized map of field name to field value. Any persistent object met
 * inside the values (directly, in collections, maps, arrays or other serializable values) is
 * written as a reference to its database id and resolved again when read.
 */
public final class DaoStateCodec {

	/**
	 * Gives the database id of a referenced object (making it persistent if needed).
	 */
	public interface RefWriter {
		/**
		 * Called for every reference met while encoding, possibly several times for the same
		 * object.
		 */
		long oidOf(DAOBase ref);
	}

	/**
	 * Gives the object of a database id, null if there is none.
	 */
	public interface RefReader {
		Object resolve(long oid);
	}

	/**
	 * A stored reference to a persistent object.
	 */
	static final class DaoRef implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Only the id is stored, not the class or database ident of the referenced object.
		 */
		final long oid;

		DaoRef(long oid) {
			this.oid = oid;
		}
	}

	private DaoStateCodec() {
	}

	/**
	 * @return the stored form of the fields of the object
	 */
	public static byte[] encode(DAOBase dao, RefWriter refWriter) {
		// Keeps the order of getPersistentFields in the stored form.
		Map<String, Object> state = new LinkedHashMap<String, Object>();
		for (Field field : DAOHelper.getPersistentFields(dao.getClass())) {
			try {
				// Tracking wrappers are stored as the plain collection they wrap.
				state.put(field.getName(), unwrap(field.get(dao)));
			} catch (IllegalAccessException ex) {
				throw new DatabaseException("can not read field " + field, ex);
			}
		}
		// On a NotSerializableException each field is tried alone, and fields that fail are
		// dropped from the state.
		try {
			return write(state, refWriter);
		} catch (NotSerializableException ex) {
			// leave out the fields that can not be stored
			Map<String, Object> storable = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> entry : state.entrySet()) {
				try {
					// A trial write whose bytes are thrown away; refWriter is called for its
					// references too.
					write(entry.getValue(), refWriter);
					storable.put(entry.getKey(), entry.getValue());
				} catch (IOException fieldEx) {
					// not storable: not part of the state
				}
			}
			try {
				return write(storable, refWriter);
			} catch (IOException ex2) {
				throw new DatabaseException("can not store " + dao.getClass().getName(), ex2);
			}
		} catch (IOException ex) {
			throw new DatabaseException("can not store " + dao.getClass().getName(), ex);
		}
	}

	private static Object unwrap(Object value) {
		Object result = value;
		if (value instanceof TrackedList) {
			result = ((TrackedList<?>) value).getWrapped();
		} else if (value instanceof TrackedSet) {
			result = ((TrackedSet<?>) value).getWrapped();
		}
		return result;
	}

	private static byte[] write(Object value, final RefWriter refWriter) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Replaces persistent objects with DaoRefs instead of serializing them whole.
		ObjectOutputStream out = new RefOutputStream(bytes, refWriter);
		out.writeObject(value);
		// close flushes buffered block data; calling toByteArray before it would miss the tail.
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Sets the fields of the object from its stored form; fields missing there keep their value.
	 */
	@SuppressWarnings("unchecked")
	public static void decode(byte[] data, DAOBase target, RefReader refReader) {
		Map<String, Object> state;
		try {
			ObjectInputStream in = new RefInputStream(new ByteArrayInputStream(data), refReader);
			// The stored form must be the map of field name to value that encode writes.
			state = (Map<String, Object>) in.readObject();
			in.close();
		} catch (IOException ex) {
			throw new DatabaseException("can not read stored " + target.getClass().getName(), ex);
		} catch (ClassNotFoundException ex) {
			throw new DatabaseException("can not read stored " + target.getClass().getName(), ex);
		}
		Map<String, Field> fields = DAOHelper.getPersistentFieldMap(target.getClass());
		for (Map.Entry<String, Object> entry : state.entrySet()) {
			Field field = fields.get(entry.getKey());
			// Stored names without a field in the current class are ignored.
			if (field != null) {
				setField(target, field, entry.getValue());
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void setField(DAOBase target, Field field, Object value) {
		try {
			Object current = field.get(target);
			// A stored collection or map of a type the field can not hold is copied into the
			// existing one, which stays in place.
			if (value instanceof Collection && current instanceof Collection && current != value
					&& !field.getType().isInstance(value)) {
				((Collection) current).clear();
				((Collection) current).addAll((Collection) value);
			} else if (value instanceof Map && current instanceof Map && !field.getType().isInstance(value)) {
				((Map) current).clear();
				((Map) current).putAll((Map) value);
			} else if (value == null && field.getType().isPrimitive()) {
				// keep the default of a primitive
			} else if (value == null || isAssignable(field.getType(), value)) {
				// Values of any other type are skipped, and the field keeps its value; null is set
				// only on non primitive fields.
				field.set(target, value);
			}
		} catch (IllegalAccessException ex) {
			throw new DatabaseException("can not set field " + field, ex);
		}
	}

	private static boolean isAssignable(Class<?> type, Object value) {
		if (type.isInstance(value)) {
			return true;
		}
		if (type.isPrimitive()) {
			// A boxed value fits only its own primitive; e.g. an Integer is not set into a long
			// field.
			return (type == int.class && value instanceof Integer) || (type == long.class && value instanceof Long)
					|| (type == boolean.class && value instanceof Boolean) || (type == double.class && value instanceof Double)
					|| (type == float.class && value instanceof Float) || (type == short.class && value instanceof Short)
					|| (type == byte.class && value instanceof Byte) || (type == char.class && value instanceof Character);
		}
		return false;
	}

	/**
	 * Collects the persistent objects referenced by the stored fields of an object.
	 */
	public static List<DAOBase> references(DAOBase dao) {
		final List<DAOBase> result = new ArrayList<DAOBase>();
		// Each referenced object is listed once, in the order first met.
		final Set<DAOBase> seen = new HashSet<DAOBase>();
		encode(dao, new RefWriter() {
			public long oidOf(DAOBase ref) {
				if (seen.add(ref)) {
					result.add(ref);
				}
				// Only reports the current id; a new object yields 0.
				return ref.getDaoOid();
			}
		});
		return result;
	}

	private static final class RefOutputStream extends ObjectOutputStream {
		private final RefWriter refWriter;

		RefOutputStream(OutputStream out, RefWriter refWriter) throws IOException {
			super(out);
			this.refWriter = refWriter;
			// Without this, replaceObject is never called.
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) throws IOException {
			Object result = obj;
			if (obj instanceof DAO || obj instanceof CommonInterceptor) {
				// A DAO that is not a DAOBase is replaced by the root of its interceptor chain; a
				// reference leading to no DAOBase is serialized as it is.
				Object root = obj instanceof DAO && !(obj instanceof DAOBase) ? DAOBase.getRoot(((DAO) obj).getInterceptor()) : DAOBase.getRoot(obj);
				if (root instanceof DAOBase) {
					result = new DaoRef(refWriter.oidOf((DAOBase) root));
				}
			} else if (obj instanceof TrackedList || obj instanceof TrackedSet) {
				result = unwrap(obj);
			}
			return result;
		}
	}

	private static final class RefInputStream extends ObjectInputStream {
		private final RefReader refReader;

		RefInputStream(InputStream in, RefReader refReader) throws IOException {
			super(in);
			this.refReader = refReader;
			// Without this, resolveObject is never called.
			enableResolveObject(true);
		}

		@Override
		protected Object resolveObject(Object obj) throws IOException {
			if (obj instanceof DaoRef) {
				// May give null for an id without object.
				return refReader.resolve(((DaoRef) obj).oid);
			}
			return obj;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return super.resolveClass(desc);
			} catch (ClassNotFoundException ex) {
				// Falls back to the thread's context loader for classes the default lookup can not
				// see.
				ClassLoader loader = Thread.currentThread().getContextClassLoader();
				if (loader == null) {
					loader = DaoStateCodec.class.getClassLoader();
				}
				// false loads the class without running its static initializer.
				return Class.forName(desc.getName(), false, loader);
			}
		}
	}
}
