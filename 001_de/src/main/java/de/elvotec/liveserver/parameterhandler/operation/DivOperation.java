/*
 * Records an integer division between two other parameters and, when replayed on a handler, stores
 * the quotient as a string under its own key.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class DivOperation extends AbstractOperation {

    private String divident;
    private String divisor;


    public DivOperation(String key, String divident, String divisor) {
        super(key, 0);
        this.divident = divident;
        this.divisor = divisor;
    }

    @Override
    public OperationType getType() {
        return OperationType.DIV;
    }

    public void execute(ParameterHandler handler) {
        // Defaults of 0 for the dividend and 1 for the divisor are passed to toInt.
        Integer valueOne = BasicStringTool.toInt(handler.getParameter(divident), 0);
        Integer valueTwo = BasicStringTool.toInt(handler.getParameter(divisor), 1);
        // Integer division truncates toward zero, e.g. 7 and 2 give "3" and -7 and 2 give "-3". A
        // divisor that parses to 0 throws ArithmeticException.
        handler.setParameter(getKey(), Integer.toString(valueOne / valueTwo));

    }

    public String toString() {
        return super.toString() + ":" + divident + "/" + divisor;
    }

    public String getTypeName() {
        return "div";
    }
}
