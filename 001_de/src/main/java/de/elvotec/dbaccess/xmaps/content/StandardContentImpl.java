/*
 * Holds the persistent state of a standard content and routes every property access through a
 * chain of interceptors. The bottom layer, Base, reads and writes this object's own fields and
 * records a change mark per member. Public getters and setters call the top of the chain
 * (icStandardContent), Wrapper layers pass each call to the next layer, and Base stores the value
 * and calls markChanged with the member's index in DAO_MEMBER_NAMES. Object references travel
 * through the chain as interceptors but are stored as root objects, so the public getters convert
 * back with DAOBase.getRoot. A handful of transient fields sit outside the chain and are set
 * directly.
 */
package de.elvotec.dbaccess.xmaps.content;

import de.elvotec.dbaccess.fattr.FAttrOwner;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.pam.PamObjectImpl;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.idea.calendar.PeriodImpl;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSetImpl;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintsImpl;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroupImpl;
import de.elvotec.idea.bb.event.api.EventContext;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Field-backed implementation of {@link StandardContent}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class StandardContentImpl extends PamObjectImpl implements StandardContent
{
	/**
	 * Fixed serialization version; the transient fields further down are left out of the
	 * serialized form and come back as null or false after deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** DAO class id of StandardContent. */
	public static final int DAO_CLASS_ID = 36;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {null, null, "guidString", null, null, null, null, null, null, "type", "name", "description", "creator", "contentDefinitionID", "leasingTime", null, null, "creationTime", "lastUpdateTime", null, null, null, null, null, "finalStatus", "fullText", "marker", null, null, null, null, null, null, "seindex", "fattr", null, "contentGroup", null, null, "otherContent", null, "appearance", null, "requiresValidXsrfToken", "lastEditor", null, "swapType", "archiveDepth", "syncId", "version", "versionComment", "cacheMode", "notApplyInheritedEvents", "prepareConstraint4Search", null, "validityPeriod", null, "contentDataChanged", "actionComment", "constraints", "eventDeclarations", "locvalues", "contentChangeInfo", "archiveContentChangeInfo"};

	/**
	 * In this class only Base reads or writes these fields; the public accessors reach them
	 * through the interceptor chain.
	 */
	protected String name;
	protected String description;
	protected short type;
	protected String creator;
	protected String lastEditor;
	protected long creationTime;
	protected long lastUpdateTime;
	protected long leasingTime;
	protected boolean finalStatus;
	protected boolean fullText;
	protected int swapType;
	protected int archiveDepth;
	protected int syncId;
	protected int version;
	protected String versionComment;
	protected int cacheMode;
	protected boolean notApplyInheritedEvents;
	protected boolean requiresValidXsrfToken;
	protected boolean prepareConstraint4Search;
	protected String seindex;
	protected String contentDefinitionID;
	/**
	 * Reference members hold root objects; the chain exchanges them as interceptors, and Base
	 * converts in both directions.
	 */
	protected Period validityPeriod;
	protected boolean marker;
	protected boolean contentDataChanged;
	protected String actionComment;
	protected ContentGroup contentGroup;
	protected StandardContent otherContent;
	protected Period appearance;
	protected Constraints constraints;
	protected Attribute eventDeclarations;
	protected ContentLocalizedValueSet locvalues;
	protected ContentChangeInfo contentChangeInfo;
	protected ContentChangeInfo archiveContentChangeInfo;
	/**
	 * Starts as an empty LinkedHashMap, so key and value iterators follow insertion order.
	 * Base.setFattr swaps in a new empty map when given null, so this field never becomes null
	 * through the setter.
	 */
	protected Map<String, FAttrOwner> fattr = new LinkedHashMap<String, FAttrOwner>();
	/**
	 * Transient working state kept outside the interceptor chain: its accessors read and write the
	 * fields directly, call no markChanged, are not seen by any layer, and Java serialization
	 * drops them.
	 */
	protected transient ContentData processedContentData;
	protected transient String processedScript;
	protected transient Locale scriptLocale;
	protected transient Map<Object, Object> parameterHandlers;
	protected transient boolean hasFinal;

	public StandardContentImpl() {
		super();
	}

	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Supplies layer 0 of the chain, bound to this object so that field reads and writes land
	 * here.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * The layer returned by getInterceptor must implement this class's Interceptor, or the cast
	 * throws ClassCastException on the first property access.
	 */
	private Interceptor icStandardContent() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Like every scalar accessor below, this hands the call to the top layer, so any layer that
	 * overrides getName sees the value and may change it before or after Base.
	 */
	public String getName() {
		return icStandardContent().getName();
	}

	/**
	 * Ends in Base.setName, which stores the value and marks member 10.
	 */
	public void setName(String value) {
		icStandardContent().setName(value);
	}

	public String getDescription() {
		return icStandardContent().getDescription();
	}

	public void setDescription(String value) {
		icStandardContent().setDescription(value);
	}

	/**
	 * The type is a short throughout the chain; an int must be narrowed by the caller before it
	 * can be passed in.
	 */
	public short getType() {
		return icStandardContent().getType();
	}

	public void setType(short value) {
		icStandardContent().setType(value);
	}

	public String getCreator() {
		return icStandardContent().getCreator();
	}

	public void setCreator(String value) {
		icStandardContent().setCreator(value);
	}

	public String getLastEditor() {
		return icStandardContent().getLastEditor();
	}

	public void setLastEditor(String value) {
		icStandardContent().setLastEditor(value);
	}

	public long getCreationTime() {
		return icStandardContent().getCreationTime();
	}

	public void setCreationTime(long value) {
		icStandardContent().setCreationTime(value);
	}

	public long getLastUpdateTime() {
		return icStandardContent().getLastUpdateTime();
	}

	public void setLastUpdateTime(long value) {
		icStandardContent().setLastUpdateTime(value);
	}

	public long getLeasingTime() {
		return icStandardContent().getLeasingTime();
	}

	public void setLeasingTime(long value) {
		icStandardContent().setLeasingTime(value);
	}

	/**
	 * Boolean getters are named get rather than is, matching the Interceptor interface and the
	 * Wrapper layers.
	 */
	public boolean getFinalStatus() {
		return icStandardContent().getFinalStatus();
	}

	public void setFinalStatus(boolean value) {
		icStandardContent().setFinalStatus(value);
	}

	public boolean getFullText() {
		return icStandardContent().getFullText();
	}

	public void setFullText(boolean value) {
		icStandardContent().setFullText(value);
	}

	public int getSwapType() {
		return icStandardContent().getSwapType();
	}

	public void setSwapType(int value) {
		icStandardContent().setSwapType(value);
	}

	public int getArchiveDepth() {
		return icStandardContent().getArchiveDepth();
	}

	public void setArchiveDepth(int value) {
		icStandardContent().setArchiveDepth(value);
	}

	public int getSyncId() {
		return icStandardContent().getSyncId();
	}

	public void setSyncId(int value) {
		icStandardContent().setSyncId(value);
	}

	public int getVersion() {
		return icStandardContent().getVersion();
	}

	public void setVersion(int value) {
		icStandardContent().setVersion(value);
	}

	public String getVersionComment() {
		return icStandardContent().getVersionComment();
	}

	public void setVersionComment(String value) {
		icStandardContent().setVersionComment(value);
	}

	public int getCacheMode() {
		return icStandardContent().getCacheMode();
	}

	public void setCacheMode(int value) {
		icStandardContent().setCacheMode(value);
	}

	public boolean getNotApplyInheritedEvents() {
		return icStandardContent().getNotApplyInheritedEvents();
	}

	public void setNotApplyInheritedEvents(boolean value) {
		icStandardContent().setNotApplyInheritedEvents(value);
	}

	public boolean getRequiresValidXsrfToken() {
		return icStandardContent().getRequiresValidXsrfToken();
	}

	public void setRequiresValidXsrfToken(boolean value) {
		icStandardContent().setRequiresValidXsrfToken(value);
	}

	public boolean getPrepareConstraint4Search() {
		return icStandardContent().getPrepareConstraint4Search();
	}

	public void setPrepareConstraint4Search(boolean value) {
		icStandardContent().setPrepareConstraint4Search(value);
	}

	/**
	 * Ends in Base.setSeindex, which marks member 33.
	 */
	public String getSeindex() {
		return icStandardContent().getSeindex();
	}

	public void setSeindex(String value) {
		icStandardContent().setSeindex(value);
	}

	public String getContentDefinitionID() {
		return icStandardContent().getContentDefinitionID();
	}

	public void setContentDefinitionID(String value) {
		icStandardContent().setContentDefinitionID(value);
	}

	/**
	 * Base returns the stored Period's interceptor; getRoot turns it back into the Period object
	 * the caller sees.
	 */
	public Period getValidityPeriod() {
		return (Period) DAOBase.getRoot(icStandardContent().getValidityPeriod());
	}

	/**
	 * Passes the Period's own interceptor down the chain, or null. The cast throws
	 * ClassCastException if that interceptor is not a PeriodImpl.Interceptor. Base then calls
	 * getRoot on it and stores the result, so the field holds the Period itself.
	 */
	public void setValidityPeriod(Period value) {
		icStandardContent().setValidityPeriod(value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor());
	}

	public boolean getMarker() {
		return icStandardContent().getMarker();
	}

	public void setMarker(boolean value) {
		icStandardContent().setMarker(value);
	}

	public boolean getContentDataChanged() {
		return icStandardContent().getContentDataChanged();
	}

	public void setContentDataChanged(boolean value) {
		icStandardContent().setContentDataChanged(value);
	}

	public String getActionComment() {
		return icStandardContent().getActionComment();
	}

	public void setActionComment(String value) {
		icStandardContent().setActionComment(value);
	}

	public ContentGroup getContentGroup() {
		return (ContentGroup) DAOBase.getRoot(icStandardContent().getContentGroup());
	}

	/**
	 * Same conversion as the validity period, here with ContentGroupImpl.Interceptor; Base marks
	 * member 36.
	 */
	public void setContentGroup(ContentGroup value) {
		icStandardContent().setContentGroup(value == null ? null : (ContentGroupImpl.Interceptor) value.getInterceptor());
	}

	public StandardContent getOtherContent() {
		return (StandardContent) DAOBase.getRoot(icStandardContent().getOtherContent());
	}

	/**
	 * The referenced StandardContent travels through this chain as its own interceptor and is
	 * stored as the root object; Base marks member 39.
	 */
	public void setOtherContent(StandardContent value) {
		icStandardContent().setOtherContent(value == null ? null : (StandardContentImpl.Interceptor) value.getInterceptor());
	}

	public Period getAppearance() {
		return (Period) DAOBase.getRoot(icStandardContent().getAppearance());
	}

	public void setAppearance(Period value) {
		icStandardContent().setAppearance(value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor());
	}

	public Constraints getConstraints() {
		return (Constraints) DAOBase.getRoot(icStandardContent().getConstraints());
	}

	/**
	 * The argument's interceptor must be a ConstraintsImpl.Interceptor, or the cast throws
	 * ClassCastException before anything is stored.
	 */
	public void setConstraints(Constraints value) {
		icStandardContent().setConstraints(value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor());
	}

	public Attribute getEventDeclarations() {
		return (Attribute) DAOBase.getRoot(icStandardContent().getEventDeclarations());
	}

	/**
	 * Event declarations are held as an Attribute and exchanged as AttributeImpl.Interceptor; Base
	 * marks member 60.
	 */
	public void setEventDeclarations(Attribute value) {
		icStandardContent().setEventDeclarations(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public ContentLocalizedValueSet getLocvalues() {
		return (ContentLocalizedValueSet) DAOBase.getRoot(icStandardContent().getLocvalues());
	}

	/**
	 * Base marks member 61 after storing the root of the passed interceptor.
	 */
	public void setLocvalues(ContentLocalizedValueSet value) {
		icStandardContent().setLocvalues(value == null ? null : (ContentLocalizedValueSetImpl.Interceptor) value.getInterceptor());
	}

	public ContentChangeInfo getContentChangeInfo() {
		return (ContentChangeInfo) DAOBase.getRoot(icStandardContent().getContentChangeInfo());
	}

	/**
	 * Both change-info members share ContentChangeInfoImpl.Interceptor but are separate fields,
	 * marked 62 and 63.
	 */
	public void setContentChangeInfo(ContentChangeInfo value) {
		icStandardContent().setContentChangeInfo(value == null ? null : (ContentChangeInfoImpl.Interceptor) value.getInterceptor());
	}

	public ContentChangeInfo getArchiveContentChangeInfo() {
		return (ContentChangeInfo) DAOBase.getRoot(icStandardContent().getArchiveContentChangeInfo());
	}

	public void setArchiveContentChangeInfo(ContentChangeInfo value) {
		icStandardContent().setArchiveContentChangeInfo(value == null ? null : (ContentChangeInfoImpl.Interceptor) value.getInterceptor());
	}

	/**
	 * Reads from the live map the chain returns, so a missing key gives null as in any Map. With
	 * only Base in the chain, this map is the fattr field itself.
	 */
	public FAttrOwner fattrGet(String key) {
		return fattrLive().get(key);
	}

	/**
	 * Mutates that map in place and returns the previous value or null. With only Base in the
	 * chain no change mark is recorded; member 34 is marked only when setFattr replaces the whole
	 * map.
	 */
	public FAttrOwner fattrPut(String key, FAttrOwner value) {
		return fattrLive().put(key, value);
	}

	public FAttrOwner fattrRemove(String key) {
		return fattrLive().remove(key);
	}

	public boolean fattrContainsKey(String key) {
		return fattrLive().containsKey(key);
	}

	/**
	 * Counts entries of the live map at call time; with the default LinkedHashMap, each distinct
	 * key counts once, since put replaces an existing key.
	 */
	public int fattrSize() {
		return fattrLive().size();
	}

	public boolean fattrIsEmpty() {
		return fattrLive().isEmpty();
	}

	/**
	 * Empties the existing map rather than replacing it. With the default LinkedHashMap, an
	 * iterator taken before this call and used afterwards throws ConcurrentModificationException,
	 * because those iterators are fail-fast.
	 */
	public void fattrClear() {
		fattrLive().clear();
	}

	/**
	 * Iterators are views of the live map, so remove on them deletes the entry from this content's
	 * fattr.
	 */
	public Iterator<FAttrOwner> fattrIterator() {
		return fattrLive().values().iterator();
	}

	/**
	 * With the default LinkedHashMap, keys come back in the order they were first put.
	 */
	public Iterator<String> fattrKeyIterator() {
		return fattrLive().keySet().iterator();
	}

	/**
	 * Map.Entry.setValue on these entries writes through to the live map as well.
	 */
	public Iterator<Map.Entry<String, FAttrOwner>> fattrEntryIterator() {
		return fattrLive().entrySet().iterator();
	}

	/**
	 * Interceptor.getFattr is typed as a raw Map; the unchecked cast assumes it holds String keys
	 * and FAttrOwner values.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, FAttrOwner> fattrLive() {
		return icStandardContent().getFattr();
	}

	/**
	 * Lets an int be passed: it widens to long and goes through the long setter, so it still ends
	 * in Base and marks member 14. For example, 3600 is stored as 3600L.
	 */
	public void setLeasingTime(int value) {
		setLeasingTime((long) value);
	}

	public ContentData getProcessedContentData() {
		return processedContentData;
	}

	public void setProcessedContentData(ContentData value) {
		this.processedContentData = value;
	}

	public String getProcessedScript() {
		return processedScript;
	}

	/**
	 * Only stores the string on this object; nothing here updates scriptLocale alongside it.
	 */
	public void setProcessedScript(String value) {
		this.processedScript = value;
	}

	/**
	 * False until set, and false again after deserialization because the field is transient.
	 */
	public boolean getHasFinal() {
		return hasFinal;
	}

	public void setHasFinal(boolean value) {
		this.hasFinal = value;
	}

	public Locale getScriptLocale() {
		return scriptLocale;
	}

	public void setScriptLocale(Locale value) {
		this.scriptLocale = value;
	}

	/**
	 * Returns the stored map itself, not a copy; it stays null until setParameterHandlers is
	 * called.
	 */
	public Map<Object, Object> getParameterHandlers() {
		return parameterHandlers;
	}

	public void setParameterHandlers(Map<Object, Object> value) {
		this.parameterHandlers = value;
	}

	/**
	 * Looks the context up through the BAO's StandardContent entry point on each call, passing
	 * this object; nothing is cached here.
	 */
	public EventContext getEventContext() {
		return BAO.StandardContent().getEventContext(this);
	}

	/**
	 * Prefixes the name read through the chain, giving "StandardContent home" for the name "home".
	 * A null name yields "StandardContent null" by Java string concatenation.
	 */
	public String getEventObjectName() {
		return "StandardContent " + getName();
	}

	/**
	 * The properties of StandardContent in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends PamObjectImpl.Interceptor
	{
		/**
		 * One getter and setter per member; the reference members use the related classes'
		 * interceptor types rather than their public interfaces.
		 */
		String getName();

		void setName(String value);
		String getDescription();

		void setDescription(String value);
		short getType();

		void setType(short value);
		String getCreator();

		void setCreator(String value);
		String getLastEditor();

		void setLastEditor(String value);
		long getCreationTime();

		void setCreationTime(long value);
		long getLastUpdateTime();

		void setLastUpdateTime(long value);
		long getLeasingTime();

		void setLeasingTime(long value);
		boolean getFinalStatus();

		void setFinalStatus(boolean value);
		boolean getFullText();

		void setFullText(boolean value);
		int getSwapType();

		void setSwapType(int value);
		int getArchiveDepth();

		void setArchiveDepth(int value);
		int getSyncId();

		void setSyncId(int value);
		int getVersion();

		void setVersion(int value);
		String getVersionComment();

		void setVersionComment(String value);
		int getCacheMode();

		void setCacheMode(int value);
		boolean getNotApplyInheritedEvents();

		void setNotApplyInheritedEvents(boolean value);
		boolean getRequiresValidXsrfToken();

		void setRequiresValidXsrfToken(boolean value);
		boolean getPrepareConstraint4Search();

		void setPrepareConstraint4Search(boolean value);
		String getSeindex();

		void setSeindex(String value);
		String getContentDefinitionID();

		void setContentDefinitionID(String value);
		PeriodImpl.Interceptor getValidityPeriod();

		void setValidityPeriod(PeriodImpl.Interceptor value);
		boolean getMarker();

		void setMarker(boolean value);
		boolean getContentDataChanged();

		void setContentDataChanged(boolean value);
		String getActionComment();

		void setActionComment(String value);
		ContentGroupImpl.Interceptor getContentGroup();

		void setContentGroup(ContentGroupImpl.Interceptor value);
		StandardContentImpl.Interceptor getOtherContent();

		void setOtherContent(StandardContentImpl.Interceptor value);
		PeriodImpl.Interceptor getAppearance();

		void setAppearance(PeriodImpl.Interceptor value);
		ConstraintsImpl.Interceptor getConstraints();

		void setConstraints(ConstraintsImpl.Interceptor value);
		AttributeImpl.Interceptor getEventDeclarations();

		void setEventDeclarations(AttributeImpl.Interceptor value);
		ContentLocalizedValueSetImpl.Interceptor getLocvalues();

		void setLocvalues(ContentLocalizedValueSetImpl.Interceptor value);
		ContentChangeInfoImpl.Interceptor getContentChangeInfo();

		void setContentChangeInfo(ContentChangeInfoImpl.Interceptor value);
		ContentChangeInfoImpl.Interceptor getArchiveContentChangeInfo();

		void setArchiveContentChangeInfo(ContentChangeInfoImpl.Interceptor value);
		/**
		 * A raw Map on both sides; fattrLive casts it back to String keys and FAttrOwner values.
		 */
		Map getFattr();

		void setFattr(Map value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends PamObjectImpl.Wrapper implements Interceptor
	{
		/**
		 * next is the layer below and must implement StandardContentImpl.Interceptor, since every
		 * forwarding method casts it; root and layerId are handed to the superclass as given.
		 */
		public Wrapper(StandardContentImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * A subclass overrides only the members it changes; every call it leaves alone reaches the
		 * next layer unaltered by this one.
		 */
		public String getName() {
			return ((StandardContentImpl.Interceptor) next).getName();
		}

		public void setName(String value) {
			((StandardContentImpl.Interceptor) next).setName(value);
		}
		public String getDescription() {
			return ((StandardContentImpl.Interceptor) next).getDescription();
		}

		public void setDescription(String value) {
			((StandardContentImpl.Interceptor) next).setDescription(value);
		}
		public short getType() {
			return ((StandardContentImpl.Interceptor) next).getType();
		}

		public void setType(short value) {
			((StandardContentImpl.Interceptor) next).setType(value);
		}
		public String getCreator() {
			return ((StandardContentImpl.Interceptor) next).getCreator();
		}

		public void setCreator(String value) {
			((StandardContentImpl.Interceptor) next).setCreator(value);
		}
		public String getLastEditor() {
			return ((StandardContentImpl.Interceptor) next).getLastEditor();
		}

		public void setLastEditor(String value) {
			((StandardContentImpl.Interceptor) next).setLastEditor(value);
		}
		public long getCreationTime() {
			return ((StandardContentImpl.Interceptor) next).getCreationTime();
		}

		public void setCreationTime(long value) {
			((StandardContentImpl.Interceptor) next).setCreationTime(value);
		}
		public long getLastUpdateTime() {
			return ((StandardContentImpl.Interceptor) next).getLastUpdateTime();
		}

		public void setLastUpdateTime(long value) {
			((StandardContentImpl.Interceptor) next).setLastUpdateTime(value);
		}
		public long getLeasingTime() {
			return ((StandardContentImpl.Interceptor) next).getLeasingTime();
		}

		public void setLeasingTime(long value) {
			((StandardContentImpl.Interceptor) next).setLeasingTime(value);
		}
		public boolean getFinalStatus() {
			return ((StandardContentImpl.Interceptor) next).getFinalStatus();
		}

		public void setFinalStatus(boolean value) {
			((StandardContentImpl.Interceptor) next).setFinalStatus(value);
		}
		public boolean getFullText() {
			return ((StandardContentImpl.Interceptor) next).getFullText();
		}

		public void setFullText(boolean value) {
			((StandardContentImpl.Interceptor) next).setFullText(value);
		}
		public int getSwapType() {
			return ((StandardContentImpl.Interceptor) next).getSwapType();
		}

		public void setSwapType(int value) {
			((StandardContentImpl.Interceptor) next).setSwapType(value);
		}
		public int getArchiveDepth() {
			return ((StandardContentImpl.Interceptor) next).getArchiveDepth();
		}

		public void setArchiveDepth(int value) {
			((StandardContentImpl.Interceptor) next).setArchiveDepth(value);
		}
		public int getSyncId() {
			return ((StandardContentImpl.Interceptor) next).getSyncId();
		}

		public void setSyncId(int value) {
			((StandardContentImpl.Interceptor) next).setSyncId(value);
		}
		public int getVersion() {
			return ((StandardContentImpl.Interceptor) next).getVersion();
		}

		public void setVersion(int value) {
			((StandardContentImpl.Interceptor) next).setVersion(value);
		}
		public String getVersionComment() {
			return ((StandardContentImpl.Interceptor) next).getVersionComment();
		}

		public void setVersionComment(String value) {
			((StandardContentImpl.Interceptor) next).setVersionComment(value);
		}
		public int getCacheMode() {
			return ((StandardContentImpl.Interceptor) next).getCacheMode();
		}

		public void setCacheMode(int value) {
			((StandardContentImpl.Interceptor) next).setCacheMode(value);
		}
		public boolean getNotApplyInheritedEvents() {
			return ((StandardContentImpl.Interceptor) next).getNotApplyInheritedEvents();
		}

		public void setNotApplyInheritedEvents(boolean value) {
			((StandardContentImpl.Interceptor) next).setNotApplyInheritedEvents(value);
		}
		public boolean getRequiresValidXsrfToken() {
			return ((StandardContentImpl.Interceptor) next).getRequiresValidXsrfToken();
		}

		public void setRequiresValidXsrfToken(boolean value) {
			((StandardContentImpl.Interceptor) next).setRequiresValidXsrfToken(value);
		}
		public boolean getPrepareConstraint4Search() {
			return ((StandardContentImpl.Interceptor) next).getPrepareConstraint4Search();
		}

		public void setPrepareConstraint4Search(boolean value) {
			((StandardContentImpl.Interceptor) next).setPrepareConstraint4Search(value);
		}
		public String getSeindex() {
			return ((StandardContentImpl.Interceptor) next).getSeindex();
		}

		public void setSeindex(String value) {
			((StandardContentImpl.Interceptor) next).setSeindex(value);
		}
		public String getContentDefinitionID() {
			return ((StandardContentImpl.Interceptor) next).getContentDefinitionID();
		}

		public void setContentDefinitionID(String value) {
			((StandardContentImpl.Interceptor) next).setContentDefinitionID(value);
		}
		/**
		 * References pass through untouched in interceptor form; an overriding layer must likewise
		 * return or pass interceptors, not root objects.
		 */
		public PeriodImpl.Interceptor getValidityPeriod() {
			return ((StandardContentImpl.Interceptor) next).getValidityPeriod();
		}

		public void setValidityPeriod(PeriodImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setValidityPeriod(value);
		}
		public boolean getMarker() {
			return ((StandardContentImpl.Interceptor) next).getMarker();
		}

		public void setMarker(boolean value) {
			((StandardContentImpl.Interceptor) next).setMarker(value);
		}
		public boolean getContentDataChanged() {
			return ((StandardContentImpl.Interceptor) next).getContentDataChanged();
		}

		public void setContentDataChanged(boolean value) {
			((StandardContentImpl.Interceptor) next).setContentDataChanged(value);
		}
		public String getActionComment() {
			return ((StandardContentImpl.Interceptor) next).getActionComment();
		}

		public void setActionComment(String value) {
			((StandardContentImpl.Interceptor) next).setActionComment(value);
		}
		public ContentGroupImpl.Interceptor getContentGroup() {
			return ((StandardContentImpl.Interceptor) next).getContentGroup();
		}

		public void setContentGroup(ContentGroupImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setContentGroup(value);
		}
		public StandardContentImpl.Interceptor getOtherContent() {
			return ((StandardContentImpl.Interceptor) next).getOtherContent();
		}

		public void setOtherContent(StandardContentImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setOtherContent(value);
		}
		public PeriodImpl.Interceptor getAppearance() {
			return ((StandardContentImpl.Interceptor) next).getAppearance();
		}

		public void setAppearance(PeriodImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setAppearance(value);
		}
		public ConstraintsImpl.Interceptor getConstraints() {
			return ((StandardContentImpl.Interceptor) next).getConstraints();
		}

		public void setConstraints(ConstraintsImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setConstraints(value);
		}
		public AttributeImpl.Interceptor getEventDeclarations() {
			return ((StandardContentImpl.Interceptor) next).getEventDeclarations();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setEventDeclarations(value);
		}
		public ContentLocalizedValueSetImpl.Interceptor getLocvalues() {
			return ((StandardContentImpl.Interceptor) next).getLocvalues();
		}

		public void setLocvalues(ContentLocalizedValueSetImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setLocvalues(value);
		}
		public ContentChangeInfoImpl.Interceptor getContentChangeInfo() {
			return ((StandardContentImpl.Interceptor) next).getContentChangeInfo();
		}

		public void setContentChangeInfo(ContentChangeInfoImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setContentChangeInfo(value);
		}
		public ContentChangeInfoImpl.Interceptor getArchiveContentChangeInfo() {
			return ((StandardContentImpl.Interceptor) next).getArchiveContentChangeInfo();
		}

		public void setArchiveContentChangeInfo(ContentChangeInfoImpl.Interceptor value) {
			((StandardContentImpl.Interceptor) next).setArchiveContentChangeInfo(value);
		}
		/**
		 * Returns the lower layer's map object itself, so an overriding layer that wraps or copies
		 * it changes what the content's fattr accessors read and mutate.
		 */
		public Map getFattr() {
			return ((StandardContentImpl.Interceptor) next).getFattr();
		}

		public void setFattr(Map value) {
			((StandardContentImpl.Interceptor) next).setFattr(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends PamObjectImpl.Base implements Interceptor
	{
		/**
		 * root is the content whose fields this layer reads and writes.
		 */
		protected Base(StandardContentImpl root) {
			super(root);
		}

		public String getName() {
			return ((StandardContentImpl) root).name;
		}

		/**
		 * Stores, then marks member 10 ("name" in DAO_MEMBER_NAMES). The mark is recorded even
		 * when the new value equals the old one, as no comparison is made.
		 */
		public void setName(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.name = value;
			self.markChanged(10);
		}

		public String getDescription() {
			return ((StandardContentImpl) root).description;
		}

		public void setDescription(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.description = value;
			self.markChanged(11);
		}

		public short getType() {
			return ((StandardContentImpl) root).type;
		}

		/**
		 * Member ids follow the slots in DAO_MEMBER_NAMES, not field declaration order: type is
		 * declared after description but marks 9, before name's 10.
		 */
		public void setType(short value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.type = value;
			self.markChanged(9);
		}

		public String getCreator() {
			return ((StandardContentImpl) root).creator;
		}

		public void setCreator(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.creator = value;
			self.markChanged(12);
		}

		public String getLastEditor() {
			return ((StandardContentImpl) root).lastEditor;
		}

		/**
		 * lastEditor marks 44, far from creator's 12, because slot 44 is where DAO_MEMBER_NAMES
		 * lists it.
		 */
		public void setLastEditor(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.lastEditor = value;
			self.markChanged(44);
		}

		public long getCreationTime() {
			return ((StandardContentImpl) root).creationTime;
		}

		public void setCreationTime(long value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.creationTime = value;
			self.markChanged(17);
		}

		public long getLastUpdateTime() {
			return ((StandardContentImpl) root).lastUpdateTime;
		}

		public void setLastUpdateTime(long value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.lastUpdateTime = value;
			self.markChanged(18);
		}

		public long getLeasingTime() {
			return ((StandardContentImpl) root).leasingTime;
		}

		/**
		 * Stores the long as given; the outer class's int overload arrives here already widened.
		 */
		public void setLeasingTime(long value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.leasingTime = value;
			self.markChanged(14);
		}

		public boolean getFinalStatus() {
			return ((StandardContentImpl) root).finalStatus;
		}

		public void setFinalStatus(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.finalStatus = value;
			self.markChanged(24);
		}

		public boolean getFullText() {
			return ((StandardContentImpl) root).fullText;
		}

		public void setFullText(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.fullText = value;
			self.markChanged(25);
		}

		public int getSwapType() {
			return ((StandardContentImpl) root).swapType;
		}

		public void setSwapType(int value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.swapType = value;
			self.markChanged(46);
		}

		public int getArchiveDepth() {
			return ((StandardContentImpl) root).archiveDepth;
		}

		public void setArchiveDepth(int value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.archiveDepth = value;
			self.markChanged(47);
		}

		public int getSyncId() {
			return ((StandardContentImpl) root).syncId;
		}

		/**
		 * Marks member 48; the value is stored without any check against other contents.
		 */
		public void setSyncId(int value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.syncId = value;
			self.markChanged(48);
		}

		public int getVersion() {
			return ((StandardContentImpl) root).version;
		}

		/**
		 * No increment or range check happens here; any int, negative included, is stored and
		 * marked 49.
		 */
		public void setVersion(int value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.version = value;
			self.markChanged(49);
		}

		public String getVersionComment() {
			return ((StandardContentImpl) root).versionComment;
		}

		public void setVersionComment(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.versionComment = value;
			self.markChanged(50);
		}

		public int getCacheMode() {
			return ((StandardContentImpl) root).cacheMode;
		}

		/**
		 * Marks 51, the slot between versionComment's 50 and notApplyInheritedEvents' 52.
		 */
		public void setCacheMode(int value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.cacheMode = value;
			self.markChanged(51);
		}

		public boolean getNotApplyInheritedEvents() {
			return ((StandardContentImpl) root).notApplyInheritedEvents;
		}

		public void setNotApplyInheritedEvents(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.notApplyInheritedEvents = value;
			self.markChanged(52);
		}

		public boolean getRequiresValidXsrfToken() {
			return ((StandardContentImpl) root).requiresValidXsrfToken;
		}

		/**
		 * requiresValidXsrfToken marks 43, just before lastEditor's 44 in DAO_MEMBER_NAMES.
		 */
		public void setRequiresValidXsrfToken(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.requiresValidXsrfToken = value;
			self.markChanged(43);
		}

		public boolean getPrepareConstraint4Search() {
			return ((StandardContentImpl) root).prepareConstraint4Search;
		}

		public void setPrepareConstraint4Search(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.prepareConstraint4Search = value;
			self.markChanged(53);
		}

		public String getSeindex() {
			return ((StandardContentImpl) root).seindex;
		}

		/**
		 * Marks 33, directly before fattr's 34.
		 */
		public void setSeindex(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.seindex = value;
			self.markChanged(33);
		}

		public String getContentDefinitionID() {
			return ((StandardContentImpl) root).contentDefinitionID;
		}

		public void setContentDefinitionID(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.contentDefinitionID = value;
			self.markChanged(13);
		}

		/**
		 * Converts the stored Period to its interceptor on the way up; a null field stays null.
		 */
		public PeriodImpl.Interceptor getValidityPeriod() {
			Period value = ((StandardContentImpl) root).validityPeriod;
			return value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Converts the incoming interceptor back to its root Period via DAOBase.getRoot before
		 * storing, then marks 55.
		 */
		public void setValidityPeriod(PeriodImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			Period newValue = (Period) DAOBase.getRoot(value);
			self.validityPeriod = newValue;
			self.markChanged(55);
		}

		public boolean getMarker() {
			return ((StandardContentImpl) root).marker;
		}

		public void setMarker(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.marker = value;
			self.markChanged(26);
		}

		public boolean getContentDataChanged() {
			return ((StandardContentImpl) root).contentDataChanged;
		}

		/**
		 * Setting this flag records a change mark (57) like any other member.
		 */
		public void setContentDataChanged(boolean value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.contentDataChanged = value;
			self.markChanged(57);
		}

		public String getActionComment() {
			return ((StandardContentImpl) root).actionComment;
		}

		public void setActionComment(String value) {
			StandardContentImpl self = (StandardContentImpl) root;
			self.actionComment = value;
			self.markChanged(58);
		}

		public ContentGroupImpl.Interceptor getContentGroup() {
			ContentGroup value = ((StandardContentImpl) root).contentGroup;
			return value == null ? null : (ContentGroupImpl.Interceptor) value.getInterceptor();
		}

		public void setContentGroup(ContentGroupImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			ContentGroup newValue = (ContentGroup) DAOBase.getRoot(value);
			self.contentGroup = newValue;
			self.markChanged(36);
		}

		public StandardContentImpl.Interceptor getOtherContent() {
			StandardContent value = ((StandardContentImpl) root).otherContent;
			return value == null ? null : (StandardContentImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Stores the root of the given interceptor, so the field holds the StandardContent object
		 * itself, then marks 39.
		 */
		public void setOtherContent(StandardContentImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			StandardContent newValue = (StandardContent) DAOBase.getRoot(value);
			self.otherContent = newValue;
			self.markChanged(39);
		}

		public PeriodImpl.Interceptor getAppearance() {
			Period value = ((StandardContentImpl) root).appearance;
			return value == null ? null : (PeriodImpl.Interceptor) value.getInterceptor();
		}

		public void setAppearance(PeriodImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			Period newValue = (Period) DAOBase.getRoot(value);
			self.appearance = newValue;
			self.markChanged(41);
		}

		public ConstraintsImpl.Interceptor getConstraints() {
			Constraints value = ((StandardContentImpl) root).constraints;
			return value == null ? null : (ConstraintsImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Marks 59, the first of the consecutive slots 59 to 63 for constraints,
		 * eventDeclarations, locvalues and the two change infos.
		 */
		public void setConstraints(ConstraintsImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			Constraints newValue = (Constraints) DAOBase.getRoot(value);
			self.constraints = newValue;
			self.markChanged(59);
		}

		public AttributeImpl.Interceptor getEventDeclarations() {
			Attribute value = ((StandardContentImpl) root).eventDeclarations;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.eventDeclarations = newValue;
			self.markChanged(60);
		}

		public ContentLocalizedValueSetImpl.Interceptor getLocvalues() {
			ContentLocalizedValueSet value = ((StandardContentImpl) root).locvalues;
			return value == null ? null : (ContentLocalizedValueSetImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Stores the root ContentLocalizedValueSet, then marks 61.
		 */
		public void setLocvalues(ContentLocalizedValueSetImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			ContentLocalizedValueSet newValue = (ContentLocalizedValueSet) DAOBase.getRoot(value);
			self.locvalues = newValue;
			self.markChanged(61);
		}

		public ContentChangeInfoImpl.Interceptor getContentChangeInfo() {
			ContentChangeInfo value = ((StandardContentImpl) root).contentChangeInfo;
			return value == null ? null : (ContentChangeInfoImpl.Interceptor) value.getInterceptor();
		}

		public void setContentChangeInfo(ContentChangeInfoImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			ContentChangeInfo newValue = (ContentChangeInfo) DAOBase.getRoot(value);
			self.contentChangeInfo = newValue;
			self.markChanged(62);
		}

		public ContentChangeInfoImpl.Interceptor getArchiveContentChangeInfo() {
			ContentChangeInfo value = ((StandardContentImpl) root).archiveContentChangeInfo;
			return value == null ? null : (ContentChangeInfoImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Kept apart from contentChangeInfo: this writes archiveContentChangeInfo and marks 63,
		 * not 62.
		 */
		public void setArchiveContentChangeInfo(ContentChangeInfoImpl.Interceptor value) {
			StandardContentImpl self = (StandardContentImpl) root;
			ContentChangeInfo newValue = (ContentChangeInfo) DAOBase.getRoot(value);
			self.archiveContentChangeInfo = newValue;
			self.markChanged(63);
		}

		/**
		 * Returns the field without conversion or copy, so callers that mutate it change this
		 * content's map directly and no mark is set.
		 */
		public Map getFattr() {
			return ((StandardContentImpl) root).fattr;
		}

		/**
		 * Null becomes a fresh empty LinkedHashMap; a non-null map is stored as given, whatever
		 * its iteration order. Member 34 is marked in both cases.
		 */
		@SuppressWarnings("unchecked")
		public void setFattr(Map value) {
			((StandardContentImpl) root).fattr = value == null ? new LinkedHashMap<String, FAttrOwner>() : value;
			((StandardContentImpl) root).markChanged(34);
		}
	}
}
