/*
 * Adapts an API confirmation callback to the dbaccess ConfirmationCallback interface. nextId pulls
 * the next id from the wrapped callback, turns it into a dbaccess ContentId and keeps the API id
 * in a field. setResult then reports back against that kept id, so each setResult belongs to the
 * preceding nextId call.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentConfirmationCallback;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.ConfirmationCallback;
import de.elvotec.dbaccess.xmaps.constraints.ContentId;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Client--API wrapper for {@link ConfirmationCallback}
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConfirmationCallbackDelegate implements Serializable, ConfirmationCallback
{
   private static final long serialVersionUID = 3346597812367641L;
   private CoaContentConfirmationCallback delegate;
   private CoaContentConfirmationCallback.ContentId apiContentId;

   public ConfirmationCallbackDelegate(CoaContentConfirmationCallback obj)
   {
      delegate = obj;
   }

   @Override
   public ContentId nextId()
   {
      ContentId result = null;
      // Kept so that setResult reports against this API id rather than its own id argument; a null
      // here yields a null ContentId.
      apiContentId = delegate.nextId();
      if (apiContentId != null)
      {
         result = new ContentId(apiContentId.getProject(), apiContentId.getContentPath(), apiContentId.getLocale(),
               apiContentId.getLocalePolicy());
      }
      return result;
   }

   @Override
   public void setResult(ContentId id, int result, ParameterHandler contentParams, DocumentRequestProtocol drp)
   {
      // Maps each attribute name to its String[] values; it stays empty when the API id lists no
      // attributes.
      Map attributes = new HashMap();
      if (apiContentId.getAttributes() != null)
      {
         Iterator iterator = apiContentId.getAttributes().iterator();
         while (iterator.hasNext())
         {
            String attribute = (String) iterator.next();
            // Reads each listed attribute from the content parameters. For example, attributes
            // ["title"] give the map {"title" -> values of "title"}.
            String[] values = contentParams.getParameterValues(attribute);
            attributes.put(attribute, values);
         }
      }
      delegate.setResult(apiContentId, result, attributes);
   }
}
