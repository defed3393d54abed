/*
 * Holds an index row: a reference to its FAttrOwner, an index id, an alias, fourteen string slots
 * s3 to s16, fourteen long slots l17 to l30, and the class id of the indexed object. Each typed
 * accessor calls the top of the interceptor chain, and the layer-0 Base reads or writes the field
 * and records the member id in changedFields. getFieldValue and setFieldValue address slots by
 * number: fieldName maps ids 3 to 16 to sN and 17 to 30 to lN. A read then takes the field
 * directly by reflection, while a write goes through the public setter and so through the chain.
 */
package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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
	public static final String[] DAO_MEMBER_NAMES = {"owner", "indexId", "alias", "s3", "s4", "s5", "s6", "s7", "s8", "s9", "s10", "s11", "s12", "s13", "s14", "s15", "s16", "l17", "l18", "l19", "l20", "l21", "l22", "l23", "l24", "l25", "l26", "l27", "l28", "l29", "l30", "targetDaoClassId"};

	/**
	 * Member id 0; holds the owner object itself, and Base converts to and from its interceptor.
	 */
	protected FAttrOwner owner;
	/**
	 * Member id 2, one after indexId, although it is declared before it.
	 */
	protected String alias;
	/**
	 * Member id 1.
	 */
	protected int indexId;
	/**
	 * String slots: field id and member id are the same number, 3 to 16, matching the names in
	 * DAO_MEMBER_NAMES.
	 */
	protected String s3;
	protected String s4;
	protected String s5;
	protected String s6;
	protected String s7;
	protected String s8;
	protected String s9;
	protected String s10;
	protected String s11;
	protected String s12;
	protected String s13;
	protected String s14;
	protected String s15;
	protected String s16;
	/**
	 * Long slots, ids 17 to 30; an unset slot reads as 0, which getFieldValue returns as Long 0
	 * and not as null.
	 */
	protected long l17;
	protected long l18;
	protected long l19;
	protected long l20;
	protected long l21;
	protected long l22;
	protected long l23;
	protected long l24;
	protected long l25;
	protected long l26;
	protected long l27;
	protected long l28;
	protected long l29;
	protected long l30;
	/**
	 * Member id 31, the last entry of DAO_MEMBER_NAMES.
	 */
	protected int targetDaoClassId;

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
		// Installs Base as layer 0 for this object.
		return new Base(this);
	}

	private Interceptor icFAttrTarget() {
		// The cast holds while every layer implements FAttrTargetImpl.Interceptor.
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Tries the runtime class's own declared interfaces first, here FAttrTarget with
		// visitFAttrTarget(FAttrTarget); a subclass that declares FAttrTarget3 itself would first
		// be tried with visitFAttrTarget3(FAttrTarget3) and fall back to visitFAttrTarget.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// Matches only public methods with exactly this parameter type; the first one
					// found is invoked and its result returned.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// An inaccessible match is not skipped but fails the visit.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// Runtime exceptions from the visit method pass through unchanged; checked
					// ones are wrapped in IllegalStateException.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no declared interface matched a visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the array itself, so marks made later show in it.
		return changedFields;
	}

	protected void markChanged(int memberId) {
		// Member ids here run from 0 to 31, so word is always 0 and the bit equals the id; setL20,
		// for example, sets bit 20 of word 0 and the array never grows.
		int word = memberId / 64;
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// 1L keeps shifts up to 63 inside the long; bits are only set here, never cleared.
		changedFields[word] |= 1L << (memberId % 64);
	}

	public FAttrOwner getOwner() {
		// Maps the owner's interceptor from the chain back to the FAttrOwner object.
		return (FAttrOwner) DAOBase.getRoot(icFAttrTarget().getOwner());
	}

	public void setOwner(FAttrOwner value) {
		// Null goes down as null; otherwise the owner's own interceptor is passed.
		icFAttrTarget().setOwner(value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor());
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

	/**
	 * The sN and lN accessors are not part of FAttrTarget; code holding only the interface reaches
	 * the slots through getFieldValue and setFieldValue by field id.
	 */
	public String getS3() {
		return icFAttrTarget().getS3();
	}

	public void setS3(String value) {
		icFAttrTarget().setS3(value);
	}

	public String getS4() {
		return icFAttrTarget().getS4();
	}

	public void setS4(String value) {
		icFAttrTarget().setS4(value);
	}

	public String getS5() {
		return icFAttrTarget().getS5();
	}

	public void setS5(String value) {
		icFAttrTarget().setS5(value);
	}

	public String getS6() {
		return icFAttrTarget().getS6();
	}

	public void setS6(String value) {
		icFAttrTarget().setS6(value);
	}

	public String getS7() {
		return icFAttrTarget().getS7();
	}

	public void setS7(String value) {
		icFAttrTarget().setS7(value);
	}

	public String getS8() {
		return icFAttrTarget().getS8();
	}

	public void setS8(String value) {
		icFAttrTarget().setS8(value);
	}

	public String getS9() {
		return icFAttrTarget().getS9();
	}

	public void setS9(String value) {
		icFAttrTarget().setS9(value);
	}

	public String getS10() {
		return icFAttrTarget().getS10();
	}

	public void setS10(String value) {
		icFAttrTarget().setS10(value);
	}

	public String getS11() {
		return icFAttrTarget().getS11();
	}

	public void setS11(String value) {
		icFAttrTarget().setS11(value);
	}

	public String getS12() {
		return icFAttrTarget().getS12();
	}

	public void setS12(String value) {
		icFAttrTarget().setS12(value);
	}

	public String getS13() {
		return icFAttrTarget().getS13();
	}

	public void setS13(String value) {
		icFAttrTarget().setS13(value);
	}

	public String getS14() {
		return icFAttrTarget().getS14();
	}

	public void setS14(String value) {
		icFAttrTarget().setS14(value);
	}

	public String getS15() {
		return icFAttrTarget().getS15();
	}

	public void setS15(String value) {
		icFAttrTarget().setS15(value);
	}

	public String getS16() {
		return icFAttrTarget().getS16();
	}

	public void setS16(String value) {
		icFAttrTarget().setS16(value);
	}

	/**
	 * Field id 17, the first long slot and the boundary fieldName tests with fieldId < 17.
	 */
	public long getL17() {
		return icFAttrTarget().getL17();
	}

	public void setL17(long value) {
		icFAttrTarget().setL17(value);
	}

	public long getL18() {
		return icFAttrTarget().getL18();
	}

	public void setL18(long value) {
		icFAttrTarget().setL18(value);
	}

	public long getL19() {
		return icFAttrTarget().getL19();
	}

	public void setL19(long value) {
		icFAttrTarget().setL19(value);
	}

	public long getL20() {
		return icFAttrTarget().getL20();
	}

	public void setL20(long value) {
		icFAttrTarget().setL20(value);
	}

	public long getL21() {
		return icFAttrTarget().getL21();
	}

	public void setL21(long value) {
		icFAttrTarget().setL21(value);
	}

	public long getL22() {
		return icFAttrTarget().getL22();
	}

	public void setL22(long value) {
		icFAttrTarget().setL22(value);
	}

	public long getL23() {
		return icFAttrTarget().getL23();
	}

	public void setL23(long value) {
		icFAttrTarget().setL23(value);
	}

	public long getL24() {
		return icFAttrTarget().getL24();
	}

	public void setL24(long value) {
		icFAttrTarget().setL24(value);
	}

	public long getL25() {
		return icFAttrTarget().getL25();
	}

	public void setL25(long value) {
		icFAttrTarget().setL25(value);
	}

	public long getL26() {
		return icFAttrTarget().getL26();
	}

	public void setL26(long value) {
		icFAttrTarget().setL26(value);
	}

	public long getL27() {
		return icFAttrTarget().getL27();
	}

	public void setL27(long value) {
		icFAttrTarget().setL27(value);
	}

	public long getL28() {
		return icFAttrTarget().getL28();
	}

	public void setL28(long value) {
		icFAttrTarget().setL28(value);
	}

	public long getL29() {
		return icFAttrTarget().getL29();
	}

	public void setL29(long value) {
		icFAttrTarget().setL29(value);
	}

	public long getL30() {
		return icFAttrTarget().getL30();
	}

	public void setL30(long value) {
		icFAttrTarget().setL30(value);
	}

	public int getTargetDaoClassId() {
		// Set by FAttrTargetBao.newFAttrTarget to the class id it was asked for, which need not
		// equal DAO_CLASS_ID 79.
		return icFAttrTarget().getTargetDaoClassId();
	}

	public void setTargetDaoClassId(int value) {
		icFAttrTarget().setTargetDaoClassId(value);
	}

	public Object getFieldValue(int fieldId) {
		// Ids outside 3 to 30 throw IllegalArgumentException here, before any reflection.
		String name = fieldName(fieldId);
		try {
			// Reads the field directly, bypassing the interceptor chain, so no layer sees or
			// alters this read; long slots come back boxed, getFieldValue(17) returning l17 as a
			// Long.
			return FAttrTargetImpl.class.getDeclaredField(name).get(this);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new IllegalArgumentException("no index field " + fieldId, e);
		}
	}

	public void setFieldValue(int fieldId, Object value) {
		String name = fieldName(fieldId);
		try {
			java.lang.reflect.Field field = FAttrTargetImpl.class.getDeclaredField(name);
			// Builds the setter name from the field name: "s3" gives setS3 and "l17" gives setL17.
			String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
			// The field type picks the setter signature; for long slots null becomes 0 and any
			// Number is narrowed with longValue, so Integer 5 stores 5L, while a non-Number value
			// fails the cast with a ClassCastException that propagates.
			if (field.getType() == long.class) {
				// Calling the public setter sends the write through the chain and markChanged,
				// just like a direct setL call.
				FAttrTargetImpl.class.getMethod(setter, long.class).invoke(this, value == null ? 0L : ((Number) value).longValue());
			} else {
				// String slots store toString of the value, so Long 42 becomes "42"; null stays
				// null.
				FAttrTargetImpl.class.getMethod(setter, String.class).invoke(this, value == null ? null : value.toString());
			}
		} catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException e) {
			// A missing field or setter for the id is reported as IllegalArgumentException naming
			// the id.
			throw new IllegalArgumentException("no index field " + fieldId, e);
		} catch (InvocationTargetException e) {
			// Unchecked exceptions thrown by the setter or a layer below reach the caller
			// unwrapped; checked ones are wrapped in IllegalStateException.
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		}
	}

	public String fieldName(int fieldId) {
		// Ids 0 to 2 (owner, indexId, alias) and 31 (targetDaoClassId) are members but not slots,
		// so they are refused here.
		if (fieldId < 3 || fieldId > 30) {
			throw new IllegalArgumentException("index fields have the ids 3 to 30: " + fieldId);
		}
		// Example: 16 gives "s16" and 17 gives "l17", matching the slot fields declared above.
		return (fieldId < 17 ? "s" : "l") + fieldId;
	}

	/**
	 * The properties of FAttrTarget in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Base answers true; Wrapper asks the layer below.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		/**
		 * References are exchanged as interceptors, the owner as FAttrOwnerImpl.Interceptor.
		 */
		FAttrOwnerImpl.Interceptor getOwner();

		void setOwner(FAttrOwnerImpl.Interceptor value);
		String getAlias();

		void setAlias(String value);
		int getIndexId();

		void setIndexId(int value);
		String getS3();

		void setS3(String value);
		String getS4();

		void setS4(String value);
		String getS5();

		void setS5(String value);
		String getS6();

		void setS6(String value);
		String getS7();

		void setS7(String value);
		String getS8();

		void setS8(String value);
		String getS9();

		void setS9(String value);
		String getS10();

		void setS10(String value);
		String getS11();

		void setS11(String value);
		String getS12();

		void setS12(String value);
		String getS13();

		void setS13(String value);
		String getS14();

		void setS14(String value);
		String getS15();

		void setS15(String value);
		String getS16();

		void setS16(String value);
		long getL17();

		void setL17(long value);
		long getL18();

		void setL18(long value);
		long getL19();

		void setL19(long value);
		long getL20();

		void setL20(long value);
		long getL21();

		void setL21(long value);
		long getL22();

		void setL22(long value);
		long getL23();

		void setL23(long value);
		long getL24();

		void setL24(long value);
		long getL25();

		void setL25(long value);
		long getL26();

		void setL26(long value);
		long getL27();

		void setL27(long value);
		long getL28();

		void setL28(long value);
		long getL29();

		void setL29(long value);
		long getL30();

		void setL30(long value);
		int getTargetDaoClassId();

		void setTargetDaoClassId(int value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next is the layer below; Base is layer 0 and has none.
		 */
		public Wrapper(FAttrTargetImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// True when there is no layer below, the same answer Base gives.
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		public FAttrOwnerImpl.Interceptor getOwner() {
			// Each Wrapper method passes straight down, so a subclass overriding only some of them
			// leaves the rest unchanged.
			return ((FAttrTargetImpl.Interceptor) next).getOwner();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			((FAttrTargetImpl.Interceptor) next).setOwner(value);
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
		public String getS3() {
			return ((FAttrTargetImpl.Interceptor) next).getS3();
		}

		public void setS3(String value) {
			((FAttrTargetImpl.Interceptor) next).setS3(value);
		}
		public String getS4() {
			return ((FAttrTargetImpl.Interceptor) next).getS4();
		}

		public void setS4(String value) {
			((FAttrTargetImpl.Interceptor) next).setS4(value);
		}
		public String getS5() {
			return ((FAttrTargetImpl.Interceptor) next).getS5();
		}

		public void setS5(String value) {
			((FAttrTargetImpl.Interceptor) next).setS5(value);
		}
		public String getS6() {
			return ((FAttrTargetImpl.Interceptor) next).getS6();
		}

		public void setS6(String value) {
			((FAttrTargetImpl.Interceptor) next).setS6(value);
		}
		public String getS7() {
			return ((FAttrTargetImpl.Interceptor) next).getS7();
		}

		public void setS7(String value) {
			((FAttrTargetImpl.Interceptor) next).setS7(value);
		}
		public String getS8() {
			return ((FAttrTargetImpl.Interceptor) next).getS8();
		}

		public void setS8(String value) {
			((FAttrTargetImpl.Interceptor) next).setS8(value);
		}
		public String getS9() {
			return ((FAttrTargetImpl.Interceptor) next).getS9();
		}

		public void setS9(String value) {
			((FAttrTargetImpl.Interceptor) next).setS9(value);
		}
		public String getS10() {
			return ((FAttrTargetImpl.Interceptor) next).getS10();
		}

		public void setS10(String value) {
			((FAttrTargetImpl.Interceptor) next).setS10(value);
		}
		public String getS11() {
			return ((FAttrTargetImpl.Interceptor) next).getS11();
		}

		public void setS11(String value) {
			((FAttrTargetImpl.Interceptor) next).setS11(value);
		}
		public String getS12() {
			return ((FAttrTargetImpl.Interceptor) next).getS12();
		}

		public void setS12(String value) {
			((FAttrTargetImpl.Interceptor) next).setS12(value);
		}
		public String getS13() {
			return ((FAttrTargetImpl.Interceptor) next).getS13();
		}

		public void setS13(String value) {
			((FAttrTargetImpl.Interceptor) next).setS13(value);
		}
		public String getS14() {
			return ((FAttrTargetImpl.Interceptor) next).getS14();
		}

		public void setS14(String value) {
			((FAttrTargetImpl.Interceptor) next).setS14(value);
		}
		public String getS15() {
			return ((FAttrTargetImpl.Interceptor) next).getS15();
		}

		public void setS15(String value) {
			((FAttrTargetImpl.Interceptor) next).setS15(value);
		}
		public String getS16() {
			return ((FAttrTargetImpl.Interceptor) next).getS16();
		}

		public void setS16(String value) {
			((FAttrTargetImpl.Interceptor) next).setS16(value);
		}
		/**
		 * Long slots pass down as primitives, so no null can reach Base through them.
		 */
		public long getL17() {
			return ((FAttrTargetImpl.Interceptor) next).getL17();
		}

		public void setL17(long value) {
			((FAttrTargetImpl.Interceptor) next).setL17(value);
		}
		public long getL18() {
			return ((FAttrTargetImpl.Interceptor) next).getL18();
		}

		public void setL18(long value) {
			((FAttrTargetImpl.Interceptor) next).setL18(value);
		}
		public long getL19() {
			return ((FAttrTargetImpl.Interceptor) next).getL19();
		}

		public void setL19(long value) {
			((FAttrTargetImpl.Interceptor) next).setL19(value);
		}
		public long getL20() {
			return ((FAttrTargetImpl.Interceptor) next).getL20();
		}

		public void setL20(long value) {
			((FAttrTargetImpl.Interceptor) next).setL20(value);
		}
		public long getL21() {
			return ((FAttrTargetImpl.Interceptor) next).getL21();
		}

		public void setL21(long value) {
			((FAttrTargetImpl.Interceptor) next).setL21(value);
		}
		public long getL22() {
			return ((FAttrTargetImpl.Interceptor) next).getL22();
		}

		public void setL22(long value) {
			((FAttrTargetImpl.Interceptor) next).setL22(value);
		}
		public long getL23() {
			return ((FAttrTargetImpl.Interceptor) next).getL23();
		}

		public void setL23(long value) {
			((FAttrTargetImpl.Interceptor) next).setL23(value);
		}
		public long getL24() {
			return ((FAttrTargetImpl.Interceptor) next).getL24();
		}

		public void setL24(long value) {
			((FAttrTargetImpl.Interceptor) next).setL24(value);
		}
		public long getL25() {
			return ((FAttrTargetImpl.Interceptor) next).getL25();
		}

		public void setL25(long value) {
			((FAttrTargetImpl.Interceptor) next).setL25(value);
		}
		public long getL26() {
			return ((FAttrTargetImpl.Interceptor) next).getL26();
		}

		public void setL26(long value) {
			((FAttrTargetImpl.Interceptor) next).setL26(value);
		}
		public long getL27() {
			return ((FAttrTargetImpl.Interceptor) next).getL27();
		}

		public void setL27(long value) {
			((FAttrTargetImpl.Interceptor) next).setL27(value);
		}
		public long getL28() {
			return ((FAttrTargetImpl.Interceptor) next).getL28();
		}

		public void setL28(long value) {
			((FAttrTargetImpl.Interceptor) next).setL28(value);
		}
		public long getL29() {
			return ((FAttrTargetImpl.Interceptor) next).getL29();
		}

		public void setL29(long value) {
			((FAttrTargetImpl.Interceptor) next).setL29(value);
		}
		public long getL30() {
			return ((FAttrTargetImpl.Interceptor) next).getL30();
		}

		public void setL30(long value) {
			((FAttrTargetImpl.Interceptor) next).setL30(value);
		}
		public int getTargetDaoClassId() {
			// The last pass-through; the chain ends at Base, which touches the field.
			return ((FAttrTargetImpl.Interceptor) next).getTargetDaoClassId();
		}

		public void setTargetDaoClassId(int value) {
			((FAttrTargetImpl.Interceptor) next).setTargetDaoClassId(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		protected Base(FAttrTargetImpl root) {
			// Bottom of the chain: no next layer, layer id 0.
			super(root, null, 0);
		}

		public boolean beforeAdd(int id, Object key, Object value) {
			// Layer 0 refuses no add; any refusal has to come from a higher layer.
			return true;
		}

		public FAttrOwnerImpl.Interceptor getOwner() {
			FAttrOwner value = ((FAttrTargetImpl) root).owner;
			// The field holds the owner object, while the chain expects its interceptor.
			return value == null ? null : (FAttrOwnerImpl.Interceptor) value.getInterceptor();
		}

		public void setOwner(FAttrOwnerImpl.Interceptor value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			// Stores the object behind the interceptor and marks member id 0.
			FAttrOwner newValue = (FAttrOwner) DAOBase.getRoot(value);
			self.owner = newValue;
			self.markChanged(0);
		}

		public String getAlias() {
			return ((FAttrTargetImpl) root).alias;
		}

		public void setAlias(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.alias = value;
			// alias is member id 2 in DAO_MEMBER_NAMES, hence markChanged(2), though its accessors
			// come before indexId.
			self.markChanged(2);
		}

		public int getIndexId() {
			return ((FAttrTargetImpl) root).indexId;
		}

		public void setIndexId(int value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.indexId = value;
			// indexId is member id 1.
			self.markChanged(1);
		}

		public String getS3() {
			return ((FAttrTargetImpl) root).s3;
		}

		public void setS3(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s3 = value;
			// For every slot from s3 to l30 the marked id equals the field id, so bit N of
			// changedFields tracks slot N.
			self.markChanged(3);
		}

		public String getS4() {
			return ((FAttrTargetImpl) root).s4;
		}

		public void setS4(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s4 = value;
			self.markChanged(4);
		}

		public String getS5() {
			return ((FAttrTargetImpl) root).s5;
		}

		public void setS5(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s5 = value;
			self.markChanged(5);
		}

		public String getS6() {
			return ((FAttrTargetImpl) root).s6;
		}

		public void setS6(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s6 = value;
			self.markChanged(6);
		}

		public String getS7() {
			return ((FAttrTargetImpl) root).s7;
		}

		public void setS7(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s7 = value;
			self.markChanged(7);
		}

		public String getS8() {
			return ((FAttrTargetImpl) root).s8;
		}

		public void setS8(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s8 = value;
			self.markChanged(8);
		}

		public String getS9() {
			return ((FAttrTargetImpl) root).s9;
		}

		public void setS9(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s9 = value;
			self.markChanged(9);
		}

		public String getS10() {
			return ((FAttrTargetImpl) root).s10;
		}

		public void setS10(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s10 = value;
			self.markChanged(10);
		}

		public String getS11() {
			return ((FAttrTargetImpl) root).s11;
		}

		public void setS11(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s11 = value;
			self.markChanged(11);
		}

		public String getS12() {
			return ((FAttrTargetImpl) root).s12;
		}

		public void setS12(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s12 = value;
			self.markChanged(12);
		}

		public String getS13() {
			return ((FAttrTargetImpl) root).s13;
		}

		public void setS13(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s13 = value;
			self.markChanged(13);
		}

		public String getS14() {
			return ((FAttrTargetImpl) root).s14;
		}

		public void setS14(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s14 = value;
			self.markChanged(14);
		}

		public String getS15() {
			return ((FAttrTargetImpl) root).s15;
		}

		public void setS15(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s15 = value;
			self.markChanged(15);
		}

		public String getS16() {
			return ((FAttrTargetImpl) root).s16;
		}

		public void setS16(String value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.s16 = value;
			// Last string slot, id 16.
			self.markChanged(16);
		}

		public long getL17() {
			return ((FAttrTargetImpl) root).l17;
		}

		public void setL17(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l17 = value;
			// First long slot, id 17; writing 0 still sets the bit, as any other value does.
			self.markChanged(17);
		}

		public long getL18() {
			return ((FAttrTargetImpl) root).l18;
		}

		public void setL18(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l18 = value;
			self.markChanged(18);
		}

		public long getL19() {
			return ((FAttrTargetImpl) root).l19;
		}

		public void setL19(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l19 = value;
			self.markChanged(19);
		}

		public long getL20() {
			return ((FAttrTargetImpl) root).l20;
		}

		public void setL20(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l20 = value;
			self.markChanged(20);
		}

		public long getL21() {
			return ((FAttrTargetImpl) root).l21;
		}

		public void setL21(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l21 = value;
			self.markChanged(21);
		}

		public long getL22() {
			return ((FAttrTargetImpl) root).l22;
		}

		public void setL22(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l22 = value;
			self.markChanged(22);
		}

		public long getL23() {
			return ((FAttrTargetImpl) root).l23;
		}

		public void setL23(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l23 = value;
			self.markChanged(23);
		}

		public long getL24() {
			return ((FAttrTargetImpl) root).l24;
		}

		public void setL24(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l24 = value;
			self.markChanged(24);
		}

		public long getL25() {
			return ((FAttrTargetImpl) root).l25;
		}

		public void setL25(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l25 = value;
			self.markChanged(25);
		}

		public long getL26() {
			return ((FAttrTargetImpl) root).l26;
		}

		public void setL26(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l26 = value;
			self.markChanged(26);
		}

		public long getL27() {
			return ((FAttrTargetImpl) root).l27;
		}

		public void setL27(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l27 = value;
			self.markChanged(27);
		}

		public long getL28() {
			return ((FAttrTargetImpl) root).l28;
		}

		public void setL28(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l28 = value;
			self.markChanged(28);
		}

		public long getL29() {
			return ((FAttrTargetImpl) root).l29;
		}

		public void setL29(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l29 = value;
			self.markChanged(29);
		}

		public long getL30() {
			return ((FAttrTargetImpl) root).l30;
		}

		public void setL30(long value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.l30 = value;
			// Last long slot, id 30.
			self.markChanged(30);
		}

		public int getTargetDaoClassId() {
			return ((FAttrTargetImpl) root).targetDaoClassId;
		}

		public void setTargetDaoClassId(int value) {
			FAttrTargetImpl self = (FAttrTargetImpl) root;
			self.targetDaoClassId = value;
			// Member id 31 is bit 31 of word 0, still inside the first word.
			self.markChanged(31);
		}
	}
}
