package de.elvotec.idea.util;

import com.weldero.deliveryserver.dshelper.api.DSHelper;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Locale;

/**
 * Creates the parameter handlers of the attribute sources (helper of DSHelperProvider; the
 * implementation is ParameterHandlerFactoryImpl).
 */
public interface ParameterHandlerFactory extends DSHelper {

	/**
	 * @return the handler of the source (portal instance, system, registry, configuration or
	 *         service)
	 */
	ParameterHandler newInstance(AttributeConstants.Source source, Session session);

	/**
	 * Takes project and content from the name bean. The other overload passes project, content,
	 * locale policy and locale one by one.
	 */
	ParameterHandler newLocalePolicyContentParameterHandler(CoaSession session, NameBean nameBean, boolean decrypt);

	ParameterHandler newLocalePolicyContentParameterHandler(CoaSession session, String projectName, String contentName,
			LocalePolicy localePolicy, Locale locale, boolean decrypt);
}
