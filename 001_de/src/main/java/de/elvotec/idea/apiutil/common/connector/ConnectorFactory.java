package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.MessageService;
import de.elvotec.idea.message.MessageTransferMaster;
import de.elvotec.idea.message.SmtpTransferService;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;

import java.io.Serializable;

/**
 * A {@link ConnectorFactory} is able to create a {@link ConnectorService}. The type and name of the connector have to
 * be defined in the repository.
 */
@RevisionInfo(revision = "$Revision: 68416 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConnectorFactory {
    /**
     * {@link Logger}
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * the message service class
     */
    private static MessageService messageService = Startup.getDiscoverSingleton().get(
            MessageService.class);

    /**
     * Creates a new {@link ConnectorService}.
     *
     * @param session session
     * @param type    connector type (1 smtp, 2 rdb, 3 dynament, 4 web service)
     * @param name    unique name of the connector
     * @return {@link ConnectorService}
     * @throws ConnectorServiceFactoryException if no connector or an widget of the requested type could be created
     */
    public static ConnectorService createService(CoaSession session, int type, String name)
            throws ConnectorServiceFactoryException {
        // Turns the API session into the internal session that the private overload works on.
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        Session realSession = sessionHelper.getRealSession(session);
        return createService(realSession, type, name);
    }

    /**
     * Creates a new {@link ConnectorService}.
     *
     * @param session session
     * @param type    connector type (1 smtp, 2 rdb, 3 dynament, 4 web service)
     * @param name    unique name of the connector
     * @return {@link ConnectorService}
     * @throws ConnectorServiceFactoryException if no connector or an widget of the requested type could be created
     */
    private static ConnectorService createService(Session session, int type, String name)
            throws ConnectorServiceFactoryException {
        try {
            // Runs before the session null check, so it applies to every call.
            ThreadCenter.getInstance().checkThread();
            if (session == null) {
                throw new ConnectorServiceFactoryException(null, -1005, 2,
                        "session==null");
            }

            ConnectorData data = getConnectorData(session, type, name);
            // -999 means no connector data could be found for this type and alias.
            if (data == null) {
                throw new ConnectorServiceFactoryException(session, -999, 2,
                        getResourceBundleString(session, "OCF999_01E"));
            }

            // -997 is raised when the connector has constraints and the caller is not granted read
            // access.
            if (!checkConstraints(session, data)) {
                throw new ConnectorServiceFactoryException(session,
                        -997, 2,
                        getResourceBundleString(session, "OCF997_01E"));
            }

            ConnectorService service = null;

            // The data must already be the subclass that matches the type; a wrong pair causes a
            // ClassCastException, which the generic catch below wraps as -999.
            switch (type) {
                case 1:
                    service = createSmtpService(session, (SmtpConnectorData) data);
                    break;
                case 2:
                    service = createRdbService(session, (RdbConnectorData) data);
                    break;
                case 3:
                    service = createDynamentService(session, (DynamentConnectorData) data);
                    break;
                case 4:
                    service = createWebServiceService(session, (WebServiceConnectorData) data);
                    break;
                default:
                    throw new ConnectorServiceFactoryException(session,
                            -1001, 2, null);
            }
            // createSmtpService returns null when creating the service fails after the transfer
            // service was found; that case ends here as -999.
            if (service == null) {
                throw new ConnectorServiceFactoryException(session, -999, 2,
                        getResourceBundleString(session, "OCF999_01E"));
            }
            return service;
        } catch (ConnectorServiceFactoryException ex1) {
            // Rethrown unchanged so the specific error codes above are not wrapped as -999.
            throw ex1;
        } catch (Exception ex2) {
            logLogger.info("", ex2);
            throw new ConnectorServiceFactoryException(session, -999, 2, ex2);
        }
    }

    /**
     * checks connector constraints
     *
     * @param session callers session
     * @param data    data to ceheck
     * @return true if there are no constraints or read access is granted
     */
    private static boolean checkConstraints(Session session, ConnectorData data) {
        Constraints constraints = data.getConstraints();

        if (constraints == null || constraints.constraintsIsEmpty()) {
            return true;
        } else {
            ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl(
                    session.getSessionUserData().getUser(), null);
            context.setInlineFunctionParser(InlineFunctionUtils
                    .createInlineFunctionParser(new BasicInlineFunctionParserDatas(session)));

            return BAO.Constraints().grantRead(constraints, context);
        }
    }

    /**
     * collects bundle key
     *
     * @param session session to use as source
     * @param key     key to search
     * @return string from resource
     */
    private static String getResourceBundleString(Session session, String key) {
        CisResourceBundle bundle = session.getResourceBundle();
        // Without a resource bundle the message is an empty string, not null.
        String result = "";
        if (bundle != null) {
            result = bundle.get(key);
        }
        return result;
    }

    /**
     * Fetches Connectordata from cis
     *
     * @param session           callers session
     * @param type              connectortype
     * @param connectorAlias    alias of connector
     * @return fetched ConnectorData or null
     * @throws Exception
     */
    private static ConnectorData getConnectorData(Session session, int type, String connectorAlias) throws Exception {
        // The connector type goes into the iolet request together with the alias, so both of them
        // select the data.
        IoletRequest conDataIolet = new IoletRequestImpl(IoletCache.IoletAlias.CONNECTORDATA, "GetConnectorData", Integer.valueOf(type));
        conDataIolet.setParameter("alias", connectorAlias);

        IoletResponse response = session.executeIoletRequest(conDataIolet);
        Serializable data = response.getValue();

        if (data instanceof ConnectorData) {
            return (ConnectorData) data;
        } else if (data instanceof ConnectorServiceFactoryException) {
            // The iolet can hand back a factory exception as its value; it is thrown here so its
            // own code reaches the caller.
            throw (ConnectorServiceFactoryException) data;
        } else {
            return null;
        }
    }

    /**
     * Creates a web service connector service
     *
     * @param session callers session
     * @param data    ConnectorData
     * @return new instance of WebServiceConnectorService
     * @throws ConnectorServiceFactoryException
     */
    public static ConnectorService createWebServiceService(Session session, WebServiceConnectorData data)
            throws ConnectorServiceFactoryException {
        return new WebServiceConnectorService(session, data);
    }

    /**
     * Creates a dynament connector service
     *
     * @param session callers session
     * @param data    DynamentConnectorData
     * @return new instance of DynamentConnectorService
     * @throws ConnectorServiceFactoryException
     */
    private static ConnectorService createDynamentService(Session session, DynamentConnectorData data)
            throws ConnectorServiceFactoryException {
        return new DynamentConnectorService(session, data);
    }

    /**
     * Creates a rdbconnector service
     *
     * @param session callers session
     * @param data    RdbConnectorData
     * @return new instance of RdbConnnectorService
     * @throws ConnectorServiceFactoryException
     */
    private static ConnectorService createRdbService(Session session, RdbConnectorData data)
            throws ConnectorServiceFactoryException {
        return new RdbConnectorService(session, data);
    }

    /**
     * Creates an smtpconnectorservice
     *
     * @param session callers session
     * @param data    SmtpConnectorData
     * @return new instance of SmtpConnectorService
     * @throws ConnectorServiceFactoryException
     */
    private static ConnectorService createSmtpService(Session session, SmtpConnectorData data)
            throws ConnectorServiceFactoryException {
        MessageTransferMaster master = null;
        SmtpTransferService transfer = null;

        try {
            master = messageService.getMessageTransferMaster();
            transfer = (SmtpTransferService) master.forceMessageTransferService("smtp");
            return new SmtpConnectorService(session, transfer, data);
        } catch (Exception ex1) {
            // The fields still being null tell which step failed: no transfer master gives
            // OCF999_02E, and no SMTP transfer service gives OCF999_03E.
            if (master == null) {
                throw new ConnectorServiceFactoryException(session, -999, 2,
                        getResourceBundleString(session, "OCF999_02E"));
            }
            if (transfer == null) {
                throw new ConnectorServiceFactoryException(session, -999, 2,
                        getResourceBundleString(session, "OCF999_03E"));
            }
            logLogger.info("", ex1);
            return null;
        }

    }

}
