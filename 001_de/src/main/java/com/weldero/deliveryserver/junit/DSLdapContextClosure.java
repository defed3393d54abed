/*
 * Attribute set for the mock LDAP context that keeps no data of its own: every read and write goes
 * to the attribute collection returned by DSLdapContext._access$000 for the outer context, so
 * changes show up there at once.
 */
package com.weldero.deliveryserver.junit;

import java.util.Arrays;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;

class DSLdapContextClosure extends MockLdapContext.MockAttributes {

	private static final long serialVersionUID = -6564389114323401360L;
	
	final DSLdapContext outer;

	DSLdapContextClosure(DSLdapContext outer) {
		this.outer = outer;
	}

	@Override
	public int size() {
		return DSLdapContext._access$000(outer).size();
	}

	@Override
	public NamingEnumeration<? extends Attribute> getAll() {
		return new MockLdapContext.MockNamingEnumeration<>(DSLdapContext._access$000(outer));
	}

	@Override
	public Attribute get(String id) {
		// A linear scan that returns the first attribute whose ID equals id exactly, with case
		// counting; null when none matches.
		Attribute result = null;
		for (Attribute attribute : DSLdapContext._access$000(outer)) {
			if (attribute.getID().equals(id)) {
				result = attribute;
				break;
			}
		}
		return result;
	}

	@Override
	public NamingEnumeration<String> getIDs() {
		return super.getIDs();
	}

	@Override
	public Attribute put(Attribute att) {
		// Replace-or-add: the first attribute with the same ID is taken out, the new one is added,
		// and the old one, or null, is returned.
		Attribute result = get(att.getID());
		DSLdapContext._access$000(outer).remove(result);
		DSLdapContext._access$000(outer).add(att);
		return result;
	}

	@Override
	public Attribute put(String id, Object value) {
		// The value's toString() becomes the only value, so a null value throws
		// NullPointerException.
		return put(new MockLdapContext.MockAttribute(id, Arrays.asList(new String[] { value.toString() })));
	}

	@Override
	public Attribute remove(String id) {
		Attribute result = get(id);
		DSLdapContext._access$000(outer).remove(result);
		return result;
	}
}
