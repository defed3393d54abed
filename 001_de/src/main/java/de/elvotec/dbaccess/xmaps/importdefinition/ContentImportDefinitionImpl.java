/*
 * Holds one content import definition as a persistent object of DAO class 113: 26 scalar settings,
 * one Attribute reference and three string lists. Each property accessor asks getInterceptor() for
 * an interceptor and calls the same-named method on it. By default the call passes down the layers
 * to Base, which reads or writes the field and sets the member's bit in changedFields. Member ids
 * in markChanged and TrackedList equal positions in DAO_MEMBER_NAMES. The Attribute reference
 * travels through the chain as its interceptor but is stored as the Attribute itself, and lists
 * leave Base wrapped in a TrackedList carrying the member id.
 */
package de.elvotec.dbaccess.xmaps.importdefinition;

import de.elvotec.dbaccess.helper.CommonInterceptor;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.helper.track.InterceptorTrackingCallback;
import de.elvotec.dbaccess.helper.track.TrackedList;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Field-backed implementation of {@link ContentImportDefinition}. Every property is read and written through the
 * interceptor chain ({@link Interceptor}); the layer-0 {@link Base} holds the values in the fields of this
 * object, higher layers (see InterceptorService) add behaviour on top.
 */
public class ContentImportDefinitionImpl extends DAOBase implements ContentImportDefinition
{
	private static final long serialVersionUID = 1L;

	/** DAO class id of ContentImportDefinition. */
	public static final int DAO_CLASS_ID = 113;

	/** Member ids (index) and the fields holding them, used by queries and the import/export. */
	public static final String[] DAO_MEMBER_NAMES = {"definitionID", "contentName", "contentType", "localeString", "groupName", "prefix", "subDirectory", "metaDataString", "contextTags", "scriptAfterImp", "beforeImportContentSaveEvent", "defaultLeasingTime", "imp_subDir", "content_status", "ignore_metaData", "full_text", "dir_prefix", "archive", "eventDeclarations", "encoding", "embeddedContent", "updateContent", "assignGroup", "afterImpDel", "prepareSearchTextMode", "contentDynamentFlag", "definitionActive", "errorReport", "successReport", "errorFiles"};

	/**
	 * In this class only Base reads and writes these fields. The member id each setter marks is
	 * the field's position in DAO_MEMBER_NAMES, from definitionID at 0 to errorFiles at 29, so the
	 * array order and the ids in Base have to change together.
	 */
	protected String definitionID;
	protected String contentName;
	protected String contentType;
	protected String localeString;
	protected String groupName;
	protected String prefix;
	protected String subDirectory;
	protected String metaDataString;
	protected String contextTags;
	protected String scriptAfterImp;
	protected String beforeImportContentSaveEvent;
	/**
	 * Member id 11; defaults to 0 and Base stores any int without a range check.
	 */
	protected int defaultLeasingTime;
	protected int imp_subDir;
	protected boolean content_status;
	protected boolean ignore_metaData;
	protected boolean full_text;
	protected boolean dir_prefix;
	protected boolean archive;
	/**
	 * Holds the Attribute object itself, member id 18; Base converts it to and from its
	 * AttributeImpl.Interceptor because the chain carries interceptors.
	 */
	protected Attribute eventDeclarations;
	protected String encoding;
	protected String embeddedContent;
	protected boolean updateContent;
	protected boolean assignGroup;
	protected boolean afterImpDel;
	protected int prepareSearchTextMode;
	protected boolean contentDynamentFlag;
	/**
	 * Initialised to true directly, bypassing markChanged, so a fresh object reports this member
	 * (id 26) as unchanged.
	 */
	protected boolean definitionActive = true;
	/**
	 * Member id 27. It starts as an empty ArrayList, and Base swaps a null argument for a new
	 * empty list, so Base never stores null here. A list given to the setter becomes this field
	 * itself, so later changes the caller makes to that list show up here.
	 */
	protected List<String> errorReport = new ArrayList<String>();
	/**
	 * Member id 28, same rules as errorReport.
	 */
	protected List<String> successReport = new ArrayList<String>();
	/**
	 * Member id 29, same rules as errorReport.
	 */
	protected List<String> errorFiles = new ArrayList<String>();

	/** Bit set of the members changed since creation or load, one bit per member id. */
	protected long[] changedFields = new long[2];

	/**
	 * Runs no setter, so changedFields stays all zero and every field keeps its declared default
	 * until written through the chain.
	 */
	public ContentImportDefinitionImpl() {
		super();
	}

	/**
	 * Constant for the type, not per instance; ImportReferenceListImpl answers 11 here.
	 */
	@Override
	public int getDAOClassId() {
		return DAO_CLASS_ID;
	}

