package de.elvotec.idea.timing;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures response times per reading point. A transaction is begun with the reading point
 * (its first element names the point, further elements describe the call) and ended with
 * {@link #endTransaction(ResponseTimeTransaction)}; the time is added to the statistics of the
 * point while the timer is active. A transaction that takes longer than the threshold (if one is
 * set, i.e. not negative) is logged to the RESPONSE_TIMER logger.
 */
public final class ResponseTimer {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.RESPONSE_TIMER);

	/**
	 * Statistics are on and the slow-call warning off until configured.
	 */
	private static volatile boolean active = true;
	private static volatile long responseTimeThreshold = -1L;
	private static volatile Map<String, ResponseTimeInfo> infos = new ConcurrentHashMap<>();

	private ResponseTimer() {
	}

	/**
	 * @param readingPoint the point name followed by details
	 * @return the started transaction
	 */
	public static ResponseTimeTransaction beginTransaction(Object... readingPoint) {
		return new ResponseTimeTransaction(readingPoint);
	}

	/**
	 * Ends the transaction and records its time; a transaction is recorded once only.
	 */
	public static void endTransaction(ResponseTimeTransaction transaction) {
		// Null, or already ended (e.g. explicitly and then again by close): nothing is recorded or
		// logged.
		if (transaction == null || !transaction.finish()) {
			return;
		}
		// Read after finish, so this is the fixed end minus start.
		long time = transaction.getDuration();
		if (active) {
			String point = transaction.getPointName();
			// The description comes from the first transaction of the point; later details don't
			// change it.
			infos.computeIfAbsent(point, name -> new ResponseTimeInfo(name, transaction.getDescription())).add(time);
		}
		// Read once so the check and the message use the same value.
		long threshold = responseTimeThreshold;
		// A threshold of 0 warns for every call over 0 ms. A warned call gets no debug line.
		// Logging happens whether the timer is active or not.
		if (threshold >= 0 && time > threshold) {
			logger.warn("response time {}ms > {}ms at {}", time, threshold, transaction.getReadingPointText());
		} else if (logger.isDebugEnabled()) {
			logger.debug("response time {}ms at {}", time, transaction.getReadingPointText());
		}
	}

	/**
	 * @return the statistics per reading point since the last reset
	 */
	public static Map<String, ResponseTimeInfo> getInfos() {
		return infos;
	}

	/**
	 * Starts new statistics; maps returned before keep their values.
	 */
	public static void resetAll() {
		// A transaction ending during the swap may still be added to the old map.
		infos = new ConcurrentHashMap<>();
	}

	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	/**
	 * @param threshold time in ms above which a transaction is logged; negative for none
	 */
	public static void setResponseTimeThreshold(long threshold) {
		responseTimeThreshold = threshold;
	}

	public static long getResponseTimeThreshold() {
		return responseTimeThreshold;
	}
}
