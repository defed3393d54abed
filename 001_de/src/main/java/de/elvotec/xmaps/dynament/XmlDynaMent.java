/*
 * Runs one XML dynament element through a fixed life cycle and writes its outcome back into the
 * working DOM document. The final method process drives the flow. It reads or derives a
 * process-mode index, checks roles and any security declaration, and processes child elements. It
 * then calls the overridable hooks doPreProcess, doProcess and doPostProcess, and finally renames,
 * converts, stores and places the result element and inserts an optional report. Errors are not
 * thrown; addError collects them into the context's processing information, and process returns
 * the final error code kept there. Subclasses supply getType, whose error offset maps general
 * codes to dynament-specific ones, and may override the hook methods.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.rest.api.RestControllerException;
import com.weldero.deliveryserver.rest.api.RestFactory;
import com.weldero.deliveryserver.rest.api.RestOutputFormater;
import com.weldero.deliveryserver.util.rdeid.api.RdeIdParameterHandler;
import com.weldero.deliveryserver.util.rdeid.api.RdeIdUtils;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.connector.DynamentResultImpl;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.operations.PipeOperationMessage;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.DefaultSubService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.dynament.security.DynamentSecurityDeclaration;
import de.elvotec.xmaps.dynament.support.DynaMentsResourceBundleAdapter;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains generic Dynament implementation to support XML processing
 *
 */
