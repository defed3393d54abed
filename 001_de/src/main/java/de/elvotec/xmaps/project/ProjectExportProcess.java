/*
 * Runs a scheduled export of one project by sending a "DeltaStaging" request to the XEXP iolet
 * through the authenticated session. runMe registers or tags the current thread, reads export
 * alias, name, description and definition from the extra parameters, and fills in defaults for
 * blank values. When a definition name is given, it is first fetched with a "GetExportDefinition"
 * request and attached to the main request, and a message reply at that step stops the export.
 * Failures and message replies are logged at info level instead of being thrown. compareTo ranks
 * this process against others by priority.
 */
package de.elvotec.xmaps.project;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.db.ExportContentDefinition;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.asynch.ValueChoiceProvider;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ProjectExportProcess extends AuthenticatedSchedulable
{
   private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
   public static final String EXPORT_NAME = "export.name";
   public static final String EXPORT_ALIAS = "export.alias";
   public static final String EXPORT_DESCRIPTION = "export.description";
   public static final String EXPORT_DEFINITION = "export.definition";
   private String projectAlias;
   /**
    * Default queue name, which setTaskQueue can replace.
    */
   private String taskQueue = "Project Exports";
   private boolean repository = false;

   public void init()
   {
   }

   public String getProjectAlias()
   {
      return this.projectAlias;
   }

   public void setProjectAlias(String projectAlias)
   {
      this.projectAlias = projectAlias;
   }

   public String getTaskQueue()
   {
      return this.taskQueue;
   }

   public void setTaskQueue(String taskQueue)
   {
      this.taskQueue = taskQueue;
   }

   public String writeReport()
   {
      return "Available from Export Reports";
   }

   public long getPreferredLeaseInterval()
   {
      return 30000L;
   }

   /**
    * Fixed at 1, and setProcessPriority ignores its argument, so compareTo between two exports
    * always yields 0.
    */
   public int getProcessPriority()
   {
      return 1;
   }

   public void setProcessPriority(int processPriority)
   {
   }

   /**
    * mustRegisterThread decides who owns the thread entry. When true, this call registers the
    * thread and unregisters it in finally. When false, it only sets the session as requestor on
    * the existing thread info and leaves the registration in place.
    */
   public void runMe(boolean mustRegisterThread)
   {
      contentLogger.debug("Project export starting Project={}", new Object[] { this.projectAlias });
      if (mustRegisterThread)
         ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
      else {
         ThreadCenter.getInstance().getThreadInfo().setRequestor(getIoletSession());
      }
      try
      {
         String exportAlias = null;
         String exportName = null;
         String exportDescription = null;
         String exportDefinition = null;
         // Without extra parameters all four values stay null and the defaults below apply.
         if (getExtraParameters() != null) {
            exportAlias = getExtraParameters().get("export.alias");
            exportName = getExtraParameters().get("export.name");
            exportDescription = getExtraParameters().get("export.description");
            exportDefinition = getExtraParameters().get("export.definition");
         }
         if (contentLogger.isDebugEnabled()) {
            String text = "Export params (from call parameters): prjid=" + this.projectAlias + ", exportAlias=" + exportAlias + ", exportName=" + exportName + ", exportDescription=" + exportDescription;

            contentLogger.debug("{}", new Object[] { text });
         }
         // Blank values count as missing, so an alias of "  " becomes "default". The description
         // check must come after the alias check because it copies the already defaulted alias.
         if ((exportAlias == null) || (exportAlias.trim().length() == 0)) {
            exportAlias = "default";
         }
         if ((exportName == null) || (exportName.trim().length() == 0)) {
            exportName = "Standard Export";
         }
         if ((exportDescription == null) || (exportDescription.trim().length() == 0)) {
            exportDescription = exportAlias;
         }
         IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "DeltaStaging", null);

         request.setParameter("project-alias", this.projectAlias);
         request.setParameter("export-alias", exportAlias);
         request.setParameter("description", exportDescription);
         request.setParameter("name", exportName);
         // A named definition adds the fetched content definition and replaces the request "name"
         // with the definition name, overriding exportName.
         if (exportDefinition != null) {
            ExportContentDefinition expDef = null;
            try {
               IoletRequest expReq = new IoletRequestImpl(IoletCache.IoletAlias.XEXP, "GetExportDefinition", exportDefinition);

               expReq.setParameter("txProjectID", this.projectAlias);
               expReq.setParameter("txDefMode", 1);
               IoletResponse expResp = getIoletSession().handleRequest(expReq);

               // A message reply means the definition was not obtained; the export stops after
               // logging, and finally still runs.
               if (IoletUtils.isMessage(expResp)) {
                  Message msg = (Message)expResp.getValue();
                  contentLogger.info("Problems obtaining Export Content Defintion, name={}{}", new Object[] { exportDefinition, msg.getText() });

                  return;
               }

               expDef = (ExportContentDefinition)expResp.getValue();
               request.setParameter("export_content_definition", expDef);
               request.setParameter("name", exportDefinition);
            }
            catch (Exception e) {
               contentLogger.info("Unexpected exception thrown for Project export, project={}", e, new Object[] { this.projectAlias });
               return;
            }
         }
         IoletResponse response = getIoletSession().handleRequest(request);
         // A message reply is logged only when info logging is enabled, and it is not retried.
         if ((IoletUtils.isMessage(response)) && (contentLogger.isInfoEnabled())) {
            Message msg = (Message)response.getValue();

            String text = msg.getText();
            contentLogger.info("Project Export for project={} has conditions {}", new Object[] { this.projectAlias, text });
         }

         return;
      }
      catch (Exception e)
      {
         // Any other exception is logged at info level and swallowed, so the caller sees a normal
         // return.
         contentLogger.info("Unexpected exception thrown for Project export, project={}", e, new Object[] { this.projectAlias });
         return;
      }
      finally
      {
         contentLogger.debug("Project export completed Project={}", new Object[] { this.projectAlias });
         if (mustRegisterThread)
            ThreadCenter.getInstance().unregisterThread();
      }
   }

   /**
    * Entry point that always lets runMe register and unregister its own thread entry.
    */
   public void run()
   {
      runMe(true);
   }

   public void setTerminationPriority(int priority)
   {
   }

   /**
    * Returns the smallest int value, so in compareTo any other IAsynchronousProcess with a higher
    * termination priority sorts before this one.
    */
   public int getTerminationPriority()
   {
      return -2147483648;
   }

   /**
    * Against another export, the difference of process priorities decides. Against another
    * IAsynchronousProcess, termination priorities are compared with the other process first. Any
    * other object gives -1.
    */
   public int compareTo(Object o)
   {
      int compValue = -1;
      if ((o instanceof ProjectExportProcess)) {
         ProjectExportProcess process = (ProjectExportProcess)o;
         compValue = getProcessPriority() - process.getProcessPriority();
      }
      else if ((o instanceof IAsynchronousProcess)) {
         IAsynchronousProcess process = (IAsynchronousProcess)o;
         compValue = Integer.compare(process.getTerminationPriority(), getTerminationPriority());
      }
      return compValue;
   }

   public boolean isRepository() {
      return this.repository;
   }

   public void setRepository(boolean repository) {
      this.repository = repository;
   }

   /**
    * Returns a new provider on each call, which supplies fixed help identifiers for the parameter
    * name and value.
    */
   public ValueChoiceProvider getValueChoiceProvider()
   {
      return new ProjectExpValueChoiceProvider();
   }
   @RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
   private static class ProjectExpValueChoiceProvider extends ValueChoiceProvider
   {
      private static final long serialVersionUID = 1658915403071732266L;

      public String getParameterNameHelpID()
      {
         return "PT0010NH";
      }

      public String getParameterValueHelpID() {
         return "PT0010VH";
      }
   }
}
