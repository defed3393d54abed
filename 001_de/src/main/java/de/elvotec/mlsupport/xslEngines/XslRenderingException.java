package de.elvotec.mlsupport.xslEngines;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.IdeaException;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XslRenderingException extends IdeaException {
   private static final long serialVersionUID = -7341863353437647473L;

   /**
    * Constructor for XslRenderingException.
    * 
    * @param aCode
    */
   public XslRenderingException(String aCode) {
      super(aCode);
   }

   /**
    * Constructor for XslRenderingException.
    * 
    * @param aCode
    * @param aMessage
    */
   public XslRenderingException(String aCode, String aMessage) {
      super(aCode, aMessage);
   }

   /**
    * Constructor for XslRenderingException.
    * 
    * @param aCode
    * @param aMessage
    * @param aDetail
    */
   public XslRenderingException(String aCode, String aMessage,
         Throwable aDetail) {
      // The cause is kept so logs of the wrapped parser or transformer failure retain the original
      // stack trace.
      super(aCode, aMessage, aDetail);
   }
}
