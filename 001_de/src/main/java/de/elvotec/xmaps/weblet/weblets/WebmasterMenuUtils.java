/*
 * Builds the main menu context once per session and makes sure the session names a default and a
 * current project. forceMenuContext returns the context cached under the main-menu session key.
 * Only when none is cached does it call initDefaultProject, then create and store a new context
 * whose section depends on whether a current project id is present. initDefaultProject takes the
 * default project and its description from the global project settings when the session lacks
 * them, and copies the default into the current project id if none is set. The two methods pass
 * state to each other through session values.
 */
package de.elvotec.xmaps.weblet.weblets;

import com.weldero.deliveryserver.roles.RolesConstants;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.bb.weblet.support.MenuContext;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(revision = "$Revision: 1.2 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class WebmasterMenuUtils
{
   private static final Logger logger   = LoggerFactory.getLogger(LoggerConstants.PROJECT_MANAGEMENT);

   /**
    * Creates and initializes menu context
    *
    * @param session
    */
   public static MenuContext forceMenuContext(WebletSession session)
   {
      // Create and bind MenuContext, if not
      // present
      MenuContext context = (MenuContext) session.getValue("cis.menu.mainmenu");

      // Later calls return the stored context unchanged, so the section, projects and unlock flag
      // are worked out only on the first call.
      if (context == null)
      {
         // This must run before the project id is read, because it may set that id from the
         // default project.
         initDefaultProject(session);
         String prjID = (String) session.getValue("xmaps.project.id");
         context = new MenuContext();
         // The context is bound to the session before its fields are set, and the same instance is
         // filled in below.
         session.putValue("cis.menu.mainmenu", context);

         // See if a project was preselected
         if (prjID != null)
         {
            context.setProject((String) session.getValue("xmaps.project.id"));
            // With a current project the menu opens in the project section; otherwise it opens in
            // the user section.
            context.setSectionName("project");
         }
         else
         {
            context.setSectionName("user");
         }

         // See if user has a personal default project
         String defaultPrj = (String) session.getValue("pfs.xmaps.default.project");

         if (defaultPrj != null)
         {
            context.setDefaultProject(defaultPrj);
         }

         // Only administrators get the check for locked system keys. Their context is flagged when
         // encryption is on but the keys are still locked.
         if (BAO.User().hasRole(session.getSessionUserData().getUser(), RolesConstants.KnownRole.ADMINISTRATOR.name()))
         {
            try
            {
               CipherManager manager = CipherManagerFactory.getCipherManager();

               if (manager.isSystemEncryptionEnabled() && !manager.areSystemKeysUnlocked())
               {
                  context.setUnlockKey(true);
               }
            }
            catch (Exception ex)
            {
               // Any failure while querying the cipher manager is logged and leaves the unlock
               // flag unset, so the context is still returned.
               logger.log("", ex);
            }
         }
      }

      return context;
   }

   /**
    * Stores the default and current project in the session, if not yet set.
    *
    * @param session the weblet session
    */
   public static void initDefaultProject(WebletSession session)
   {
      // Init the default project only once
      // per session's lifetime
      String defaultPrj = (String) session.getValue("pfs.xmaps.default.project");
      String prjDescription = (String) session.getValue("pfs.xmaps.default.project.description");

      logger.trace("initDefaultProject: {}", 
                     ("Default project=" + (defaultPrj == null ? "NULL" : defaultPrj) + " User=" + session.getLogin()));

      // A default already in the session is kept, such as the user's personal default. The global
      // default is consulted only when no default is present.
      if (defaultPrj == null)
      {
         // Fall back to the globally configured
         // default project
         defaultPrj = ProjectPropertyUtils.getDefaultProject();

         // Check if the project still exists
         // (fool-proofing)
         Project project = ProjectPropertyUtils.getProject(defaultPrj);

         // The global default is stored only if it resolves to an existing project. A null project
         // leaves both session values unset.
         if (project != null)
         {
            session.putValue("pfs.xmaps.default.project", defaultPrj);

            prjDescription = project.getDescription();

            if (prjDescription != null)
            {
               session.putValue("pfs.xmaps.default.project.description", prjDescription);
            }
         }
      }

      // The description is removed whenever either the default or its description is unknown. For
      // example, a default already held in the session without a stored description ends with no
      // description value.
      if (defaultPrj == null || prjDescription == null)
      {
         // Remove any stale description
         session.removeValue("pfs.xmaps.default.project.description");
      }

      String prjID = (String) session.getValue("xmaps.project.id");

      // With no current project, the default becomes the current project, along with its
      // description when one is known.
      if (prjID == null && defaultPrj != null)
      {
         session.putValue("xmaps.project.id", defaultPrj);
         prjID = defaultPrj;

         if (prjDescription != null)
         {
            session.putValue("xmaps.project.description", prjDescription);
         }
      }

      // This is reached when both the default and the current id are null, for example when the
      // global default named no existing project. The global default id is then stored without the
      // existence check used above.
      if (prjID == null)
      {
         // Just use the default
         prjID = ProjectPropertyUtils.getDefaultProject();

         if (prjID != null)
         {
            session.putValue("xmaps.project.id", prjID);
         }
      }

      // Logs the final default and current ids at trace level together with the session's login.
      logger.trace("initDefaultProject: {}", 
                     ("Default project=" + (defaultPrj == null ? "NULL" : defaultPrj) + " Current project=" +
                     (prjID == null ? "NULL" : prjID) + " User=" + session.getLogin()));
   }
}
