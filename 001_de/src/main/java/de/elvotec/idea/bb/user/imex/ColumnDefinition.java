/*
 * Describes how one CSV column maps onto a user. It holds a binding, a field type that selects a
 * user field or an attribute path, an optional rule, an on-error mode with a default value, and
 * attribute options such as action, separator, multi-valued and retain-existing. applyRule turns a
 * raw column value into a ParseResult with display labels, an OK flag, the resulting value and a
 * message. The rule's operation pipe is looked up on the first applyRule call and cached for later
 * calls.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.bb.operations.PipeOperation;
import de.elvotec.idea.bb.operations.PipeOperationContext;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 62900 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ColumnDefinition implements Serializable {

    private static final long serialVersionUID = -7281646177790364098L;

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    private String columnBinding;
    /**
     * Index into UserCSVImportUtils.FIELD_TYPES; applyRule names type 0 by userField, type 1 by
     * attributePath, and types 2 and 3 with an empty name.
     */
    private int fieldType;
    private String userField;
    private String attributeRule;
    /**
     * 0 means the defaultValue replaces a missing value or a failed rule; any other value leaves
     * the result value unset on failure, or null when the input was null and no pipe applies.
     */
    private int onError;
    private String defaultValue;

    private String attributePath;
    /**
     * Cached pipe for the rule; calledForPipe records that the lookup has run, so a null result is
     * not looked up again.
     */
    private OperationCallPipe operationCallPipe;

    private String columnValue;
    private boolean calledForPipe = false;

    private String attributeAction;
    private String attributeValueSeparator = null;

    private boolean attributeMultivalued = false;

    private boolean retainExistingValue = false;

    /**
     * @return Returns the columnBinding.
     */
    public String getColumnBinding() {
        return columnBinding;
    }

    /**
     * @param columnBinding The columnBinding to set.
     */
    public void setColumnBinding(String columnBinding) {
        this.columnBinding = columnBinding;
    }

    /**
     * @return Returns the fieldType.
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * @param fieldType The fieldType to set.
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * @return Returns the userField.
     */
    public String getUserField() {
        return userField;
    }

    /**
     * @param userField The userField to set.
     */
    public void setUserField(String userField) {
        this.userField = userField;
    }

    public String getAttributeRule() {
        return attributeRule;
    }

    public void setAttributeRule(String attributeRule) {
        this.attributeRule = attributeRule;
    }

    public int getOnError() {
        return onError;
    }

    public void setOnError(int onError) {
        this.onError = onError;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return Returns the attributePath.
     */
    public String getAttributePath() {
        return attributePath;
    }

    /**
     * @param attributePath The attributePath to set.
     */
    public void setAttributePath(String attributePath) {
        this.attributePath = attributePath;
    }

    public ParseResult applyRule(IoletSession session, String value) {
        ParseResult result = new ParseResult();
        CisResourceBundle defRsrc = session.getResourceBundle();
        // The field type must be a valid index into FIELD_TYPES, otherwise the array access
        // throws.
        result.setLocalizedType(defRsrc.get(UserCSVImportUtils.FIELD_TYPES[this.getFieldType()]));

        String name = this.getRuleName();
        if (name == null) {
            result.setRuleName(defRsrc.get("lblNone"));
        } else {
            result.setRuleName(UserCSVImportUtils.getRuleDisplayName(name));
        }

        if (this.columnBinding == null || this.columnBinding.trim().length() == 0) {
            result.setColumnBinding(defRsrc.get("lblNone"));
        } else {
            result.setColumnBinding(this.getColumnBinding());
        }

        // Field types outside 0 to 3 leave the name unset.
        switch (this.getFieldType()) {
            case 0:
                result.setName(this.getUserField());
                break;
            case 1:
                result.setName(this.getAttributePath());
                break;
            case 2:
                result.setName("");
                break;
            case 3:
                result.setName("");
                break;
            default:
                break;
        }

        // The lookup runs once per instance, even when it finds no pipe.
        if ((!calledForPipe && this.operationCallPipe == null)) {
            this.getOperationCallPipe(session);
        }

        if (this.operationCallPipe == null) {
            // Without a pipe the value passes straight through; only a null value fails, and with
            // onError 0 it is replaced by the default.
            result.setOK(value != null);
            if (value == null && this.onError == 0) {
                result.setValue(this.getDefaultValue());
                result.setMessage("Using Standard Value");
            } else {
                result.setValue(value);
            }
            return result;
        }

        InlineFunctionParser parser
                = InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session));

        // The pipe runs with a user-import caller context and an inline-function parser bound to
        // the session.
        PipeOperationContext operationContext = new PipeOperationContext(session, PipeOperationContext.CALLER_USER_IMPORT, parser);

        PipeOperation.Result opRes = null;
        try {
            opRes = operationCallPipe.execute(value, operationContext);
            // A canceled run overrides the pipe's result, and the message of the last operation
            // call is reported.
            if (operationContext.hasBeenCanceled()) {
                result.setOK(false);
                result.setMessage(operationContext.getLastOperationCallMessage().getMessage());
                if (this.onError == 0) {
                    result.setValue(this.getDefaultValue());
                }
                return result;
            }

            if (opRes.isValid()) {
                result.setOK(true);
                PipeOperation op = operationContext.getOperation();
                // When the context holds no operation, the original input is kept instead of the
                // value the pipe produced.
                if (op == null) {
                    result.setValue(value);
                } else {
                    result.setValue(op.convertValueToString(opRes.getValue(), operationContext));
                }
            } else {
                result.setOK(false);
                if (this.onError == 0) {
                    result.setValue(this.getDefaultValue());
                }
                result.setMessage(opRes.getInvalidValueMessage());
            }
        } catch (Throwable th) {
            // Any Throwable from the pipe, including errors, is logged and turned into a failed
            // result with its text as the message.
            logLogger.info("", th);
            result.setOK(false);
            if (this.onError == 0) {
                result.setValue(this.getDefaultValue());
            }
            result.setMessage(th.toString());
        }
        return result;
    }

    private void getOperationCallPipe(IoletSession session) {
        // A null rule name is passed to the lookup as it is.
        String ruleName = this.getRuleName();
        this.operationCallPipe = OperationCallPipe.getRuleByName(session, ruleName, null);
        this.calledForPipe = true;
    }

    private String getRuleName() {
        // Expects the form [group][rule]: the name starts two characters after the first ']'
        // (skipping the next '[') and ends at the last ']'. For "[A][Check]" the first ']' is at
        // index 2, so the name spans 4 to 9 and is "Check". An empty, blank or bracket-less rule
        // gives null.
        if (this.attributeRule == null || this.attributeRule.trim().length() == 0) {
            return null;
        }
        if (this.attributeRule.indexOf(']') == -1) {
            return null;
        }
        return this.attributeRule.substring(this.attributeRule.indexOf(']') + 2, this.attributeRule.lastIndexOf(']'));
    }

    public String getColumnValue() {
        return columnValue;
    }

    public void setColumnValue(String columnValue) {
        this.columnValue = columnValue;
    }

    public String getAttributeAction() {
        return attributeAction;
    }

    public void setAttributeAction(String attributeAction) {
        this.attributeAction = attributeAction;
    }

    /**
     * @return the attributeMultivalued
     */
    public boolean isAttributeMultivalued() {
        return attributeMultivalued;
    }

    /**
     * @param attributeMultivalued the attributeMultivalued to set
     */
    public void setAttributeMultivalued(boolean attributeMultivalued) {
        this.attributeMultivalued = attributeMultivalued;
    }

    public String getAttributeValueSeparator() {
        // Only the first character is used, so "; " gives ";"; null or empty gives null.
        if (attributeValueSeparator == null || attributeValueSeparator.length() == 0) {
            return null;
        }
        return attributeValueSeparator.substring(0, 1);
    }

    public void setAttributeValueSeparator(String attributeValueSeparator) {
        this.attributeValueSeparator = attributeValueSeparator;
    }

    public final boolean getRetainExistingValue() {
        return retainExistingValue;
    }

    public final boolean isRetainExistingValue() {
        // Returns the same flag as getRetainExistingValue.
        return this.retainExistingValue;
    }

    public final void setRetainExistingValue(boolean retainExistingValue) {
        this.retainExistingValue = retainExistingValue;
    }
}
