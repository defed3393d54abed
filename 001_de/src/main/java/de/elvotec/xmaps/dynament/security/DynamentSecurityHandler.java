/*
 * Moves a project's security attribute tree between the web session, the XSECURITY iolet and the
 * database, and converts it into declaration objects. getDynamentSecurityTree fetches the tree
 * through the iolet and flattens multi-valued roles and usergroup nodes into single strings.
 * saveDynamentSecurityTree splits those strings back into values before sending the save request.
 * getDynamentSecurityAttribute(String) reads the tree from the user manager under the shared bind
 * name, and getMapDynamentDeclaration turns a tree into DynamentSecurityDeclaration objects keyed
 * by child name. Failures are logged and surface as null, an empty root attribute or a failure
 * Message instead of exceptions.
 */
package de.elvotec.xmaps.dynament.security;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

@RevisionInfo(revision = "$Revision: 65183 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DynamentSecurityHandler implements DynamentSecurityConstants
{
  private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  /**
   * Request for GetDynamentSecurityAttribute to Http Request.
   *
   * @param session
   * @param prjID
   *          - project
   * @return - Attribute
   */
  public static Attribute getDynamentSecurityAttribute(WebletSession session, String prjID)
  {
    // Stays null when the request or the cast throws, since every exception is caught and logged
    // at info level.
    Attribute securityAttr = null;
    IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XSECURITY, "GetDynamentSecurityAttribute", prjID);
    try
    {
      IoletResponse resp = session.handleRequest(req);
      securityAttr = (Attribute) resp.getValue();
    }
    catch (Exception e)
    {
      logLogger.info("", e);
    }
    return securityAttr;
  }

  /**
   * Request for GetDynamentSecurityAttribute to Http Request.
   * 
   * @param session
   * @param prjID
   *          - project
   * @return - Attribute
   */
  public static Attribute getDynamentSecurityTree(WebletSession session, String prjID)
  {
    Attribute attr = getDynamentSecurityAttribute(session, prjID);
    // Flattening mutates the returned tree in place before the caller sees it.
    changedMultiValueToValue(attr);
    return attr;
  }

  private static void changedMultiValueToValue(Attribute attr)
  {
    if (attr != null)
    {
      // Only roles and usergroup nodes with values are joined, but the loop below still visits the
      // children of every node.
      if (attr.hasValues())
      {
        String name = attr.getName();
        if (ROLES.equals(name) || USERGROUP.equals(name))
        {
          String value = BAO.Attribute().getValuesAsString(attr);
          // An empty joined string leaves the node unchanged.
          if (value.length() > 0)
          {
            attr.setValue(value);
          }
        }
      }
      for (Attribute attribute : BAO.Attribute().getChildIterator(attr))
      {
        changedMultiValueToValue(attribute);
      }
    }
  }

  /**
   * Request for SaveDynamentSecurityAttribute to Http Request.
   *
   * @param session
   * @param attr
   * @param prjID
   * @return - Message
   */
  public static Message saveDynamentSecurityTree(WebletSession session, Attribute attr, String prjID)
  {
    // Returns the message of the iolet, or a failed message when the request throws.
    Message message = null;

    // This must run before the request is built, since it reverses the flattening on the caller's
    // own tree.
    changedValueToMultiValue(attr);

    IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XSECURITY, "SaveDynamentSecurityAttribute", attr);
    // The tree travels as the request value, so the project id goes as a named parameter.
    req.setParameter("txProjectID", prjID);
    try
    {
      message = (Message) session.handleRequest(req).getValue();
    }
    catch (Exception ex)
    {
      logLogger.info("", ex);
      // Callers always get a Message; on an exception it carries the exception text.
      message = new Message(2, 0, "", ex.toString());
    }
    return message;
  }

  /**
   * changedValueToMultiValue
   *
   * @param attr
   */
  private static void changedValueToMultiValue(Attribute attr)
  {
    // Only nodes with values are converted, but children are always visited.
    if (attr != null)
    {
      String name = attr.getName();
      if (attr.hasValues() && (ROLES.equals(name) || USERGROUP.equals(name)))
      {
        setValueAsMultiValue(attr);
      }
      for (Attribute attribute : BAO.Attribute().getChildIterator(attr))
      {
        changedValueToMultiValue(attribute);
      }
    }
  }

  private static void setValueAsMultiValue(Attribute attr)
  {
    String value = attr.getValue();
    // A value without "; " is left as a single value. Otherwise StringTokenizer treats every
    // character of MULTIVALUE_SEPARATOR_TRIM as a delimiter, and each token is trimmed before the
    // values are replaced.
    if (value.contains("; "))
    {
      List<String> list = new ArrayList<String>();
      StringTokenizer tokenizer = new StringTokenizer(value, MULTIVALUE_SEPARATOR_TRIM);
      while (tokenizer.hasMoreTokens())
      {
        list.add(tokenizer.nextToken().trim());
      }
      BAO.Attribute().setValues(attr, list);
    }
  }

  /**
   * getMapDynamentDeclaration
   *
   * @param attr
   * @return Map<String, DynamentSecurityDeclaration>
   */
  public static Map<String, DynamentSecurityDeclaration> getMapDynamentDeclaration(Attribute attr)
  {
    // The result is never null: a null tree yields an empty map.
    Map<String, DynamentSecurityDeclaration> map = new HashMap<String, DynamentSecurityDeclaration>();

    if (attr != null)
    {
      for (Attribute child : BAO.Attribute().getChildIterator(attr))
      {
        // Each direct child becomes one declaration named after the child, built from its type,
        // constraints and description children. A later child with a duplicate name replaces the
        // earlier one in the map.
        DynamentSecurityDeclaration declaration = new DynamentSecurityDeclaration(child.getName(),
            BAO.Attribute().getChildValueNoEx(child, SECURITY_TYPE),
            BAO.Attribute().getChildValueNoEx(child, CONSTRAINTS),
            BAO.Attribute().getChildValueNoEx(child, SECURITY_DESCRIPTION));

        map.put(child.getName(), declaration);

        // The declaration is filled after it is put into the map, which works because the map
        // holds the same object.
        setDynamentData(child, declaration);
      }
    }

    return map;
  }

  private static void setDynamentData(Attribute attr, DynamentSecurityDeclaration declaration)
  {
    // The excludings node is optional; without it the declaration keeps a null excluding map.
    Attribute dataAttr = BAO.Attribute().getChildByNameNoEx(attr, SECURITY_EXCLUDINGS);
    if (dataAttr != null)
    {
      for (Attribute itemData : BAO.Attribute().getChildIterator(dataAttr))
      {
        if (itemData != null)
        {
          Attribute roles = BAO.Attribute().getChildByNameNoEx(itemData, ROLES);
          // Constraint and groups are passed as null, so entries built here always have a null
          // constraint and null groups. Blank roles are pruned by setExludingDynament.
          DynamentSecurityDeclaration.DynamentData dynamentData = declaration.setExludingDynament(BAO.Attribute()
              .getChildValueNoEx(itemData, DYNAMENT), null, BAO.Attribute().getListOfValues(roles), null);

          Attribute paramAttr = BAO.Attribute().getChildByNameNoEx(itemData, SECURITY_PARAMETER);
          if (paramAttr != null)
          {
            for (Attribute itemParam : BAO.Attribute().getChildIterator(paramAttr))
            {
              // Each parameter child adds one rule, in child iteration order.
              dynamentData.setDynamentParameter(BAO.Attribute().getChildValueNoEx(itemParam, DYN_PARAMETR), BAO
                  .Attribute().getChildValueNoEx(itemParam, PATTERN), BAO.Attribute().getChildValueNoEx(itemParam,
                  RELATION_TYPE));
            }
          }
        }
      }
    }
  }

  /**
   * getDynamentSecurityAttribute
   * 
   * @param prjID
   * @return Attribute
   */
  public static Attribute getDynamentSecurityAttribute(String prjID)
  {
    logLogger.debug("getDynamentSecurityAttribute project={}", prjID);
    // The empty root named DYNAMENTS_SECURITY is returned when nothing is stored or the read
    // fails.
    Attribute attr = BAO.Attribute().newAttribute(DYNAMENTS_SECURITY);
    DBIdent dbIdent = DBIdent.getProject(prjID);

    final UserManager manager = ManagerService.getUserManager();
    Attribute attributesFromAttributeTree = null;
    try
    {
      // The same bind name that DynamentSecurityUtils.writeAttributeTree writes to.
      attributesFromAttributeTree = manager.getAttributesFromAttributeTree(dbIdent, null, DynamentSecurityUtils
          .getBindname(prjID));

      if (attributesFromAttributeTree != null)
      {
        attr = attributesFromAttributeTree;
      }
    }
    catch (DatabaseException ex)
    {
      // Logged only at trace level, so a read failure looks like an empty tree to callers.
      logLogger.trace("", ex);
    }
    return attr;
  }
}
