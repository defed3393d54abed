package de.elvotec.idea.bb.server;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ServerLicenses extends Service {
    /**
     * Checks if there is the given license (and given value) in the license file
     *
     * @param licenseModule license module name
     * @param value number of licenses
     * @return is there such license
     */
    boolean hasLicenseModule(String licenseModule, long value);

    /**
     * Checks if there is the given license in the license file
     *
     * @param licenseModule license module name
     * @return is there such name
     */
    boolean hasLicenseModule(String licenseModule);

    /**
     * Checks a set of module names at once, as opposed to the single-name overload.
     */
    boolean hasLicenseModule(String[] moduleNames);

    /**
     * Switches license checking on or off.
     */
    void setCheckActive(boolean checkActive);

    void reset();

    /**
     * Returns a Boolean object, so the result may be null as well as true or false.
     */
    Boolean isModuleWithLimitedDeveloperLicense(String module);

    String getEvalLicenseAttribute();

    boolean hasLicenseBaseModules();

    void removeEvalLicenseAttribute();

    boolean hasLimitedDeveloperLicense();

    void removeLicenseModule(String module);

    void addLicenseModule(String module);

    Map<String,Long> getLicenseModules();

    void insertEvalLicenseAttribute(String licenseText);
}
