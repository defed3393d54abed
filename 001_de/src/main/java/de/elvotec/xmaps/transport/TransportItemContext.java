package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.security.crypto.api.CipherContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Context data for export and import methods of a {@link TransportItem}
 **/
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 66725 $")
public class TransportItemContext {

	/**
	 * Null when the context was built for import; only the export constructor sets it.
	 */
	private final OutputHandler outHandler;

	/**
	 * Null when the context was built for export; only the import constructor sets it.
	 */
	private final InputHandler inputHandler;

	private final String processInfoKey;

	private final CipherContext cryptoContext;

	/**
	 * Starts at zero and only ever grows through incItemNumber; clearValues does not reset it.
	 */
	private int currentItemNumber = 0;

	/**
	 * Shared scratch map between items of one run; a key put by one item stays visible to later
	 * items until clearValues is called.
	 */
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Create a context for export data
	 *
	 * @param outHandler     responsible to write data to temp file
	 * @param processInfoKey key to the process info, not null
	 * @param cryptoContext  CipherContext for items supporting encryption
	 */
	public TransportItemContext(OutputHandler outHandler, String processInfoKey, CipherContext cryptoContext) {
		this.outHandler = outHandler;
		this.processInfoKey = processInfoKey;
		this.cryptoContext = cryptoContext;
		this.inputHandler = null;
	}

	/**
	 * Create a context for import data
	 *
	 * @param inputHandler   data from the metadata attribute
	 * @param processInfoKey key to the process info, not null
	 * @param cryptoContext  CipherContext for items supporting encryption
	 */
	public TransportItemContext(InputHandler inputHandler, String processInfoKey, CipherContext cryptoContext) {
		this.inputHandler = inputHandler;
		this.processInfoKey = processInfoKey;
		this.cryptoContext = cryptoContext;
		this.outHandler = null;
	}

	public OutputHandler getOutHandler() {
		return outHandler;
	}

	public InputHandler getInputHandler() {
		return inputHandler;
	}

	public String getProcessInfoKey() {
		return processInfoKey;
	}

	public CipherContext getCryptoContext() {
		return cryptoContext;
	}

	public int getCurrentItemNumber() {
		return currentItemNumber;
	}

	/** increment the current item number */
	public void incItemNumber() {
		this.currentItemNumber++;
	}

	/** clear all transport item values */
	public void clearValues() {
		this.values.clear();
	}

	public Object put(String key, Object value) {
		return values.put(key, value);
	}

	/**
	 * The cast is unchecked, so a wrong type only fails where the caller assigns the result, not
	 * here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		return (T) values.get(key);
	}

	public <T> T remove(String key) {
		return (T) values.remove(key);
	}

	@Override
	public String toString() {
		return "TransportItemContext{" +
				"outHandler=" + outHandler +
				", processInfoKey=" + processInfoKey +
				", cryptoContext=" + cryptoContext +
				", currentItemNumber=" + currentItemNumber +
				", values=" + values +
				'}';
	}
}