@RevisionInfo(revision = "$Revision: 68924 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class XmlDynaMent extends DefaultSubService
{
	/**
	 * Logger for processing traces, critical errors and timing blocks. It and the public log field
	 * are obtained for the same logger category.
	 */
	protected static Logger                          dynament_processingLogger	= LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
	/**
	 * Static, so one switch is shared by every dynament instance. config and reconfig set it from
	 * the dynament.debug.duration property; when it is true, process stamps duration attributes
	 * onto the result and report elements.
	 */
	private static final AtomicBoolean debugDynamentDuration = new AtomicBoolean(false);
	public static final Logger       log           = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
	/**
	 * Attribute table returned by getDynamentAttributes and passed to XmlDynamentHelper through
	 * this instance, for example when getAttributeDefaultValue looks up a default. It stays null
	 * until setDynamentAttributes is called.
	 */
	private String[][]                               dynamentAttributes;
	/**
	 * Looked up in config only. config must therefore have run before process meets a security
	 * declaration with a constraint, because that constraint's parsed expression is fetched from
	 * here.
	 */
	private ConstraintExpressionCache                cache;
	
	public XmlDynaMent()
	{
		super();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.util.discovery.DefaultSubService#config(de.elvotec.util.discovery.ServiceConfigContext)
	 */
	@Override
	public void config(ServiceConfigContext context)
	{
		super.config(context);
		// The property defaults to "false", so duration debugging stays off unless it is
		// configured with a value BasicStringTool counts as positive.
		debugDynamentDuration.set(BasicStringTool.isPositive(context.getProperty("dynament.debug.duration",
				"false")));
		cache = context.getService(ConstraintExpressionCache.class);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see de.elvotec.util.discovery.DefaultSubService#reconfig(de.elvotec.util.discovery.ServiceConfiguration)
	 */
	@Override
	public void reconfig(ServiceConfiguration context)
	{
		super.reconfig(context);
		// Only the duration switch is refreshed here; the expression cache keeps the service
		// obtained in config.
		debugDynamentDuration.set(BasicStringTool.isPositive(context.getProperty("dynament.debug.duration",
				"false")));
	}
	
	/**
	 * Returns the type of this dynament
	 */
	public abstract DynaMentConstants.DynamentType getType();
	
	/**
	 * the dynament processing initial / entry method for XML processing
	 * 
	 * @return the final error code of this dynament
	 */
	public final int process(final XmlProcessingContext context)
	{
		// Declared outside the try so the duration debugging after the timer block can still stamp
		// the result and report elements.
		Element resultElement = null;
		Element reportTagElement = null;
		// preProcess runs before the try, so the postProcess in the finally runs only once
		// preProcess has returned normally, and then also when processing throws.
		preProcess(context);
		try
		{
			// DEBUG: trace current DynaMent
			if (dynament_processingLogger.isDebugEnabled())
			{
				Element dynamentElement = context.getDynamentElement();
				// At trace level every attribute of the dynament element is logged; at plain debug
				// level only its tag name and mode attribute are logged.
				if (dynament_processingLogger.isTraceEnabled())
				{
					dynament_processingLogger.debug("XmlDynaMent.process start {}",
							new Object[] { dynamentElement.getTagName() });
					NamedNodeMap namedNodeMap = dynamentElement.getAttributes();
					for (int i = 0; i < namedNodeMap.getLength(); i++)
					{
						Node attributeNode = namedNodeMap.item(i);
						dynament_processingLogger.trace("attributes {}='{}'", new Object[] { attributeNode.getNodeName(),
								attributeNode.getNodeValue() });
					}
				}
				else
				{
					dynament_processingLogger.debug("XmlDynaMent.process {} mode {}", new Object[] { dynamentElement.getTagName(),
							dynamentElement.getAttribute("mode") });
				}
			}
			// Becomes true only on paths whose result has to be placed or reported, or, when the
			// result is null, used to remove the dynament element. Paths that leave it false skip
			// all of that handling.
			boolean handleResultElement = false;
			
			long duration = 0;
			try (TimerLogger.TimerBlock block = TimerLogger.enterDebug(dynament_processingLogger,
					"XmlDynaMent.process", "{}", new Object[] { context.getDynamentElement().getNodeName() }))
			{
				block.getResponseTimeTransaction().setReadingPoint(new Object[] { "XmlDynaMent.process",
						context.getDynamentElement().getNodeName() });
				// Set when the result is a copy of an element referenced through a "#"-prefixed
				// rde-id, so the result is not stored again under that id later.
				boolean reuseRdeIdElement = false;
				// WorkingDocument
				final Document document = getDocument(context);
				// determine processing mode
				int processModeIndex = context.getDynamentProcessingInformation().getProcessModeIndex();
				// Type 2 is the branch that evaluates process-mode, roles and the dynament itself,
				// and it requires the context to be an XmlDynaMentProcessingContext. Any other
				// type only runs doPostProcess on an XmlWebServerProcessingContext.
				if (context.getType() == 2)
				{
					XmlDynaMentProcessingContext dmpContext = (XmlDynaMentProcessingContext) context;
					// The derived index is written back so later phases see the same mode.
					// handleProcessMode yields 1 when the ignore token is present and 2 when the
					// attribute is empty.
					processModeIndex = handleProcessMode(dmpContext);
					context.getDynamentProcessingInformation().setProcessModeIndex(processModeIndex);
					switch (processModeIndex)
					{
						case 1:
						case 0:
							// no role / security handling required
						break;
						// Role and security checks run only for indices other than 0 and 1. Either
						// failing check forces index 0, which the next switch handles by adding
						// error 111 and only evaluating the standard result parameters.
						default:
							handleRole(dmpContext);
							// check for implicit ignore in case
							// of missing role
							if (DynaMentsResourceBundleAdapter
									.getGeneralCode(getErrorCode(context)) == 10)
							{
								processModeIndex = 0;
							}
							else
							{
								if (handleDynamentSecurityDeclaration(dmpContext))
								{
									// implicit ignore in case the
									// security declaration stops processing
									processModeIndex = 0;
								}
							}
						break;
					}
					// handle process-mode
					switch (processModeIndex)
					{
						case 0:
							// Index 0 never runs the dynament. Its element is later removed from
							// its parent, after any report tag is inserted when
							// handleResultElement was set.
							addError(context, 111);
							processPostStandardParameter(dmpContext);
							break;
						case 1:
							break;
						case 3:
							// Index 3 processes only the children and uses the dynament element
							// itself as the result. Setting tag to "notag" then makes the
							// placement step move just its children into the destination.
							addError(context, 111);
							// process all children
							XmlDynamentProcessor.processChildren(context,
									context.getDynamentElement());
							if (!isAborted(context))
							{
								resultElement = context.getDynamentElement();
								context.getDynamentElement().setAttribute(
										"tag",
										"notag");
								// do standard parameters
								processPostStandardParameter(dmpContext);
							}
							break;
						default:
							// set default attributes
							XmlDynamentHelper.processAttribute(this, dmpContext, true, "mode", null);
							XmlDynamentHelper.processAttribute(this, dmpContext,
									true,
									"destination",
									null);
							// If doPreProcess returns false or the constraints path fails, the
							// result is forced to null with handleResultElement set. The placement
							// step then removes the dynament element and still inserts any report.
							if (doPreProcess(dmpContext)
									&& XmlDynamentHelper.checkConstraints(
											getConstraintsPath(dmpContext),
											dmpContext, this))
							{
								// try to find a referenced element by rde
								// id
								try
								{
									// A referenced element replaces the normal flow entirely:
									// neither the children nor doProcess run when a "#"-prefixed
									// rde-id resolves.
									resultElement = getRdeIdElement(dmpContext);
									if (resultElement == null)
									{
										// process all children by default
										if (doPreProcessChildren(context))
										{
											XmlDynamentProcessor
													.processChildren(context, context.getDynamentElement());
										}
										if (!isAborted(context))
										{
											resultElement = doProcess(dmpContext);
										}
									}
									else
									{
										reuseRdeIdElement = true;
									}
								} catch (Throwable t) {
									// Any throwable from the children or from doProcess is logged
									// with a shallow copy of the dynament element and reported as
									// error -2 instead of escaping. resultElement keeps whatever
									// it held before the failure.
									String dynaMent = getDynaMentForLogging(dmpContext);
									dynament_processingLogger.critical("XmlDynaMent.process: {}", t, new Object[]{dynaMent});
									XmlDynamentHelper.reportError(this, context, -2, "Error", t.toString());
								}
								if (!isAborted(context)
										&& resultElement != null)
								{
									switch (processModeIndex)
									{
										// Index 5 copies the result into a fresh document, runs
										// dynament processing over that copy, and imports the
										// first relevant child of its root back into the working
										// document. Dynaments contained in the result are
										// therefore resolved too.
										case 5:
										{
											// import result doc fragment
											Document recDocument = DOMHelper
													.newDocument("documentElement");
											Element documentElement = recDocument
													.getDocumentElement();
											documentElement
													.appendChild(recDocument.importNode(
																							resultElement,
																							true));
											XmlDynamentProcessor.process(context,
													recDocument);
											if (!isAborted(context))
											{
												// When the nested run aborts, resultElement stays
												// the original, unprocessed result.
												resultElement = (Element) document.importNode(DOMHelper.getFirstRelevantChild(recDocument.getDocumentElement()),
														true);
											}
										}
										break;
									}
								}
							}
							else
							{
								// dynamic engine can not continue
								// abort processing
								handleResultElement = true;
								resultElement = null;
							}// pre processing done?
							// do standard parameters
							processPostStandardParameter(dmpContext);
							break;
					}// process-mode index?
					// post process
					if (!isAborted(context))
					{
						if (context.getDynamentProcessingInformation().isPostProcess())
						{
							// needed in case parameter are not evaluated due to
							// mode
							// constraints
							XmlDynamentHelper.processAllAttributes(this, dmpContext, true);
							// When app-server processing is not allowed, handleResultElement stays
							// false. The result is then neither placed nor reported in this call,
							// and the dynament element remains in the document.
							if (XmlDynamentHelper.isAppServerProcessingAllowed(this,
									dmpContext))
							{
								resultElement = doPostProcess(dmpContext);
								handleResultElement = true;
							}
						}
						else
						{
							// continue with post processing
							handleResultElement = true;
						}
					}
				}// initial processing?
				else
				{
					// post processing phase?
					switch (processModeIndex)
					{
						// In the non-initial branch, index 1 leaves the element untouched; every
						// other index passes the result of doPostProcess on to placement.
						case 1:
						break;
						default:
							XmlWebServerProcessingContext dmpContext = (XmlWebServerProcessingContext) context;
							resultElement = doPostProcess(dmpContext);
							handleResultElement = true;
						break;
					}
				}// processing type?
				// Placement runs only when the context is not aborted. An aborted context skips
				// removal, reports and the result attribute.
				if (!isAborted(context))
				{
					switch (processModeIndex)
					{
						case 0:
							if (handleResultElement)
							{
								// handle implicit report tag
								reportTagElement = handleReportTag(context);
							}
							XmlDynamentHelper.removeNodeFromParent(context.getDynamentElement());
						break;
						case 1:
						break;
						default:
							// post processing phase?
							if (handleResultElement)
							{
								// A null result removes the dynament element, clears the last
								// reference node and resets the debug result, after inserting any
								// report.
								if (resultElement == null)
								{
									// handle implicit report tag
									reportTagElement = handleReportTag(context);
									// remove dynament (abort = true)
									context.setLastReferenceNode(null);
									XmlDynamentHelper.removeNodeFromParent(context.getDynamentElement());
									if (context.getDebugProcessInformation() != null)
									{
										context.getDynamentProcessingInformation()
												.setDebugResultElement((Element) null);
									}
								}
								else
								{
									DOMHelper.removeRdeNamespaces(resultElement);
									// import into working document
									if (context.getDynamentElement()
											.getOwnerDocument() != resultElement
											.getOwnerDocument())
									{
										resultElement = (Element) document.importNode(resultElement,
												true);
									}
									context.setLastReferenceNode(resultElement);
									// handleConvert may replace the result with a "notag" element
									// holding JSON text and remove the tag attribute, which steers
									// the next check into the notag branch.
									resultElement = handleConvert(context, resultElement);
									String tagValue = context.getDynamentElement()
											.getAttribute("tag");
									// Example: tag "" with a result named "notag" takes this
									// branch just as tag "notag" does. Only the result's children
									// are then stored under rde-id and placed.
									if ("notag".equals(tagValue)
											|| (tagValue.length() == 0 && "notag"
													.equals(resultElement.getNodeName())))
									{
										// handle implicit report tag
										reportTagElement = handleReportTag(context);
										// attach result element children
										if (!reuseRdeIdElement)
										{
											handleRdeIdParameter(resultElement.getChildNodes(), context);
										}
										if (context.getDebugProcessInformation() != null)
										{
											context.getDynamentProcessingInformation()
													.setDebugResultElement(resultElement.cloneNode(true).getChildNodes());
										}
										// Index 4 skips placement and removes the dynament
										// element, although the rde-id storage above has already
										// happened.
										if (processModeIndex == 4)
										{
											XmlDynamentHelper.removeNodeFromParent(context.getDynamentElement());
										}
										else
										{
											handleDestination(context, resultElement, true);
										}
									}
									else
									{
										// Example: tag "item" with a result named "row" creates a
										// new "item" element, copies the attributes and moves the
										// children across. Tag "" keeps the result name as it is.
										if (tagValue.length() > 0
												&& !resultElement.getNodeName()
														.equals(tagValue))
										{
											Element renamedElement = XmlDynamentHelper.createElementNS(this,
													context,
													tagValue,
													403);
											XmlDynamentHelper.copyAttributes(resultElement,
													renamedElement);
											DOMHelper.appendChildren(renamedElement,
													resultElement.getChildNodes());
											resultElement = renamedElement;
										}
										// handle implicit report tag
										reportTagElement = handleReportTag(context);
										if (!reuseRdeIdElement)
										{
											handleRdeIdParameter(resultElement, context);
										}
										if (processModeIndex == 4)
										{
											XmlDynamentHelper.removeNodeFromParent(context.getDynamentElement());
										}
										else
										{
											handleDestination(context, resultElement, false);
										}
										if (context.getDebugProcessInformation() != null)
										{
											context.getDynamentProcessingInformation()
													.setDebugResultElement(resultElement);
										}
									}
								}// result element present?
								// Reached for every handled result, placed or dropped, whatever
								// the error code.
								handleResultAttribute(context);
							}// handle result element?
						break;
					}// process-mode index?
					// general error processing done...
				}// is aborted?
				// Taken only when the try body completes; otherwise duration stays 0.
				duration = block.getCurrentTime();
			}
			// The context accumulates durations across dynaments, so processingTime is the running
			// total while duration covers this dynament alone.
			long processingTime = context.incAndGetProcessingTime(duration);
			if (debugDynamentDuration.get())
			{
				if (resultElement != null)
				{
					resultElement.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:duration", Long.toString(duration));
					resultElement.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:processingTime",
							Long.toString(processingTime));
				}
				if (reportTagElement != null)
				{
					reportTagElement.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:duration", Long.toString(duration));
					reportTagElement.setAttributeNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:processingTime",
							Long.toString(processingTime));
				}
			}
			if (context.getDebugProcessInformation() != null)
			{
				context.getDynamentProcessingInformation()
						.setDebugProcessingTime(duration);
			}
			// DEBUG: trace current DynaMent
			if (dynament_processingLogger.isTraceEnabled())
			{
				Element dynamentElement = context.getDynamentElement();
				dynament_processingLogger.debug("XmlDynaMent.process end {}",
						new Object[] { dynamentElement.getTagName() });
				NamedNodeMap namedNodeMap = dynamentElement.getAttributes();
				for (int i = 0; i < namedNodeMap.getLength(); i++)
				{
					Node attributeNode = namedNodeMap.item(i);
					dynament_processingLogger.trace("attributes {}='{}'", new Object[] { attributeNode.getNodeName(),
							attributeNode.getNodeValue() });
				}
			}
		} finally
		{
			// postProcess runs even when processing throws, so subclasses can release what they
			// set up in preProcess.
			postProcess(context);
		}
		// Callers receive the highest-ranked code kept by addError, not simply the last one added.
		return getErrorCode(context);
	}
	
	private String getDynaMentForLogging(final XmlDynaMentProcessingContext dmpContext)
	{
		// Prints a shallow clone without children to keep log entries short. Any failure while
		// printing is logged and "" is returned, so the original error report still goes ahead.
		String result = "";
		try {
			Element element = dmpContext.getDynamentElement();
			result = DOMHelper.prettyPrint(element.cloneNode(false));
		} catch (Throwable ex) {
			dynament_processingLogger.critical("XmlDynaMent.getDynaMentForLogging: {}", ex, new Object[]{});
		}
		return result;
	}
	
	/**
	 * @param context
	 */
	private void handleResultAttribute(final XmlProcessingContext context)
	{
		// rde-rd:dynament-result
		ParameterHandler handler = context.getData().getRequestParameters();
		// The request parameter rde-rd:dynament-result is rewritten, and its dependency noted,
		// only when its value differs from the current error code. A stored "0" is replaced by
		// "4010", while an equal value leaves both untouched.
		String errorText = Integer.toString(getErrorCode(context));
		if (!errorText.equals(handler.getParameter("rde-rd:dynament-result")))
		{
			final NameBean nameInfo = new NameBean(AttributeConstants.Source.REQUEST,
					"rde-rd:dynament-result");
			handler.setParameter("rde-rd:dynament-result", errorText);
			XmlDynamentHelper.noteWriteAttributeDependency(context, nameInfo,
					18, errorText,
					null, false);
		}
		String resultAttributeValue = context.getDynamentElement()
				.getAttribute("result-attribute");
		// When the dynament names a result-attribute, the error code is always written to that
		// request attribute and noted as a dependency.
		if (resultAttributeValue != null && resultAttributeValue.length() > 0)
		{
			final String errValue = Integer.toString(getErrorCode(context));
			final NameBean nameInfo = new NameBean(AttributeConstants.Source.REQUEST, resultAttributeValue);
			AttributeDynamentHelper.writeAttribute(context, nameInfo, 18,
					errValue, null, null);
			XmlDynamentHelper.noteWriteAttributeDependency(context, nameInfo,
					18, errValue, 
					null, false);
		}
		// Dynament error log attribute
		XmlDynamentHelper.writeDynamentErrorLog(this, context);
	}
	
	/**
	 * Returns the constraints path of this dynament, null by default
	 */
	public String getConstraintsPath(final XmlDynaMentProcessingContext context)
	{
		// Returns null by default. Subclasses return a path to have
		// XmlDynamentHelper.checkConstraints gate the default process-mode branch.
		return null;
	}
	
	/**
	 * returns true, if service could handle this request, else false
	 */
	public boolean doPreProcess(final XmlDynaMentProcessingContext context)
	{
		// Returning false makes process drop the result and remove the dynament element.
		return true;
	}
	
	/**
	 * processing method, called after all children are processed
	 * 
	 * @param context
	 * @return a processing result node with the dynament NameSpace
	 */
	public Element doProcess(final XmlDynaMentProcessingContext context)
	{
		// Called only after the children have been processed and only when the context is not
		// aborted. Returning null removes the dynament element.
		return null;
	}
	
	/**
	 * post processing method, to support external service, by default this
	 * procedure does nothing
	 */
	public Element doPostProcess(final XmlWebServerProcessingContext dmpContext)
	{
		// In the initial phase this is called only when isPostProcess is set and app-server
		// processing is allowed. In the later phase it is called for every index except 1.
		return null;
	}
	
	/**
	 * @param context
	 */
	private void processPostStandardParameter(final XmlDynaMentProcessingContext context)
	{
		// set default attributes
		XmlDynamentHelper.processAttribute(this, context, true,
				"result-attribute", null);
		// These attributes are evaluated on each path that reaches here, so report-tag, rde-id,
		// tag and the result attributes hold processed values when placement and reporting read
		// them.
		XmlDynamentHelper.processAttribute(this, context, true,
				"result-message", null);
		XmlDynamentHelper.processAttribute(this, context, true,
				"report-tag", null);
		XmlDynamentHelper.processAttribute(this, context, true,
				"rde-id", null);
		XmlDynamentHelper.processAttribute(this, context, true,
				"tag", null);
	}
	
	
	/**
	 * Handle the new Dynament security declaration.
	 * @param context
	 * @return true if processing must stop, else false
	 */
	private boolean handleDynamentSecurityDeclaration(final XmlDynaMentProcessingContext context) {
		// Returns true to stop. With no declaration on the context nothing is checked and
		// processing continues.
		boolean stopProcess = false;
		final DynamentSecurityDeclaration dsd = context.getDynamentSecurityDeclaration();
		if(dsd != null) {
			boolean hasChecked = false;
			boolean rightResult = true;
			// check document constraint
			String constraint = dsd.getConstraint();
			// The document constraint is evaluated with the constraints context installed as the
			// inline-function callback and protocol writing switched off. The finally block
			// restores both, so later attribute evaluation is unaffected.
			if(constraint != null) {
				// check document constraint
				final ConstraintsEvaluationContextImpl constraintsEvaluationContext = context.getConstraintsEvaluationContext(this);
				final InlineFunctionCallback previousInlineFunctionCallback = context.forceInlineFunctionParser(this).getInlineFunctionCallback();
				final boolean previousIgnoreProtocol = context.getInlineFunctionDatas().isIgnoreProtocol();
				try {
					context.forceInlineFunctionParser(this).setInlineFunctionCallback(	constraintsEvaluationContext);
					// do not protocol processing of constraints during constraint evaluation
					context.getInlineFunctionDatas().setIgnoreProtocol(true);
					Expression expression = cache.fetch(constraint, constraintsEvaluationContext);
					// A parse error reports -3504 and counts as not matching, but leaves
					// hasChecked false.
					if (constraintsEvaluationContext.getErrorMessage() != null) {
						XmlDynamentHelper.reportError(	this,
								context,
								-3504,
								"Error",
								constraint + ":" + constraintsEvaluationContext.getErrorMessage());
						rightResult = false;
					} else {
						rightResult = expression.evaluate(constraintsEvaluationContext);
						ExpressionAttributeDependency attributeDependency = new ExpressionAttributeDependency();
						StandardContent oc = (StandardContent) context.getValue("rde-rd:content");
						// The evaluated expression and its expected result are recorded as a
						// request dependency, keyed by the content identity when a content object
						// is present and by null otherwise.
						context.forceDocumentRequestProtocol().addAttributeDependency(attributeDependency, oc==null?null:BAO.StandardContent().getIdentity(oc));
						attributeDependency.addExpression(expression);
						attributeDependency.setExpectedResult(rightResult);
						hasChecked = true;
					}
				} finally {
					// restore old settings
					context.forceInlineFunctionParser(this).setInlineFunctionCallback(previousInlineFunctionCallback);
					context.getInlineFunctionDatas().setIgnoreProtocol(previousIgnoreProtocol);
				}
			}
			// check dynament constraint
			if(rightResult) {
				final List<DynamentSecurityDeclaration.DynamentData> dynamentDatas = dsd.getDynamentData(context.getDynamentElement().getTagName());
				if(dynamentDatas != null) {
					hasChecked = true;
					rightResult = checkDynamentDatas(context, dynamentDatas);
				}
			}
			// restriction?
			if(dsd.getType() == 1) {
				stopProcess = hasChecked && rightResult;
			} else {
				stopProcess = !hasChecked || !rightResult;
			}
			if(stopProcess) {
				// A stop is reported as code 20 at Info level, with the declaration name.
				XmlDynamentHelper.reportError(	this,
						context,
						20,
						"Info",
						"dynament security rule:" + dsd.getName());
			}
		}
		return stopProcess;
	}


	/**
	 * Check the given list of DynamentDatas and returns true if one DynamenData applies to the current dynament context.
	 * @param dmpContext
	 * @param dynamentDatas
	 * @return true if one DynamenData applies to the current dynament context
	 */
	private boolean checkDynamentDatas(	final XmlDynaMentProcessingContext dmpContext, final List<DynamentSecurityDeclaration.DynamentData> dynamentDatas)
	{
		// Stops at the first entry whose roles match and whose parameters all pass. Each role
		// check goes through addUserRoles on the request protocol.
		boolean result = false;
		for(int i=0; !result && i<dynamentDatas.size(); i++) {
			final DynamentSecurityDeclaration.DynamentData dynamentData = dynamentDatas.get(i);
			result = dmpContext.forceDocumentRequestProtocol().addUserRoles(dynamentData.getRoles(),
					 dmpContext.getBaseSession().getSessionUserData().getUser());
			if(result) {
				final List<DynamentSecurityDeclaration.DynamentParameter> parameterDatas = dynamentData.getParameters();
				if(parameterDatas != null) {
					for(int parameterLoop=0; result && parameterLoop<parameterDatas.size(); parameterLoop++) {
						final DynamentSecurityDeclaration.DynamentParameter parameter = parameterDatas.get(parameterLoop);
						final String pattern = parameter.getPattern();
						// A null or empty pattern places no condition on the parameter, and an
						// unknown relation type leaves result true.
						if(pattern != null && pattern.length() > 0) {
							// this parameters pattern must fulfill
							final String parameterValue = dmpContext.getDynamentElement().getAttribute(parameter.getParameter());
							switch (parameter.getRelationType()) {
								// Relation 0 needs string equality and 1 plain substring
								// containment. Relation 2 uses the regex helper's match and 3 its
								// contains, both with the flag false.
								case 0:
									result = pattern.equals(parameterValue);
									break;
								case 1:
									result = parameterValue.contains(pattern);
									break;
								case 2:
									result = dmpContext.forceRegExHelper().match(pattern, parameterValue, false);
									break;
								case 3:
									result = dmpContext.forceRegExHelper().contains(pattern, parameterValue, false);
									break;
								default:
									break;
							}
						}
					}
				}
			}
		}
		return result;
	}


	/**
	 * Checks the dynaments individual attribute 'roles' and reports an error if
	 * current user does not have a matching role
	 */
	private void handleRole(final XmlDynaMentProcessingContext context)
	{
		// An empty roles attribute skips all checks. Otherwise the code records 503 without a
		// session, 510 without a user, and 10 when addUserRoles finds no matching role.
		String rolesString = getProcessedAttribute(context,
				"roles",
				null);
		if (rolesString != null && rolesString.length() > 0)
		{
			Session currentSession = context.getBaseSession();
			if (currentSession == null)
			{
				addError(context, 503);
			}
			else
			{
				User currentUser = currentSession.getSessionUserData().getUser();
				if (currentUser == null)
				{
					addError(context, 510);
				}
				else
				{
					boolean hasOneRole = context.forceDocumentRequestProtocol().addUserRoles(rolesString,
							currentUser);
					if (!hasOneRole)
					{
						addError(context, 10);
					}
				}
			}
		}
	}
	
	/**
	 * @return process-mode index?
	 */
	private int handleProcessMode(final XmlDynaMentProcessingContext context)
	{
		// Tokens are added to the set held in the processing information, so values already
		// collected there for this dynament take part too.
		int result = -1;
		String processModeValue = getProcessedAttribute(context, "process-mode",
				null);
		if (processModeValue.length() > 0)
		{
			Set<String> processModeValues = context.getDynamentProcessingInformation().getProcessModeValues();
			// prepare collecting process-mode attribute tags
			StringTokenizer tokenizer = new StringTokenizer(processModeValue,
					";");
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				processModeValues.add(token);
			}
			// Ignore wins over every other token: "ignore;x" yields 1 and rewrites the attribute
			// to "x", while "ignore" alone yields 1 and removes the attribute. A single other
			// token maps to its position in PROCESSMODE_ALLOWEDVALUES, and several tokens without
			// ignore leave -1.
			if (processModeValues.size() > 0)
			{
				// check ignore mode first to not overwrite ignore by implicit
				// abort with other modes set too
				if (processModeValues.contains("ignore"))
				{
					result = 1;
					// keep the process-mode attribute, but remove ignore values
					if (processModeValues.size() > 1)
					{
						StringBuilder buffer = new StringBuilder();
						for (String token : processModeValues)
						{
							if (!"ignore".equals(token))
							{
								if (buffer.length() > 0)
								{
									buffer.append(";");
								}
								buffer.append(token);
							}
						}
						context.getDynamentElement().setAttribute(
								"process-mode",
								buffer.toString());
					}
					else
					{
						// remove process mode tag
						context.getDynamentElement().removeAttribute("process-mode");
					}
				}
				else if (processModeValues.size() == 1)
				{
					// determine index for enum (processing mode) on first entry
					// per dynaMent
					result = DynaMentConstants.PROCESSMODE_ALLOWEDVALUES.indexOf(processModeValues.iterator().next());
				}
			}
			else
			{
				// Reached when the set stays empty despite a non-empty attribute, such as ";;",
				// which is then treated like an absent attribute.
				result = 2;
			}
		}
		else
		{
			result = 2;
		}
		return result;
	}
	
	/**
	 * store a referenced element, if requested
	 */
	private void handleRdeIdParameter(final Node resultNode, final XmlProcessingContext context)
	{
		// A null node stores nothing. Otherwise a non-empty rde-id attribute stores the node under
		// that id as written, with the request protocol.
		if (resultNode != null)
		{
			String id = context.getDynamentElement().getAttribute("rde-id");
			if (id != null && id.length() > 0)
			{
				RdeIdUtils.put(id, resultNode, context.forceDocumentRequestProtocol());
			}
		}
	}
	
	/**
	 * store a referenced element, if requested
	 */
	private void handleRdeIdParameter(final NodeList resultNodeList, final XmlProcessingContext context)
	{
		// Used by the notag branch; it stores the result's child nodes rather than one element.
		String id = context.getDynamentElement().getAttribute("rde-id");
		if (id != null && id.length() > 0)
		{
			RdeIdUtils.put(id, resultNodeList,	context.forceDocumentRequestProtocol());
		}
	}
	
	/**
	 * Builds the dynament report and inserts it, if a report tag is specified
	 */
	private Element handleReportTag(final XmlProcessingContext context)
	{
		// Returns the report element whenever one was built, even if it is not inserted, so
		// process can stamp duration attributes on it.
		Element result = null;
		final int errCode = getErrorCode(context);
		DynamentResultImpl apiDynamentResult = (DynamentResultImpl) context.getValue("rde-rd:COA_DynamentResult");
		Document document = getDocument(context);
		// it is going to be a mess, if we allow two different error detail list
		// handling both
		// std process:
		List<Element> errorDetails = context.getDynamentProcessingInformation()
				.getErrorDetailList();
		// API processing
		if (apiDynamentResult != null)
		{
			// For API callers, the general code, the dynament-specific code and each error detail
			// are copied into the result object.
			int generalError = DynaMentsResourceBundleAdapter.getGeneralCode(errCode);
			int dynamentError = DynaMentsResourceBundleAdapter.getPrivateCode(getType()
					.getErrorOffset(),
					generalError);
			apiDynamentResult.setCode(dynamentError);
			apiDynamentResult.setGeneralCode(generalError);
			if (errorDetails != null)
			{
				for (Element element : errorDetails)
				{
					apiDynamentResult.addXmlError(context.getBaseSession(), element);
				}
			}
		}
		String reportTag = context.getDynamentElement().getAttribute("report-tag");
		Element debugElement = context.getDynamentProcessingInformation().getDebugElement();
		// A report is built when the dynament has a report-tag or debugging is active. In the
		// debug-only case it is named "report" and is only stored as the debug report.
		if (reportTag.length() > 0 || debugElement != null)
		{
			// std process handling
			String msgText = null;
			// step 1, deal with process-mode pipe errors
			if (errCode >= 3603 &&
					errCode <= 3607)
			{
				// Codes 3603 to 3607 take their text from PipeOperationMessage. Other codes, or a
				// null text from there, fall back to the session resource bundle.
				msgText = PipeOperationMessage.getErrorCodeMessageText(errCode);
			}
			// nothing found in case of process-mode from Pipe
			if (msgText == null)
			{
				CisResourceBundle rsrc = context.getBaseSession().getResourceBundle();
				msgText = DynaMentsResourceBundleAdapter.get(errCode, rsrc);
			}
			int generalError = DynaMentsResourceBundleAdapter.getGeneralCode(errCode);
			int dynamentError = DynaMentsResourceBundleAdapter.getPrivateCode(getType().getErrorOffset(),
					generalError);
			String dynamentName = StringTool.getPureClassName(this);
			// <report>
			Element reportElement = DOMHelper.createElementNS(document, reportTag.length() == 0 ? "report" : reportTag);
			reportElement.setAttribute("code", Integer.toString(dynamentError));
			reportElement.setAttribute("general-code", Integer.toString(generalError));
			reportElement.setAttribute("dynament", dynamentName);
			// <message attributes... >...
			Element messageElement = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:message");
			messageElement.setAttribute("code", Integer.toString(dynamentError));
			messageElement.setAttribute("general-code", Integer.toString(generalError));
			messageElement.setAttribute("dynament", dynamentName);
			messageElement.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(msgText)));
			reportElement.appendChild(messageElement);
			result = reportElement;
			// <dynament name="...">...
			Element dynamentElement = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:dynament");
			dynamentElement.setAttribute("name", dynamentName);
			XmlDynamentHelper.copyDynamentAttributes(this, context.getDynamentElement(),
					dynamentElement);
			reportElement.appendChild(dynamentElement);
			// <operation-messages...>
			Element opMessagesElement = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:operation-messages");
			// use the PipeMessages:
			Collection<PipeOperationMessage> opMessagesStack = (Collection<PipeOperationMessage>) context.getValue("pipe-op-messages");
			// Pipe operation messages are consumed: once written into the report they are removed
			// from the context, so a later report does not repeat them.
			if (opMessagesStack != null)
			{
				for (PipeOperationMessage opMsg : opMessagesStack)
				{
					Element opMessageElem = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:message");
					opMessageElem.setAttribute("level", opMsg.getLevelText());
					opMessageElem.setAttribute("op-pos",
							Integer.toString(opMsg.getOperationCallPosition()));
					opMessageElem.setAttribute("op-name", opMsg.getOperationName());
					opMessageElem.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(opMsg.getMessage())));
					opMessagesElement.appendChild(opMessageElem);
				}
				context.removeValue("pipe-op-messages");
				reportElement.appendChild(opMessagesElement);
			}
			// <details>
			if (errorDetails != null)
			{
				Element detailsElement = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:details");
				detailsElement.setAttribute("dynament", dynamentName);
				reportElement.appendChild(detailsElement);
				// Details are numbered from 1 through a seq attribute, which is set on the
				// original element before it is imported.
				int count = 1;
				for (Element errorXml : errorDetails)
				{
					errorXml.setAttribute("seq", String.valueOf(count));
					detailsElement.appendChild(document.importNode(errorXml, true));
					if (apiDynamentResult != null)
					{
						apiDynamentResult.addXmlError(context.getBaseSession(), errorXml);
					}
					count++;
				}
			}
			if (debugElement != null)
			{
				context.getDynamentProcessingInformation().setDebugReport(reportElement);
			}
			// per definition only, if report tag is specified, the element will
			// be added...
			if (reportTag.length() > 0)
			{
				// Content type 0 applies when none is stored. Type 7 wraps the printed report in
				// an XML comment inside a CDATA section under rde-html-section, type 1 inserts
				// nothing, and any other type inserts the report element itself before the
				// dynament element.
				int contentType = 0;
				Integer i = (Integer) context.getValue("rde-rd:contenttype");
				if (i != null)
				{
					contentType = i.intValue();
				}
				Node reportNode;
				if (contentType == 7)
				{
					// create a CDATA Section with the debug Result
					String comment = "<!-- DynaMent-Report:\n" +
							DOMHelper.toString(reportElement) + "\n -->\n\n";
					Node text = document.createCDATASection(comment);
					Element section = document.createElement("rde-html-section");
					section.appendChild(text);
					reportNode = section;
				}
				else if (contentType == 1)
				{
					reportNode = null;
				}
				else
				{
					// add the dynament report element itself
					reportNode = reportElement;
				}
				if (reportNode != null)
				{
					XmlDynamentHelper.insertBefore(reportNode, context.getDynamentElement());
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the value of a specified attribute of a dynament processing
	 * context
	 */
	public String getProcessedAttribute(final XmlProcessingContext context,
			final String name,
			final String defaultValue)
	{
		// The attribute is processed first, so the returned string is its evaluated value. DOM
		// getAttribute returns "" rather than null when the attribute is absent.
		XmlDynamentHelper.processAttribute(this, context, true, name, defaultValue);
		String result = context.getDynamentElement().getAttribute(name);
		return result;
	}
	
	/**
	 * Returns the error code of the specified processing context
	 */
	public int getErrorCode(final XmlProcessingContext context)
	{
		return context.getDynamentProcessingInformation().getFinalErrorCode();
	}
	
	/**
	 * add an error with general error code to the dynament
	 */
	public void addError(final XmlProcessingContext context, int errorCode)
	{
		// Zero adds nothing. Otherwise the general code is shifted away from zero by the type's
		// error offset, keeping its sign: with an offset of 4000, a general code of 111 becomes
		// 4111 and -2 becomes -4002.
		if (errorCode != 0)
		{
			final int generalError = DynaMentsResourceBundleAdapter.getGeneralCode(errorCode);
			if (generalError > 0)
			{
				errorCode = generalError + getType().getErrorOffset();
			}
			else
			{
				errorCode = generalError - getType().getErrorOffset();
			}
			Document document = getDocument(context);
			// create error detail element
			Element node = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:detail");
			node.setAttribute("code", Integer.toString(errorCode));
			node.setAttribute("general-code", Integer.toString(generalError));
			addError(context, errorCode, node);
		}
	}
	
	/**
	 * Add the error into the processing context
	 * 
	 */
	public void addError(final XmlProcessingContext context,
			final int errorCode,
			final Element node)
	{
		// collect error details
		context.getDynamentProcessingInformation().getErrorDetailList().add(node);
		// keep the the highest ranged error number
		if (context.getDynamentProcessingInformation().getFinalErrorCode() >= 0)
		{
			// only positive errors are compared for highest value
			if (errorCode > context.getDynamentProcessingInformation()
					.getFinalErrorCode() || errorCode < 0)
			{
				// Every node is kept, but the final code changes only by rank. From a non-negative
				// final code, any negative code or a larger code wins; from a negative final code,
				// only a larger value wins. Example: 4020 then 4010 keeps 4020; then -4002
				// replaces it; then -4005 keeps -4002; then 4030 replaces it.
				context.getDynamentProcessingInformation().setFinalErrorCode(errorCode);
			}
		}
		else
		{
			// previous error is a informational error, overwrite all
			if (context.getDynamentProcessingInformation().getFinalErrorCode() < errorCode)
			{
				context.getDynamentProcessingInformation().setFinalErrorCode(errorCode);
			}
		}
	}
	
	/**
	 * Returns all attributes supported by this implementation
	 */
	public final String[][] getDynamentAttributes()
	{
		// Returns the array held in the field, so changes made by callers affect this instance.
		return dynamentAttributes;
	}
	
	/**
	 * Sets the attributes supported by this implementation
	 */
	public void setDynamentAttributes(final String[][] dynamentAttributes)
	{
		this.dynamentAttributes = dynamentAttributes;
	}
	
	/**
	 * provide the the default value for a name
	 * 
	 * @param name
	 * @return default value of the attribute
	 */
	public String getAttributeDefaultValue(final String name)
	{
		// Delegates to XmlDynamentHelper.getAttributeInfo for this instance and the given name.
		String result = XmlDynamentHelper.getAttributeInfo(this, name,
				4);
		return result;
	}
	
	/**
	 * set the value for the attribute 'name'
	 * 
	 * @param context
	 * @param name
	 * @param defaultValue
	 */
	public void setAttributeDefaultValue(final XmlDynaMentProcessingContext context,
			final String name,
			final String defaultValue)
	{
		// Despite its name, this evaluates the attribute on the context with the given default,
		// like getProcessedAttribute without reading the value back.
		XmlDynamentHelper.processAttribute(this, context, true, name, defaultValue);
	}
	
	/**
	 * return true, if children should be processed
	 * 
	 * @param context
	 */
	public boolean doPreProcessChildren(final XmlProcessingContext context)
	{
		// Subclasses return false to skip child processing in the default mode branch; doProcess
		// still runs.
		boolean result = true;
		return result;
	}
	
	/**
	 * provides the actual document
	 * 
	 */
	public Document getDocument(final XmlProcessingContext context)
	{
		// Wraps the owner document of the dynament element, so nodes created through it belong to
		// the working document.
		return NullHandlerDocumentWrapper.decorateNullHandler(context.getDynamentElement().getOwnerDocument());
	}
	
	/**
	 * Returns true if the processing of the dynamends is aborted, else false
	 */
	public boolean isAborted(final XmlProcessingContext context)
	{
		// Reads the context's own process mode, not the dynament's index. A set mode other than
		// indices 2 and 3 counts as aborted, and no mode at all means not aborted.
		boolean result = (context.getProcessMode() != null &&
				context.getProcessModeIndex() != 3 &&
				context.getProcessModeIndex() != 2) ? true : false;
		return result;
	}
	
	/**
	 * Handle the result {@link Element} with the destination, specified by the
	 * dynaments $destination attribute.
	 * 
	 * @param context
	 * @param resultElement
	 * @param notag
	 */
	private void handleDestination(final XmlProcessingContext context,
			final Element resultElement,
			final boolean notag)
	{
		String destination = context.getDynamentElement().getAttribute(
				"destination");
		// check if we should append
		boolean append = destination.startsWith("+");
		// A leading "+" appends instead of replacing: "+//list" appends to the node found by
		// //list, while "//list" replaces it.
		if (append)
		{
			destination = destination.substring(1);
		}
		// default is to take the dynaments element
		Element target = context.getDynamentElement();
		// An empty destination or "." keeps the dynament element as the target.
		if (BasicStringTool.isEmptyString(destination) ||
				".".equals(destination))
		{
			// use default target
		}
		else
		{
			AttributeConstants.Source source = AttributeConstants.Source.XPATH;
			String address = destination;
			// A prefix before the first colon selects the source. Unknown prefixes fall back to
			// XPath with the whole string, so an XPath with a prefixed name stays intact. Known
			// sources other than XPath and rde-id leave the node list empty and the dynament
			// element as target.
			int index = destination.indexOf(':');
			if (index > -1)
			{
				String token = destination.substring(0, index);
				source = EnumHelper.valueOf(AttributeConstants.Source.class, token, AttributeConstants.Source.UNSPECIFIED);
				switch (source)
				{
					case XPATH:
					case RDE_ID:
						address = destination.substring(index + 1);
					break;
					case UNSPECIFIED:
						source = AttributeConstants.Source.XPATH;
					break;
					default:
					break;
				}
			}
			List<Node> nodes = Collections.emptyList();
			switch (source)
			{
				case XPATH:
					nodes = XmlDynamentHelper.evaluateXPath(address, context);
				break;
				case RDE_ID:
				{
					// add given NameBean to inline function call
					final NameBean nameBean = new NameBean(AttributeConstants.Source.RDE_ID, address);
					// For rde-id destinations, the referenced data's dependency is recorded before
					// its nodes are resolved.
					RdeIdParameterHandler idParameterHandler = RdeIdUtils.getRdeIdServer().getParameterHandler(nameBean);
					context.forceDocumentRequestProtocol().addAttributeDependency(idParameterHandler.getData().getAttributeDependency(), "rde-id: " + address);
					nodes = idParameterHandler.getNodeList(nameBean.getAttributeName());
				}
				break;
				default:
				break;
			}
			// Only a single element match changes the target; zero matches, several matches or a
			// non-element match keep the dynament element.
			if (nodes.size() == 1)
			{
				Node node = nodes.get(0);
				if (node.getNodeType() == Node.ELEMENT_NODE)
				{
					target = Element.class.cast(node);
				}
			}
		}
		// In the notag case only the result's children are moved; otherwise the result element
		// itself is moved.
		if (notag)
		{
			if (append)
			{
				DOMHelper.appendChildren(target, resultElement.getChildNodes());
			}
			else
			{
				XmlDynamentHelper.replace(target, resultElement.getChildNodes());
			}
		}
		else
		{
			if (append)
			{
				target.appendChild(resultElement);
			}
			else
			{
				XmlDynamentHelper.replace(target, resultElement);
			}
		}
		// When the result went to another node, the dynament element is removed so it does not
		// stay behind.
		if (target != context.getDynamentElement())
		{
			// the result went to another destination, so the current
			// dynament-node is removed
			XmlDynamentHelper.removeNodeFromParent(context.getDynamentElement());
		}
	}

	/*
	 * The dynaments hadles a reference to another part of the document via rdeid
	 * @param context
	 * @return Element or null if not found
	 */
	private Element getRdeIdElement(final XmlDynaMentProcessingContext context)
	{
		Element result = null;
		String id = context.getDynamentElement().getAttribute("rde-id");
		// Only a "#"-prefixed rde-id is a reference. It is looked up without the "#" from the
		// request source, and the first stored node is deep-cloned, so later changes to the result
		// never touch the stored node.
		if (id != null && id.startsWith("#"))
		{
			// id without leading "#"
			id = id.substring(1);
			// retrieve element from Server
			final RdeIdData data = RdeIdUtils.getRdeIdServer().get(id, AttributeConstants.Source.REQUEST);
			if (data != null)
			{
				final Node node = data.getNodes().get(0);
				// Records the referenced data's dependency in the request protocol, keyed by the
				// id.
				context.forceDocumentRequestProtocol().addAttributeDependency(data.getAttributeDependency(), "rdeid: " + id);
				result = Element.class.cast(node.cloneNode(true));
				dynament_processingLogger.debug("XmlDynaMent.getRdeIdElement {}",
						new Object[] { id });
			}
		}
		return result;
	}
	
	/**
	 * @param context
	 * 
	 */
	public void preProcess(final XmlProcessingContext context)
	{
		
	}
	
	/**
	 * @param context
	 * 
	 */
	public void postProcess(final XmlProcessingContext context)
	{
		
	}
	
	/**
	 * Converts the result element according to the convert-type attribute
	 * 
	 * @return the converted element or the given one
	 */
	private Element handleConvert(final XmlProcessingContext context,
			final Element resultElement)
	{
		Element result = resultElement;
		// Conversion applies only in the type-2 phase and only for convert-type "json"; any other
		// value returns the element unchanged.
		if (resultElement != null && context.getType() == 2)
		{
			String convertType = getProcessedAttribute(context, "convert-type",
					"");
			// currently supported json only
			if ("json".equals(convertType))
			{
				try
				{
					String pathExpression = getProcessedAttribute(context, "json-xpath", ".");
					// A json-xpath other than "." marks the selected element with xml-output-type
					// "xmlroot" before formatting.
					if (!".".equals(pathExpression))
					{
						LSXPath xpath = LSXPathFactory.newXPath();
						Element e = (Element) xpath.evaluateNode(pathExpression, result);
						if (e != null)
						{
							e.setAttribute("xml-output-type", "xmlroot");
						}
					}
					RestFactory restFactory = RestFactory.newInstance("v0");
					restFactory.prepare(null, null, null, "json");
					RestOutputFormater outputFormater = restFactory.newOutputFormater();
					Document document = getDocument(context);
					String formatedElement = outputFormater.format(context.getBaseSession(),	result,
									context.getData().getRequestParameters());
					// The formatted text is wrapped in a "notag" element and the tag attribute is
					// removed, so process places only the text.
					result = document.createElement("notag");
					result.appendChild(document.createTextNode(formatedElement));
					context.getDynamentElement().removeAttribute(
							"tag");
				} catch (RestControllerException ex)
				{
					// On failure the original element is returned, possibly with the
					// xml-output-type mark already set.
					dynament_processingLogger.critical("", ex, new Object[] {});
				}
			}
		}
		
		return result;
	}
}
