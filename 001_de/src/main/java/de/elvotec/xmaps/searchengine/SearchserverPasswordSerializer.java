/*
 * Reads and writes a search-server password stored as an attribute, wrapping the Password in a
 * private SearchserverPassword implementation. deserialize looks up the attribute under the
 * handler's subtree prefix, while serialize uses the path exactly as given.
 */
package de.elvotec.xmaps.searchengine;

import com.weldero.deliveryserver.searchservice.base.SearchserverPassword;
import com.weldero.deliveryserver.util.bean.Serializer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

/**
 * Serializer implementation to read and write the SearchServerPassword object for the SearchServerPasswordType
 */
@RevisionInfo(revision = "$Revision: 62216 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchserverPasswordSerializer implements Serializer<SearchserverPassword>
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SearchserverPassword deserialize(ParameterHandler parameterHandler, String path)
	{
		// Prefers the handler unwrapped as AttributesParameterHandler and falls back to
		// AttributeParameterHandler when that unwrap yields null.
		AttributeParameterHandler aph = (AttributeParameterHandler) ParameterHandlerUtils.unwrapParameterHandler(parameterHandler,
				AttributesParameterHandler.class);
		if (aph == null)
		{
			aph = ParameterHandlerUtils.unwrapParameterHandler(parameterHandler, AttributeParameterHandler.class);
		}
		// Prefixes the path with the subtree prefix so that a relative path resolves within the
		// current subtree.
		path = SubTreeParameterHandler.getPrefix(parameterHandler) + path;
		Password password = new Password(aph.getAttribute(path));
		return new SearchserverPasswordImpl(password);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void serialize(ParameterHandler parameterHandler, String path, SearchserverPassword value)
	{
		// Requires the handler itself to be an AttributeParameterHandler and the value to come
		// from deserialize; any other implementation fails with a ClassCastException.
		final Attribute attribute = ((AttributeParameterHandler) parameterHandler).getAttribute(path);
		final SearchserverPasswordImpl spi = (SearchserverPasswordImpl) value;
		spi.getPassword().toAttribute(attribute);
	}

	/**
	 * Implementation of the SearchServerPassword interface
	 */
	private static class SearchserverPasswordImpl implements SearchserverPassword
	{

		private Password password;

		SearchserverPasswordImpl(Password password)
		{
			this.password = password;
		}

		public Password getPassword()
		{
			return password;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getDecryptedPassword()
		{
			return password.getDecryptedPassword();
		}

	}
}
