/*
 * Presents an attribute from the registry's attribute tree through a wrapper that stores only a
 * path and the RegistryService, never the attribute object. Every Attribute method first resolves
 * the live attribute by that path in registryService.getAttributes() and then delegates to it.
 * Attributes going out as children, parent or enumeration elements are wrapped with decorate.
 * Attributes coming in as arguments are unwrapped with undecorate, so the underlying tree only
 * ever receives unwrapped attributes. AttributeValue objects, owners, constraints and identities
 * pass through untouched in both directions.
 */
package com.weldero.deliveryserver.configuration.impl;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValue;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

@RevisionInfo(revision = "$Revision: 67588 $", name = "$Name: 16.0.0.687_201612052302 $")
@SuppressWarnings("deprecation")
public class RegistryAttribute implements Attribute  {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the attribute tree searched on every lookup; decorate hands the same service to
	 * each child or parent wrapper it creates.
	 */
	private final RegistryService registryService;
	/**
	 * Lookup key for the wrapped attribute and the wrapper's only link to it; not final because
	 * setPath must replace it after a rename.
	 */
	private String path;

	/**
	 * Wraps by path rather than by object, so the wrapper follows whatever attribute the registry
	 * holds at that path later. Null is returned as null, and an existing RegistryAttribute is
	 * returned as is, so decorating twice yields the same object instead of a wrapper around a
	 * wrapper.
	 */
	public static Attribute decorate(RegistryService registryService, Attribute attribute) {
		Attribute result = attribute;
		if (attribute != null && !(attribute instanceof RegistryAttribute)) {
			result = new RegistryAttribute(registryService, attribute.getPath());
		}
		return result;
	}

	/**
	 * Inverse of decorate: a wrapper is replaced by the attribute currently found at its path. Any
	 * other input, including null, comes back unchanged, so callers can pass mixed wrapped and
	 * plain attributes.
	 */
	public static Attribute undecorate(Attribute attribute) {
		Attribute result = attribute;
		if (attribute instanceof RegistryAttribute) {
			RegistryAttribute registryAttribute = (RegistryAttribute) attribute;
			result = registryAttribute.getAttribute();
		}
		return result;
	}
	
	/**
	 * Private, so wrappers are created only by decorate, which takes the path from an existing
	 * attribute.
	 */
	private RegistryAttribute(RegistryService registryService, String path) {
		this.registryService = registryService;
		this.path = path;
	}

	/**
	 * Resolved afresh on each call with no caching, so changes in the registry are seen
	 * immediately. The price is one named lookup per delegated method, and every method depends on
	 * this lookup finding an attribute at the stored path.
	 */
	private Attribute getAttribute() {
		return BAO.Attributes().getNamedAttribute(registryService.getAttributes(), path);
	}

	@Override
	public String getName() {
		return getAttribute().getName();
	}

	@Override
	public void setName(String value) {
		getAttribute().setName(value);
	}

	@Override
	public String getPath() {
		return getAttribute().getPath();
	}

	/**
	 * Renames the underlying attribute and updates the stored path, so later calls on this
	 * wrapper look up the new path.
	 */
	@Override
	public void setPath(String value) {
		Attribute attribute = getAttribute();
		attribute.setPath(value);
		// Takes the path back from the attribute rather than from the argument, so the stored key
		// is the form the attribute itself reports and the next lookup uses exactly that.
		path = attribute.getPath();
	}

	@Override
	public int getPathHash() {
		return getAttribute().getPathHash();
	}

	@Override
	public String getCookieName() {
		return getAttribute().getCookieName();
	}

	@Override
	public void setCookieName(String value) {
		getAttribute().setCookieName(value);
	}

	@Override
	public boolean getDontPersistValues() {
		return getAttribute().getDontPersistValues();
	}

	@Override
	public void setDontPersistValues(boolean value) {
		getAttribute().setDontPersistValues(value);
	}

	@Override
	public boolean getDisplayChilds() {
		return getAttribute().getDisplayChilds();
	}

	@Override
	public void setDisplayChilds(boolean value) {
		getAttribute().setDisplayChilds(value);
	}

	@Override
	public boolean getReadonly() {
		return getAttribute().getReadonly();
	}

	@Override
	public void setReadonly(boolean value) {
		getAttribute().setReadonly(value);
	}

	@Override
	public boolean getCisReserved() {
		return getAttribute().getCisReserved();
	}

	@Override
	public void setCisReserved(boolean value) {
		getAttribute().setCisReserved(value);
	}

	@Override
	public boolean getCisAutomatic() {
		return getAttribute().getCisAutomatic();
	}

