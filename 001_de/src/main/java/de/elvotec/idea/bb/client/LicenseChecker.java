package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.license.LicenseModulUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@RevisionInfo(revision = "$Revision: 66566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LicenseChecker {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private static ServerLicenses serverLicenses;

    /**
     * Looks up the server licenses from the given context.
     *
     * @param context the service context providing the ServerLicenses service
     */
    public static void config(ServiceConfigContext context) {
        // Must run before checkLicense, which dereferences serverLicenses for any object that is
        // not exempt by class name.
        serverLicenses = context.getService(ServerLicenses.class);
    }

    /**
     * Checks whether the given object is licensed.
     * Internal objects must implement InternalLicensedObject; one of their required
     * modules has to be licensed (or none must be required).
     * External objects may define String[] getRequiredLicenseModules(); if they do,
     * that result decides. Otherwise an OAPI license is required.
     *
     * @param licensedObject the object to check
     * @param external true if the object is an external/customer object
     * @return true if the object is licensed
     */
    public static boolean checkLicense(Object licensedObject,
                                     boolean external) {
        boolean result = false;
        long currentTimeMillis = System.currentTimeMillis();
        logger.debug("LicenseChecker: start checkLicense obj={}", licensedObject);
        // Objects of this one class name count as licensed without any module lookup or the
        // internal/external distinction.
        if ("de.elvotec.samples.demo.iolet.DemoStatisticsIolet".equals(licensedObject.getClass().getName())) {
            result = true;
        }
        else if (external == false) { // LICENSE check for internal/licenced object
            // With external false the object must implement InternalLicensedObject, or this cast
            // throws ClassCastException.
            InternalLicensedObject intLicObj = (InternalLicensedObject) licensedObject;
            String[] neededModules = intLicObj.getRequiredLicenseModules();
            int nrModulesToTest = neededModules.length;
            // An empty module list means nothing is required, so the object is licensed; otherwise
            // one licensed module suffices.
            result = (nrModulesToTest == 0);
            // Walks the array from the last entry to the first and stops at the first licensed
            // module, so later entries are checked first.
            while (nrModulesToTest > 0) {
                nrModulesToTest--;
                logger.debug(
                        "LicenseChecker: internal object needs license: obj={} check License:{}", intLicObj,
                        neededModules[nrModulesToTest]);
                // All lookups in one call use the same timestamp, taken once at entry, so each
                // module is judged against the same instant.
                if (serverLicenses.hasLicenseModule(neededModules[nrModulesToTest], currentTimeMillis) == true) {
                    result = true;
                    logger.debug(
                            "LicenseChecker: internal object needs license: obj={} check License:{} OK!!",
                            intLicObj, neededModules[nrModulesToTest]);
                    break;
                }
            }
            logger.debug(
                    "LicenseChecker: internal object needs license: obj={} result:{} !!",
                    intLicObj, result);
        }
        else { // LICENSE check for external/customer object
            // A non-null answer means the object named its own modules, and that answer is final
            // even when false; the OAPI fallback is used only for null.
            Boolean requiredLicensesFound = hasCustomerSpecificLicense(licensedObject, currentTimeMillis);
            if(requiredLicensesFound != null) {
                return requiredLicensesFound;
            }
            // External objects that name no modules of their own need the OAPI module.
            if (serverLicenses.hasLicenseModule("OAPI", currentTimeMillis))  {
                  result = true;
            }
        } // LICENSE check for external
        return result;
    }

    /**
     * Checks if an object implements a method getRequiredLicenseModules(). If so that result is taken to lookup a license
     * @param obj    The Customer object to check
     * @param currentTimeMillis Current time in Millis
     * @return true if a requiredLicenseMethod exists and a valid license has been found,
     *  false if the method exists but no license was found or calling it failed,
     * null if no method getRequiredLicenseModules exists
     */
    private static Boolean hasCustomerSpecificLicense(Object obj, long currentTimeMillis){
        boolean hasLicense = false;
        String[] neededModules = null;
        // Distinguishes "method absent" (null result) from "method present but failed" (false
        // result); every catch except NoSuchMethodException sets it.
        boolean requiredLicensesNamed = false;
        try {
            Method method = ReflectionHelper.getMethod("LicenseChecker.hasCustomerSpecificLicense", obj.getClass(),
                                                 "getRequiredLicenseModules", new Class[] {   });
            // A null return leaves neededModules null but still marks the modules as named, so the
            // result is false rather than null.
            neededModules = (String[]) ReflectionHelper.invoke("LicenseChecker.hasCustomerSpecificLicense", method, obj, new Object[] {  } );
            requiredLicensesNamed = true;
        }
        catch (NoSuchMethodException nsmEx) {
            // A missing method is expected for plain customer objects and is only logged at debug
            // level.
            logger.debug("LicenseChecker.hasCustomerSpecificLicense: obj={}", nsmEx, obj);
            // Method not implemented
        }
        catch (InvocationTargetException ex) {
            // Logs the exception thrown inside getRequiredLicenseModules rather than the
            // reflective wrapper.
            logger.warn("LicenseChecker.hasCustomerSpecificLicense: obj={}",
                    ex.getTargetException(), obj);
            neededModules = null;
            hasLicense = false;
            requiredLicensesNamed = true;
        }
        catch (Exception ex) {
            logger.error("LicenseChecker.hasCustomerSpecificLicense: obj={}",
                    ex, obj);

            neededModules = null;
            hasLicense = false;
            requiredLicensesNamed = true;
        }
        if (neededModules != null) {
            int nrModulesToTest = neededModules.length;
            while (nrModulesToTest > 0) {
                nrModulesToTest--;
                String neededModule = neededModules[nrModulesToTest];
                logger.debug("LicenseChecker: external object needs license: obj={} check License:{}", obj,
                                                                                                neededModule);
                // Only OAPI or module names unknown to LicenseModulUtils can grant the license
                // here; a known internal module name is skipped even if the server holds it.
                if( ("OAPI".equals(neededModule) || LicenseModulUtils.isKnownModule(neededModule) == false)
                        && serverLicenses.hasLicenseModule(neededModule, currentTimeMillis)) {
                    logger.debug( "LicenseChecker: external object needs license: obj={} check License:{} OK!!",
                                              obj, neededModule);
                    hasLicense = true;
                    break;
                }
            }
        }

        // Null tells checkLicense to fall back to the OAPI check.
        if (requiredLicensesNamed == false) {
            return null;
        }

        logger.debug("LicenseChecker: external object needs license: obj={} result:{} !!", obj, hasLicense);
        // An empty array from the object yields false, unlike the internal check where an empty
        // list means licensed.
        return hasLicense ? Boolean.TRUE: Boolean.FALSE;
    }
} /* class LicenseChecker */
