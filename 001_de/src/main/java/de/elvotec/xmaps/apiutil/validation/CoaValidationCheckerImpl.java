package de.elvotec.xmaps.apiutil.validation;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationChecker;
import de.elvotec.api.validation.CoaValidationConstants;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationService;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;

import java.util.ArrayList;
import java.util.List;

@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class CoaValidationCheckerImpl implements CoaValidationChecker {
    private List<CoaValidationService> validationServices = new ArrayList<CoaValidationService>();

    /**
     * Add validation service object to list of validators.
     *
     * @param service CoaValidationService service to be validated
     */
    public void addValidationService(CoaValidationService service) {
        validationServices.add(service);
    }

    /**
     * Check all validation services listed in checker.
     *
     * @return CoaValidationResult Returns service results for all services.
     */
    public CoaValidationResult check(CoaSession session) {

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {"CoaValidationCheckerImpl.check"});
        // Starts as NOT_CHECKED with an empty list; with no services that is the returned result.
        CoaValidationResultImpl result = new CoaValidationResultImpl(CoaValidationConstants.ValidationResultType.NOT_CHECKED, new ArrayList<CoaValidationServiceResult>());

        for (CoaValidationService service : validationServices) {
            ResponseTimeTransaction serviceRtt = ResponseTimer.beginTransaction(new Object[] {
                    "CoaValidationCheckerImpl.check",
                    service.getName()
            });

            preCheck(service);

            // Each service's condition decides whether it runs; skipped services still add an INFO
            // entry.
            if (service.checkCondition()) {
                CoaValidationResult serviceResult = checkService(session, service);

                // collect service results
                result.getServiceResults().addAll(serviceResult.getServiceResults());

                // set new top-level-result only if service was the first result or no service
                // before yielded "REJECT"
                switch (serviceResult.getResultType()) {
                    case ACCEPTED:
                        // REJECTED is sticky: once any service rejects, a later ACCEPTED cannot
                        // override it. E.g. ACCEPTED, REJECTED, ACCEPTED gives REJECTED.
                        if (result.getResultType() != CoaValidationConstants.ValidationResultType.REJECTED) {
                            result.setValidationResultType(serviceResult.getResultType());
                        }
                        break;

                    case REJECTED:
                        result.setValidationResultType(CoaValidationConstants.ValidationResultType.REJECTED);
                        break;

                    // Other result types from a service leave the overall type unchanged.
                    default:
                        // do nothing
                        break;
                }
            } else
            {
                // CONDITION_FAILURE is only set while nothing has been decided yet; a later
                // ACCEPTED or REJECTED replaces it.
                if ( result.getResultType() == CoaValidationConstants.ValidationResultType.NOT_CHECKED ) {
                    result.setValidationResultType(CoaValidationConstants.ValidationResultType.CONDITION_FAILURE);
                }
                result.getServiceResults().add(new CoaValidationServiceResult(service.getType(),
                                                                              CoaValidationServiceResult.Level.INFO, "",
                                                                              0, 0,
                                                                              "service:"+service.getName()+":"+service.getType()+" not checked",
                                                                              null));
            }

            postCheck(service);

            // If checkService or a hook throws, this and the outer endTransaction are skipped.
            ResponseTimer.endTransaction(serviceRtt);
        }

        ResponseTimer.endTransaction(rtt);
        return result;
    }

    /**
     *
     * Checks validation service.
     *
     * This will be invoked by check() if checkCondition() yielded true.
     *
     * @param session CoaSession An open session is needed for custom service implementations
     * @param service CoaValidationService Service to be checked
     * @return CoaValidationResult Returns service result
     */
    protected CoaValidationResult checkService(CoaSession session, CoaValidationService service)
    {
        // Default delegates to the service itself; overrides can wrap or replace the check.
        return service.check(session);
    }

    /**
     * Hook to be invoked before a service will be checked.
     *
     * @param service
     */
    protected void preCheck(CoaValidationService service) { }

    /**
     * Hook to be invoked after a service has been checked.
     *
     * @param service
     */
    protected void postCheck(CoaValidationService service) { }
}