	@Override
	public void setCisAutomatic(boolean value) {
		getAttribute().setCisAutomatic(value);
	}

	@Override
	public boolean isEncrypted() {
		return getAttribute().isEncrypted();
	}

	@Override
	public int getEncryption() {
		return getAttribute().getEncryption();
	}

	@Override
	public void setEncryption(int value) {
		getAttribute().setEncryption(value);
	}

	@Override
	public int getEncryptionMode() {
		return getAttribute().getEncryptionMode();
	}

	@Override
	public void setEncryptionMode(int value) {
		getAttribute().setEncryptionMode(value);
	}

	@Override
	public int getIndex() {
		return getAttribute().getIndex();
	}

	@Override
	public void setIndex(int value) {
		getAttribute().setIndex(value);
	}

	@Override
	public boolean childsContains(Attribute value) {
		return getAttribute().childsContains(value);
	}

	@Override
	public Attribute childsGet(int index) {
		// The child is wrapped so that callers walking downwards stay in the registry-backed view;
		// a null child stays null.
		Attribute result = decorate(registryService, getAttribute().childsGet(index));
		return result;
	}

	@Override
	public Attribute childsSet(int index, Attribute value) {
		// The new child is unwrapped before storing so the underlying list never holds a wrapper;
		// the replaced child is returned as the underlying attribute, not wrapped.
		return getAttribute().childsSet(index, undecorate(value));
	}

	@Override
	public Attribute childsRemove(int index) {
		// The removed child is returned as the underlying attribute, not wrapped.
		return getAttribute().childsRemove(index);
	}

	@Override
	public void childsAdd(int index, Attribute value) {
		// Unwrapped for the same reason as in childsSet.
		getAttribute().childsAdd(index, undecorate(value));
	}

	@Override
	public int childsSize() {
		return getAttribute().childsSize();
	}

	@Override
	public boolean childsIsEmpty() {
		return getAttribute().childsIsEmpty();
	}
	
	@Override
	public void childsAdd(Attribute value) {
		getAttribute().childsAdd(undecorate(value));
	}

	@Override
	public void childsClear() {
		getAttribute().childsClear();
	}

	@Override
	public Iterator<Attribute> childsIterator() {
		// Builds a copy of the wrapped children before returning, so the iterator walks a
		// snapshot; removing through it changes only the copy, and later changes to the children
		// are not seen by it.
		List<Attribute> result = new ArrayList<Attribute>();
		Iterator<Attribute> iter = getAttribute().childsIterator();
		while (iter.hasNext()) {
			result.add(decorate(registryService, iter.next()));
		}
		return result.iterator();
	}

	@Override
	public boolean childsRemove(Attribute value) {
		// The argument is unwrapped so the underlying attribute can match it against its own
		// unwrapped children.
		return getAttribute().childsRemove(undecorate(value));
	}

	@Override
	public Attribute getParent() {
		// The parent is wrapped like children are; a missing parent stays null because decorate
		// returns null for null.
		return decorate(registryService, getAttribute().getParent());
	}

	@Override
	public void setParent(Attribute value) {
		// Unwrapped before storing, keeping wrappers out of the underlying tree.
		getAttribute().setParent(undecorate(value));
	}

	@Override
	public FAttrOwner getOwner() {
		return getAttribute().getOwner();
	}

	@Override
	public void setOwner(FAttrOwner value) {
		getAttribute().setOwner(value);
	}

	@Override
	public boolean valuesContains(AttributeValue value) {
		return getAttribute().valuesContains(value);
	}

	@Override
	public AttributeValue valuesGet(int index) {
		// Values are not wrapped; the caller gets the underlying attribute's own AttributeValue
		// objects.
		return getAttribute().valuesGet(index);
	}

	@Override
	public AttributeValue valuesSet(int index, AttributeValue value) {
		return getAttribute().valuesSet(index, value);
	}

	@Override
	public AttributeValue valuesRemove(int index) {
		return getAttribute().valuesRemove(index);
	}

	@Override
	public void valuesAdd(int index, AttributeValue value) {
		getAttribute().valuesAdd(index, value);
	}

	@Override
	public int valuesSize() {
		return getAttribute().valuesSize();
	}

	@Override
	public boolean valuesIsEmpty() {
		return getAttribute().valuesIsEmpty();
	}

	@Override
	public void valuesAdd(AttributeValue value) {
		getAttribute().valuesAdd(value);
	}

	@Override
	public void valuesClear() {
		getAttribute().valuesClear();
	}

	@Override
	public Iterator<AttributeValue> valuesIterator() {
		// The iterator comes straight from the underlying attribute, unlike childsIterator, which
		// returns a copy.
		return getAttribute().valuesIterator();
	}

