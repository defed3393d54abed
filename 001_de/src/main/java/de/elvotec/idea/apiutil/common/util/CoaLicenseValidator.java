/*
 * Keeps a process-wide list of license module keys, shared by all instances and guarded by
 * synchronizing on the list itself, and checks that at least one of them is licensed. Constructors
 * and enableExternalLicense add keys without duplicates, with "OAPI" as the default.
 * validateLicenses copies the list under the lock and checks the copy outside it. The check is
 * skipped when the current thread has set its flag through enabledContext, and it throws
 * CoaException when no module is active at the current time.
 */
package de.elvotec.idea.apiutil.common.util;

import de.elvotec.api.CoaException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.license.LicenseModulUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
    revision = "$Revision: 66700 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class CoaLicenseValidator {
   private static Logger logLogger;
   /**
    * Static, so keys added by any instance apply to every instance, and clearModules empties the
    * list for all of them.
    */
   private static final List<String> modules;

   public CoaLicenseValidator() {
      this(new String[]{"OAPI"});
   }

   /**
    * A null or empty array falls back to "OAPI", so construction always contributes at least one
    * key.
    */
   public CoaLicenseValidator(String[] initialModules) {
      synchronized(modules) {
         if (initialModules == null || initialModules.length == 0) {
            initialModules = new String[]{"OAPI"};
         }

         for(String initialModule : initialModules) {
            if (!modules.contains(initialModule)) {
               modules.add(initialModule);
            }
         }

      }
   }

   public static void clearModules() {
      synchronized(modules) {
         modules.clear();
      }
   }

   /**
    * Adds the key, then validates the whole shared list, so true means some listed module is
    * licensed, not necessarily moduleKey. A validation failure is logged and turned into false.
    */
   public boolean enableExternalLicense(String moduleKey) {
      boolean licensed = false;
      synchronized(modules) {
         if (!modules.contains(moduleKey)) {
            modules.add(moduleKey);
         }

         licensed = true;
      }

      try {
         this.validateLicenses();
      } catch (CoaException ex) {
         logLogger.info("", (Throwable)ex, new Object[0]);
         licensed = false;
      }

      return licensed;
   }

   @ReflectionMarker(
      caller = "OpenApiBinding.call"
   )
   public void validateLicenses() {
      // A thread that set its flag through enabledContext(true) bypasses the check entirely.
      if (!isEnabledContext()) {
         List modulesCopy;
         synchronized(modules) {
            // Copying under the lock lets the license lookups run without holding it while other
            // threads add or clear keys.
            modulesCopy = new ArrayList(modules);
         }

         this.validateLicenses(modulesCopy);
      }

   }

   /**
    * Per-thread bypass flag; no entry reads as not enabled.
    */
   private static ThreadLocal<Boolean> enable = new ThreadLocal();

   private static boolean isEnabledContext() {
      Boolean value = enable.get();
      return value == null ? false : value;
   }

   /**
    * Passing false removes the thread's entry instead of storing false, which isEnabledContext
    * also reads as false.
    */
   public static void enabledContext(boolean enable) {
      if (enable) {
         CoaLicenseValidator.enable.set(enable);
      } else {
         CoaLicenseValidator.enable.remove();
      }

   }

   @ReflectionMarker(
      caller = "OpenApiBinding.call"
   )
   public void checkRegisteredThread() {
      ThreadCenter.getInstance().checkThread();
   }

   /**
    * Asks the ServerLicenses singleton whether the module is licensed at the current system time.
    */
   public boolean isLicenseModuleEnabled(String licenseModule) {
      return (Startup.getDiscoverSingleton().get(ServerLicenses.class)).hasLicenseModule(licenseModule, System.currentTimeMillis());
   }

   /**
    * A null list skips the check without error, while an empty list throws because nothing got
    * enabled. The loop stops at the first licensed key. For example, with ["OAPI"] a single lookup
    * decides the outcome.
    */
   public void validateLicenses(List<String> licenseModules) {
      if (licenseModules != null) {
         boolean enabled = false;
         int i = 0;
         int size = licenseModules.size();

         while(!enabled && i < size) {
            String moduleKey = licenseModules.get(i);
            ++i;
            // known modules other than OAPI are not checked here
            if (!"OAPI".equals(moduleKey) && LicenseModulUtils.isKnownModule(moduleKey)) {
               continue;
            }

            enabled = this.isLicenseModuleEnabled(moduleKey);
         }

         if (!enabled) {
            throw new CoaException("No license available.");
         }
      }
   }

   static {
      logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
      modules = new ArrayList();
   }
}
