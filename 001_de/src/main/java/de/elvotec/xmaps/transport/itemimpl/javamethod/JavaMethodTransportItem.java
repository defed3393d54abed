/*
 * Keeps the Java method registrations of one class in a transport package. The settings for the
 * class name, the method name and three flags come from dialog data. getMetadata stores them under
 * a "dialogData" child and fromMetadata reads them back. On import, importObject takes a map from
 * class name to a set of method names and picks out the set for its own class. It merges that set
 * into the registry of registered methods and reports each method's outcome to the session's
 * process info.
 */
package de.elvotec.xmaps.transport.itemimpl.javamethod;

import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.JavaMethodActionHelper;
import de.elvotec.idea.bb.event.RegisteredJavaMethodsHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 68321 $",
              name = "$Name: 16.0.0.687_201612052302 $")
public class JavaMethodTransportItem extends AbstractTransportItem {

	private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
	private static final long serialVersionUID = 1L;
	private static final String TYPE_NAME = "javamethod";
	private String className;
	private String methodName;
	/**
	 * This flag is read and written under the dialog key "selectAllMethodsOfSelectedClass", not
	 * under its own name.
	 */
	private boolean exportAllMethodsOfSelectedClass;
	/**
	 * When set, a method whose availability check returns non-null is reported as not imported.
	 */
	private boolean doNotImportIfClassNotFound;
	/**
	 * When set, a method name that already has a registration child keeps it and is reported as
	 * not overwritten.
	 */
	private boolean doNotOverwriteExistingRegistration;

	public JavaMethodTransportItem() {
		super();
		this.setResourceKey("trp-javamethod");
	}

	@Override
	public void fromDialogData(final Attribute dialogData) {
		super.fromDialogData(dialogData);
		// getMetadata stores the flags as Boolean.toString text, and BasicStringTool.isPositive
		// turns them back into booleans here.
		this.className = TransportPackageHelper.getUserAttributeValue(dialogData, "className");
		this.methodName = TransportPackageHelper.getUserAttributeValue(dialogData, "methodName");
		this.exportAllMethodsOfSelectedClass = BasicStringTool.isPositive(TransportPackageHelper
				.getUserAttributeValue(dialogData, "selectAllMethodsOfSelectedClass"));
		this.doNotImportIfClassNotFound = BasicStringTool.isPositive(TransportPackageHelper.getUserAttributeValue(
				dialogData,
				"doNotImportIfClassNotFound"));
		this.doNotOverwriteExistingRegistration = BasicStringTool.isPositive(TransportPackageHelper
				.getUserAttributeValue(
						dialogData,
						"doNotOverwriteExistingRegistration"));
	}

	@Override
	public void fromMetadata(final Attribute metadataAttr) {
		// This is the inverse of getMetadata: the "dialogData" child it wrote is passed to
		// fromDialogData.
		final Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
		this.fromDialogData(dialogDataAttr);
	}

	@Override
	public Attribute getMetadata() {
		// The five keys written here are the ones fromDialogData reads, so an item rebuilt through
		// fromMetadata has the same settings.
		final Attribute result = super.getMetadata();
		final Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
		BAO.Attribute().appendChild(result, dialogDataAttr);
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("className", this.className));
		BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute("methodName", this.methodName));
		BAO.Attribute().appendChild(
				dialogDataAttr,
				BAO.Attribute().newAttribute("selectAllMethodsOfSelectedClass",
						Boolean.toString(this.exportAllMethodsOfSelectedClass)));
		BAO.Attribute().appendChild(
				dialogDataAttr,
				BAO.Attribute().newAttribute("doNotImportIfClassNotFound",
						Boolean.toString(this.doNotImportIfClassNotFound)));
		BAO.Attribute().appendChild(
				dialogDataAttr,
				BAO.Attribute().newAttribute("doNotOverwriteExistingRegistration",
						Boolean.toString(this.doNotOverwriteExistingRegistration)));
		return result;
	}

	@Override
	public TransportItemDialogHelper getDialogHelper() {
		return new JavaMethodTIDialogHelper();
	}

	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	/**
	 * For example, class "a.B" and method "run" give "Registered Java method: a.B#run()", and the
	 * import appends an outcome suffix to this text.
	 */
	public String getReportLine(final String currentClassName, final String currentMethodName) {
		return "Registered Java method: " + currentClassName + "#" + currentMethodName + "()";
	}

	@Override
	public TransportItemImportResult importObject(final Session session,
			final Object importObject,
			final TransportItemContext context) {
		// The import object must be a map from class name to a Set of method names; any other type
		// fails this cast.
		final Map methodData = (Map) importObject;
		final String processInfoKey = context.getProcessInfoKey();
		final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
		this.importMethodRegistrations(session, methodData, processInfo);
		// The item is marked finished and null is returned, whatever the outcome for each method.
		this.setFinished(true);
		return null;
	}

	private void importMethodRegistrations(final Session session,
			final Map methodData,
			final ProcessInfo processInfo) {
		final RegisteredJavaMethodsHelper helper = RegisteredJavaMethodsHelper.getInstance();
		// Each child of this attribute is one registration, named by the method name with the
		// class name as its value. All changes below go to this attribute, and saveDataToDb stores
		// it once.
		final Attribute existingMethodsAttr = helper.forceMethodNames(session);
		final Set<String> methodNames = (Set<String>) methodData.get(this.className);
		// When no set exists for this class, the method only writes a trace line and saves
		// nothing.
		if (methodNames == null) {
			transport_packagesLogger.trace("no method registrations found to import className={}",
					new Object[] { this.className });
			// no registrations for the current class found
		} else {
			final DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
			final JavaMethodActionHelper methodActionHelper = dataStore
					.get(JavaMethodActionHelper.class);
			for (final String currentMethodName : methodNames) {
				final String reportLine = this.getReportLine(this.className, currentMethodName);
				// The availability check runs only when doNotImportIfClassNotFound is set, and it
				// treats a non-null result as unavailable. With the flag off, methods are
				// registered without being checked.
				processInfo.setProgressDetail(reportLine);
				// check isMethodAndClassAvailable()
				if (this.doNotImportIfClassNotFound
						&& methodActionHelper.isMethodAndClassAvailable(currentMethodName, this.className) != null) {
					// the class or method is not available in the current deployment
					processInfo.addToReport(reportLine + " - not imported (method not available)");
				} else {
					// check doNotOverwriteExistingRegistration
					final Attribute oldChild = BAO.Attribute().getChildByNameNoEx(existingMethodsAttr, currentMethodName);
					// The lookup is by method name alone. If "run"="a.B" already exists, importing
					// c.D#run either keeps it (flag set) or replaces it with "run"="c.D".
					if (this.doNotOverwriteExistingRegistration && oldChild != null) {
						// already registered and do not overwrite
						processInfo.addToReport(reportLine + " - not overwritten");
					} else {
						// The old child is removed first so that each method name appears only
						// once.
						if (oldChild != null) {
							BAO.Attribute().removeChild(existingMethodsAttr, oldChild);
						}
						BAO.Attribute().appendChild(existingMethodsAttr,
								BAO.Attribute().newAttribute(currentMethodName, this.className));
						processInfo.addToReport(reportLine + " - imported");
					}
				}
			}
			helper.saveDataToDb(session, existingMethodsAttr);
		}
	}

	/**
	 * @return the className
	 */
	public String getClassName() {
		return this.className;
	}

	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return this.methodName;
	}

	@Override
	public String toString() {
		return "JavaMethodTransportItem{" + "className=" + this.className + ", methodName=" + this.methodName + '}';
	}

}
