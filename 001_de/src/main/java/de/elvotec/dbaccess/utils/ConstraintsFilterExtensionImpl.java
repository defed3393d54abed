/*
 * Builds the context for evaluating content constraints from the requesting session, using its
 * user and locale together with the content being checked.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ConstraintsFilterExtension;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

@RevisionInfo(
    revision = "$Revision: 68834 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class ConstraintsFilterExtensionImpl implements ConstraintsFilterExtension {

    @Override
    public ConstraintsEvaluationContext createContext(Requestor requestor, StandardContent content) {
        // The cast requires the requestor to be a Session. Any other Requestor fails here with a
        // ClassCastException.
        Session session = (Session) requestor;
        ConstraintsEvaluationContextImpl ceContext = new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), content);
        ceContext.getInlineFunctionParser().setDatas(new BasicInlineFunctionParserDatas(session, content, session.getLocale(), LocalePolicy.ANY, null));
        // Presets the result to -1 with an empty string and turns collect-all off, so every
        // returned context starts in the same state.
        ceContext.setResult(-1, "");
        ceContext.setCollectAll(false);
        return ceContext;
    }

}
