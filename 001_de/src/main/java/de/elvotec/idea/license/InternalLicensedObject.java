package de.elvotec.idea.license;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Internal use only. Defines internal modules which are used instead of normal
 * modules to reduce certain possibilities.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InternalLicensedObject {

   /**
    * Returns internal modules instead of the ones defined in the interface
    * <tt>LicensedObject</tt>.
    *
    * @return array of internal modules
    */
   public String[] getRequiredLicenseModules();
}
