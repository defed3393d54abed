/*
 * Carries the state of one import task through its processing. It holds the fixed session,
 * project, task and process information set at construction, and per-content values such as data,
 * name, description and the parsed document, which reset clears between contents. It also keeps
 * run-wide flags, timestamp directory sets, written tag targets and collected errors, all of which
 * survive reset. Text is parsed through a private ImportDynamentProcessor, and reports and stop
 * requests are forwarded to the ProcessInfo when one is present.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.ValueContext;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.ContentTextFilterImpl;
import de.elvotec.liveserver.importdynament.action.TagAssignmentTarget;
import de.elvotec.liveserver.importdynament.impl.ProcessorHelper;
import de.elvotec.liveserver.inlinefunction.InlineFunctionResult;
import de.elvotec.webservice.contentimport.ImportErrorHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
    revision = "$Revision: 62798 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ImportProcessingContext extends ValueContext {

	private ProcessorHelper processorHelper;
	private InlineFunctionResult method;
	/**
	 * May be null; the stop and report methods check for this first and then return false or do
	 * nothing.
	 */
	private final ProcessInfo processInfo;
	private ContentData data;
	private ContentTextFilterImpl contentTextFilter;
	private boolean reference;
	private boolean nonexclusiveReference;
	private boolean removeElement;
	private boolean tryAgain;
	private boolean isTimeStamp;
	private String contentName;
	private String description;
	private String contentType;
	/**
	 * The two sets are collected separately and combined only in getTimeStampDirToDelete; both
	 * stay null until their first add.
	 */
	private Set<String> deleteTimeStamp;
	private Set<String> dontDeleteTimeStamp;
	private Document document;
	private final IoletSession session;
	private final String projectID;
	private final String taskID;
	private String lastError;
	private boolean useAttributeProxy;
	private boolean currentUseAttributeProxy;
	private boolean tagDefinitionDefined;

	private Set<TagAssignmentTarget> writtenTagAssignmentTargets;
	/**
	 * Not set in init, so it starts as false by field default.
	 */
	private boolean useGroupPathForFullPath;
	private final ImportErrorHolder errors = new ImportErrorHolder();
	private ImportDynamentProcessor dynamentProcessor;

	/**
	 * init runs first to create the helpers and set the defaults; the final identity fields are
	 * assigned afterwards, and init never touches them.
	 */
	public ImportProcessingContext(IoletSession aSession, ProcessInfo aProcessInfo, String aTaskID, String aProjectID) {
		init();

		this.processInfo = aProcessInfo;
		this.session = aSession;
		this.projectID = aProjectID;
		this.taskID = aTaskID;
	}

	private void init() {
		dynamentProcessor = new ImportDynamentProcessor();
		processorHelper = new ProcessorHelper();
		this.data = null;
		this.contentName = null;
		this.contentType = null;
		this.description = null;
		this.document = null;
		this.reference = false;
		this.nonexclusiveReference = false;
		this.removeElement = false;
		this.tryAgain = false;
		this.isTimeStamp = false;
		this.lastError = null;
		this.method = null;
		this.contentTextFilter = null;
		this.deleteTimeStamp = null;
		this.dontDeleteTimeStamp = null;
		this.useAttributeProxy = false;
		this.currentUseAttributeProxy = false;
		this.tagDefinitionDefined = false;
		this.writtenTagAssignmentTargets = new HashSet<>();
	}

	/**
	 * Clears only the per-content state. contentType, nonexclusiveReference, tryAgain, the
	 * timestamp flag and sets, the proxy and tag flags, the written tag targets and the collected
	 * errors are all kept, so a value set for one content carries over to the next unless it is
	 * set again.
	 */
	public void reset() {
		this.data = null;
		this.contentName = null;
		this.description = null;
		this.document = null;
		this.reference = false;
		this.removeElement = false;
		this.lastError = null;
	}

	public IoletSession getSession() {
		return this.session;
	}

	public String getPrjID() {
		return this.projectID;
	}

	public String getTaskID() {
		return this.taskID;
	}

	public ProcessInfo getProcessInfo() {
		return this.processInfo;
	}

	public void setContentData(ContentData aData) {
		this.data = aData;
	}

	public ContentData getContentData() {
		return this.data;
	}

	public void setInlineMethod(InlineFunctionResult aMethod) {
		this.method = aMethod;
	}

	public InlineFunctionResult getInlineMethod() {
		return this.method;
	}

	public void setContentName(String aName) {
		this.contentName = aName;
	}

	public String getContentName() {
		return this.contentName;
	}

	public void setContentType(String aContentType) {
		this.contentType = aContentType;
	}

	public String getContentType() {
		return this.contentType;
	}

	public void setContentDescription(String aDescription) {
		this.description = aDescription;
	}

	public String getContentDescription() {
		return this.description;
	}

	public String getLastError() {
		return lastError;
	}

	public void setLastError(String lastError) {
		this.lastError = lastError;
	}

	/**
	 * Returns the root of the document last saved by getElement(text, true), or null if nothing
	 * has been saved since construction or the last reset.
	 */
	public Element getElement() {
		if (this.document == null) {
			return null;
		}
		return this.document.getDocumentElement();
	}

	/**
	 * Parses the text with the shared dynament processor and returns the new root. The parsed
	 * document replaces the one getElement() returns only when saveDocument is true; otherwise the
	 * earlier document stays.
	 */
	public Element getElement(String text, boolean saveDocument) {
		Document doc = null;
		dynamentProcessor.parse(text);
		doc = dynamentProcessor.getDocument();
		if (saveDocument) {
			document = doc;
		}
		return doc.getDocumentElement();
	}

	/**
	 * Returns the filtered content of whatever the dynament processor parsed last, so it reflects
	 * the most recent getElement(text, ...) call.
	 */
	public String getText() {
		String result = null;
		result = dynamentProcessor.getFilteredContent();
		return result;
	}

	public void setReference(boolean aReference) {
		this.reference = aReference;
	}

	public boolean isReference() {
		return this.reference;
	}

	public void setNonexclusiveReference(boolean flag) {
		this.nonexclusiveReference = flag;
	}

	public boolean isNonexclusiveReference() {
		return this.nonexclusiveReference;
	}

	/**
	 * Returns the same value as isNonexclusiveReference.
	 */
	public boolean getNonexclusiveReference() {
		return this.nonexclusiveReference;
	}

	public void setRemoveElement(boolean aRemoveElement) {
		this.removeElement = aRemoveElement;
	}

	public boolean isRemoveElement() {
		return this.removeElement;
	}

	public void setTryAgain(boolean aTryAgain) {
		this.tryAgain = aTryAgain;
	}

	public boolean isTryAgain() {
		return this.tryAgain;
	}

	public boolean getShallStop() {
		return (this.processInfo == null ? false : this.processInfo.getShallStop());
	}

	public void addToReport(String report) {
		if (this.processInfo != null) {
			this.processInfo.addToReport(report);
		}
	}

	public void addToReport(List<String> arrayList) {
		if (this.processInfo != null) {
			this.processInfo.addToReport(arrayList);
		}
	}

	public void addToErrorReport(String report) {
		if (this.processInfo != null) {
			this.processInfo.addToErrorReport(report);
		}
	}

	/**
	 * Creates the filter on first use and returns the same instance afterwards; reset does not
	 * discard it.
	 */
	public ContentTextFilterImpl forceContentTextFilter() {
		if (this.contentTextFilter == null) {
			this.contentTextFilter = new ContentTextFilterImpl();
		}

		return this.contentTextFilter;
	}

	public void setTimeStamp(boolean aTimeStamp) {
		this.isTimeStamp = aTimeStamp;
	}

	public boolean isTimeStamp() {
		return this.isTimeStamp;
	}

	public void deleteTimeStampDir(String timeStampDir) {
		if (this.deleteTimeStamp == null) {
			this.deleteTimeStamp = new HashSet<String>();
		}
		this.deleteTimeStamp.add(timeStampDir);
	}

	public void dontDeleteTimeStampDir(String timeStampDir) {
		if (this.dontDeleteTimeStamp == null) {
			this.dontDeleteTimeStamp = new HashSet<String>();
		}
		this.dontDeleteTimeStamp.add(timeStampDir);
	}

	/**
	 * Removes the kept directories from the delete set in place and returns that set itself, or
	 * null if nothing was ever marked for deletion. For example, delete {a, b} and keep {b}
	 * returns {a}; b stays out of the set for later calls too, until deleteTimeStampDir adds it
	 * again.
	 */
	public Set<String> getTimeStampDirToDelete() {
		if ((this.deleteTimeStamp != null) && (this.dontDeleteTimeStamp != null)) {
			this.deleteTimeStamp.removeAll(this.dontDeleteTimeStamp);
		}
		return this.deleteTimeStamp;
	}

	public boolean isUseAttributeProxy() {
		return useAttributeProxy;
	}

	public void setUseAttributeProxy(boolean useAttributeProxy) {
		this.useAttributeProxy = useAttributeProxy;
	}

	/**
	 * True only when the run-wide flag and the current flag are both set; for example, current
	 * true with run-wide false gives false.
	 */
	public boolean isCurrentUseAttributeProxy() {
		return useAttributeProxy && currentUseAttributeProxy;
	}

	public void setCurrentUseAttributeProxy(boolean currentUseAttributeProxy) {
		this.currentUseAttributeProxy = currentUseAttributeProxy;
	}

	public boolean isTagDefinitionDefined() {
		return tagDefinitionDefined;
	}

	public void setTagDefinitionDefined(boolean tagDefinitionDefined) {
		this.tagDefinitionDefined = tagDefinitionDefined;
	}

	public Set<TagAssignmentTarget> getWrittenTagAssignmentTargets() {
		return writtenTagAssignmentTargets;
	}

	public ProcessorHelper getProcessorHelper() {
		return processorHelper;
	}

	public boolean isUseGroupPathForFullPath() {
		return useGroupPathForFullPath;
	}

	public void setUseGroupPathForFullPath(boolean useGroupPathForFullPath) {
		this.useGroupPathForFullPath = useGroupPathForFullPath;
	}

	public void addError(Throwable error) {
		this.errors.addError(error);
	}

	public ImportErrorHolder getErrors() {
		return errors;
	}
}
