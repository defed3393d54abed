/*
 * Keeps an in-memory list of the user groups loaded from the RDEUSER database and uses it to add
 * the names of the groups whose constraints grant read access in a given evaluation context to a
 * name array. config must run before start, because start registers with the cluster communication
 * service obtained there and then loads the list; stop unregisters. Cluster notifications that
 * carry a USERGROUP action reload the list. wrap hands out PermissionGroupParameterHandler
 * instances that call back into addPermissionGroups.
 */
package com.weldero.deliveryserver.permissiongroup.impl;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationConstants;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.MessageListener;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.permissiongroup.api.PermissionGroupService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RevisionInfo(revision = "$Revision: 61736 $", name = "")
public class PermissionGroupServiceImpl extends DefaultService implements PermissionGroupService, MessageListener
{

  private ClusterCommunicationService clusterCommunicationService;

  /**
   * A reload replaces the whole list, so a caller iterating the result of store.get() keeps
   * walking the list it started with. The initial empty list means addPermissionGroups grants
   * nothing before the first load.
   */
  private final AtomicReference<List<UserGroup>> store = new AtomicReference<>(Collections.<UserGroup> emptyList());

  @Override
  public String[] addPermissionGroups(ConstraintsEvaluationContext context, String[] values)
  {
    List<String> permissionGroups = new ArrayList<>();
    for (UserGroup group : store.get())
    {
      // Groups without constraints are skipped, so they are never granted.
      if (group.getConstraints() != null && BAO.Constraints().grantRead(group.getConstraints(), context))
      {
        permissionGroups.add(group.getName());
      }
    }
    // Example: if group "A" is granted and values is {"x"}, the result is {"A","x"}, with granted
    // names first. If nothing is granted, values is returned as is, even when null. If values is
    // null, only the granted names are returned. Duplicates are not removed, so "A" in values
    // would appear twice.
    String[] result = values;
    if(! permissionGroups.isEmpty())
    {
      if (values != null)
      {
        permissionGroups.addAll(Arrays.asList(values));
      }
      result = permissionGroups.toArray(new String[permissionGroups.size()]);
    }
    return result;
  }

  public ParameterHandler wrap(ConstraintsEvaluationContext context, ParameterHandler userParameterHandler)
  {
    PermissionGroupParameterHandler result = new PermissionGroupParameterHandler(this, context, userParameterHandler);
    return result;
  }

  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    clusterCommunicationService = context.getService(DSClusterCommunicationService.class);
  }

  @Override
  public void start()
  {
    super.start();
    // The listener is registered before the first load, so a USERGROUP notification that arrives
    // during or after the load triggers another read.
    clusterCommunicationService.registerMessageListener(this);
    readPremissionGroups();
  }

  @Override
  public void stop()
  {
    clusterCommunicationService.unregisterMessageListener(this);
    super.stop();
  }

  private void readPremissionGroups()
  {
    // Rows go into a fresh list that is published with a single set, so readers never see a partly
    // filled list.
    List<UserGroup> userGroups = new ArrayList<>();
    Database database = DatabaseService.getDatabase(DBIdent.RDEUSER);
    // user groups flagged as permission groups
    Query query = database.newDaoQuery(32);
    query.setFilter(FilterImpl.eq(12, Boolean.TRUE));
    QueryResult<UserGroup> queryResult = database.executeQuery(null, query, null, 0);
    while (queryResult.hasNext())
    {
      UserGroup userGroup = queryResult.next();
      userGroups.add(userGroup);
    }
    store.set(userGroups);
  }

  public NotificationResult handleNotification(Notification notification)
  {
    // The result is always the ignore result. Each USERGROUP action causes its own reload, so a
    // notification with two such actions reads the database twice.
    NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
    if (notification.getType() == Notification.NotificationType.NOTIFICATION)
    {
      ActionNotification actionNotification = (ActionNotification) notification;
      for (Action action : actionNotification)
      {
        switch (action.getActionType())
        {
          case USERGROUP:
            readPremissionGroups();
            break;
          default:
            break;
        }
      }
    }
    return result;
  }

  @Override
  public Priority getPriority()
  {
    return MessageListener.Priority.PERMISSIONGROUPSERVICE;
  }

}
