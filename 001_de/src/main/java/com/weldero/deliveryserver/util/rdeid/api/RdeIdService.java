package com.weldero.deliveryserver.util.rdeid.api;

import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.util.discovery.DefaultService;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the results stored under rde-ids for the current request (service
 * SingletonEnum.RDEIDSERVICE).
 */
public class RdeIdService extends DefaultService {

	/**
	 * Volatile, so the unlocked first read in getInstance sees a fully built service.
	 */
	private static volatile RdeIdService instance;

	public RdeIdService() {
		// Each constructed service replaces the registered instance; the last one built wins.
		instance = this;
	}

	/**
	 * @return the running service (created on first use if the framework has not yet)
	 */
	public static RdeIdService getInstance() {
		RdeIdService result = instance;
		if (result == null) {
			synchronized (RdeIdService.class) {
				if (instance == null) {
					// The constructor itself assigns instance.
					new RdeIdService();
				}
				result = instance;
			}
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, RdeIdData> requestStore(boolean create) {
		// The map is kept on the root thread, keyed by this class, so all threads under one root
		// thread share it.
		Object store = ThreadCenter.getThreadInfo().getRootThread().getParameter(RdeIdService.class);
		if (store == null && create) {
			// A plain HashMap; it is used only from the synchronized put and get.
			store = new HashMap<String, RdeIdData>();
			ThreadCenter.getThreadInfo().getRootThread().setParameter(RdeIdService.class, store);
		}
		return (Map<String, RdeIdData>) store;
	}

	/**
	 * Stores the result under the id for the current request.
	 */
	public synchronized void put(String id, RdeIdData data) {
		requestStore(true).put(id, data);
	}

	/**
	 * @param scope the scope (results are kept per request)
	 * @return the result stored under the id, or null
	 */
	public synchronized RdeIdData get(String id, AttributeConstants.Source scope) {
		Map<String, RdeIdData> store = requestStore(false);
		return store == null ? null : store.get(id);
	}

	/**
	 * @return a handler on the result named by the name bean's data (the rde-id); empty if there
	 *         is none
	 */
	public RdeIdParameterHandler getParameterHandler(NameBean nameBean) {
		// The name bean's data takes precedence over info(0).
		String id = nameBean.getData() != null ? nameBean.getData() : nameBean.getInfo(0);
		RdeIdData data = id == null ? null : get(id, AttributeConstants.Source.REQUEST);
		// The result is never null; an unknown or missing id gives a handler over an empty result.
		return new RdeIdParameterHandler(data == null ? new RdeIdData(null) : data);
	}
}
