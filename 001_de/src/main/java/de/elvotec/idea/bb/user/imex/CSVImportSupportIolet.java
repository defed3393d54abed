package de.elvotec.idea.bb.user.imex;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

import java.util.ArrayList;

/**
 * The iolet of the user CSV import definitions (alias ICSVSUPP): the definitions are the children
 * of the registry entry {@value UserCSVImportConstants#ROOT}, one per import name, read by the CSV
 * import ({@link CSVImportConfig#createInstance(Attribute)}) and the planned tasks.
 */
public class CSVImportSupportIolet extends BaseIolet implements InternalLicensedObject {

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the registry attribute of the CSV import definition of the name (request value),
	 *         null if there is none
	 */
	public IoletResponse doGetCsvImportData(IoletSession session, IoletRequest request) throws Exception {
		String name = request.getValue();
		Attribute data = null;
		// A null or empty name answers null instead of reading an entry of the root itself.
		if (name != null && name.length() != 0) {
			// For example, the name "weekly" reads the registry entry ROOT + ".weekly".
			data = RegistryUtils.getAttribute(UserCSVImportConstants.ROOT + '.' + name);
		}
		return new IoletResponseImpl(data);
	}

	/**
	 * @return the list of the names of all CSV import definitions
	 */
	public IoletResponse doGetCsvImportNames(IoletSession session, IoletRequest request) throws Exception {
		// The children are copied into an ArrayList, so the answer is a list of its own.
		return new IoletResponseImpl(new ArrayList<String>(RegistryUtils.getParameterHandler(UserCSVImportConstants.ROOT).getChildren("")));
	}
}
