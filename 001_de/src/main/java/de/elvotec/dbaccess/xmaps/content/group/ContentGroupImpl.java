/*
 * Stores a content group's properties in fields and sends every public getter and setter through
 * the interceptor chain. The public method casts getInterceptor() to the nested Interceptor,
 * Wrapper layers pass the call on to next, and the Base layer from createBaseInterceptor reads or
 * writes the fields and marks the member id, the property's index in DAO_MEMBER_NAMES. References
 * to other objects cross the chain as interceptors and are turned back into root objects with
 * DAOBase.getRoot. Base keeps parent and childGroups in step in both directions: setParent updates
 * the child sets of the old and new parent, and the afterAdd and afterRemove hooks fix a child's
 * parent when the child set changes.
 */
package de.elvotec.dbaccess.xmaps.content.group;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedSet;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.calendar.PeriodImpl;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Field-backed implementation of {@link ContentGroup}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ContentGroupImpl extends PamObjectImpl implements ContentGroup
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ContentGroup. */
	public static final int DAO_CLASS_ID = 41;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", "name", "path", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "childGroups", "parent", "alias", "description", "type", "eventDeclarations", "validityPeriod", "leasingTime", "lastUpdateTime", "lastEditor", "notApplyInheritedEvents", "fullText", "swapType", "archiveDepth", "definitionID", "dynamentSecurityName", "swtDef", "swtLeas", "swtApp", "swtArchiveDepth", "marker", "passFullText", "passLeasingTime", "passValidityPeriod", "passContentDefinition", "passPrepareConstraint4Search", "prepareConstraint4Search", "dontUseSecurityRule"};

	/**
	 * The fields carry member ids from their positions in DAO_MEMBER_NAMES: name is 3, path 4,
	 * childGroups 34 and parent 35, then alias 36 up to dontUseSecurityRule 61 in declaration
	 * order. The null entries are ids not stored by this class, and index 2, guidString, is not
	 * declared here.
	 */
	protected String name;
	/**
	 * Also serves as the bind name through getBindName.
	 */
	protected String path;
	protected String alias;
	protected String description;
	protected short type;
	/**
	 * Stored as the root group, not its interceptor; setParent and the child-set hooks in Base
	 * keep it in step with the group whose childGroups holds this one.
	 */
	protected ContentGroup parent;
	/**
	 * Insertion-ordered set of root groups in which a group appears at most once by equals; Base
	 * hands it out wrapped in a new TrackedSet on each read.
	 */
	protected Set<ContentGroup> childGroups = new LinkedHashSet<ContentGroup>();
	/**
	 * Held as the root Attribute; unlike parent, no back link is kept.
	 */
	protected Attribute eventDeclarations;
	protected Period validityPeriod;
	protected long leasingTime;
	/**
	 * ContentGroupBao.newContentGroup sets this to the current time.
	 */
	protected long lastUpdateTime;
	protected String lastEditor;
	protected boolean notApplyInheritedEvents;
	protected boolean fullText;
	protected int swapType;
	protected int archiveDepth;
	protected String definitionID;
	protected String dynamentSecurityName;
	protected boolean swtDef;
	protected boolean swtLeas;
	protected boolean swtApp;
	protected boolean swtArchiveDepth;
	protected boolean marker;
	protected boolean passFullText;
	protected boolean passLeasingTime;
	protected boolean passValidityPeriod;
	protected boolean passContentDefinition;
	protected boolean passPrepareConstraint4Search;
	protected boolean prepareConstraint4Search;
	protected boolean dontUseSecurityRule;

	public ContentGroupImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies the bottom layer; it must implement ContentGroupImpl.Interceptor, since every
	 * public accessor casts the chain to that type.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Fails with ClassCastException if getInterceptor returns a layer that does not implement
	 * ContentGroupImpl.Interceptor.
	 */
	private Interceptor icContentGroup() {
		return (Interceptor) getInterceptor();
	}

	public String getName() {
		return icContentGroup().getName();
	}

	public void setName(String value) {
		icContentGroup().setName(value);
	}

	public String getPath() {
		return icContentGroup().getPath();
	}

	public void setPath(String value) {
		icContentGroup().setPath(value);
	}

	public String getAlias() {
		return icContentGroup().getAlias();
	}

	public void setAlias(String value) {
		icContentGroup().setAlias(value);
	}

	public String getDescription() {
		return icContentGroup().getDescription();
	}

	public void setDescription(String value) {
		icContentGroup().setDescription(value);
	}

	public short getType() {
		return icContentGroup().getType();
	}

	public void setType(short value) {
		icContentGroup().setType(value);
	}

	/**
	 * The chain answers with the parent's interceptor; DAOBase.getRoot turns it back into the
	 * group object handed to callers.
	 */
	public ContentGroup getParent() {
		return (ContentGroup) DAOBase.getRoot(icContentGroup().getParent());
	}

	/**
	 * Passes the new parent's interceptor down the chain, or null to detach; at the bottom,
	 * Base.setParent also moves this group between the parents' child sets.
	 */
	public void setParent(ContentGroup value) {
		icContentGroup().setParent(value == null ? null : (ContentGroupImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * The child-set operations fetch a fresh view through childGroupsLive on each call. With Base
	 * at the bottom, that view is a TrackedSet over the field created with member id 34, the id
	 * that the afterAdd and afterRemove hooks in Base act on.
	 */
	public boolean childGroupsContains(ContentGroup value) {
		return childGroupsLive().contains(value);
	}

	public int childGroupsSize() {
		return childGroupsLive().size();
	}

	public boolean childGroupsIsEmpty() {
		return childGroupsLive().isEmpty();
	}

	/**
	 * When the addition reaches afterAdd in Base, a group that already has another parent leaves
	 * that parent's set and gets this group as parent; a group already in the set is not added
	 * again.
	 */
	public void childGroupsAdd(ContentGroup value) {
		childGroupsLive().add(value);
	}

	public void childGroupsClear() {
		childGroupsLive().clear();
	}

	/**
	 * Walks the TrackedSet view in the insertion order of the children.
	 */
	public Iterator<ContentGroup> childGroupsIterator() {
		return childGroupsLive().iterator();
	}

	/**
	 * Returns whether the group was present; afterRemove clears the removed child's parent only
	 * while it still points here.
	 */
	public boolean childGroupsRemove(ContentGroup value) {
		return childGroupsLive().remove(value);
	}

	/**
	 * The interceptor form returns a raw Set, so the cast to Set<ContentGroup> is unchecked.
	 */
	@SuppressWarnings("unchecked")
	private Set<ContentGroup> childGroupsLive() {
		return icContentGroup().getChildGroups();
	}

	/**
	 * As with the parent, the chain works on the Attribute's interceptor and getRoot gives back
	 * the object; no back link is set on the attribute.
	 */
	public Attribute getEventDeclarations() {
		return (Attribute) DAOBase.getRoot(icContentGroup().getEventDeclarations());
	}

	/**
	 * Null clears the reference; otherwise the attribute's interceptor is passed down.
	 */
	public void setEventDeclarations(Attribute value) {
		icContentGroup().setEventDeclarations(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public Period getValidityPeriod() {
		return (Period) DAOBase.getRoot(icContentGroup().getValidityPeriod());
	}

	/**
	 * The Period's root object ends up in the field; a null argument clears it.
	 */
	public void setValidityPeriod(Period value) {
		icContentGroup().setValidityPeriod(value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor());
	}

	public long getLeasingTime() {
		return icContentGroup().getLeasingTime();
	}

	public void setLeasingTime(long value) {
		icContentGroup().setLeasingTime(value);
	}

	public long getLastUpdateTime() {
		return icContentGroup().getLastUpdateTime();
	}

	public void setLastUpdateTime(long value) {
		icContentGroup().setLastUpdateTime(value);
	}

	public String getLastEditor() {
		return icContentGroup().getLastEditor();
	}

	public void setLastEditor(String value) {
		icContentGroup().setLastEditor(value);
	}

	public boolean getNotApplyInheritedEvents() {
		return icContentGroup().getNotApplyInheritedEvents();
	}

	public void setNotApplyInheritedEvents(boolean value) {
		icContentGroup().setNotApplyInheritedEvents(value);
	}

	public boolean getFullText() {
		return icContentGroup().getFullText();
	}

	public void setFullText(boolean value) {
		icContentGroup().setFullText(value);
	}

	public int getSwapType() {
		return icContentGroup().getSwapType();
	}

	public void setSwapType(int value) {
		icContentGroup().setSwapType(value);
	}

	public int getArchiveDepth() {
		return icContentGroup().getArchiveDepth();
	}

	public void setArchiveDepth(int value) {
		icContentGroup().setArchiveDepth(value);
	}

	public String getDefinitionID() {
		return icContentGroup().getDefinitionID();
	}

	public void setDefinitionID(String value) {
		icContentGroup().setDefinitionID(value);
	}

	public String getDynamentSecurityName() {
		return icContentGroup().getDynamentSecurityName();
	}

	public void setDynamentSecurityName(String value) {
		icContentGroup().setDynamentSecurityName(value);
	}

	public boolean getSwtDef() {
		return icContentGroup().getSwtDef();
	}

	public void setSwtDef(boolean value) {
		icContentGroup().setSwtDef(value);
	}

	public boolean getSwtLeas() {
		return icContentGroup().getSwtLeas();
	}

	public void setSwtLeas(boolean value) {
		icContentGroup().setSwtLeas(value);
	}

	public boolean getSwtApp() {
		return icContentGroup().getSwtApp();
	}

	public void setSwtApp(boolean value) {
		icContentGroup().setSwtApp(value);
	}

	public boolean getSwtArchiveDepth() {
		return icContentGroup().getSwtArchiveDepth();
	}

	public void setSwtArchiveDepth(boolean value) {
		icContentGroup().setSwtArchiveDepth(value);
	}

	public boolean getMarker() {
		return icContentGroup().getMarker();
	}

	public void setMarker(boolean value) {
		icContentGroup().setMarker(value);
	}

	public boolean getPassFullText() {
		return icContentGroup().getPassFullText();
	}

	public void setPassFullText(boolean value) {
		icContentGroup().setPassFullText(value);
	}

	public boolean getPassLeasingTime() {
		return icContentGroup().getPassLeasingTime();
	}

	public void setPassLeasingTime(boolean value) {
		icContentGroup().setPassLeasingTime(value);
	}

	public boolean getPassValidityPeriod() {
		return icContentGroup().getPassValidityPeriod();
	}

	public void setPassValidityPeriod(boolean value) {
		icContentGroup().setPassValidityPeriod(value);
	}

	public boolean getPassContentDefinition() {
		return icContentGroup().getPassContentDefinition();
	}

	public void setPassContentDefinition(boolean value) {
		icContentGroup().setPassContentDefinition(value);
	}

	public boolean getPassPrepareConstraint4Search() {
		return icContentGroup().getPassPrepareConstraint4Search();
	}

	public void setPassPrepareConstraint4Search(boolean value) {
		icContentGroup().setPassPrepareConstraint4Search(value);
	}

	public boolean getPrepareConstraint4Search() {
		return icContentGroup().getPrepareConstraint4Search();
	}

	public void setPrepareConstraint4Search(boolean value) {
		icContentGroup().setPrepareConstraint4Search(value);
	}

	public boolean getDontUseSecurityRule() {
		return icContentGroup().getDontUseSecurityRule();
	}

	public void setDontUseSecurityRule(boolean value) {
		icContentGroup().setDontUseSecurityRule(value);
	}

	/**
	 * The path is the bind name, so the bind name is null until a path is set and changes whenever
	 * the path changes.
	 */
	@Override
	public String getBindName() {
		return getPath();
	}

	/**
	 * The properties of ContentGroup in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		String getName();

		void setName(String value);
		String getPath();

		void setPath(String value);
		String getAlias();

		void setAlias(String value);
		String getDescription();

		void setDescription(String value);
		short getType();

		void setType(short value);
		ContentGroupImpl.Interceptor getParent();

		void setParent(ContentGroupImpl.Interceptor value);
		/**
		 * Raw Set; at the bottom of the chain it is a TrackedSet view, and setChildGroups accepts
		 * such a view and stores the set it wraps.
		 */
		Set getChildGroups();

		void setChildGroups(Set value);
		AttributeImpl.Interceptor getEventDeclarations();

		void setEventDeclarations(AttributeImpl.Interceptor value);
		PeriodImpl.Interceptor getValidityPeriod();

		void setValidityPeriod(PeriodImpl.Interceptor value);
		long getLeasingTime();

		void setLeasingTime(long value);
		long getLastUpdateTime();

		void setLastUpdateTime(long value);
		String getLastEditor();

		void setLastEditor(String value);
		boolean getNotApplyInheritedEvents();

		void setNotApplyInheritedEvents(boolean value);
		boolean getFullText();

		void setFullText(boolean value);
		int getSwapType();

		void setSwapType(int value);
		int getArchiveDepth();

		void setArchiveDepth(int value);
		String getDefinitionID();

		void setDefinitionID(String value);
		String getDynamentSecurityName();

		void setDynamentSecurityName(String value);
		boolean getSwtDef();

		void setSwtDef(boolean value);
		boolean getSwtLeas();

		void setSwtLeas(boolean value);
		boolean getSwtApp();

		void setSwtApp(boolean value);
		boolean getSwtArchiveDepth();

		void setSwtArchiveDepth(boolean value);
		boolean getMarker();

		void setMarker(boolean value);
		boolean getPassFullText();

		void setPassFullText(boolean value);
		boolean getPassLeasingTime();

		void setPassLeasingTime(boolean value);
		boolean getPassValidityPeriod();

		void setPassValidityPeriod(boolean value);
		boolean getPassContentDefinition();

		void setPassContentDefinition(boolean value);
		boolean getPassPrepareConstraint4Search();

		void setPassPrepareConstraint4Search(boolean value);
		boolean getPrepareConstraint4Search();

		void setPrepareConstraint4Search(boolean value);
		boolean getDontUseSecurityRule();

		void setDontUseSecurityRule(boolean value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below and layerId names this layer; each method casts next to
		 * ContentGroupImpl.Interceptor, so the layer below must implement it.
		 */
		public Wrapper(ContentGroupImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * Every method only forwards; an override that does not call on to next keeps the value
		 * from reaching the fields and the change marks.
		 */
		public String getName() {
			return ((ContentGroupImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((ContentGroupImpl.Interceptor) next).setName(value);
		}
		public String getPath() {
			return ((ContentGroupImpl.Interceptor) next).getPath();
		}

		public void setPath(String value) {
			((ContentGroupImpl.Interceptor) next).setPath(value);
		}
		public String getAlias() {
			return ((ContentGroupImpl.Interceptor) next).getAlias();
		}

		public void setAlias(String value) {
			((ContentGroupImpl.Interceptor) next).setAlias(value);
		}
		public String getDescription() {
			return ((ContentGroupImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((ContentGroupImpl.Interceptor) next).setDescription(value);
		}
		public short getType() {
			return ((ContentGroupImpl.Interceptor) next).getType();
		}

		public void setType(short value) {
			((ContentGroupImpl.Interceptor) next).setType(value);
		}
		/**
		 * Forwards the interceptor as it comes; ContentGroupImpl.getParent turns it into a group.
		 */
		public ContentGroupImpl.Interceptor getParent() {
			return ((ContentGroupImpl.Interceptor) next).getParent();
		}

		public void setParent(ContentGroupImpl.Interceptor value) {
			((ContentGroupImpl.Interceptor) next).setParent(value);
		}
		/**
		 * Passes on the view from below, which at the bottom is a new TrackedSet on each call.
		 */
		public Set getChildGroups() {
			return ((ContentGroupImpl.Interceptor) next).getChildGroups();
		}

		/**
		 * Forwards the set unchanged; Base unwraps a TrackedSet.
		 */
		public void setChildGroups(Set value) {
			((ContentGroupImpl.Interceptor) next).setChildGroups(value);
		}
		public AttributeImpl.Interceptor getEventDeclarations() {
			return ((ContentGroupImpl.Interceptor) next).getEventDeclarations();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			((ContentGroupImpl.Interceptor) next).setEventDeclarations(value);
		}
		public PeriodImpl.Interceptor getValidityPeriod() {
			return ((ContentGroupImpl.Interceptor) next).getValidityPeriod();
		}

		public void setValidityPeriod(PeriodImpl.Interceptor value) {
			((ContentGroupImpl.Interceptor) next).setValidityPeriod(value);
		}
		public long getLeasingTime() {
			return ((ContentGroupImpl.Interceptor) next).getLeasingTime();
		}

		public void setLeasingTime(long value) {
			((ContentGroupImpl.Interceptor) next).setLeasingTime(value);
		}
		public long getLastUpdateTime() {
			return ((ContentGroupImpl.Interceptor) next).getLastUpdateTime();
		}

		public void setLastUpdateTime(long value) {
			((ContentGroupImpl.Interceptor) next).setLastUpdateTime(value);
		}
		public String getLastEditor() {
			return ((ContentGroupImpl.Interceptor) next).getLastEditor();
		}

		public void setLastEditor(String value) {
			((ContentGroupImpl.Interceptor) next).setLastEditor(value);
		}
		public boolean getNotApplyInheritedEvents() {
			return ((ContentGroupImpl.Interceptor) next).getNotApplyInheritedEvents();
		}

		public void setNotApplyInheritedEvents(boolean value) {
			((ContentGroupImpl.Interceptor) next).setNotApplyInheritedEvents(value);
		}
		public boolean getFullText() {
			return ((ContentGroupImpl.Interceptor) next).getFullText();
		}

		public void setFullText(boolean value) {
			((ContentGroupImpl.Interceptor) next).setFullText(value);
		}
		public int getSwapType() {
			return ((ContentGroupImpl.Interceptor) next).getSwapType();
		}

		public void setSwapType(int value) {
			((ContentGroupImpl.Interceptor) next).setSwapType(value);
		}
		public int getArchiveDepth() {
			return ((ContentGroupImpl.Interceptor) next).getArchiveDepth();
		}

		public void setArchiveDepth(int value) {
			((ContentGroupImpl.Interceptor) next).setArchiveDepth(value);
		}
		public String getDefinitionID() {
			return ((ContentGroupImpl.Interceptor) next).getDefinitionID();
		}

		public void setDefinitionID(String value) {
			((ContentGroupImpl.Interceptor) next).setDefinitionID(value);
		}
		public String getDynamentSecurityName() {
			return ((ContentGroupImpl.Interceptor) next).getDynamentSecurityName();
		}

		public void setDynamentSecurityName(String value) {
			((ContentGroupImpl.Interceptor) next).setDynamentSecurityName(value);
		}
		public boolean getSwtDef() {
			return ((ContentGroupImpl.Interceptor) next).getSwtDef();
		}

		public void setSwtDef(boolean value) {
			((ContentGroupImpl.Interceptor) next).setSwtDef(value);
		}
		public boolean getSwtLeas() {
			return ((ContentGroupImpl.Interceptor) next).getSwtLeas();
		}

		public void setSwtLeas(boolean value) {
			((ContentGroupImpl.Interceptor) next).setSwtLeas(value);
		}
		public boolean getSwtApp() {
			return ((ContentGroupImpl.Interceptor) next).getSwtApp();
		}

		public void setSwtApp(boolean value) {
			((ContentGroupImpl.Interceptor) next).setSwtApp(value);
		}
		public boolean getSwtArchiveDepth() {
			return ((ContentGroupImpl.Interceptor) next).getSwtArchiveDepth();
		}

		public void setSwtArchiveDepth(boolean value) {
			((ContentGroupImpl.Interceptor) next).setSwtArchiveDepth(value);
		}
		public boolean getMarker() {
			return ((ContentGroupImpl.Interceptor) next).getMarker();
		}

		public void setMarker(boolean value) {
			((ContentGroupImpl.Interceptor) next).setMarker(value);
		}
		public boolean getPassFullText() {
			return ((ContentGroupImpl.Interceptor) next).getPassFullText();
		}

		public void setPassFullText(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPassFullText(value);
		}
		public boolean getPassLeasingTime() {
			return ((ContentGroupImpl.Interceptor) next).getPassLeasingTime();
		}

		public void setPassLeasingTime(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPassLeasingTime(value);
		}
		public boolean getPassValidityPeriod() {
			return ((ContentGroupImpl.Interceptor) next).getPassValidityPeriod();
		}

		public void setPassValidityPeriod(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPassValidityPeriod(value);
		}
		public boolean getPassContentDefinition() {
			return ((ContentGroupImpl.Interceptor) next).getPassContentDefinition();
		}

		public void setPassContentDefinition(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPassContentDefinition(value);
		}
		public boolean getPassPrepareConstraint4Search() {
			return ((ContentGroupImpl.Interceptor) next).getPassPrepareConstraint4Search();
		}

		public void setPassPrepareConstraint4Search(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPassPrepareConstraint4Search(value);
		}
		public boolean getPrepareConstraint4Search() {
			return ((ContentGroupImpl.Interceptor) next).getPrepareConstraint4Search();
		}

		public void setPrepareConstraint4Search(boolean value) {
			((ContentGroupImpl.Interceptor) next).setPrepareConstraint4Search(value);
		}
		public boolean getDontUseSecurityRule() {
			return ((ContentGroupImpl.Interceptor) next).getDontUseSecurityRule();
		}

		public void setDontUseSecurityRule(boolean value) {
			((ContentGroupImpl.Interceptor) next).setDontUseSecurityRule(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * root is the ContentGroupImpl whose fields this layer reads and writes; parents and
		 * children reached from it are cast to ContentGroupImpl too.
		 */
		protected Base(ContentGroupImpl root) {
			super(root);
		}

		public String getName() {
			return ((ContentGroupImpl) root).name;
		}

		/**
		 * Writes the field, then marks member id 3; every setter below follows this order with its
		 * own id.
		 */
		public void setName(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.name = value;
			self.markChanged(3);
		}

		public String getPath() {
			return ((ContentGroupImpl) root).path;
		}

		/**
		 * Marks id 4; the bind name follows the new value at once, since getBindName reads the
		 * path.
		 */
		public void setPath(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.path = value;
			self.markChanged(4);
		}

		public String getAlias() {
			return ((ContentGroupImpl) root).alias;
		}

		/**
		 * Id 36: ids 5 to 33 are null entries in DAO_MEMBER_NAMES, so the ids of this class jump
		 * from 4 to 34 and continue from there.
		 */
		public void setAlias(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.alias = value;
			self.markChanged(36);
		}

		public String getDescription() {
			return ((ContentGroupImpl) root).description;
		}

		public void setDescription(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.description = value;
			self.markChanged(37);
		}

		public short getType() {
			return ((ContentGroupImpl) root).type;
		}

		public void setType(short value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.type = value;
			self.markChanged(38);
		}

		/**
		 * Hands out the stored parent's interceptor, or null when there is none.
		 */
		public ContentGroupImpl.Interceptor getParent() {
			ContentGroup value = ((ContentGroupImpl) root).parent;
			return value == null ? null : (ContentGroupImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Keeps both ends of the link consistent. Example: group C under A is set to B; C leaves
		 * A.childGroups, C.parent becomes B, id 35 is marked on C, and C is added to
		 * B.childGroups. Setting null only removes C from A.
		 */
		public void setParent(ContentGroupImpl.Interceptor value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			ContentGroup old = self.parent;
			// getRoot turns the incoming interceptor into the group object that the field stores.
			ContentGroup newValue = (ContentGroup) DAOBase.getRoot(value);
			// Skipped when the old and new parent are the same group, so setting the same parent
			// again keeps this group in that parent's set at its place in the insertion order.
			if (old != null && old != newValue) {
				((ContentGroupImpl) old).childGroups.remove(self);
			}
			self.parent = newValue;
			self.markChanged(35);
			// Adds to the new parent's field set directly, not through its TrackedSet view, so
			// afterAdd does not run for this change; the contains check leaves an existing entry
			// where it is.
			if (newValue != null && !((ContentGroupImpl) newValue).childGroups.contains(self)) {
				((ContentGroupImpl) newValue).childGroups.add(self);
			}
		}

		/**
		 * Each call wraps the live field in a new TrackedSet with member id 34 and a callback
		 * bound to this layer, so changes through the view are tied to this group's hooks.
		 */
		@SuppressWarnings({"unchecked", "rawtypes"})
		public Set getChildGroups() {
			return new TrackedSet(((ContentGroupImpl) root).childGroups, new InterceptorTrackingCallback(this), 34);
		}

		/**
		 * Unwraps a TrackedSet, such as one returned by getChildGroups, so the field never holds a
		 * view around another view; null becomes a new empty set. The parent fields of the groups
		 * in the new set are not changed here.
		 */
		@SuppressWarnings("unchecked")
		public void setChildGroups(Set value) {
			if (value instanceof TrackedSet) {
				value = ((TrackedSet) value).getWrapped();
			}
			((ContentGroupImpl) root).childGroups = value == null ? new LinkedHashSet<ContentGroup>() : value;
			((ContentGroupImpl) root).markChanged(34);
		}
		/**
		 * Same pattern as getParent: the stored object is returned as its interceptor, or null.
		 */
		public AttributeImpl.Interceptor getEventDeclarations() {
			Attribute value = ((ContentGroupImpl) root).eventDeclarations;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * getRoot turns the incoming interceptor into the Attribute stored in the field, and id 39
		 * is then marked.
		 */
		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.eventDeclarations = newValue;
			self.markChanged(39);
		}

		public PeriodImpl.Interceptor getValidityPeriod() {
			Period value = ((ContentGroupImpl) root).validityPeriod;
			return value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Stores the Period object behind the interceptor and marks id 40.
		 */
		public void setValidityPeriod(PeriodImpl.Interceptor value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			Period newValue = (Period) DAOBase.getRoot(value);
			self.validityPeriod = newValue;
			self.markChanged(40);
		}

		public long getLeasingTime() {
			return ((ContentGroupImpl) root).leasingTime;
		}

		public void setLeasingTime(long value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.leasingTime = value;
			self.markChanged(41);
		}

		public long getLastUpdateTime() {
			return ((ContentGroupImpl) root).lastUpdateTime;
		}

		/**
		 * Id 42; ContentGroupBao.newContentGroup passes the current time here through
		 * setLastUpdateTime.
		 */
		public void setLastUpdateTime(long value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.lastUpdateTime = value;
			self.markChanged(42);
		}

		public String getLastEditor() {
			return ((ContentGroupImpl) root).lastEditor;
		}

		public void setLastEditor(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.lastEditor = value;
			self.markChanged(43);
		}

		public boolean getNotApplyInheritedEvents() {
			return ((ContentGroupImpl) root).notApplyInheritedEvents;
		}

		public void setNotApplyInheritedEvents(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.notApplyInheritedEvents = value;
			self.markChanged(44);
		}

		public boolean getFullText() {
			return ((ContentGroupImpl) root).fullText;
		}

		public void setFullText(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.fullText = value;
			self.markChanged(45);
		}

		public int getSwapType() {
			return ((ContentGroupImpl) root).swapType;
		}

		public void setSwapType(int value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.swapType = value;
			self.markChanged(46);
		}

		public int getArchiveDepth() {
			return ((ContentGroupImpl) root).archiveDepth;
		}

		public void setArchiveDepth(int value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.archiveDepth = value;
			self.markChanged(47);
		}

		public String getDefinitionID() {
			return ((ContentGroupImpl) root).definitionID;
		}

		public void setDefinitionID(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.definitionID = value;
			self.markChanged(48);
		}

		public String getDynamentSecurityName() {
			return ((ContentGroupImpl) root).dynamentSecurityName;
		}

		/**
		 * Id 49; the scalar setters from leasingTime on run through ids 41 to 61 in field order.
		 */
		public void setDynamentSecurityName(String value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.dynamentSecurityName = value;
			self.markChanged(49);
		}

		public boolean getSwtDef() {
			return ((ContentGroupImpl) root).swtDef;
		}

		/**
		 * Id 50; the four swt flags take ids 50 to 53, and marker takes 54.
		 */
		public void setSwtDef(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.swtDef = value;
			self.markChanged(50);
		}

		public boolean getSwtLeas() {
			return ((ContentGroupImpl) root).swtLeas;
		}

		public void setSwtLeas(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.swtLeas = value;
			self.markChanged(51);
		}

		public boolean getSwtApp() {
			return ((ContentGroupImpl) root).swtApp;
		}

		public void setSwtApp(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.swtApp = value;
			self.markChanged(52);
		}

		public boolean getSwtArchiveDepth() {
			return ((ContentGroupImpl) root).swtArchiveDepth;
		}

		public void setSwtArchiveDepth(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.swtArchiveDepth = value;
			self.markChanged(53);
		}

		public boolean getMarker() {
			return ((ContentGroupImpl) root).marker;
		}

		public void setMarker(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.marker = value;
			self.markChanged(54);
		}

		public boolean getPassFullText() {
			return ((ContentGroupImpl) root).passFullText;
		}

		/**
		 * Ids 55 to 59 belong to the five pass flags; prepareConstraint4Search and
		 * dontUseSecurityRule take 60 and 61.
		 */
		public void setPassFullText(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.passFullText = value;
			self.markChanged(55);
		}

		public boolean getPassLeasingTime() {
			return ((ContentGroupImpl) root).passLeasingTime;
		}

		public void setPassLeasingTime(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.passLeasingTime = value;
			self.markChanged(56);
		}

		public boolean getPassValidityPeriod() {
			return ((ContentGroupImpl) root).passValidityPeriod;
		}

		public void setPassValidityPeriod(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.passValidityPeriod = value;
			self.markChanged(57);
		}

		public boolean getPassContentDefinition() {
			return ((ContentGroupImpl) root).passContentDefinition;
		}

		public void setPassContentDefinition(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.passContentDefinition = value;
			self.markChanged(58);
		}

		public boolean getPassPrepareConstraint4Search() {
			return ((ContentGroupImpl) root).passPrepareConstraint4Search;
		}

		public void setPassPrepareConstraint4Search(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.passPrepareConstraint4Search = value;
			self.markChanged(59);
		}

		public boolean getPrepareConstraint4Search() {
			return ((ContentGroupImpl) root).prepareConstraint4Search;
		}

		public void setPrepareConstraint4Search(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.prepareConstraint4Search = value;
			self.markChanged(60);
		}

		public boolean getDontUseSecurityRule() {
			return ((ContentGroupImpl) root).dontUseSecurityRule;
		}

		public void setDontUseSecurityRule(boolean value) {
			ContentGroupImpl self = (ContentGroupImpl) root;
			self.dontUseSecurityRule = value;
			self.markChanged(61);
		}


		/**
		 * Hook for changes reported on a member; only id 34, the child set, is handled here, and
		 * every id is then passed on to the superclass hook.
		 */
		@Override
		public void afterAdd(int id, Object key, Object value) {
			if (id == 34) {
				// getRoot turns the added value into the root group; a null result is ignored.
				ContentGroupImpl child = (ContentGroupImpl) DAOBase.getRoot(value);
				// A child that already points here needs no change.
				if (child != null && child.parent != root) {
					// Example: C under A is added to B's set; C is first taken out of
					// A.childGroups by direct field access, then C.parent becomes B, so C sits in
					// one child set only.
					if (child.parent != null) {
						((ContentGroupImpl) child.parent).childGroups.remove(child);
					}
					// The parent is written to the child's field directly, so no id 35 mark is
					// made on the child.
					child.parent = (ContentGroup) root;
				}
			}
			super.afterAdd(id, key, value);
		}

		/**
		 * Only a child whose parent is still this group is detached; if it has meanwhile been
		 * given another parent, that link stays.
		 */
		@Override
		public void afterRemove(int id, Object key, Object value) {
			if (id == 34) {
				// As in afterAdd, getRoot gives the removed group, and a null result is ignored.
				ContentGroupImpl child = (ContentGroupImpl) DAOBase.getRoot(value);
				if (child != null && child.parent == root) {
					child.parent = null;
				}
			}
			// The superclass hook is called for every id, the child set included.
			super.afterRemove(id, key, value);
		}
	}
}
