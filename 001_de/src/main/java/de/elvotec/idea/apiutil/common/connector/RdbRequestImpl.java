/*
 * Collects SQL statements and their typed bind parameters for one RdbConnectorService call.
 * setSqlStatements makes a text the pending statement after moving the previous one, with the
 * parameters collected for it, into statementsList. The addParameter methods append to paramList
 * for the pending statement and are accepted only when the low five bits of the type are 3 or 4.
 * The order of calls is therefore: set the type, set a statement, add its parameters, then repeat
 * for the next statement. Every mutator except setState and setResult first requires isEditable
 * from the base class.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorParamException;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.RdbRequest;
import de.elvotec.api.common.connector.RdbResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.dynament.RdbDynaMentParam;
import de.elvotec.xmaps.dynament.RdbStatement;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

@RevisionInfo(
        revision = "$Revision: 66425 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class RdbRequestImpl extends RdbRequest {
    /**
     * Stored with all its bits; only the low five bits are validated and used.
     */
    private int requestType;
    /**
     * Lets the first setRequestType call keep what was collected; later calls discard the
     * statements.
     */
    private boolean typeSet;
    /**
     * The single pending statement, not a joined list; it is added to statementsList only by
     * addStatementWithParams.
     */
    private String sqlStatements;
    private final CoaSession session;
    /**
     * Parameters bound to the pending statement; they are handed to its RdbStatement when it is
     * flushed.
     */
    private List<RdbDynaMentParam> paramList;
    private final List<RdbStatement> statementsList;

    public RdbRequestImpl(CoaSession session) {
        this.session = session;
        this.paramList = new ArrayList();
        this.statementsList = new ArrayList();
    }

    public int getRequestType() {
        return this.requestType;
    }

    /**
     * Example: 35 is accepted (35 & 31 = 3) and stored as 35, while 5 is rejected. A second call
     * clears the queued statements and the pending text, but paramList is left as it is.
     */
    public void setRequestType(int requestType) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else {
            int type = requestType & 31;
            if(type > 4) {
                throw new ConnectorParamException(this.session, -5001, 2, "invalid type");
            } else {
                this.requestType = requestType;
                if(this.typeSet) {
                    if(this.statementsList != null && !this.statementsList.isEmpty()) {
                        this.resetSqlStatementsList();
                    }

                    this.sqlStatements = null;
                }

                this.typeSet = true;
            }
        }
    }

    public String getSqlStatements() {
        return this.sqlStatements;
    }

    public List<RdbStatement> getSqlStatementsList() {
        return this.statementsList;
    }

    /**
     * Called by the service after a successful send, so the same request can be reused without
     * resending.
     */
    public void resetSqlStatementsList() {
        this.statementsList.clear();
    }

    /**
     * Does not clear sqlStatements or paramList, so each call adds the same pending statement
     * again. Blank text is skipped, which keeps an unset request from queuing an empty statement.
     */
    public void addStatementWithParams() {
        if(!BasicStringTool.isEmptyString(this.sqlStatements)) {
            this.statementsList.add(new RdbStatement(this.sqlStatements, this.paramList, (List)null));
        }

    }

    /**
     * Example: set "A", add p1, then set "B". The list holds A with p1, B is pending with an empty
     * parameter list, and blank or null text raises -5001.
     */
    public void setSqlStatements(String sqlStatements) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if(sqlStatements != null && sqlStatements.trim().length() != 0) {
            this.addStatementWithParams();
            this.sqlStatements = sqlStatements;
            // A new list is made rather than clearing the old one, so the list given to the
            // flushed RdbStatement is not emptied here.
            if(!this.paramList.isEmpty()) {
                this.paramList = new ArrayList();
            }

        } else {
            throw new ConnectorParamException(this.session, -5001, 2, "empty statement");
        }
    }

    /**
     * No editability check: these are used by the service while the request runs.
     */
    public void setState(int state) {
        this.state = state;
    }

    public void setResult(RdbResult result) {
        this.result = result;
    }

    /**
     * Editability is checked first, so a non-editable request reports -5002 even when its type
     * would also be rejected. A null value adds a STRING-typed null, so the position of each
     * parameter is kept.
     */
    public void addParameterString(String value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            // A wrong type raises a ConnectorServiceException here, while the other checks raise
            // ConnectorParamException.
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.STRING);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setStringValue(value);
            }

            this.paramList.add(params);
        }
    }

    /**
     * Null is checked before unboxing, so a null Integer becomes a typed null instead of a
     * NullPointerException.
     */
    public void addParameterInteger(Integer value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.INTEGER);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setIntegerValue(value.intValue());
            }

            this.paramList.add(params);
        }
    }

    public void addParameterBoolean(Boolean value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.BOOLEAN);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setBooleanValue(value.booleanValue());
            }

            this.paramList.add(params);
        }
    }

    /**
     * As with the other boxed types, the byte is unboxed only after the null check.
     */
    public void addParameterByte(Byte value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.BYTE);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setByteValue(value.byteValue());
            }

            this.paramList.add(params);
        }
    }

    /**
     * Takes java.sql.Date, which is stored with the DATE type marker.
     */
    public void addParameterDate(Date value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.DATE);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setDateValue(value);
            }

            this.paramList.add(params);
        }
    }

    /**
     * Stores through setTimestampValue like addParameterTimestamp; the two differ only in the
     * DATETIME versus TIMESTAMP type marker.
     */
    public void addParameterDatetime(Timestamp value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.DATETIME);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setTimestampValue(value);
            }

            this.paramList.add(params);
        }
    }

    public void addParameterDouble(Double value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.DOUBLE);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setDoubleValue(value.doubleValue());
            }

            this.paramList.add(params);
        }
    }

    public void addParameterFloat(Float value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.FLOAT);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setFloatValue(value.floatValue());
            }

            this.paramList.add(params);
        }
    }

    public void addParameterLong(Long value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.LONG);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setLongValue(value.longValue());
            }

            this.paramList.add(params);
        }
    }

    /**
     * Uses the same string setter as addParameterString; only the NSTRING type marker differs.
     */
    public void addParameterNString(String value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.NSTRING);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setStringValue(value);
            }

            this.paramList.add(params);
        }
    }

    /**
     * Takes java.sql.Time and binds it with the TIME marker; like every adder, it appends in call
     * order, so parameters must be added in placeholder order.
     */
    public void addParameterTime(Time value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.TIME);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setTimeValue(value);
            }

            this.paramList.add(params);
        }
    }

    public void addParameterTimestamp(Timestamp value) {
        if(!this.isEditable()) {
            throw new ConnectorParamException(this.session, -5002, 1, (String)null);
        } else if((this.requestType & 31) != 3 && (this.requestType & 31) != 4) {
            throw new ConnectorServiceException(this.session, -3007, 3, "no prepared statememt type");
        } else {
            RdbDynaMentParam params = new RdbDynaMentParam();
            params.setType(RdbDynaMentParam.Type.TIMESTAMP);
            if(value == null) {
                params.setNull(true);
            } else {
                params.setTimestampValue(value);
            }

            this.paramList.add(params);
        }
    }
}
