/*
 * Keeps one lazily created instance per BAO class in a static map and hands it out through typed
 * static accessors, all of which go through the synchronized get. getBaoFor finds a BAO for a data
 * object by walking its class chain: at each level it tries the class name (without a trailing
 * Impl) plus Bao, then each interface that class declares plus Bao, and falls back to the
 * PersistentObject BAO. baoForName loads candidates by reflection and also goes through get, so
 * both routes return the same shared instances. staticInit stores an init level that getInitLevel
 * reads back; nothing else here uses it.
 */
package de.elvotec.dbaccess.helper;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the business access objects (BAOs).
 * <p>
 * A BAO holds the logic of one persistent type: its methods take the object as first argument
 * (e.g. <code>BAO.Attribute().getChildByNameNoEx(attr, "name")</code>). There is one shared
 * instance per BAO class; the static accessors below (also reachable as <code>BAO.X()</code>)
 * hand it out. Every BAO class has a public no-argument constructor.
 */
public abstract class BAOBase {
	/**
	 * Cache of created instances keyed by BAO class; it is only read and written inside the
	 * synchronized get, which keeps this plain HashMap consistent across threads.
	 */
	private static final Map<Class<?>, BAOBase> baoByClass = new HashMap<Class<?>, BAOBase>();
	/**
	 * Last value passed to staticInit; 0 until staticInit is called.
	 */
	private static int level;

	protected BAOBase() {
	}

	/**
	 * @param initLevel 1 for the first start of the program, 3 for later configurations
	 */
	public static void staticInit(int initLevel) {
		// Stored as given with no range check; the javadoc names 1 and 3, but any int is accepted.
		level = initLevel;
	}

	/**
	 * Returns 0 if staticInit has not run yet.
	 */
	public static int getInitLevel() {
		return level;
	}

	/**
	 * @return the shared instance of the given BAO class
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T extends BAOBase> T get(Class<T> baoClass) {
		// Lookup and creation both happen under the class lock, so two threads asking for the same
		// class at once still get a single instance.
		BAOBase result = baoByClass.get(baoClass);
		if (result == null) {
			try {
				// Needs a no-argument constructor; a missing or inaccessible one, or any exception
				// thrown by the constructor itself, ends in the catch below.
				result = baoClass.getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				// Wraps the cause with the class name; nothing is cached, so the next call for
				// this class tries to create it again.
				throw new DatabaseException("can not create " + baoClass.getName(), ex);
			}
			// Only successfully created instances are cached; every later call for the same class
			// returns this object.
			baoByClass.put(baoClass, result);
		}
		return (T) result;
	}

	/**
	 * @return the BAO of the type of the given object (the class named like one of its interfaces
	 * or classes with "Bao" appended), the PersistentObject BAO if there is none
	 */
	public static BAOBase getBaoFor(DAO dao) {
		// Starts at the runtime class and climbs superclasses, stopping before Object; at each
		// level the class name is tried before that class's interfaces, so matches closer to the
		// concrete class win; a null dao fails here with NullPointerException.
		for (Class<?> c = dao.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			// Strips a trailing Impl: for TagAssignmentStatisticsImpl the name becomes
			// de.elvotec.dbaccess.fattr.TagAssignmentStatistics, so
			// de.elvotec.dbaccess.fattr.TagAssignmentStatisticsBao is found and returned on the
			// very first step.
			BAOBase result = baoForName(c.getName().endsWith("Impl") ? c.getName().substring(0, c.getName().length() - 4) : c.getName());
			if (result != null) {
				return result;
			}
			// Only interfaces declared directly on this class are tried, not the interfaces they
			// extend; their names are used unchanged.
			for (Class<?> i : c.getInterfaces()) {
				result = baoForName(i.getName());
				if (result != null) {
					return result;
				}
			}
		}
		// Reached when no name in the chain yields a BAO class, so a non-null dao always gets a
		// non-null BAO.
		return PersistentObject();
	}

	@SuppressWarnings("unchecked")
	private static BAOBase baoForName(String typeName) {
		try {
			// Appends Bao to the fully qualified type name, so a BAO is only found if it sits in
			// the same package as its type.
			Class<?> baoClass = Class.forName(typeName + "Bao");
			// A class with that name that does not extend BAOBase yields null and the search goes
			// on; a matching class is created through get, so a creation failure surfaces as
			// DatabaseException instead of ending the search.
			return BAOBase.class.isAssignableFrom(baoClass) ? get((Class<? extends BAOBase>) baoClass) : null;
		} catch (ClassNotFoundException ex) {
			// No class with that name means no BAO for this candidate; the caller moves on to the
			// next one.
			return null;
		}
	}

