/*
 * Decides whether the registry attribute at a given path may be read, by evaluating that
 * attribute's constraints with an inline function parser built from the caller's session.
 */
package com.weldero.deliveryserver.configuration.api;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.xmaps.apiutil.common.content.CoaControllerHelper;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryUtilsImpl extends RegistryUtils {

    /**
     * The private constructor stops instances being created; the class is used only through its
     * static method.
     */
    private RegistryUtilsImpl() {

    }

    /**
     * Returns true when no attribute exists at the path or its constraints are null or empty; only
     * a non-empty constraint set can make grantRead return false.
     */
    public static boolean checkContraints(CoaSession coaSession, String path) {
        boolean result = true;
        // A null CoaSession gives a null Session, and that null is still passed into the parser
        // data below.
        Session session = coaSession == null ? null : CoaControllerHelper.getSession(coaSession);
        final Attribute attribute = getAttribute(path);
        if (attribute != null) {
            final Constraints constraints = attribute.getConstraints();
            if (constraints != null && !constraints.constraintsIsEmpty()) {

                // The context is built with two null arguments; only its inline function parser is
                // set, from the session and a new MapParameterHandler.
                ConstraintsEvaluationContextImpl evalcontext = new ConstraintsEvaluationContextImpl(null, null);
                evalcontext.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, new MapParameterHandler())));
                result = BAO.Constraints().grantRead(constraints, evalcontext);
            }
        }
        return result;
    }
}