	/**
	 * Provides layer 0 with this object as root and no next layer; it forwards nothing, so it ends
	 * the chain and its reads and writes land in the fields above.
	 */
	@Override
	protected DAOBase.InterceptorImpl createBaseInterceptor() {
		return new Base(this);
	}

	/**
	 * Casts whatever getInterceptor() returns; that interceptor has to implement this type's
	 * Interceptor, or every property call fails here with ClassCastException.
	 */
	private Interceptor icContentImportDefinition() {
		return (Interceptor) getInterceptor();
	}

	/**
	 * Calls the visit method named after the persistent type of this object (e.g. visitAttribute(Attribute) for an
	 * attribute), looking from the most specific type upwards; visitors without such a method are handled by
	 * DAOBase.
	 */
	@Override
	public Object acceptVisitor(Visitor visitor) {
		// Walks from the runtime class up through its superclasses, stopping before Object, and
		// for each class tries only the interfaces that class declares itself, in declaration
		// order. For a plain instance the first candidate is ContentImportDefinition, looked up as
		// visitContentImportDefinition(ContentImportDefinition).
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Class<?> type : c.getInterfaces()) {
				try {
					// getMethod matches public methods only, inherited ones included, and needs
					// the parameter type to equal the interface exactly, so a visit method taking
					// a supertype such as DAO is not found under this name.
					Method visit = visitor.getClass().getMethod("visit" + type.getSimpleName(), type);
					// First match wins: its return value becomes the result and later interfaces
					// are not tried.
					return visit.invoke(visitor, this);
				} catch (NoSuchMethodException e) {
					// try the next type
				} catch (IllegalAccessException e) {
					// An inaccessible method ends the search with an unchecked exception instead
					// of being skipped as NoSuchMethodException is.
					throw new IllegalStateException(e);
				} catch (InvocationTargetException e) {
					// A RuntimeException thrown inside the visit method reaches the caller
					// unchanged; checked exceptions and Errors arrive wrapped in
					// IllegalStateException with the original as cause.
					if (e.getCause() instanceof RuntimeException) {
						throw (RuntimeException) e.getCause();
					}
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		// Reached only when no class up to Object, DAOBase included, declares an interface with a
		// matching public visit method.
		return super.acceptVisitor(visitor);
	}

	/**
	 * @return the changed-member bit set: bit (id % 64) of word (id / 64) is set once member id was written
	 */
	public long[] getChangedFields() {
		// Returns the live array, not a copy, so writes by the caller change the tracked state. A
		// held reference goes stale if markChanged later replaces the array. With member ids 0 to
		// 29 all bits sit in word 0, and the two-word array never grows here.
		return changedFields;
	}

	/**
	 * Sets the bit for a member id, growing the array when the id lies past its end. Example: id
	 * 27 gives word 0 and mask 1L << 27, so changedFields[0] gains 0x8000000. Bits are only set
	 * here, never cleared.
	 */
	protected void markChanged(int memberId) {
		int word = memberId / 64;
		// Growth keeps the existing words: id 130 gives word 2, so a two-word array becomes three,
		// with the old words copied and the new one zero.
		if (word >= changedFields.length) {
			long[] grown = new long[word + 1];
			System.arraycopy(changedFields, 0, grown, 0, changedFields.length);
			changedFields = grown;
		}
		// The long literal keeps the shift 64-bit; with an int 1, ids 32 to 63 would shift by id %
		// 32 and set the wrong bit.
		changedFields[word] |= 1L << (memberId % 64);
	}

	/**
	 * Like every scalar accessor below, returns whatever the interceptor chain answers; with no
	 * layer above Base this is the field value.
	 */
	public String getDefinitionID() {
		return icContentImportDefinition().getDefinitionID();
	}

	/**
	 * Also changes what getBindName returns, since it reads this property; Base marks member id 0
	 * even when the value is unchanged.
	 */
	public void setDefinitionID(String value) {
		icContentImportDefinition().setDefinitionID(value);
	}

	public String getContentName() {
		return icContentImportDefinition().getContentName();
	}

	public void setContentName(String value) {
		icContentImportDefinition().setContentName(value);
	}

	public String getContentType() {
		return icContentImportDefinition().getContentType();
	}

	public void setContentType(String value) {
		icContentImportDefinition().setContentType(value);
	}

	public String getLocaleString() {
		return icContentImportDefinition().getLocaleString();
	}

	/**
	 * Stored as given; Base marks member id 3.
	 */
	public void setLocaleString(String value) {
		icContentImportDefinition().setLocaleString(value);
	}

	public String getGroupName() {
		return icContentImportDefinition().getGroupName();
	}

	/**
	 * Stored as given; Base marks member id 4.
	 */
	public void setGroupName(String value) {
		icContentImportDefinition().setGroupName(value);
	}

	public String getPrefix() {
		return icContentImportDefinition().getPrefix();
	}

	public void setPrefix(String value) {
		icContentImportDefinition().setPrefix(value);
	}

	public String getSubDirectory() {
		return icContentImportDefinition().getSubDirectory();
	}

	/**
	 * Stored as given; Base marks member id 6.
	 */
	public void setSubDirectory(String value) {
		icContentImportDefinition().setSubDirectory(value);
	}

	public String getMetaDataString() {
		return icContentImportDefinition().getMetaDataString();
	}

	public void setMetaDataString(String value) {
		icContentImportDefinition().setMetaDataString(value);
	}

	public String getContextTags() {
		return icContentImportDefinition().getContextTags();
	}

	public void setContextTags(String value) {
		icContentImportDefinition().setContextTags(value);
	}

	public String getScriptAfterImp() {
		return icContentImportDefinition().getScriptAfterImp();
	}

	/**
	 * Stored as given; Base marks member id 9.
	 */
	public void setScriptAfterImp(String value) {
		icContentImportDefinition().setScriptAfterImp(value);
	}

	public String getBeforeImportContentSaveEvent() {
		return icContentImportDefinition().getBeforeImportContentSaveEvent();
	}

	/**
	 * Stored as given; Base marks member id 10.
	 */
	public void setBeforeImportContentSaveEvent(String value) {
		icContentImportDefinition().setBeforeImportContentSaveEvent(value);
	}

	public int getDefaultLeasingTime() {
		return icContentImportDefinition().getDefaultLeasingTime();
	}

	/**
	 * Accepted as is, zero and negatives included; Base marks member id 11.
	 */
	public void setDefaultLeasingTime(int value) {
		icContentImportDefinition().setDefaultLeasingTime(value);
	}

	public int getImp_subDir() {
		return icContentImportDefinition().getImp_subDir();
	}

	/**
	 * Stored unchecked as an int; Base marks member id 12.
	 */
	public void setImp_subDir(int value) {
		icContentImportDefinition().setImp_subDir(value);
	}

	public boolean getContent_status() {
		return icContentImportDefinition().getContent_status();
	}

	public void setContent_status(boolean value) {
		icContentImportDefinition().setContent_status(value);
	}

	public boolean getIgnore_metaData() {
		return icContentImportDefinition().getIgnore_metaData();
	}

	public void setIgnore_metaData(boolean value) {
		icContentImportDefinition().setIgnore_metaData(value);
	}

	public boolean getFull_text() {
		return icContentImportDefinition().getFull_text();
	}

	/**
	 * Base marks member id 15 on every call, whatever the previous value.
	 */
	public void setFull_text(boolean value) {
		icContentImportDefinition().setFull_text(value);
	}

	public boolean getDir_prefix() {
		return icContentImportDefinition().getDir_prefix();
	}

	public void setDir_prefix(boolean value) {
		icContentImportDefinition().setDir_prefix(value);
	}

	public boolean getArchive() {
		return icContentImportDefinition().getArchive();
	}

	public void setArchive(boolean value) {
		icContentImportDefinition().setArchive(value);
	}

	/**
	 * The chain answers with an AttributeImpl.Interceptor, and DAOBase.getRoot turns it back into
	 * the Attribute it belongs to, so callers never see the interceptor form.
	 */
	public Attribute getEventDeclarations() {
		return (Attribute) DAOBase.getRoot(icContentImportDefinition().getEventDeclarations());
	}

	/**
	 * Null is passed on as null. Any other Attribute hands down its own interceptor, which has to
	 * be an AttributeImpl.Interceptor or the cast here throws ClassCastException.
	 */
	public void setEventDeclarations(Attribute value) {
		icContentImportDefinition().setEventDeclarations(value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor());
	}

	public String getEncoding() {
		return icContentImportDefinition().getEncoding();
	}

	/**
	 * Stored as given; Base marks member id 19.
	 */
	public void setEncoding(String value) {
		icContentImportDefinition().setEncoding(value);
	}

	public String getEmbeddedContent() {
		return icContentImportDefinition().getEmbeddedContent();
	}

	/**
	 * Stored as given; Base marks member id 20.
	 */
	public void setEmbeddedContent(String value) {
		icContentImportDefinition().setEmbeddedContent(value);
	}

	public boolean getUpdateContent() {
		return icContentImportDefinition().getUpdateContent();
	}

	public void setUpdateContent(boolean value) {
		icContentImportDefinition().setUpdateContent(value);
	}

	public boolean getAssignGroup() {
		return icContentImportDefinition().getAssignGroup();
	}

	/**
	 * Base marks member id 22.
	 */
	public void setAssignGroup(boolean value) {
		icContentImportDefinition().setAssignGroup(value);
	}

	public boolean getAfterImpDel() {
		return icContentImportDefinition().getAfterImpDel();
	}

	/**
	 * Base marks member id 23.
	 */
	public void setAfterImpDel(boolean value) {
		icContentImportDefinition().setAfterImpDel(value);
	}

	public int getPrepareSearchTextMode() {
		return icContentImportDefinition().getPrepareSearchTextMode();
	}

	/**
	 * Any int is accepted; Base marks member id 24.
	 */
	public void setPrepareSearchTextMode(int value) {
		icContentImportDefinition().setPrepareSearchTextMode(value);
	}

	public boolean getContentDynamentFlag() {
		return icContentImportDefinition().getContentDynamentFlag();
	}

	public void setContentDynamentFlag(boolean value) {
		icContentImportDefinition().setContentDynamentFlag(value);
	}

	public boolean getDefinitionActive() {
		return icContentImportDefinition().getDefinitionActive();
	}

	/**
	 * Base marks member id 26; reading it before any write gives the field's initial true.
	 */
	public void setDefinitionActive(boolean value) {
		icContentImportDefinition().setDefinitionActive(value);
	}

	/**
	 * Each errorReport method below fetches the list anew through errorReportLive, so nothing is
	 * cached between calls. With Base at the end of the chain, every call wraps the field list in
	 * a new TrackedList.
	 */
	public boolean errorReportContains(String value) {
		return errorReportLive().contains(value);
	}

	/**
	 * Out-of-range indexes throw IndexOutOfBoundsException under the java.util.List contract.
	 */
	public String errorReportGet(int index) {
		return errorReportLive().get(index);
	}

	/**
	 * Replaces the entry at index and returns the one it held.
	 */
	public String errorReportSet(int index, String value) {
		return errorReportLive().set(index, value);
	}

	/**
	 * Removes by position and returns the removed entry; an int argument selects this overload
	 * rather than errorReportRemove(String).
	 */
	public String errorReportRemove(int index) {
		return errorReportLive().remove(index);
	}

	/**
	 * Inserts before the entry at index, shifting later entries back; an index equal to the size
	 * appends.
	 */
	public void errorReportAdd(int index, String value) {
		errorReportLive().add(index, value);
	}

	public int errorReportSize() {
		return errorReportLive().size();
	}

	public boolean errorReportIsEmpty() {
		return errorReportLive().isEmpty();
	}

	/**
	 * Appends at the end under the List contract.
	 */
	public void errorReportAdd(String value) {
		errorReportLive().add(value);
	}

	/**
	 * List edits call no markChanged in this class; only replacing a whole list through
	 * setErrorReport marks member id 27.
	 */
	public void errorReportClear() {
		errorReportLive().clear();
	}

	/**
	 * The iterator belongs to the TrackedList built for this call, not to the raw field list.
	 */
	public Iterator<String> errorReportIterator() {
		return errorReportLive().iterator();
	}

	/**
	 * Removes the first equal entry only and returns false when none matches.
	 */
	public boolean errorReportRemove(String value) {
		return errorReportLive().remove(value);
	}

	/**
	 * The chain deals in raw List, hence the unchecked cast. A list with other element types set
	 * through setErrorReport would surface as ClassCastException where errorReportGet returns an
	 * entry as String.
	 */
	@SuppressWarnings("unchecked")
	private List<String> errorReportLive() {
		return icContentImportDefinition().getErrorReport();
	}

	/**
	 * Same pattern as the errorReport methods, on member id 28 via successReportLive.
	 */
	public boolean successReportContains(String value) {
		return successReportLive().contains(value);
	}

	public String successReportGet(int index) {
		return successReportLive().get(index);
	}

	public String successReportSet(int index, String value) {
		return successReportLive().set(index, value);
	}

	public String successReportRemove(int index) {
		return successReportLive().remove(index);
	}

	public void successReportAdd(int index, String value) {
		successReportLive().add(index, value);
	}

	public int successReportSize() {
		return successReportLive().size();
	}

	public boolean successReportIsEmpty() {
		return successReportLive().isEmpty();
	}

	public void successReportAdd(String value) {
		successReportLive().add(value);
	}

	public void successReportClear() {
		successReportLive().clear();
	}

	public Iterator<String> successReportIterator() {
		return successReportLive().iterator();
	}

	public boolean successReportRemove(String value) {
		return successReportLive().remove(value);
	}

	/**
	 * Unchecked for the same reason as errorReportLive.
	 */
	@SuppressWarnings("unchecked")
	private List<String> successReportLive() {
		return icContentImportDefinition().getSuccessReport();
	}

	/**
	 * Same pattern as the errorReport methods, on member id 29 via errorFilesLive.
	 */
	public boolean errorFilesContains(String value) {
		return errorFilesLive().contains(value);
	}

	public String errorFilesGet(int index) {
		return errorFilesLive().get(index);
	}

	public String errorFilesSet(int index, String value) {
		return errorFilesLive().set(index, value);
	}

	public String errorFilesRemove(int index) {
		return errorFilesLive().remove(index);
	}

	public void errorFilesAdd(int index, String value) {
		errorFilesLive().add(index, value);
	}

	public int errorFilesSize() {
		return errorFilesLive().size();
	}

	public boolean errorFilesIsEmpty() {
		return errorFilesLive().isEmpty();
	}

	public void errorFilesAdd(String value) {
		errorFilesLive().add(value);
	}

	public void errorFilesClear() {
		errorFilesLive().clear();
	}

	public Iterator<String> errorFilesIterator() {
		return errorFilesLive().iterator();
	}

	public boolean errorFilesRemove(String value) {
		return errorFilesLive().remove(value);
	}

	/**
	 * Unchecked for the same reason as errorReportLive.
	 */
	@SuppressWarnings("unchecked")
	private List<String> errorFilesLive() {
		return icContentImportDefinition().getErrorFiles();
	}

	/**
	 * Goes through getDefinitionID and so through the chain; the bind name follows the current
	 * definitionID and is null until one is set.
	 */
	@Override
	public String getBindName() {
		return getDefinitionID();
	}

	/**
	 * The properties of ContentImportDefinition in interceptor form; references to other objects are given as their
	 * interceptors.
	 */
	public interface Interceptor extends CommonInterceptor
	{
		/**
		 * Takes a member id with a key and value; Base answers true for every call, and Wrapper
		 * asks its next layer, or answers true when there is none.
		 */
		boolean beforeAdd(int id, Object key, Object value);

		/**
		 * Scalar members keep the types of ContentImportDefinition, so layers pass them through
		 * unconverted.
		 */
		String getDefinitionID();

		void setDefinitionID(String value);
		String getContentName();

		void setContentName(String value);
		String getContentType();

		void setContentType(String value);
		String getLocaleString();

		void setLocaleString(String value);
		String getGroupName();

		void setGroupName(String value);
		String getPrefix();

		void setPrefix(String value);
		String getSubDirectory();

		void setSubDirectory(String value);
		String getMetaDataString();

		void setMetaDataString(String value);
		String getContextTags();

		void setContextTags(String value);
		String getScriptAfterImp();

		void setScriptAfterImp(String value);
		String getBeforeImportContentSaveEvent();

		void setBeforeImportContentSaveEvent(String value);
		int getDefaultLeasingTime();

		void setDefaultLeasingTime(int value);
		int getImp_subDir();

		void setImp_subDir(int value);
		boolean getContent_status();

		void setContent_status(boolean value);
		boolean getIgnore_metaData();

		void setIgnore_metaData(boolean value);
		boolean getFull_text();

		void setFull_text(boolean value);
		boolean getDir_prefix();

		void setDir_prefix(boolean value);
		boolean getArchive();

		void setArchive(boolean value);
		/**
		 * The Attribute reference crosses layers in interceptor form; the outer class converts at
		 * its accessors, and Base converts to the Attribute for storage.
		 */
		AttributeImpl.Interceptor getEventDeclarations();

		void setEventDeclarations(AttributeImpl.Interceptor value);
		String getEncoding();

		void setEncoding(String value);
		String getEmbeddedContent();

		void setEmbeddedContent(String value);
		boolean getUpdateContent();

		void setUpdateContent(boolean value);
		boolean getAssignGroup();

		void setAssignGroup(boolean value);
		boolean getAfterImpDel();

		void setAfterImpDel(boolean value);
		int getPrepareSearchTextMode();

		void setPrepareSearchTextMode(int value);
		boolean getContentDynamentFlag();

		void setContentDynamentFlag(boolean value);
		boolean getDefinitionActive();

		void setDefinitionActive(boolean value);
		/**
		 * Raw List: Base hands out a TrackedList over the field and accepts any List, unwrapping a
		 * TrackedList before storing it.
		 */
		List getErrorReport();

		void setErrorReport(List value);
		List getSuccessReport();

		void setSuccessReport(List value);
		List getErrorFiles();

		void setErrorFiles(List value);
	}

	/**
	 * Base class of the interceptor layers above the field layer: every call is passed on to the next
	 * layer; subclasses override what they change.
	 */
	public static class Wrapper extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * next has to implement ContentImportDefinitionImpl.Interceptor, because every forwarding
		 * method casts it; another type fails at the first call with ClassCastException. A null
		 * next fails every method except beforeAdd.
		 */
		public Wrapper(ContentImportDefinitionImpl root, DAOBase.InterceptorImpl next, int layerId) {
			super(root, next, layerId);
		}

		/**
		 * With no next layer the answer is true, matching Base.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return next == null || ((Interceptor) next).beforeAdd(id, key, value);
		}

		/**
		 * Forwards to next and returns its answer unchanged.
		 */
		public String getDefinitionID() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getDefinitionID();
		}

