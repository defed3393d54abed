/*
 * Static factories that wrap an exception, an IoletResponse or a Message, optionally with a
 * message text, in a new CoaException; the private constructor keeps it from being instantiated.
 */
package de.elvotec.idea.apiutil.common.util;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.message.Message;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ExceptionMapper {
   private ExceptionMapper() {
   }

   /**
    * The exception is returned, not thrown, so callers write "throw
    * ExceptionMapper.getCoaException(ex)", as CoaAttributesTool does for each AttributeException.
    */
   public static CoaException getCoaException(Exception ex) {
      return new CoaException(ex);
   }

   public static CoaException getCoaException(String msg, Exception ex) {
      return new CoaException(msg, ex);
   }

   public static CoaException getCoaException(IoletResponse ioletResp) {
      return new CoaException(ioletResp);
   }

   public static CoaException getCoaException(String msg, IoletResponse ioletResp) {
      return new CoaException(msg, ioletResp);
   }

   public static CoaException getCoaException(Message message) {
      return new CoaException(message);
   }

   public static CoaException getCoaException(String msg, Message message) {
      return new CoaException(msg, message);
   }
}
