package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Field-backed implementation of {@link FAttrTarget}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class FAttrTargetImpl extends DAOBase implements FAttrTarget
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of FAttrTarget. */
	public static final int DAO_CLASS_ID = 79;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"owner", "alias", "indexId", "targetDaoClassId", "fieldValues"};

	protected String alias;
	protected int indexId;
	protected int targetDaoClassId;
	protected FAttrOwner owner;
	protected Map<Integer, Object> fieldValues = new LinkedHashMap<Integer, Object>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	public FAttrTargetImpl() {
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

	private Interceptor icFAttrTarget() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		return changedFields;
	}

	protected void markChanged(int memberId) {
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		changedFields[word] |= 1L << (memberId % 64);
	}

	public String getAlias() {
		return icFAttrTarget().getAlias();
	}

	public void setAlias(String value) {
		icFAttrTarget().setAlias(value);
	}

	public int getIndexId() {
		return icFAttrTarget().getIndexId();
	}

	public void setIndexId(int value) {
		icFAttrTarget().setIndexId(value);
	}

	public int getTargetDaoClassId() {
		return icFAttrTarget().getTargetDaoClassId();
	}

	public void setTargetDaoClassId(int value) {
		icFAttrTarget().setTargetDaoClassId(value);
	}

	public FAttrOwner getOwner() {
		return (FAttrOwner) DAOBase.getRoot(icFAttrTarget().getOwner());
	}

	public void setOwner(FAttrOwner value) {
		icFAttrTarget().setOwner(value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor());
	}

	public Object fieldValuesGet(Integer key) {
		return fieldValuesLive().get(key);
	}

	public Object fieldValuesPut(Integer key, Object value) {
		return fieldValuesLive().put(key, value);
	}

	public Object fieldValuesRemove(Integer key) {
		return fieldValuesLive().remove(key);
	}

	public boolean fieldValuesContainsKey(Integer key) {
		return fieldValuesLive().containsKey(key);
	}

	public int fieldValuesSize() {
		return fieldValuesLive().size();
	}

	public boolean fieldValuesIsEmpty() {
		return fieldValuesLive().isEmpty();
	}

	public void fieldValuesClear() {
		fieldValuesLive().clear();
	}

	public Iterator<Object> fieldValuesIterator() {
		return fieldValuesLive().values().iterator();
	}

	public Iterator<Integer> fieldValuesKeyIterator() {
		return fieldValuesLive().keySet().iterator();
	}

	public Iterator<Map.Entry<Integer, Object>> fieldValuesEntryIterator() {
		return fieldValuesLive().entrySet().iterator();
	}

	@SuppressWarnings("unchecked")
	private Map<Integer, Object> fieldValuesLive() {
		return icFAttrTarget().getFieldValues();
	}

	/**
	 * The properties of FAttrTarget in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		boolean beforeAdd(int id, Object key, Object value);

		String getAlias();

		void setAlias(String value);
		int getIndexId();

		void setIndexId(int value);
		int getTargetDaoClassId();

		void setTargetDaoClassId(int value);
		FAttrOwnerImpl.Interceptor getOwner();

		void setOwner(FAttrOwnerImpl.Interceptor value);
		Map getFieldValues();

		void setFieldValues(Map value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		public Wrapper(FAttrTargetImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public String getAlias() {
			return ((FAttrTargetImpl.Interceptor) next).getAlias();
		}

		public void setAlias(String value) {
			((FAttrTargetImpl.Interceptor) next).setAlias(value);
		}
		public int getIndexId() {
			return ((FAttrTargetImpl.Interceptor) next).getIndexId();
		}

		public void setIndexId(int value) {
			((FAttrTargetImpl.Interceptor) next).setIndexId(value);
		}
		public int getTargetDaoClassId() {
			return ((FAttrTargetImpl.Interceptor) next).getTargetDaoClassId();
		}

		public void setTargetDaoClassId(int value) {
			((FAttrTargetImpl.Interceptor) next).setTargetDaoClassId(value);
		}
		public FAttrOwnerImpl.Interceptor getOwner() {
			return ((FAttrTargetImpl.Interceptor) next).getOwner();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			((FAttrTargetImpl.Interceptor) next).setOwner(value);
		}
		public Map getFieldValues() {
			return ((FAttrTargetImpl.Interceptor) next).getFieldValues();
		}

		public void setFieldValues(Map value) {
			((FAttrTargetImpl.Interceptor) next).setFieldValues(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(FAttrTargetImpl root) {
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getAlias() {
			return ((FAttrTargetImpl) root).alias;
		}

		public void setAlias(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.alias = value;
			self.markChanged(1);
		}

		public int getIndexId() {
			return ((FAttrTargetImpl) root).indexId;
		}

		public void setIndexId(int value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.indexId = value;
			self.markChanged(2);
		}

		public int getTargetDaoClassId() {
			return ((FAttrTargetImpl) root).targetDaoClassId;
		}

		public void setTargetDaoClassId(int value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.targetDaoClassId = value;
			self.markChanged(3);
		}

		public FAttrOwnerImpl.Interceptor getOwner() {
			FAttrOwner value = ((FAttrTargetImpl) root).owner;
			return value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			FAttrOwner newValue = (FAttrOwner) DAOBase.getRoot(value);
			self.owner = newValue;
			self.markChanged(0);
		}

		public Map getFieldValues() {
			return ((FAttrTargetImpl) root).fieldValues;
		}

		@SuppressWarnings("unchecked")
		public void setFieldValues(Map value) {
			((FAttrTargetImpl) root).fieldValues = value == null ? new LinkedHashMap<Integer, Object>() : value;
			((FAttrTargetImpl) root).markChanged(4);
		}
	}
}
