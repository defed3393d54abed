/*
 * Serializer that moves Password values between a parameter handler and an attribute tree. Both
 * directions first unwrap the handler to an attribute-based handler, trying
 * AttributesParameterHandler and then AttributeParameterHandler. Both then add the subtree prefix
 * of the wrapping handler to the path and work on the attribute at that path. Password builds
 * itself from, or writes itself into, that attribute node.
 */
package de.elvotec.liveserver.util.bean;

import com.weldero.deliveryserver.util.bean.Serializer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

@RevisionInfo(revision = "$Revision: 62216 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PasswordSerializer implements Serializer<Password>
{

	@Override
	public Password deserialize(ParameterHandler ph, String path)
	{
		// Find the AttributeParameterHandler
		AttributeParameterHandler handler = (AttributeParameterHandler) ParameterHandlerUtils.unwrapParameterHandler(ph,
				AttributesParameterHandler.class);
		// If no AttributesParameterHandler is found in the wrapper chain, a plain
		// AttributeParameterHandler is looked up instead.
		if (handler == null)
		{
			handler = ParameterHandlerUtils.unwrapParameterHandler(ph,
					AttributeParameterHandler.class);
		}

		// Prepend the subtree prefix of the handler, if any
		path = SubTreeParameterHandler.getPrefix(ph) + path;
		// The prefix and the path are joined directly, so the full path depends on whatever form
		// the prefix takes.
		Password result = new Password(handler.getAttribute(path));
		return result;
	}

	@Override
	public void serialize(ParameterHandler ph, String path, Password value)
	{
		// Find the AttributeParameterHandler
		AttributeParameterHandler handler = (AttributeParameterHandler) ParameterHandlerUtils.unwrapParameterHandler(ph,
				AttributesParameterHandler.class);
		if (handler == null)
		{
			handler = ParameterHandlerUtils.unwrapParameterHandler(ph,
					AttributeParameterHandler.class);
		}

		// Prepend the subtree prefix of the handler, if any
		path = SubTreeParameterHandler.getPrefix(ph) + path;
		Attribute attribute = handler.getAttribute(path);
		// The password writes its own content into the attribute at the prefixed path.
		value.toAttribute(attribute);
	}
}
