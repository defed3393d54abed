package de.elvotec.idea.hotdeploy;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;

/**
 * The iolet of the hot deployment points (alias IHOTD), kept in the registry below
 * reddot.idea.hotdeploy: lists their configurations (iolet list, hot deploy select dialog), gives
 * the registry attribute of one point and deploys a point (hot deploy transport item).
 */
public class HotDeployIolet extends BaseIolet implements InternalLicensedObject {

	/**
	 * Deployments are logged to the hot deployment logger, not to the logger of the iolet classes.
	 */
	private static final Logger hotdeploymentLogger = LoggerFactory.getLogger(LoggerConstants.HOTDEPLOYMENT);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the list of the {@link HotDeploymentConfig} of all points of the registry
	 */
	public IoletResponse doGetHotDeploymentConfigs(IoletSession session, IoletRequest request) throws Exception {
		ArrayList<HotDeploymentConfig> result = new ArrayList<HotDeploymentConfig>();
		ParameterHandler handler = RegistryUtils.getParameterHandler(HotDeployConstants.ROOT);
		// One configuration is built per direct child of the root; each child name is one point.
		for (String name : handler.getChildren("")) {
			result.add(HotdeployUtils.newHotDeploymentConfig(name, SubTreeParameterHandler.newInstance(handler, name)));
		}
		return new IoletResponseImpl(result);
	}

	/**
	 * @return the registry attribute of the point named by the request value, or null if there is
	 *         no such point
	 */
	public IoletResponse doGetHotDeploymentPointAttributes(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getValue();
		Attribute result = null;
		// A null or empty name answers null without looking into the registry.
		if (name != null && name.length() > 0) {
			RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
			// The point's registry key is the root, a dot and the point name.
			result = registryService.getAttribute(HotDeployConstants.ROOT + '.' + name);
		}
		return new IoletResponseImpl(result);
	}

	/**
	 * Deploys the point (parameter "reddot.hotdeploy.deploymentpoint", else the name of the point's
	 * attribute, the request value) again with its configuration of the registry.
	 *
	 * @return Boolean.TRUE if the point is deployed afterwards
	 */
	public IoletResponse doHotDeploy(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getParameter("reddot.hotdeploy.deploymentpoint");
		Object value = request.getValue();
		// The explicit parameter wins; the request value is used only when it is an Attribute.
		if ((name == null || name.length() == 0) && value instanceof Attribute) {
			name = ((Attribute) value).getName();
		}
		if (name == null || name.length() == 0) {
			// Without a name nothing is deployed and the answer is FALSE.
			return new IoletResponseImpl(Boolean.FALSE);
		}
		XLetFactory factory = XLetUtils.getXLetFactory();
		factory.deploy(name);
		hotdeploymentLogger.info("HotDeployIolet.doHotDeploy: deploy={}", name);
		// The answer is read after deploying, so it is FALSE whenever the point is not registered
		// afterwards.
		return new IoletResponseImpl(Boolean.valueOf(factory.isRegistered(name)));
	}
}
