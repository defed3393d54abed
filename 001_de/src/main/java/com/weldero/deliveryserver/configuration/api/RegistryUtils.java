package com.weldero.deliveryserver.configuration.api;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.apiutil.common.content.CoaControllerHelper;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.util.Collection;

/**
 * Static access to the registry provided by the {@link RegistryService}.
 */
@RevisionInfo(revision = "$Revision: 1.12 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RegistryUtils {

	/**
	 * The registry service.
	 */
	private static RegistryService registryService;

	/**
	 * Configures the registry util.
	 * 
	 * @param context
	 *            the required {@link ServiceConfigContext}.
	 */
	public static void config(ServiceConfigContext context) {
		// Must run before any other method here; until then every call fails on the null service
		// reference.
		registryService = (RegistryService) context.getService(SingletonEnum.REGISTRYSERVICE);
	}

	/**
	 * Retrieves an attribute from the RedDot main registry.
	 * 
	 * @param aPath
	 *            the 'path' argument to point to the attribute. If path is null
	 *            or zero-length, then the attribute is searched on the root
	 *            level.
	 * @return the requested attribute.
	 * @deprecated use a {@link ParameterHandler} for central read access.
	 */
	@Deprecated
	public static Attribute getAttribute(String aPath) {
		return registryService.getAttribute(aPath);
	}

	/**
	 * Retrieves all attributes from the RedDot main registry.
	 * 
	 * @return the registry attributes.
	 * @deprecated use a {@link ParameterHandler} for central read access.
	 */
	@Deprecated
	public static Attributes getAttributes() {
		return registryService.getAttributes();
	}

	/**
	 * Returns the data store that holds various data for redLiveConnector.
	 * 
	 * @return the data store that holds various data for redLiveConnector.
	 */
	public static RegistryDataStore getRegistryDataStore() {
		return registryService.getRegistryDataStore();
	}

	/**
	 * Retrieves an attribute from the RedDot main registry and returns the
	 * string value.
	 * 
	 * @param fullpath
	 *            the attribute path to point to the attribute. May be null or
	 *            zero-length.
	 * @return the attribute value.
	 */
	public static String getValue(String fullpath) {
		return getValue(fullpath, null);
	}

	/**
	 * Retrieves an attribute from the RedDot main registry and returns the
	 * string values.
	 * 
	 * @param fullpath
	 *            the attribute path to point to the attribute. May be null or
	 *            zero-length.
	 * @return the attribute values.
	 */

	public static String[] getValues(String fullpath) {
		// Delegates to the service's handler, which is an empty handler while no registry is
		// loaded.
		return registryService.getParameterHandler().getParameterValues(fullpath);
	}

	/**
	 * Check attributes constraints stored in registry using attribute path
	 * 
	 * @param coaSession
	 *            to get user and reuse it's session XO if exists. Can be
	 *            <code>null</code>.
	 * @param path
	 *            attribute pat in the registry
	 * @return <code>true</code>, if constraints is <code>null</code>, empty or
	 *         accessible according to user <code>false</code> otherwise
	 */
	public static boolean checkContraints(CoaSession coaSession, String path) {
		boolean result = true;
		// With no session the constraints are evaluated without a user.
		Session session = coaSession == null ? null : CoaControllerHelper.getSession(coaSession);
		Attribute attribute = getAttribute(path);
		if (attribute != null) {
			Constraints constraints = attribute.getConstraints();
			// Missing or empty constraints leave the result true, so the attribute is readable.
			if (constraints != null && !constraints.constraintsIsEmpty()) {
				ConstraintsEvaluationContextImpl evalcontext = new ConstraintsEvaluationContextImpl(null, null, session);
				evalcontext.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(
					session, new MapParameterHandler())));
				// evaluate the read constraints
				result = BAO.Constraints().grantRead(constraints, evalcontext);
			}
		}
		return result;
	}

	/**
	 * Retrieves an attribute from the RedDot main registry and returns the
	 * string value.
	 * 
	 * @param fullpath
	 *            the attribute path to point to the attribute. May be null or
	 *            zero-length.
	 * @param defaultValue
	 *            the default when the path does not exist.
	 * @return the attribute value.
	 */
	public static String getValue(String fullpath, String defaultValue) {
		String result = registryService.getParameterHandler().getParameter(fullpath);
		// Both a missing value and an empty string fall back to defaultValue. Example: a stored ""
		// with default "x" returns "x".
		if (StringUtils.isEmptyString(result)) {
			result = defaultValue;
		}
		return result;
	}

	/**
	 * Returns the {@link ParameterHandler} at the specified registry path.
	 * 
	 * @param path
	 *            the path to the registry section to be mapped as
	 *            {@link ParameterHandler} object.
	 * @return the {@link ParameterHandler} that reflects the current connector
	 *         attributes or an empty possibly empty {@link ParameterHandler}.
	 */
	public static ParameterHandler getParameterHandler(String path) {
		return registryService.getParameterHandler(path);
	}

	/**
	 * Reads the configuration only.
	 */
	public static void readConfiguration() {
		registryService.readConfiguration();
	}

	/**
	 * Checks if the given registry path has been modified or not.
	 * 
	 * @param modifiedAttributePaths
	 *            the modified attributes.
	 * @param path
	 *            the path to check.
	 * @return {@code true} when the path has been modified, otherwise
	 *         {@code false}.
	 */
	public static boolean watchAttributePath(Collection<String> modifiedAttributePaths, String path) {
		boolean result = false;
		// An empty collection yields false; a null collection or null path throws
		// NullPointerException.
		for (String attributePath : modifiedAttributePaths) {
			// Matching works by prefix in both directions, so a change to a parent or to a child
			// of path counts. Example: modified "a.b" matches path "a.b.c" and path "a"; it also
			// matches "a.bx" because no separator is checked.
			if (path.startsWith(attributePath) || attributePath.startsWith(path)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
