/*
 * Extends the default inline function data with the current weblet session and request. These are
 * exposed through getAdditionalParameters, so functions run by the inline parser can reach them
 * next to the parameter handlers.
 */
package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.liveserver.inlinefunction.DefaultInlineFunctionDatas;
import de.elvotec.liveserver.parameterhandler.ParameterHandlers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $",revision="$Revision: 61735 $")
public class FunctionInlineFunctionDatas extends DefaultInlineFunctionDatas {
	private Set<Object> additionalParameters;

	/**
	 * @param parameterHandlers
	 * @param session
	 * @param request
	 */
	public FunctionInlineFunctionDatas(ParameterHandlers parameterHandlers, WebletSession session, DSWebletRequest request) {
		super(parameterHandlers);
		// The set is filled once here and returned as the same mutable instance on every
		// getAdditionalParameters call.
		additionalParameters = new HashSet<Object>();
		additionalParameters.add(session);
		additionalParameters.add(request);
	}

	@Override
	public Collection<Object> getAdditionalParameters() {
		return additionalParameters;
	}	
}
