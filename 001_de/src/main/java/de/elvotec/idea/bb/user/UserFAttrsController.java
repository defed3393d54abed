package de.elvotec.idea.bb.user;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.configuration.api.DBDataStore;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.declaration.BaseDeclaration;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.DeclarationStore;
import de.elvotec.idea.bb.declaration.DeclarationStoreService;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.TargetIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A controller class for initialization of user attributes indexing, 
 * processing existing users when a new target index is created, 
 * managing user attributes search structures and evaluating user query data.
 */
@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserFAttrsController
{
   private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.USER);
    
   private static final String USER_FATTRS_PREFIX = "userFAttrs.";
   
   /**
    * A notification that a target index list was modified
    */
   public static final String USER_FATTRS_MAP_ONSKEY = USER_FATTRS_PREFIX + "indexMap";
    
   /**
    * Notifies remote caches about updated user target index list. 
    * @param session session to use
    */
   public static void notifyCaches(Session session)
   {
       try
       {
           ClusterCommunicationUtils.sendStandardNotification(USER_FATTRS_MAP_ONSKEY);
       }
       catch (Exception ex)
       {
           logger.info("", ex);
           logger.debug("reorganize redundant user attributes: problem submitting task. details:{}", ex.toString());
       }
   }
   
   /**
    * Loads registered user target index set.
    * @return stored map 
    */
   public static Map<String, TargetIndex> loadTargetIndexes(boolean activeOnly) {
      // Only entries whose getPrepare() is true count as active; with activeOnly false every
      // registered index is copied, so callers get a fresh map they may change without touching
      // the store entry.
      DBDataStore dataStore = Startup.getDiscoverSingleton().get(DBDataStore.class);
      UserTargetIndexsStoreEntry targetIndexMap = dataStore.get(UserTargetIndexsStoreEntry.class);
      Map<String, TargetIndex> result = new HashMap<String, TargetIndex>();
      
      for (Map.Entry<String, TargetIndex> entry : targetIndexMap.entrySet()) {
         if (activeOnly && !entry.getValue().getPrepare()) {
            continue;
         }
         
         result.put(entry.getKey(), entry.getValue());
      }
      
      return result;
   }
   
   /**
    * When a user attribute was declared redundant, search structure was 
    * modified by adding additional fields corresponding to that attribute. 
    * All existing user tables need to be populated with some initial values 
    * for these new fields. This is done by calling this method.
    * @param session current session
    * @param indexes registerd redundant user mapping, with index names as keys and corresponding TargetIndex objects as values
    * @param processInfo object for controlling the process info and the log output
    * @return the number of users with errors. If no errors occurred, value is 0
    */
   public int processExistingUsers(Session session, Map<String, TargetIndex> indexes, ProcessInfo processInfo)
   {
      CisResourceBundle rsrc = session.getResourceBundle();
      int errorsCount = 0;
      Database database = ManagerHelper.getDatabase(DBIdent.RDEUSER, null);
      // The counting query and the page query use the same projection and ordering, so max matches
      // what the paging loop walks through.
      Query query = database.newDaoQuery(69);

      // Projection 6 with distinct set yields each login once, so a user is processed once even if
      // several rows share the login.
      query.setProjection(6, true); // distinct logins
      // A stable ascending order is needed because pages are read in separate transactions with
      // setFirstResult; without it, offsets could skip or repeat logins.
      query.getOrdering().ascending(6);

      TransactionHandler tha = null;
      int max = 0;

      try
      {
         // The count runs in its own short transaction that is always cleaned up, so no database
         // transaction stays open across the whole reindexing run.
         tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
         tha.beginIfFirst();
         max = database.count(tha, query);
      }
      finally
      {
         CommonTransactionHandlerUtils.cleanup(tha);
      }

      if (processInfo != null)
      {
         processInfo.addToReport("reindexing " + max + " users...");
      }

      int start = 0;
      // Logins are read in pages of 50, each in its own transaction. For example, with max = 120
      // the offsets are 0, 50 and 100.
      int step = 50;
      query.setMaxResults(step);

      // Users added after the count are not covered, because max is fixed before the loop starts.
      while (start < max)
      {

         List<String> logins = new ArrayList<String>(step);
         tha = null;

         try
         {
            tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
            tha.beginIfFirst();
            query.setFirstResult(start);
            QueryResult<String> result =  database.executeQuery(tha, query, null, 0);
            while (result.hasNext())
            {
               logins.add(result.next());
            }
         }
         finally
         {
            CommonTransactionHandlerUtils.cleanup(tha);
         }
         // iterate over the list to fetch the user and process it
         Query userQuery = database.newDaoQuery(69);
         // The single parameter is bound to the login in getFirst below, so one query object
         // serves every user in the page.
         userQuery.setFilter(FilterImpl.eq(6, FilterImpl.param(String.class)));

         for (String login : logins)
         {
            tha = null;

            try
            {
               try
               {
                  // Each user gets its own transaction, so a failure only rolls back that user and
                  // the loop carries on with the next login.
                  tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
                  tha.beginIfFirst();

                  UserURN urn = new UserURN(login);
                  // The lock is taken before the user is read and before the stop check, so the
                  // user's attribute fields are not written while another transaction holds the
                  // same login.
                  tha.lock(urn); // to avoid concurrent modification
                  
                  if (processInfo != null)
                  {
                     if (processInfo.getShallStop())
                     {
                        // This break only leaves the per-user loop. The check after the loop then
                        // ends the paging loop as well.
                        break;
                     }
                     processInfo.addToReport(login);
                     processInfo.setProgressDetail(Integer.toString(processInfo.incrCounter()) + "  " + rsrc.get("processedUserCount"));
                     processInfo.setProgressStatusLine(Integer.toString(errorsCount) + "  " + rsrc.get("userWithErrorsCount") + "   [" + login + "]");
                  }
                  User user = database.getFirst(tha, userQuery, login, 0);
                  if (user != null)
                  {
                     // Nothing is committed when no user matches the login. Cleanup then ends the
                     // transaction without commitOnCleanup having been set.
                     UserUtils.createFAttrs(session, user, indexes, tha); 
                     tha.commitOnCleanup();
                  }
               }
               finally
               {
                  CommonTransactionHandlerUtils.cleanup(tha);
               }
            }
            catch (Exception e)
            {
               // count the failure and continue with the next user
               errorsCount++;
               logger.error("Unexpectecd exception while indexing attributes of user {}", e, login);
               if (processInfo != null)
               {
                  processInfo.addToReport("ERR: " + StringUtils.abbreviate(e.getMessage(), 1024));
               }
            }
            finally
            {
               // This runs whether or not an exception was thrown, so an error recorded on the
               // handler during cleanup is still reported even when no exception reached this
               // code.
               if (tha != null)
               {
                  Throwable t = tha.getException();
                  if (t != null)
                  {
                     if(processInfo != null)
                     {
                        processInfo.addToReport("ERR: " + StringUtils.abbreviate(t.getMessage() , 1024));
                     }
                  }
               }
            }
         }
         if (processInfo != null)
         {
            if (processInfo.getShallStop())
            {
               break;
            }
         }

         // The offset grows by the page size even when a page comes back short or users fail, so
         // the loop always ends once start reaches max.
         start += step;
      }
      
      return errorsCount;
   }
   
   /**
    * Evaluates the request parameters which were used to search a user, and provides the UserQuery object 
    * with values from these parameters. 
    * @param session current session
    * @param req current request
    * @param userQuery the UserQuery object to fill
    * @return true if the UserQuery object was filled successfully
    */
   public boolean updateQueryWithRedundantAttributesData(Session session, DSWebletRequest req, UserQuery userQuery)
   {
      boolean result = false;
      // This flag is set even when no search value is given. The return value tells the caller
      // whether any criterion was actually filled.
      userQuery.setSearchWithRedundantAttributes(true);

      String login = StringUtils.trimToNull(req.getParameter("txLogin"));
      userQuery.setLogin(login);
      String name = StringUtils.trimToNull(req.getParameter("txName"));
      userQuery.setName(name);
   
      Map<FieldInfo, UserFAttrsAttributeValue> attrData = new HashMap<FieldInfo, UserFAttrsAttributeValue>();
      String indexName = req.getParameter("txRedundantDbStructure");
      
      Map<String, TargetIndex> indexes = loadTargetIndexes(false);
      TargetIndex index = indexes.get(indexName);
      if (index != null)
      {
         for (FieldInfo fieldInfo : index.attributesIterator())
         {
            String attributeName = fieldInfo.getAlias();
            String attributePath;
            // A field without an alias is addressed by its full attribute path. A field with an
            // alias is addressed as "rde-structure." plus the alias, which is also the suffix of
            // the request parameter names.
            if (BasicStringTool.isEmptyString(attributeName))
            {
               attributePath = fieldInfo.getAttributePath();
               attributeName = attributePath;
            }
            else
            {
               attributePath = "rde-structure." + attributeName;
            }
            String paramValue = req.getParameter("txRedundantAttr-" + attributePath);
            if (!BasicStringTool.isEmptyString(paramValue))
            {
               String op = req.getParameter("txRedundantAttr-op-" + attributePath);
               // When no operator is sent, equality is used.
               op = BasicStringTool.isEmptyString(op) ? AttributeConstants.OP_EQ : op;
               // Fields with an empty value are left out of attrData, so only fields the user
               // filled in become query criteria.
               attrData.put(fieldInfo, new UserFAttrsAttributeValue(op, paramValue));
               result = true;
            }
         }
      }
      
      userQuery.setAttributeData(attrData);
      // If the index name is unknown or missing, index is null and a null target index is set.
      userQuery.setTargetIndex(index);
      // Non-short-circuit ORs; the result is true if any redundant attribute, the login or the
      // name was given.
      result = result | login != null | name != null;
      return result;
   }
   
   /**
    * Evaluates the constraint expression of the given target index.
    * @param session current session
    * @param user user to check
    * @param index TargetIndex object containing a constraint expression
    * @return the result of evaluating the expression, or true if no expression is set
    */
   public boolean evaluateConstraint(Session session, User user, TargetIndex index)
   {
      boolean result;
      
      if (index.getConstraintExpression() != null)
      {
         // The inline function parser gets data bound to the current session, so functions in the
         // expression are resolved against that session.
         ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(user, null);
         context.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas(session));
         result = index.getConstraintExpression().evaluate(context);
      }
      else
      {
         result = true;
      }
      
      return result;
   }

   /**
    * Applies attribute declaration for the given attribute.
    * @param session current session
    * @param attributePath path of the attribute to process
    * @param attrValues values of the attribute to process
    * @return new values of the attribute, or null if an error occurred
    */
   public String[] applyDeclaration(Session session, String attributePath, String[] attrValues)
   {
      String[] result = null;
      
      try
      {
         DeclarationStoreService declarationStoreService = Startup.getDiscoverSingleton().get(DeclarationStoreService.class);
         DeclarationStore declarationStore = declarationStoreService.getDeclarationStore();

         // Values are only transformed when a user attribute declaration exists for the path.
         // Otherwise null is returned, just as on error, so callers cannot tell the two cases
         // apart.
         BaseDeclaration baseDeclaration = declarationStore.getAttributeDeclaration(null, AttributeConstants.Source.USER, attributePath);

         if (baseDeclaration != null)
         {
            AttributeDeclObj declObj = DeclarationHelper.getInstance().createAttributeDeclObj(AttributeConstants.Source.USER, attributePath, 
                  attrValues, null, null);
            
            EventContext eventCtx = declObj.getEventContext();
            
            // The declaration is applied through the attribute write event, and the possibly
            // replaced declaration object is read back from the returned event context.
            eventCtx = FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.OnAttributeWriteEvent", eventCtx);
            
            declObj = (AttributeDeclObj) eventCtx.getValue("de.elvotec.idea.bb.event.eventctx-param-key.AttributeDeclObj");
            result = declObj.getNewValues();
         }
      }
      catch (Exception e)
      {
         logger.info("Unexpected exception while applying an attribute declaration, attrPath={}", e, attributePath);
      }
   
      return result;
   }

   /**
    * Returns redundant structure that fields correspond to the given attribute path 
    * @param session current session
    * @param attrPath path of the attribute to check
    * @param considerGroupAttributes whether group attributes should be checked
    * @return name set of redundant structures that have mapping fields for the given group attribute
    */
   public Set<String> getRedundantStructuresByAttributePath(Session session, String attrPath, boolean considerGroupAttributes)
   {
      Set<String> result = new HashSet<String>();
      Map<String, TargetIndex> indexes = loadTargetIndexes(true);
      
      for (Map.Entry<String, TargetIndex> entry : indexes.entrySet())
      {
         FieldInfo fieldInfo = entry.getValue().getFieldInfo(attrPath);
         
         // When considerGroupAttributes is true, only fields flagged to consider user group
         // attributes count. When it is false, any field mapped to the path counts.
         if (fieldInfo != null && (!considerGroupAttributes || fieldInfo.isConsiderUserGroupAttributes()))
         {
            result.add(entry.getKey()); 
         }
      }
      
      return result;
   }
   
   /**
    * Returns set of redundant structure names which 
    * mappings have fields corresponding to the given attributes.
    * @param session current session
    * @param attributes attributes to check
    * @return a set of redundant structures names
    */
   public Set<String> getAffectedRedundantStructures(Session session, Attributes attributes)
   {
      Set<String> result = new HashSet<String>();
      
      if (attributes != null)
      {
         Map<String, TargetIndex> indexes = loadTargetIndexes(true);
         
         for (Map.Entry<String, TargetIndex> entry : indexes.entrySet())
         {
            for (FieldInfo fieldInfo : entry.getValue().attributesIterator())
            {
               if (BAO.Attributes().getNamedAttribute(attributes, fieldInfo.getAttributePath()) != null)
               {
                  result.add(entry.getKey());
                  // One matching field is enough to mark the structure, so the rest of its fields
                  // are skipped.
                  break;
               }
            }
         }
      }
      
      return result;
   }

   /**
    * Creates action string for the "ReorganizeFlatattributes" iolet request.
    * Only the indexes which names are in the given set will be updated
    * @param session current session
    * @param redundantDbStructureNames structure names to update
    * @return created action string
    */
   public String createActionString(Session session, Set<String> redundantDbStructureNames)
   {
      Map<String, TargetIndex> indexes = loadTargetIndexes(true);
      StringBuilder result = new StringBuilder();
      
      // Every active index is listed, not only the requested ones, with "#" separating both names
      // and their mode. For example, indexes a and b with only a requested give "a#all#b#none".
      // The order follows the HashMap key order.
      for (String indexName : indexes.keySet())
      {
         if (result.length() != 0)
         {
            result.append("#");
         }
         result.append(indexName);
         result.append("#");
         
         if (redundantDbStructureNames.contains(indexName))
         {
            result.append("all");
         }
         else
         {
            result.append("none");
         }
      }
      
      return result.toString();
   }

   /**
    * Triggers the recreation(without schema update) of the given redundant structures,
    * submitting "ReorganizeFlatattributes" iolet request with specifying the given structure list for update.
    * @param session current session
    * @param redundantDbStructureNames structure names to re-create
    */
   public void recreateRedundantDbStructures(Session session, Set<String> redundantDbStructureNames)
   {
      String actionStr = createActionString(session, redundantDbStructureNames);

      IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ReorganizeFlatattributes", "user");
      // The schema is left unchanged; only the contents of the listed structures are rebuilt.
      request.setParameter("updateDbSchema", Boolean.FALSE);
      request.setParameter("acttarget", actionStr);
      request.setParameter("attrType", TargetIndex.AttrType.USER);

      try
      {
         // Failures are only logged at info level and are not reported back to the caller.
         session.executeIoletRequest(request);
      }
      catch (Exception e)
      {
         logger.info("Unexpected exception while recreating redundant DB structures for user attributes, {}", e, redundantDbStructureNames.toString());
      }
   }
}
