package de.elvotec.idea.asynch;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;

import java.util.Map;

/**
 * The iolet of the planned task schedules (alias ISCHEDSUPP), kept in the registry tree
 * reddot.schedules through {@link SchedulerSupportUtils}. Used by the {@link Scheduler} and the
 * planned task dialog ({@link PlannedTasksSystemData}).
 */
public class SchedulerSupportIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the attribute holding all schedules, one child per schedule
	 */
	public IoletResponse doGetSchedules(IoletSession session, IoletRequest request) throws Exception {
		return new IoletResponseImpl(SchedulerSupportUtils.getSchedules());
	}

	/**
	 * The value of the request is either the whole schedules attribute (planned task dialog), or the
	 * map "&lt;schedule path&gt;.&lt;name&gt;" to value of the values the scheduler changed in the
	 * attribute it got from GetSchedules. A failed write is answered with a {@link Message}.
	 */
	public IoletResponse doSetSchedules(IoletSession session, IoletRequest request) throws Exception {
		Object value = request.getValue();
		Attribute schedules;
		if (value instanceof Map) {
			schedules = SchedulerSupportUtils.getSchedules();
			// Keys may carry the full path of the schedules attribute. With path reddot.schedules,
			// the key reddot.schedules.job1.active becomes job1.active. Keys without the prefix
			// are used as they are.
			String prefix = schedules.getPath() == null || schedules.getPath().length() == 0 ? "" : schedules.getPath() + '.';
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				String path = String.valueOf(entry.getKey());
				if (path.startsWith(prefix)) {
					path = path.substring(prefix.length());
				}
				// A null value is written as null, and any other value as its toString.
				BAO.Attribute().setAttrValue(schedules, path, entry.getValue() == null ? null : entry.getValue().toString());
			}
		} else {
			schedules = (Attribute) value;
		}
		// A request with a null value is refused in the same way as a failed store.
		if (schedules == null || !SchedulerSupportUtils.setSchedules(schedules)) {
			return new IoletResponseImpl(new Message("schedules not stored"));
		}
		return new IoletResponseImpl();
	}
}