		public void setDefinitionID(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setDefinitionID(value);
		}
		public String getContentName() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getContentName();
		}

		public void setContentName(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setContentName(value);
		}
		public String getContentType() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getContentType();
		}

		public void setContentType(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setContentType(value);
		}
		public String getLocaleString() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getLocaleString();
		}

		public void setLocaleString(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setLocaleString(value);
		}
		public String getGroupName() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getGroupName();
		}

		public void setGroupName(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setGroupName(value);
		}
		public String getPrefix() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getPrefix();
		}

		public void setPrefix(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setPrefix(value);
		}
		public String getSubDirectory() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getSubDirectory();
		}

		public void setSubDirectory(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setSubDirectory(value);
		}
		public String getMetaDataString() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getMetaDataString();
		}

		public void setMetaDataString(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setMetaDataString(value);
		}
		public String getContextTags() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getContextTags();
		}

		public void setContextTags(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setContextTags(value);
		}
		public String getScriptAfterImp() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getScriptAfterImp();
		}

		public void setScriptAfterImp(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setScriptAfterImp(value);
		}
		public String getBeforeImportContentSaveEvent() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getBeforeImportContentSaveEvent();
		}

		public void setBeforeImportContentSaveEvent(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setBeforeImportContentSaveEvent(value);
		}
		public int getDefaultLeasingTime() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getDefaultLeasingTime();
		}

		public void setDefaultLeasingTime(int value) {
			((ContentImportDefinitionImpl.Interceptor) next).setDefaultLeasingTime(value);
		}
		public int getImp_subDir() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getImp_subDir();
		}

		public void setImp_subDir(int value) {
			((ContentImportDefinitionImpl.Interceptor) next).setImp_subDir(value);
		}
		public boolean getContent_status() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getContent_status();
		}

		public void setContent_status(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setContent_status(value);
		}
		public boolean getIgnore_metaData() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getIgnore_metaData();
		}

		public void setIgnore_metaData(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setIgnore_metaData(value);
		}
		public boolean getFull_text() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getFull_text();
		}

		public void setFull_text(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setFull_text(value);
		}
		public boolean getDir_prefix() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getDir_prefix();
		}

		public void setDir_prefix(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setDir_prefix(value);
		}
		public boolean getArchive() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getArchive();
		}

		public void setArchive(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setArchive(value);
		}
		/**
		 * Forwards the interceptor form without resolving it to an Attribute.
		 */
		public AttributeImpl.Interceptor getEventDeclarations() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getEventDeclarations();
		}

		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			((ContentImportDefinitionImpl.Interceptor) next).setEventDeclarations(value);
		}
		public String getEncoding() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getEncoding();
		}

		public void setEncoding(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setEncoding(value);
		}
		public String getEmbeddedContent() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getEmbeddedContent();
		}

		public void setEmbeddedContent(String value) {
			((ContentImportDefinitionImpl.Interceptor) next).setEmbeddedContent(value);
		}
		public boolean getUpdateContent() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getUpdateContent();
		}

		public void setUpdateContent(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setUpdateContent(value);
		}
		public boolean getAssignGroup() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getAssignGroup();
		}

		public void setAssignGroup(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setAssignGroup(value);
		}
		public boolean getAfterImpDel() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getAfterImpDel();
		}

		public void setAfterImpDel(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setAfterImpDel(value);
		}
		public int getPrepareSearchTextMode() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getPrepareSearchTextMode();
		}

		public void setPrepareSearchTextMode(int value) {
			((ContentImportDefinitionImpl.Interceptor) next).setPrepareSearchTextMode(value);
		}
		public boolean getContentDynamentFlag() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getContentDynamentFlag();
		}

		public void setContentDynamentFlag(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setContentDynamentFlag(value);
		}
		public boolean getDefinitionActive() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getDefinitionActive();
		}

		public void setDefinitionActive(boolean value) {
			((ContentImportDefinitionImpl.Interceptor) next).setDefinitionActive(value);
		}
		/**
		 * Passes on the list returned below, which is a TrackedList when next is Base.
		 */
		public List getErrorReport() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getErrorReport();
		}

		/**
		 * Forwards the list as given; unwrapping happens only in Base.
		 */
		public void setErrorReport(List value) {
			((ContentImportDefinitionImpl.Interceptor) next).setErrorReport(value);
		}
		public List getSuccessReport() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getSuccessReport();
		}

		public void setSuccessReport(List value) {
			((ContentImportDefinitionImpl.Interceptor) next).setSuccessReport(value);
		}
		public List getErrorFiles() {
			return ((ContentImportDefinitionImpl.Interceptor) next).getErrorFiles();
		}

		public void setErrorFiles(List value) {
			((ContentImportDefinitionImpl.Interceptor) next).setErrorFiles(value);
		}
	}

	/**
	 * Layer 0: reads and writes the fields.
	 */
	protected static class Base extends DAOBase.InterceptorImpl implements Interceptor
	{
		/**
		 * Layer 0 with no next layer: every call ends here and touches the fields of root.
		 */
		protected Base(ContentImportDefinitionImpl root) {
			super(root, null, 0);
		}

		/**
		 * Accepts every add.
		 */
		public boolean beforeAdd(int id, Object key, Object value) {
			return true;
		}

		public String getDefinitionID() {
			return ((ContentImportDefinitionImpl) root).definitionID;
		}

		/**
		 * Assigns without comparing with the old value, so writing the same value still sets bit 0
		 * of word 0; the other setters follow this pattern with their own member id.
		 */
		public void setDefinitionID(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.definitionID = value;
			self.markChanged(0);
		}

		public String getContentName() {
			return ((ContentImportDefinitionImpl) root).contentName;
		}

		public void setContentName(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.contentName = value;
			self.markChanged(1);
		}

		public String getContentType() {
			return ((ContentImportDefinitionImpl) root).contentType;
		}

		public void setContentType(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.contentType = value;
			self.markChanged(2);
		}

		public String getLocaleString() {
			return ((ContentImportDefinitionImpl) root).localeString;
		}

		public void setLocaleString(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.localeString = value;
			self.markChanged(3);
		}

		public String getGroupName() {
			return ((ContentImportDefinitionImpl) root).groupName;
		}

		public void setGroupName(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.groupName = value;
			self.markChanged(4);
		}

		public String getPrefix() {
			return ((ContentImportDefinitionImpl) root).prefix;
		}

		public void setPrefix(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.prefix = value;
			self.markChanged(5);
		}

		public String getSubDirectory() {
			return ((ContentImportDefinitionImpl) root).subDirectory;
		}

		public void setSubDirectory(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.subDirectory = value;
			self.markChanged(6);
		}

		public String getMetaDataString() {
			return ((ContentImportDefinitionImpl) root).metaDataString;
		}

		public void setMetaDataString(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.metaDataString = value;
			self.markChanged(7);
		}

		public String getContextTags() {
			return ((ContentImportDefinitionImpl) root).contextTags;
		}

		public void setContextTags(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.contextTags = value;
			self.markChanged(8);
		}

		public String getScriptAfterImp() {
			return ((ContentImportDefinitionImpl) root).scriptAfterImp;
		}

		public void setScriptAfterImp(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.scriptAfterImp = value;
			self.markChanged(9);
		}

		public String getBeforeImportContentSaveEvent() {
			return ((ContentImportDefinitionImpl) root).beforeImportContentSaveEvent;
		}

		public void setBeforeImportContentSaveEvent(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.beforeImportContentSaveEvent = value;
			self.markChanged(10);
		}

		public int getDefaultLeasingTime() {
			return ((ContentImportDefinitionImpl) root).defaultLeasingTime;
		}

		/**
		 * Member id 11, bit 11 of word 0.
		 */
		public void setDefaultLeasingTime(int value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.defaultLeasingTime = value;
			self.markChanged(11);
		}

		public int getImp_subDir() {
			return ((ContentImportDefinitionImpl) root).imp_subDir;
		}

		public void setImp_subDir(int value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.imp_subDir = value;
			self.markChanged(12);
		}

		public boolean getContent_status() {
			return ((ContentImportDefinitionImpl) root).content_status;
		}

		public void setContent_status(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.content_status = value;
			self.markChanged(13);
		}

		public boolean getIgnore_metaData() {
			return ((ContentImportDefinitionImpl) root).ignore_metaData;
		}

		public void setIgnore_metaData(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.ignore_metaData = value;
			self.markChanged(14);
		}

		public boolean getFull_text() {
			return ((ContentImportDefinitionImpl) root).full_text;
		}

		public void setFull_text(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.full_text = value;
			self.markChanged(15);
		}

		public boolean getDir_prefix() {
			return ((ContentImportDefinitionImpl) root).dir_prefix;
		}

		public void setDir_prefix(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.dir_prefix = value;
			self.markChanged(16);
		}

		public boolean getArchive() {
			return ((ContentImportDefinitionImpl) root).archive;
		}

		public void setArchive(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.archive = value;
			self.markChanged(17);
		}

		/**
		 * Returns the stored Attribute's own interceptor, or null when none is stored.
		 */
		public AttributeImpl.Interceptor getEventDeclarations() {
			Attribute value = ((ContentImportDefinitionImpl) root).eventDeclarations;
			return value == null ? null : (AttributeImpl.Interceptor) value.getInterceptor();
		}

		/**
		 * Resolves the incoming interceptor to its root Attribute so the field holds the object
		 * itself, then marks member id 18.
		 */
		public void setEventDeclarations(AttributeImpl.Interceptor value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			Attribute newValue = (Attribute) DAOBase.getRoot(value);
			self.eventDeclarations = newValue;
			self.markChanged(18);
		}

		public String getEncoding() {
			return ((ContentImportDefinitionImpl) root).encoding;
		}

		public void setEncoding(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.encoding = value;
			self.markChanged(19);
		}

		public String getEmbeddedContent() {
			return ((ContentImportDefinitionImpl) root).embeddedContent;
		}

		public void setEmbeddedContent(String value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.embeddedContent = value;
			self.markChanged(20);
		}

		public boolean getUpdateContent() {
			return ((ContentImportDefinitionImpl) root).updateContent;
		}

		public void setUpdateContent(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.updateContent = value;
			self.markChanged(21);
		}

		public boolean getAssignGroup() {
			return ((ContentImportDefinitionImpl) root).assignGroup;
		}

		public void setAssignGroup(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.assignGroup = value;
			self.markChanged(22);
		}

		public boolean getAfterImpDel() {
			return ((ContentImportDefinitionImpl) root).afterImpDel;
		}

		public void setAfterImpDel(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.afterImpDel = value;
			self.markChanged(23);
		}

		public int getPrepareSearchTextMode() {
			return ((ContentImportDefinitionImpl) root).prepareSearchTextMode;
		}

		public void setPrepareSearchTextMode(int value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.prepareSearchTextMode = value;
			self.markChanged(24);
		}

		public boolean getContentDynamentFlag() {
			return ((ContentImportDefinitionImpl) root).contentDynamentFlag;
		}

		public void setContentDynamentFlag(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.contentDynamentFlag = value;
			self.markChanged(25);
		}

		public boolean getDefinitionActive() {
			return ((ContentImportDefinitionImpl) root).definitionActive;
		}

		/**
		 * Marks id 26, the last scalar member; ids 27 to 29 belong to the lists below.
		 */
		public void setDefinitionActive(boolean value) {
			ContentImportDefinitionImpl self = (ContentImportDefinitionImpl) root;
			self.definitionActive = value;
			self.markChanged(26);
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getErrorReport() {
			// Each call wraps the field list in a new TrackedList whose callback is bound to this
			// layer and whose member id is 27.
			return new TrackedList(((ContentImportDefinitionImpl) root).errorReport, new InterceptorTrackingCallback(this), 27);
		}

		@SuppressWarnings("unchecked")
		public void setErrorReport(List value) {
			// Unwraps first, so the field holds the plain list; storing the wrapper would make the
			// next getErrorReport wrap a TrackedList inside another.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ContentImportDefinitionImpl) root).errorReport = value == null ? new ArrayList<String>() : value;
			((ContentImportDefinitionImpl) root).markChanged(27);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getSuccessReport() {
			// Same wrapping as getErrorReport, with member id 28.
			return new TrackedList(((ContentImportDefinitionImpl) root).successReport, new InterceptorTrackingCallback(this), 28);
		}

		@SuppressWarnings("unchecked")
		public void setSuccessReport(List value) {
			// Same unwrapping and null rule as setErrorReport; marks member id 28.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ContentImportDefinitionImpl) root).successReport = value == null ? new ArrayList<String>() : value;
			((ContentImportDefinitionImpl) root).markChanged(28);
		}
		@SuppressWarnings({"unchecked", "rawtypes"})
		public List getErrorFiles() {
			// Same wrapping as getErrorReport, with member id 29.
			return new TrackedList(((ContentImportDefinitionImpl) root).errorFiles, new InterceptorTrackingCallback(this), 29);
		}

		@SuppressWarnings("unchecked")
		public void setErrorFiles(List value) {
			// Same unwrapping and null rule as setErrorReport; marks member id 29.
			if (value instanceof TrackedList) {
				value = ((TrackedList) value).getWrapped();
			}
			((ContentImportDefinitionImpl) root).errorFiles = value == null ? new ArrayList<String>() : value;
			((ContentImportDefinitionImpl) root).markChanged(29);
		}
	}
}
