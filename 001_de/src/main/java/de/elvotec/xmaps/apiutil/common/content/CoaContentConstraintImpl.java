/*
 * Base class for API constraint proxies that hold a back-end Constraint and the content it belongs
 * to. Description calls pass straight to the wrapped constraint, and subclasses reach it through
 * getConstraint to cast it to their concrete type. check evaluates the constraint for a session
 * against the content's real object.
 */
package de.elvotec.xmaps.apiutil.common.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConstraint;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraintExtension;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

/**
 * Abstract proxy for de.elvotec.dbaccess.xmaps.constraints.Constraint
 */
@RevisionInfo(revision="$Revision: 68416 $", name="$Name: 16.0.0.687_201612052302 $")
public abstract class CoaContentConstraintImpl implements CoaContentConstraint {

	private Constraint realConstraint;
    private CoaContent coaContent;

	public CoaContentConstraintImpl(CoaContent coaContent, Constraint realConstraint) {
		this.realConstraint = realConstraint;
        this.coaContent = coaContent;
	}

	protected Constraint getConstraint() {
		return realConstraint;
	}

	/**
	 * @return Returns the description of the constraint.
	 *
	 */
	public String getDescription() {
		return realConstraint.getDescription();
	}

	/**
	 * @param description  the new description for the constraint.
	 *
	 */
	public void setDescription(String description) {
		realConstraint.setDescription(description);
	}

    /**
     * Builds an evaluation context for the session's user and the content, preset to result -1
     * with empty text, so -1 comes back unless evaluation stores another result.
     */
    public int check(CoaSession coaSession) {
        AttributeConstraintExtension attributeConstraintExtension = DSHelperProvider.get(AttributeConstraintExtension.class);
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        Session session = sessionHelper.getRealSession(coaSession);
        ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(session.getSessionUserData().getUser(), ((InternalCoaContent) coaContent).getRealContent());
        context.setResult(-1, "");
        // Inline functions in the constraint are resolved with the default locale and
        // LocalePolicy.ANY.
        context.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, ((InternalCoaContent)coaContent).getRealContent(), LocaleHelper.getInstance().getDefaultLocale(), LocalePolicy.ANY, null)));
        // grantsRead is called for its effect on the context; the value returned is read from the
        // context afterwards.
        attributeConstraintExtension.grantsRead(realConstraint, context);
        return context.getResult();
    }
}
