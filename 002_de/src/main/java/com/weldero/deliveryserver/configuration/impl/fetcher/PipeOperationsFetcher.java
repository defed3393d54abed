/*
 * Builds the table of pipe operations named under the operations registry node. Each child's value
 * is a class name. The class is first loaded through ReflectionHelper and created with its
 * no-argument constructor. If the class cannot be found, the hot-deploy XLetFactory is asked for
 * an instance of the pipe operation type instead. Operations that yield no instance are logged at
 * info level and left out of the PipeOperations map, which is keyed by child name.
 */
package com.weldero.deliveryserver.configuration.impl.fetcher;

import com.weldero.deliveryserver.configuration.api.DBStoreEntry;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.XLetFactory;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.operations.PipeOperation;
import de.elvotec.idea.bb.operations.PipeOperations;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 68914 $",
    name = "$Name: 16.0.0.687_201612052302 $")
public class PipeOperationsFetcher implements DBStoreEntryFetcher {
	/**
	 * All messages go to the clustering logger category.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);

	private final RegistryService registryService;
	private final XLetFactory xletFactory;

	public PipeOperationsFetcher(RegistryService registryService, XLetFactory xletFactory) {
		this.registryService = registryService;
		this.xletFactory = xletFactory;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public DBStoreEntry fetch() {
		Map<String, PipeOperation> opMap = new HashMap<String, PipeOperation>();
		ParameterHandler handler = registryService.getParameterHandler("reddot.idea.operations");
		for (String child : handler.getChildren("")) {
			String opClassPath = handler.getParameter(child);
			PipeOperation operation = getPipeOperationInstance(opClassPath);
			if (operation != null) {
				opMap.put(child, operation);
			} else {
				// The placeholders receive the child name first and the class name second.
				logger.info("System: Class '{}' not found at '{}'", new Object[] { child, opClassPath });
			}
		}
		return new PipeOperations(opMap);
	}

	/**
	 * Only ClassNotFoundException triggers the factory fallback. When the class loads but cannot
	 * be instantiated, the exception is logged and null is returned with no fallback. The cast
	 * throws ClassCastException if the factory returns something that is not a PipeOperation.
	 */
	private PipeOperation getPipeOperationInstance(String className) {
		PipeOperation result = null;
		Class<PipeOperation> opClass = null;
		try {
			opClass = ReflectionHelper.forName("DBDataStoreImpl.getPipeOperationInstance", className);
		} catch (ClassNotFoundException e) {
			// Logged only at trace level; the lookup continues through the factory.
			logger.trace("", e, new Object[0]);
			result = (PipeOperation) xletFactory.getInstance(className,
					HotDeployConstants.ObjectType.PIPEOPERATION);
		}
		// opClass is still null after the fallback, so the factory's result is not overwritten
		// here.
		if (opClass != null) {
			try {
				result = opClass.newInstance();
			} catch (InstantiationException | IllegalAccessException ex) {
				logger.info("", ex, new Object[0]);
			}
		}
		return result;
	}

}
