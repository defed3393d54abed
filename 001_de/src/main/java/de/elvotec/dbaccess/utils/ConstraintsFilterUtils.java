/*
 * Creates the evaluation context used when checking constraints for a content item on behalf of a
 * session, with the session's user, locale and inline function data.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "")
public class ConstraintsFilterUtils {

    public static ConstraintsEvaluationContext createContext(Requestor requestor, StandardContent content) {
        // The requestor must be a Session; another type fails with ClassCastException.
        Session session = (Session) requestor;
        ConstraintsEvaluationContextImpl ceContext = new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), content, session);
        ceContext.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas(session, content, session.getLocale(), LocalePolicy.ANY, null));
        // Starting at -1 marks the result as undecided, which AttributeConstraintExtensionImpl
        // checks before recording a fulfilled condition.
        ceContext.setResult(-1, "");
        ceContext.setCollectAll(false);
        return ceContext;
    }
}
