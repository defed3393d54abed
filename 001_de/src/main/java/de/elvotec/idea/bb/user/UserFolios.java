package de.elvotec.idea.bb.user;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageButton;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableTreeCell;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * Helper class for to show users lists.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserFolios implements Serializable, UserDirectoryConstants, WebFormConstants
{

   private static final long serialVersionUID = 5354331782956713134L;
   private WebletSession session;
   /**
    * The resource bundle of this instance's session. It is not serialized with the object and is
    * taken from the session again after deserialization.
    */
   private transient CisResourceBundle rsrc;
   private UserQuery query;
   private Page<UserIdentity> page;
   private String anchor;

   /**
    * C'tor
    *@param aSession the web-let session
    *@param aQuery {@link UserQuery}
    */
   public UserFolios(WebletSession aSession, UserQuery aQuery)
   {
      session = aSession;
      query = aQuery;
      rsrc = session.getResourceBundle();
      anchor = null;
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      rsrc = session.getResourceBundle();
   }

   /**
    * Manages the selection of the users list
    * @param req DSWebletRequest
    * @throws Exception 
    */
   public void fillUserPage(DSWebletRequest req) throws Exception
   {
      if (query != null)
      {
         // the parameter from the scroll buttons
         String action = req.getParameter("scrollUsers");


         // The list is only fetched again on a scroll action or when no page is loaded yet.
         // Otherwise the cached page is kept on repeated requests.
         if (action != null || page == null)
         {
            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER,"SelectUsers2",query);
            request.setParameter("action", action);
            // The current page is passed along so the scroll action is applied relative to it. It
            // is null on the first load.
            request.setParameter("USER_LIST_PAGE", page);
            IoletResponse response = session.handleRequest(request);
            // If the response is a message, the previous page is kept.
            if (!IoletUtils.isMessage(response))
            {
               page = (Page<UserIdentity>) response.getValue();
            }
         }
      }
   }

   /**
    * Gets the page
    * @return Page<UserIdentity> page
    */

   public Page<UserIdentity> getPage()
   {
      return page;
   }

   /**
    * Gets the current query
    * @return UserQuery query
    */
   public UserQuery getQuery()
   {
      return query;
   }

   /**
    * Sets the icons and the controls of the scroll bars if necessary
    * @param table table graphical component. {@link WebFormTable}
    * @param countSpace representing the table space
    */
   public void setScrollButtons(WebFormTable table, int countSpace)
   {
      // The caller must already have called fillUserPage with a result, because page is
      // dereferenced without a null check.
      if (page.moreUp() || page.moreDown())
      {

         String treeClass = "ioWebFormGroupTableGroupFieldLeft";
         StringTool description = new StringTool("");

         WebFormTableTreeCell scrollElement = new WebFormTableTreeCell(session, description.toString(), 1);
         scrollElement.setWriteProtect(WebFormElement.WriteProtect.OFF);
         table.createAndAppendCell(scrollElement, treeClass);

         // scroll buttons

         // scroll up
         if (page.moreUp())
         {
            scrollElement.appendChild(new WebFormImageButton(session, "image.scroll.first", "btScrollUsersIn",
                  rsrc.get("actScrollUsersToFirst"), new String[][]
                  { {"scrollUsers", "tofirst"}}));
            scrollElement.appendChild(new WebFormImageButton(session, "image.scroll.upward", "btScrollUsersIn",
                  rsrc.get("actScrollUsersUpwards"), new String[][]
                  { {"scrollUsers", "up"}}));
         }
         else
         {
            // Disabled images take the place of the buttons so the layout keeps four slots whether
            // or not scrolling is possible.
            scrollElement.appendChild(new WebFormImage(table.getWebletSession(), "image.scroll.first_d", "", true));
            scrollElement.appendChild(new WebFormImage(table.getWebletSession(), "image.scroll.upward_d", "", true));
         }

         // scroll down
         if (page.moreDown())
         {
            scrollElement.appendChild(new WebFormImageButton(session, "image.scroll.downward", "btScrollUsersIn",
                  rsrc.get("actScrollUsersDownwards"), new String[][]
                  { {"scrollUsers", "down"}}));
            scrollElement.appendChild(new WebFormImageButton(session, "image.scroll.last", "btScrollUsersIn",
                  rsrc.get("actScrollUsersToLast"), new String[][]
                  { {"scrollUsers", "tolast"}}));
         }
         else
         {
            scrollElement
                  .appendChild(new WebFormImage(table.getWebletSession(), "image.scroll.downward_d", "", true));
            scrollElement.appendChild(new WebFormImage(table.getWebletSession(), "image.scroll.last_d", "", true));
         }

         WebFormSpace space = new WebFormSpace(session);
         // Empty cells fill the rest of the row so it spans countSpace additional columns.
         for (int i = 0; i < countSpace; i++)
         {
            table.createAndAppendCell(space, treeClass);
         }
         table.appendRow();


      }
   }

   /**
    * Sets the anchor to scroll to
    * @param aAnchor  String
    */
   public void setAnchor(String aAnchor)
   {
      anchor = aAnchor;
   }

   /**
    * getter fot the anchor
    * @return  String
    */
   public String getAnchor()
   {
      return anchor;
   }
}
