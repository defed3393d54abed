/*
 * Runs an RdbRequestImpl against a relational database by wrapping it in an iolet request for the
 * IRDB iolet and sending that through the session. execute picks QueryDatabase or UpdateDatabase
 * from the low five bits of the request type. It marks the request state around the call and turns
 * any failure into a ConnectorServiceException. executeRequest moves the request's pending
 * statement into its statement list and passes the connector data, alias and statements. It then
 * converts the answer: an RdbResponse becomes a result, a Message becomes an error result through
 * translateMessage, and anything else becomes a generic error result.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorParam;
import de.elvotec.api.common.connector.ConnectorResult;
import de.elvotec.api.common.connector.ConnectorService;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.RdbResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.rdb.RdbResponse;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class RdbConnectorService implements ConnectorService {
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private RdbConnectorData data;
    private CoaSession session;

    public RdbConnectorService(CoaSession session, RdbConnectorData data) {
        this.session = session;
        this.data = data;
    }

    @Override
    public ConnectorResult execute(ConnectorParam param) {
        // The type is checked before the state is touched, so a wrong parameter leaves no state
        // change behind.
        if(!(param instanceof RdbRequestImpl)) {
            throw new ConnectorServiceException(this.session, -5001, 2, "param not instance of RdbRequest");
        } else {
            RdbRequestImpl request = (RdbRequestImpl)param;
            // State 3 is set before the call, and the finally block sets 4 whether the call
            // returns or throws.
            request.setState(3);
            int requestType = request.getRequestType();
            // Only the low five bits select the operation; for example 35 & 31 = 3, which is
            // handled as a query.
            requestType &= 31;

            RdbResult queryResult;
            try {
                // Types 0 and 3 query and types 1 and 4 update. Any other type throws inside the
                // try, so the catch below rewraps it with code -999.
                if(requestType != 0 && requestType != 3) {
                    if(requestType != 1 && requestType != 4) {
                        throw new ConnectorServiceException(this.session, -3007, 2, (String)null);
                    }

                    RdbResult updateResult = this.executeRequest("UpdateDatabase", request);
                    return updateResult;
                }

                queryResult = this.executeRequest("QueryDatabase", request);
            } catch (Exception ex) {
                // The original exception is logged with an empty message before being wrapped.
                logLogger.info("", ex, new Object[0]);
                throw new ConnectorServiceException(this.session, -999, 2, ex);
            } finally {
                request.setState(4);
            }

            return queryResult;
        }
    }

    protected RdbResult executeRequest(String method, RdbRequestImpl request) throws Exception {
        // Records the list size before the flush, so a failed call can remove exactly what this
        // call added.
        int queued = request.getSqlStatementsList().size();
        request.addStatementWithParams();
        IoletRequest irdb = new IoletRequestImpl(IoletCache.IoletAlias.IRDB, method, (String)null);
        irdb.setParameter("COA_RDBConnectorData", this.data);
        irdb.setParameter("alias", this.data.getAlias());
        // "sql" carries only the latest pending statement text, while "statements" carries every
        // queued statement, including that one after the flush above.
        irdb.setParameter("sql", request.getSqlStatements());
        irdb.setParameter("statements", (Serializable)request.getSqlStatementsList());
        IoletResponse result;
        try {
            result = this.session.executeIoletRequest(irdb);
        } catch (Exception ex) {
            // The statement flushed above is taken out again, so a retry flushes it only once.
            request.getSqlStatementsList().subList(queued, request.getSqlStatementsList().size()).clear();
            throw ex;
        }
        // The list is cleared after the call so the same request does not resend old statements;
        // if the call throws, the list is kept as it was before the call.
        request.resetSqlStatementsList();
        // The iolet's return value decides the kind of result; errors arrive as a Message value,
        // not as an exception.
        Object ret = result.getValue();
        if(ret instanceof Message) {
            return this.translateMessage((Message)ret);
        } else if(ret instanceof RdbResponse) {
            return new RdbResultImpl((RdbResponse)ret);
        } else {
            RdbResult conResult = new RdbResultImpl();
            conResult.addError(new ConnectorServiceException(this.session, -999, 2, "unexpected result from iolet"));
            return conResult;
        }
    }

    /**
     * Maps known iolet message codes to connector error numbers; several codes share -3005. An
     * unknown code keeps -999. The message text becomes the error text, and the error type is
     * always 2.
     */
    protected RdbResult translateMessage(Message msg) {
        int type = 2;
        int errorCode = -999;
        String retCode = msg.getCode();
        if("RDB0001W".equals(retCode)) {
            errorCode = -3002;
        } else if("RDB0005E".equals(retCode)) {
            errorCode = -3003;
        } else if("RDB0002E".equals(retCode)) {
            errorCode = -3004;
        } else if("RDB0006E".equals(retCode)) {
            errorCode = -3005;
        } else if("RDB0007E".equals(retCode)) {
            errorCode = -3005;
        } else if("RDB0008E".equals(retCode)) {
            errorCode = -3005;
        } else if("RDB0004E".equals(retCode)) {
            errorCode = -3006;
        } else if("RDB0009E".equals(retCode)) {
            errorCode = -3005;
        }

        type = 2;
        RdbResult conResult = new RdbResultImpl();
        conResult.addError(new ConnectorServiceException(this.session, errorCode, type, msg.getText()));
        return conResult;
    }
}
