package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;

import java.util.Map;

/**
 * Event for the create content process. Like delete event.
 *
 */
@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnContentCreateEvent extends OnContentDeleteEvent {

	/**
	 * Overrides the delete event's level count while reusing its parameter map and constraint
	 * handling.
	 */
	protected int getDeclarationLevels() {
       return 6;
	}

	@Override
	public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
		return super.getConstraintParameterTypes(declarationLevel);
	}


     /**
        * This Method is called after the Method-Action is executed.
        * If the map contains a member named coaContent, its real content is resolved.
        * @param eventCtx Current event context for this event call.
        * @param paramMap Params for the current method call, could contain new
        * modified values after the method-action was executed.
        */
       @Override
       public void postProcessMethodAction(EventContext eventCtx, Map paramMap) {
          // Reads the entry that getParameterMapForMethodAction of the delete event puts in, which
          // exists only when content and session were both set.
          CoaContentImpl coaContentImpl = (CoaContentImpl) paramMap.get("coaContent");
          if (coaContentImpl != null) {
             // The returned value is ignored; the call is made only for its effect on the wrapper.
             coaContentImpl.getRealContent();
          }
       }
}
