/*
 * Mutable holder for an overall validation verdict and the list of per-service results behind it.
 * The list is kept by reference, not copied, and getServiceResults returns that same list.
 * CoaValidationCheckerImpl.check relies on this: it appends service results to the list directly
 * and updates the verdict through setValidationResultType.
 */
package de.elvotec.xmaps.apiutil.validation;

import de.elvotec.api.validation.CoaValidationConstants;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CoaValidationResultImpl implements CoaValidationResult {
    private CoaValidationConstants.ValidationResultType   validationResultType;
    private List<CoaValidationServiceResult> serviceResults;

    /**
     * Neither argument is checked; passing a null list makes getServiceResults return null.
     */
    public CoaValidationResultImpl(CoaValidationConstants.ValidationResultType validationResultType, List<CoaValidationServiceResult> serviceResults) {
        this.validationResultType = validationResultType;
        this.serviceResults = serviceResults;
    }

    public CoaValidationConstants.ValidationResultType getResultType() {
        return validationResultType;
    }

    public List<CoaValidationServiceResult> getServiceResults() {
        return serviceResults;
    }

    public void setServiceResults(List<CoaValidationServiceResult> serviceResults) {
        this.serviceResults = serviceResults;
    }

    public void setValidationResultType(CoaValidationConstants.ValidationResultType validationResultType) {
        this.validationResultType = validationResultType;
    }
}
