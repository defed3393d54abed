/*
 * Sets up the parameter handlers used to test cached page variants, builds the constraint context
 * that reads from them, and decides whether a cached variant fits the current session.
 * createDestinations fills a CacheParameterHandlerList with proxy-wrapped handlers, one per bean.
 * createConstraintsEvaluationContext binds inline functions to that same list.
 * compareSessionWithDRPConditions then walks a document request protocol's dependencies in order,
 * reading and writing through those handlers, so earlier writes are seen by later checks.
 * isVariantEntryValid separately decides whether an entry may still be served, including stale
 * reuse.
 */
package de.elvotec.idea.bb.cache;

import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;
import com.weldero.deliveryserver.util.LinkedEntryList;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdDependencies;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.api.web.io.WebletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.DecryptParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.ParameterProcessor;
import de.elvotec.idea.util.ProxyParameterHandler;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatasWrapper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.logging.TimerLogger;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;
import de.elvotec.liveserver.parameterhandler.context.ContextParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKey;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.cache.CacheParameterHandlerList;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.dynament.AttributeDynamentHelper;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.ContextDynamentCommitTransferModeDepedency;
import de.elvotec.xmaps.rendering.drp.ContextDynamentProcessModeDepedency;
import de.elvotec.xmaps.rendering.drp.CopyAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DeleteAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DependencyProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;
import de.elvotec.xmaps.rendering.drp.RemoveAttributeDependency;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.UserPermissionDependency;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 68514 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VariantCacheHelperImpl implements VariantCacheHelper {

	/**
	 * Shared by the timer blocks and the trace output of the variant comparison.
	 */
	private static final Logger rendered_site_cacheLogger = LoggerFactory.getLogger(LoggerConstants.RENDERED_SITE_CACHE);

	/**
	 * Set only in config, so config must run before createDestinations or a PERMISSION dependency
	 * is checked, otherwise this is still null and those calls throw a NullPointerException.
	 */
	private PermissionGroupService permissionGroupService;

	public void config(ServiceConfigContext context) {
		permissionGroupService = context.getService(PermissionGroupService.class);
	}

	/**
	 * Each bean's handler is fetched from the session, request and response and wrapped in a
	 * ProxyParameterHandler before being stored under that bean's slot, so later reads and writes
	 * go through the proxy rather than the raw handler.
	 */
	@Override
	public void createDestinations(CacheParameterHandlerList paramterHandlers, ConstraintsEvaluationContext context, Session session, WebletRequest request, WebletResponse response) {
		ParameterHandler paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.SESSION_BEAN);
		ProxyParameterHandler proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.SESSION_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.REQUEST_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.REQUEST_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.USER_BEAN);
		// The user handler is wrapped by the permission group service first and by
		// DecryptParameterHandler second, so a read through the proxy passes through decryption
		// before reaching the permission-aware handler.
		paramterHandler = permissionGroupService.wrap(context, paramterHandler);
		proxy = new ProxyParameterHandler(new DecryptParameterHandler(paramterHandler));
		paramterHandlers.set(proxy, NameBean.USER_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.GROUP_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.GROUP_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.SYSTEM_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.SYSTEM_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.REGISTRY_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.REGISTRY_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.COOKIE_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.COOKIE_BEAN);
		paramterHandler = ParameterHandlerHelper.getHandler(session, request, response, NameBean.RESPONSE_BEAN);
		proxy = new ProxyParameterHandler(paramterHandler);
		paramterHandlers.set(proxy, NameBean.RESPONSE_BEAN);
	}

	/**
	 * Both constructor arguments are null; only the inline function data is bound, so inline
	 * functions used in expressions read values from the given handler list.
	 */
	@Override
	public ConstraintsEvaluationContext createConstraintsEvaluationContext(CacheParameterHandlerList paramterHandlers) {
		ConstraintsEvaluationContextImpl result = new ConstraintsEvaluationContextImpl(null, null);
		result.getInlineFunctionParser().setDatas(VariantCacheInlineFunctionDatas.newInstance(paramterHandlers));
		return result;
	}

	/**
	 * Inline function data whose extra parameters are the instance itself and a wrapper around it,
	 * so inline functions can reach this data object.
	 */
	private static class VariantCacheInlineFunctionDatas extends DefaultInlineFunctionDatas {

		private final Collection<Object> additinalParameters = new HashSet<>();

		/**
		 * The set can only receive the instance after it has been constructed, so this factory is
		 * the way to get a fully set-up object; the private constructor alone leaves the set
		 * empty.
		 */
		public static VariantCacheInlineFunctionDatas newInstance(ParameterHandlers parameterHandlers) {
			VariantCacheInlineFunctionDatas result = new VariantCacheInlineFunctionDatas(parameterHandlers);
			result.additinalParameters.add(result);
			result.additinalParameters.add(new InlineFunctionDatasWrapper(result));
			return result;
		}

		private VariantCacheInlineFunctionDatas(ParameterHandlers parameterHandlers) {
			super(parameterHandlers, true);
		}

		@Override
		public Collection<Object> getAdditionalParameters() {
			return additinalParameters;
		}
	}

	/**
	 * Hands the whole list to its own reset; no per-bean work is done here.
	 */
	@Override
	public void resetDestinations(CacheParameterHandlerList parameterHandlers) {
		parameterHandlers.reset();
	}

	/**
	 * Returns true only if the session passes every condition in the protocol, stopping at the
	 * first failure. The protocol must be a DocumentRequestProtocol or null, or the cast throws.
	 * Dependencies run in list order, and WRITE, DELETE, REMOVE, COPY and COMMITTRANSFER only
	 * change handler contents, so moving them changes what later checks see.
	 */
	@Override
	public boolean compareSessionWithDRPConditions(String name, CacheParameterHandlerList parameterHandlers, DependencyProtocol dependencyProtocol,
		Session session, ConstraintsEvaluationContext context, boolean constraintsPureCheck, String projectId)
	{
		// Stays true unless a nested RDEID check sets it; all other failures return directly.
		boolean result = true;
		DocumentRequestProtocol documentRequestProtocol = (DocumentRequestProtocol) dependencyProtocol;
		// The try-with-resources closes the timer block on every return path, including the early
		// ones.
		try (TimerLogger.TimerBlock block = TimerLogger.enterInfo(rendered_site_cacheLogger, "VariantCacheHelper.compareSessionWithDRPConditions", name)) {
			block.getResponseTimeTransaction().setReadingPoint("VariantCacheHelper.compareSessionWithDRPConditions", name);
			// No recorded protocol means nothing to check, so the variant matches.
			if (documentRequestProtocol == null) {
				return true;
			}

			// One processor is reused for every UAC check within this call.
			ParameterProcessor parameterProcessor = new ParameterProcessor();
			rendered_site_cacheLogger.trace("Cache Component compareSessionWithDRPConditions constraintsPureCheck={}", constraintsPureCheck);
			// Roles are checked only when some were recorded; a null or empty role list skips the
			// check entirely.
			if (documentRequestProtocol.getUserRoles() != null && documentRequestProtocol.getUserRoles().size() > 0) {
				ResponseTimeTransaction urc = ResponseTimer.beginTransaction("VariantCacheHelper.compareSessionWithDRPConditions","user roles check ");
				boolean userRoleCheck = documentRequestProtocol.checkUserRoles(session.getSessionUserData().getUser());
				urc.setReadingPoint("VariantCacheHelper.compareSessionWithDRPConditions","user roles check ", userRoleCheck);
				ResponseTimer.endTransaction(urc);
				rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: UserRoles {}", userRoleCheck);
				if (!userRoleCheck) {
					return false;
				}
			}
			LinkedEntryList<AttributeDependency> attributeDependencies = documentRequestProtocol.getAttributeDependencies();
			if (attributeDependencies == null) {
				rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: true (no Conditions)");
				return true;
			} else {
				// The iterator yields LinkedEntry wrappers, so each element is cast and unwrapped
				// to reach the dependency.
				for (Iterator iterator = attributeDependencies.iterator(); iterator.hasNext(); ) {
					LinkedEntryList.LinkedEntry<AttributeDependency> linkedEntry = (LinkedEntryList.LinkedEntry<AttributeDependency>) iterator.next();
					AttributeDependency attributeDependency = linkedEntry.getEntry();
					// Counted before evaluation, so the count includes dependencies that only
					// change handlers or that fail.
					attributeDependency.incEvaluationCount();
					switch (attributeDependency.getDependencyType()) {
					case PERMISSION: {
						UserPermissionDependency dependency = (UserPermissionDependency) attributeDependency;
						String[] permission = dependency.getPermission();
						boolean tempResult = true;
						// With no permissions listed the check passes; otherwise it passes when
						// any of the user's groups is in the set. Example: permissions {a, b} and
						// groups {c, b} give false for c, then true for b and stop. An empty group
						// list leaves it false.
						if (permission != null && permission.length > 0) {
							tempResult = false;
							// Uses the session's own user handler, not the USER_BEAN slot of the
							// list, wrapped again for this context.
							ParameterHandler permissionParameterHandler = permissionGroupService.wrap(context, session.getSessionUserData().getUserParameterHandler());
							String[] groups = permissionParameterHandler.getParameterValues("rde-groups");
							if (!StringUtils.isStringArrayEmpty(groups)) {
								Collection<String> permissionSet = new HashSet<String>(Arrays.asList(permission));
								for (String group : groups) {
									tempResult = permissionSet.contains(group);
									if (tempResult) {
										break;
									}
								}
							}
						}
						// Compared with the expected result, so a dependency expecting false fails
						// when the user does hold a listed group.
						if (tempResult != dependency.isExpectedResult()) {
							dependency.incFaildCount();
							return false;
						}
						break;
					}
					case EXPRESSION: {
						ExpressionAttributeDependency expressionAttributeDependency = (ExpressionAttributeDependency) attributeDependency;
						Expression expression = expressionAttributeDependency.getExpression();
						// Evaluated against the given context, whose inline functions see any
						// values written by earlier dependencies in this loop.
						boolean tempResult = expression.evaluate(context);
						if (tempResult != expressionAttributeDependency.isExpectedResult()) {
							expressionAttributeDependency.incFaildCount();
							return false;
						}
						break;
					}
					// The handler in the source bean's slot must be a ContextParameterHandler, or
					// the cast throws; this case copies attributes and never fails the check.
					case COMMITTRANSFER: {
						ContextDynamentCommitTransferModeDepedency contextDynamentTransferModeDepedency = (ContextDynamentCommitTransferModeDepedency) attributeDependency;
						ContextParameterHandler contextHandler =
								(ContextParameterHandler) parameterHandlers.get(NameBean
										.get(contextDynamentTransferModeDepedency.getSource()));
						ParameterHandlerContextUtils.copy(contextDynamentTransferModeDepedency
								.getAttributeNameBeans(), contextHandler, contextDynamentTransferModeDepedency.isTransfer());
						break;
					}
					// Temporarily replaces the REQUEST and SESSION slots with
					// ContextParameterHandlers keyed by session id and the dependency's context,
					// each combining the current handler with the one the list holds for that key,
					// then checks the nested protocol against them.
					case PROCESS: {
						rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: mode process");
						ContextDynamentProcessModeDepedency contextDynamentProcessModeDepedency =
								(ContextDynamentProcessModeDepedency) attributeDependency;
						ParameterHandler previousRequest = parameterHandlers.get(NameBean.REQUEST_BEAN);
						ParameterHandlerContextKey key =
								new ParameterHandlerContextKey(session.getId(), contextDynamentProcessModeDepedency.getContext());
						ParameterHandler permantentParameterHandler = parameterHandlers.get(key, NameBean.REQUEST_BEAN);
						ContextParameterHandler requestContextParameterHandler =
								new ContextParameterHandler(key, previousRequest, permantentParameterHandler);
						parameterHandlers.set(requestContextParameterHandler, NameBean.REQUEST_BEAN);
						ParameterHandler previousSession = parameterHandlers.get(NameBean.SESSION_BEAN);
						permantentParameterHandler = parameterHandlers.get(key, NameBean.SESSION_BEAN);
						ContextParameterHandler sessionContextParameterHandler =
								new ContextParameterHandler(key, previousSession, permantentParameterHandler);
						parameterHandlers.set(sessionContextParameterHandler, NameBean.SESSION_BEAN);
						try {
							// A nested failure fails the whole comparison; a nested success
							// continues with the next dependency.
							if (!compareSessionWithDRPConditions(name, parameterHandlers, contextDynamentProcessModeDepedency
									.getDocumentRequestProtocol(), session, context, constraintsPureCheck, projectId))
							{
								rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: mode process=false");
								return false;
							}
						} finally {
							// The finally restores both original handlers even on early return or
							// exception, so the context layering applies only to the nested
							// dependencies.
							parameterHandlers.set(previousSession, NameBean.SESSION_BEAN);
							parameterHandlers.set(previousRequest, NameBean.REQUEST_BEAN);
						}
						break;
					}
					// Writes into the handler for the dependency's bean; the result is not
					// affected, but later conditions read the new value.
					case WRITE: {
						WriteAttributeDependency writeAttributeDependency = (WriteAttributeDependency) attributeDependency;
						ParameterHandler destination = parameterHandlers.get(writeAttributeDependency.getNameBean());
						AttributeDynamentHelper.writeAttribute
								(destination, writeAttributeDependency.getNameBean(), writeAttributeDependency.getOperation(),
									writeAttributeDependency.getValue(), writeAttributeDependency.getCookieName(), writeAttributeDependency
											.getAttributeFlags(), projectId, session);
						break;
					}
					// Goes through the same write helper with the dependency's operation and null
					// value, cookie name and flags.
					case DELETE: {
						DeleteAttributeDependency deleteAttributeDependency = (DeleteAttributeDependency) attributeDependency;
						ParameterHandler destination = parameterHandlers.get(deleteAttributeDependency.getNameBean());
						AttributeDynamentHelper
								.writeAttribute(destination, deleteAttributeDependency.getNameBean(), deleteAttributeDependency.getOperation(), null,
									null, null, projectId, session);
						break;
					}
					case REMOVE: {
						RemoveAttributeDependency removeAttributeDependency = (RemoveAttributeDependency) attributeDependency;
						ParameterHandler destination = parameterHandlers.get(removeAttributeDependency.getNameBean());
						AttributeDynamentHelper.removeAttribute(destination, removeAttributeDependency.getNameBean(),
								removeAttributeDependency.getValues());
						break;
					}
					// Despite its name, destination holds the handler of the source bean and
					// targetHandler that of the target bean.
					case COPY: {
						CopyAttributeDependency copyAttributeDependency = (CopyAttributeDependency) attributeDependency;
						ParameterHandler destination;
						ParameterHandler targetHandler;
						destination = parameterHandlers.get(copyAttributeDependency.getSourceNameBean());
						targetHandler = parameterHandlers.get(copyAttributeDependency.getTargetNameBean());
						ParameterHandlerHelper.copy(destination, copyAttributeDependency.getSourceNameBean(), targetHandler,
								copyAttributeDependency.getTargetNameBean());
						break;
					}
					// Inactive conditions and conditions whose bean has no handler in the list are
					// skipped and cannot fail.
					case UAC: {
						UserAttributeCondition uac = (UserAttributeCondition) attributeDependency;
						if (uac.isActive()) {
							// Reporting runs only when trace logging is on, so normal checks pay
							// nothing for it.
							if (rendered_site_cacheLogger.isTraceEnabled()) {
								uac.report();
							}
							String sourceName = uac.getNameBean().getSourceName();
							ParameterHandler destination = parameterHandlers.get(uac.getNameBean());
							if (destination != null) {
								rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: checkit source={}", sourceName);
								boolean tempResult = true;
								// For the default bean no attribute is read and the value stays
								// true; otherwise it is true when the processor returns 0.
								if (uac.getNameBean() != null && !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(uac.getNameBean())) {
									tempResult = (parameterProcessor.getResult(destination, uac.getNameBean(), uac.getOperatorIndex(), uac.getAttrOpValue(),
											uac.getDefaultAttributeValue()) == 0);
								}
								// In a pure constraint check, a constraint condition is expected
								// to be true; otherwise its stored result is expected. Example:
								// pure check, constraint, processor returns 1, so false against
								// expected true, and the variant fails.
								if (tempResult != (constraintsPureCheck && uac.isConstraint() ? true : uac.getResult())) {
									uac.incFaildCount();
									rendered_site_cacheLogger.trace("VariantCacheHelper.compareSessionWithDRPConditions: false");
									return false;
								}
							}
						}
						break;
					}
					// The dependency carries its own nested protocol, which is checked recursively
					// with the same handlers and context.
					case RDEID: {
						RdeIdDependencies dependencies = (RdeIdDependencies) attributeDependency;
						result = compareSessionWithDRPConditions(name, parameterHandlers, dependencies.getDependencies(), session, context, constraintsPureCheck, projectId);
						if (!result) {
							return false;
						}
						break;
					}
					default:
						break;
					} // switch
				} // for
			} // attributeDependencies != null
			// Reached only when the loop finishes; early returns leave the block without a result.
			block.setResult("found=" + result);
		}
		return result;
	}

	/**
	 * A valid entry passes. An invalid entry with the STALE penalty still passes if it was last
	 * used within its stale time. Example: stale time 60000 ms, last use 30 s ago gives lastUse >
	 * now - 60000, so true; 90 s ago gives false.
	 */
	@Override
	public boolean isVariantEntryValid(CacheEntry<?> variantEntry) {
		boolean result = variantEntry.isValid();
		// Penalty, last use time and stale time are read under the entry's lock, while isValid was
		// read before taking it.
		synchronized (variantEntry) {
			if (!result && variantEntry.getCreationPenalty() == CacheConstants.CreationPenalty.STALE) {
				result = variantEntry.getLastUseTime() > (System.currentTimeMillis() - variantEntry.getStaleTime());
			}
		}
		return result;
	}
}
