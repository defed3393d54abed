/*
 * Stores Java beans as attribute trees through a user attribute database iolet, reads them back
 * and deletes them, keyed by a bind name. serialize turns the bean into an attribute tree with a
 * BeanSerializer and sends a WriteUserAttribute request. deserialize sends ReadUserAttribute and
 * fills the given bean. delete sends DeleteAttributeTree. Every operation catches its exceptions
 * and only logs a warning, so callers get no sign that it failed.
 */
package de.elvotec.liveserver.util.bean;

import com.weldero.deliveryserver.util.bean.BeanSerializer;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BeanSerializerService extends DefaultService implements IBeanSerializerService
{
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/**
	 * Set by config. getInstance returns null until the service has been configured.
	 */
	private static BeanSerializerService instance;

	public static IBeanSerializerService getInstance()
	{
		return instance;
	}

	@Override
	public void config(ServiceConfigContext context)
	{
		super.config(context);
		instance = this;
	}

	@Override
	public void serialize(Session session, Object bean, String bindName)
	{
		try
		{
			BeanSerializer beanSerializer = createBeanSerializer();
			// The handler writes into a new attribute named "root". The tree that is sent is then
			// its child named "root".
			AttributeParameterHandler paramHandler = new AttributeParameterHandler(BAO.Attribute().newAttribute("root"),
					AttributeConstants.Source.UNSPECIFIED);
			beanSerializer.serialize(bean, paramHandler);

			Attribute attr = paramHandler.getAttribute();
			Attribute rootAttr = BAO.Attribute().getChildByNameNoEx(attr, "root");
			// The bind name is passed as a request parameter, and that name is the key that
			// deserialize and delete use later.
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "WriteUserAttribute", rootAttr);
			request.setParameter("userattriolet.bindname", bindName);
			session.handleRequest(request);
		} catch (Exception e)
		{
			logger.warn("Unexpected exception while writing a serialized bean into database", e);
		}
	}

	private BeanSerializer createBeanSerializer()
	{
		// A new serializer is built for each call, with Password values handled by
		// PasswordSerializer.
		BeanSerializer result = new BeanSerializer();
		result.addSerializer(Password.class, new PasswordSerializer());
		return result;
	}

	@Override
	public void deserialize(Session session, Object resultBean, String bindName)
	{
		try
		{
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", bindName);
			IoletResponse response = session.handleRequest(request);
			Attribute dataAttr = (Attribute) response.getValue();
			// No stored data is not an error: the bean keeps its current values and only a debug
			// message is logged.
			if (dataAttr == null)
			{
				logger.debug("no serialized bean found in RDEMASTER, name={}", bindName);
			} else
			{
				// Puts the data that was read under a new "root" parent, mirroring serialize,
				// which wrote the child named "root" of the handler's attribute.
				Attribute rootAttr = BAO.Attribute().newAttribute("root");
				BAO.Attribute().appendChild(rootAttr, dataAttr);

				ParameterHandler paramHandler = new AttributeParameterHandler(rootAttr,
						AttributeConstants.Source.UNSPECIFIED);

				BeanSerializer beanSerializer = createBeanSerializer();
				beanSerializer.deserialize(paramHandler, resultBean);
			}
		} catch (Exception e)
		{
			logger.warn("Unexpected exception while reading a serialized bean from database", e);
		}
	}

	public void deserialize(Object resultBean, String bindName)
	{
		// Intentionally does nothing.
	}

	@Override
	public void delete(Session session, String bindName)
	{
		try
		{
			// Removes the whole stored tree for the bind name.
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "DeleteAttributeTree", bindName);
			session.handleRequest(request);
		} catch (Exception e)
		{
			logger.warn(this.getClass().getName() + ".delete():", e);
		}
	}
}