	@Override
	public boolean valuesRemove(AttributeValue value) {
		return getAttribute().valuesRemove(value);
	}

	@Override
	public Constraints getConstraints() {
		return getAttribute().getConstraints();
	}

	@Override
	public void setConstraints(Constraints value) {
		getAttribute().setConstraints(value);
	}

	@Override
	public boolean getPasswordFlag() {
		return getAttribute().getPasswordFlag();
	}

	@Override
	public void setPasswordFlag(boolean flag) {
		getAttribute().setPasswordFlag(flag);
	}

	@Override
	public boolean getHashCodeSet() {
		return getAttribute().getHashCodeSet();
	}

	@Override
	public void setHashCodeSet(boolean value) {
		getAttribute().setHashCodeSet(value);
	}

	@Override
	public int getHashCode() {
		return getAttribute().getHashCode();
	}

	@Override
	public void setHashCode(int value) {
		getAttribute().setHashCode(value);
	}

	@Override
	public String getGuidString() {
		return getAttribute().getGuidString();
	}

	@Override
	public void setGuidString(String value) {
		getAttribute().setGuidString(value);
	}

	@Override
	public boolean hasValues() {
		return getAttribute().hasValues();
	}

	@Override
	public boolean setValue(String value) {
		return getAttribute().setValue(value);
	}

	@Override
	public boolean setValues(String[] values) {
		return getAttribute().setValues(values);
	}

	@Override
	public boolean addValue(String value) {
		return getAttribute().addValue(value);
	}

	@Override
	public boolean appendValue(String value) {
		return getAttribute().appendValue(value);
	}

	@Override
	public String getValue() {
		return getAttribute().getValue();
	}

	@Override
	public String[] getValues() {
		return getAttribute().getValues();
	}

	@Override
	public boolean removeValue(String value) {
		return getAttribute().removeValue(value);
	}

	@Override
	public boolean removeAllValues() {
		return getAttribute().removeAllValues();
	}

	@Override
	public Enumeration<Attribute> getChildEnumeration() {
		// Same snapshot approach as childsIterator: the elements are copied and wrapped into a
		// list, which Collections.enumeration then walks.
		List<Attribute> result = new ArrayList<Attribute>();
		Enumeration<Attribute> iter = getAttribute().getChildEnumeration();
		while (iter.hasMoreElements()) {
			result.add(decorate(registryService, iter.nextElement()));
		}
		return Collections.enumeration(result);
	}

	@Override
	public Enumeration<Attribute> getChildEnumeration(boolean recursive) {
		List<Attribute> result = new ArrayList<Attribute>();
		// The recursive flag is passed through unchanged; each element returned, whatever its
		// depth, is wrapped with the same registryService.
		Enumeration<Attribute> iter = getAttribute().getChildEnumeration(recursive);
		while (iter.hasMoreElements()) {
			result.add(decorate(registryService, iter.nextElement()));
		}
		return Collections.enumeration(result);
	}

	@Override
	public int getDAOClassId() {
		return getAttribute().getDAOClassId();
	}

	@Override
	public Object getDatabaseId() {
		return getAttribute().getDatabaseId();
	}

	@Override
	public boolean isLocal() {
		return getAttribute().isLocal();
	}

	@Override
	public boolean dbEquals(DAO dao) {
		return getAttribute().dbEquals(dao);
	}

	@Override
	public boolean isNew() {
		return getAttribute().isNew();
	}

	@Override
	public DBIdent getDbIdent() {
		return getAttribute().getDbIdent();
	}

	@Override
	public void setDbIdent(DBIdent dbIdent) {
		getAttribute().setDbIdent(dbIdent);
	}

	@Override
	public void setObjectIdentity(ObjectIdentity oid) {
		getAttribute().setObjectIdentity(oid);
	}

	@Override
	public ObjectIdentity getObjectIdentity() {
		return getAttribute().getObjectIdentity();
	}

	@Override
	public CommonInterceptor getInterceptor() {
		return getAttribute().getInterceptor();
	}

	@Override
	public CommonInterceptor getInterceptor(int level) {
		return getAttribute().getInterceptor(level);
	}

	@Override
	public String getBindName() {
		return getAttribute().getBindName();
	}

	@Override
	public Attribute acceptVisitor(Visitor visitor) {
		// The visitor runs against the underlying attribute, and its result is cast to Attribute
		// and returned without wrapping.
		return (Attribute) getAttribute().acceptVisitor(visitor);
	}

	/**
	 * Instance form of undecorate: returns the attribute currently at this wrapper's path, typed
	 * as DAO.
	 */
	public DAO undecorate() {
		return undecorate(this);
	}

}