	/**
	 * Each typed accessor calls get with a fixed class, so the first call creates that BAO and
	 * every later call returns the same instance. Being static, the accessors can also be called
	 * as BAO.X() through the BAO subclass.
	 */
	public static de.elvotec.dbaccess.idea.bb.attr.AttributeBao Attribute() {
		return get(de.elvotec.dbaccess.idea.bb.attr.AttributeBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintBao AttributeConstraint() {
		return get(de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationBao AttributeDeclaration() {
		return get(de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfoBao AttributeImexInfo() {
		return get(de.elvotec.dbaccess.idea.bb.attr.AttributeImexInfoBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRuleBao AttributeImportRule() {
		return get(de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRuleBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.attr.AttributeValueBao AttributeValue() {
		return get(de.elvotec.dbaccess.idea.bb.attr.AttributeValueBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.attr.AttributesBao Attributes() {
		return get(de.elvotec.dbaccess.idea.bb.attr.AttributesBao.class);
	}

	public static de.elvotec.dbaccess.idea.blob.BLOBBao BLOB() {
		return get(de.elvotec.dbaccess.idea.blob.BLOBBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.BlobContentDataBao BlobContentData() {
		return get(de.elvotec.dbaccess.xmaps.content.BlobContentDataBao.class);
	}

	public static de.elvotec.dbaccess.idea.version.ChangeSetBao ChangeSet() {
		return get(de.elvotec.dbaccess.idea.version.ChangeSetBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.constraints.ConstraintBao Constraint() {
		return get(de.elvotec.dbaccess.xmaps.constraints.ConstraintBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.constraints.ConstraintsBao Constraints() {
		return get(de.elvotec.dbaccess.xmaps.constraints.ConstraintsBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.ContentChangeInfoBao ContentChangeInfo() {
		return get(de.elvotec.dbaccess.xmaps.content.ContentChangeInfoBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.ContentDataBao ContentData() {
		return get(de.elvotec.dbaccess.xmaps.content.ContentDataBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.group.ContentGroupBao ContentGroup() {
		return get(de.elvotec.dbaccess.xmaps.content.group.ContentGroupBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinitionBao ContentImportDefinition() {
		return get(de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinitionBao.class);
	}

	public static de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSetBao ContentLocalizedValueSet() {
		return get(de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSetBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.email.EmailBao Email() {
		return get(de.elvotec.dbaccess.idea.bb.email.EmailBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.email.EmailAttachmentBao EmailAttachment() {
		return get(de.elvotec.dbaccess.idea.bb.email.EmailAttachmentBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.user.imex.ExportConnectorBao ExportConnector() {
		return get(de.elvotec.dbaccess.idea.bb.user.imex.ExportConnectorBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.db.ExportContentDefinitionBao ExportContentDefinition() {
		return get(de.elvotec.dbaccess.xmaps.db.ExportContentDefinitionBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraintBao ExpressionConstraint() {
		return get(de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraintBao.class);
	}

	public static de.elvotec.dbaccess.fattr.FAttrOwnerBao FAttrOwner() {
		return get(de.elvotec.dbaccess.fattr.FAttrOwnerBao.class);
	}

	/**
	 * TagAssignmentStatisticsBao relies on this accessor both for creating targets and for all of
	 * its field reads and writes.
	 */
	public static de.elvotec.dbaccess.fattr.FAttrTargetBao FAttrTarget() {
		return get(de.elvotec.dbaccess.fattr.FAttrTargetBao.class);
	}

	public static de.elvotec.dbaccess.idea.staging.ImexInfoBao ImexInfo() {
		return get(de.elvotec.dbaccess.idea.staging.ImexInfoBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.db.ImportReferenceListBao ImportReferenceList() {
		return get(de.elvotec.dbaccess.xmaps.db.ImportReferenceListBao.class);
	}

	public static de.elvotec.dbaccess.idea.importcis.ImportTaskBao ImportTask() {
		return get(de.elvotec.dbaccess.idea.importcis.ImportTaskBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao ObjectFieldAttribute() {
		return get(de.elvotec.dbaccess.idea.bb.attr.ObjectFieldAttributeBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.pam.PamObjectBao PamObject() {
		return get(de.elvotec.dbaccess.idea.bb.pam.PamObjectBao.class);
	}

	public static de.elvotec.dbaccess.idea.version.PartDiffBao PartDiff() {
		return get(de.elvotec.dbaccess.idea.version.PartDiffBao.class);
	}

	public static de.elvotec.dbaccess.idea.version.PartIdBao PartId() {
		return get(de.elvotec.dbaccess.idea.version.PartIdBao.class);
	}

	public static de.elvotec.dbaccess.idea.calendar.PeriodBao Period() {
		return get(de.elvotec.dbaccess.idea.calendar.PeriodBao.class);
	}

	/**
	 * Also the fallback of getBaoFor, so it may first be created by a lookup that finds no
	 * type-specific BAO.
	 */
	public static de.elvotec.dbaccess.helper.PersistentObjectBao PersistentObject() {
		return get(de.elvotec.dbaccess.helper.PersistentObjectBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.email.RecipientBao Recipient() {
		return get(de.elvotec.dbaccess.idea.bb.email.RecipientBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.rights.roles.RoleBao Role() {
		return get(de.elvotec.dbaccess.idea.bb.rights.roles.RoleBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.rights.roles.RolesBao Roles() {
		return get(de.elvotec.dbaccess.idea.bb.rights.roles.RolesBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.StandardContentBao StandardContent() {
		return get(de.elvotec.dbaccess.xmaps.content.StandardContentBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnectorBao StandardImportConnector() {
		return get(de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnectorBao.class);
	}

	public static de.elvotec.dbaccess.tagging.TagBao Tag() {
		return get(de.elvotec.dbaccess.tagging.TagBao.class);
	}

	public static de.elvotec.dbaccess.tagging.TagAggregationBao TagAggregation() {
		return get(de.elvotec.dbaccess.tagging.TagAggregationBao.class);
	}

	public static de.elvotec.dbaccess.tagging.TagAggregationRecordBao TagAggregationRecord() {
		return get(de.elvotec.dbaccess.tagging.TagAggregationRecordBao.class);
	}

	public static de.elvotec.dbaccess.tagging.TagAssignmentBao TagAssignment() {
		return get(de.elvotec.dbaccess.tagging.TagAssignmentBao.class);
	}

	/**
	 * Returns the same instance that getBaoFor finds for a TagAssignmentStatisticsImpl, since both
	 * routes call get with this class.
	 */
	public static de.elvotec.dbaccess.fattr.TagAssignmentStatisticsBao TagAssignmentStatistics() {
		return get(de.elvotec.dbaccess.fattr.TagAssignmentStatisticsBao.class);
	}

	public static de.elvotec.dbaccess.tagging.TagTargetBao TagTarget() {
		return get(de.elvotec.dbaccess.tagging.TagTargetBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.TextContentDataBao TextContentData() {
		return get(de.elvotec.dbaccess.xmaps.content.TextContentDataBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.content.TextDataBao TextData() {
		return get(de.elvotec.dbaccess.xmaps.content.TextDataBao.class);
	}

	public static de.elvotec.dbaccess.idea.version.UniqueUrnBao UniqueUrn() {
		return get(de.elvotec.dbaccess.idea.version.UniqueUrnBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.urlmapping.UrlMappingBao UrlMapping() {
		return get(de.elvotec.dbaccess.idea.bb.urlmapping.UrlMappingBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.user.UserBao User() {
		return get(de.elvotec.dbaccess.idea.bb.user.UserBao.class);
	}

	public static de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroupBao UserGroup() {
		return get(de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroupBao.class);
	}

	public static de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraintBao UserPermissionConstraint() {
		return get(de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraintBao.class);
	}

	public static de.elvotec.dbaccess.idea.version.VersionBao Version() {
		return get(de.elvotec.dbaccess.idea.version.VersionBao.class);
	}

	/**
	 * Accessors only give typed access to the cache; getBaoFor finds BAOs by name and needs no
	 * accessor for a type.
	 */
	public static de.elvotec.dbaccess.xmaps.content.XmlContentDataBao XmlContentData() {
		return get(de.elvotec.dbaccess.xmaps.content.XmlContentDataBao.class);
	}
}
