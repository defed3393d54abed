package de.elvotec.idea.apiutil.common.process;

import de.elvotec.idea.bb.base.ProcessInfoImpl;

/**
 * Creates process infos.
 */
public final class ProcessInfoFactory {

	private ProcessInfoFactory() {
	}

	/**
	 * @param processKey the key of the process in its session
	 * @return a new process info
	 */
	public static ProcessInfo newInstance(String processKey) {
		// Each call creates a new info. Calls with equal keys do not share an instance.
		return new ProcessInfoImpl(processKey);
	}
}
