/*
 * Holds an iolet's answer: one main value, named parameters and cache-dependency data collected in
 * a lazily created DocumentRequestProtocol. Dependencies and conditions from the COA cache API are
 * turned into protocol entries, and expression conditions go into one shared
 * ExpressionAttributeDependency that is registered with the protocol once. Protocols from
 * connector results or nested responses are merged into this one through
 * transferCacheDependencies.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.CoaException;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.cache.CoaCacheEntryCondition;
import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.connector.ConnectorResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryConditionImpl;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryDependencyImpl;
import de.elvotec.idea.apiutil.common.connector.DRPHolder;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocolFactory;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

@ReflectionMarker(caller = "OpenApiBinding.newInstance")
@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class IoletResponseImpl implements IoletResponse, Serializable, DRPHolder {

    private static final long serialVersionUID = 2475798993953676744L;

    private static Logger frameworkLogger = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    private Serializable value;
    private Map<String, Serializable> params;
    private DocumentRequestProtocol drp;
    /**
     * Created on the first type-1 cache condition and reused for every later one, so the protocol
     * holds only one registration of it.
     */
    private ExpressionAttributeDependency attributeDependency;
    
    public IoletResponseImpl(Serializable aValue) {
        setValue(aValue);
        params = new HashMap<String, Serializable>();
        attributeDependency = null;
        drp = null;
     }

    public IoletResponseImpl() {
        this(null);
    }

    @Override
    public void setValue(Serializable aValue) {
        value = aValue;
        // Exceptions are allowed as values; they are only logged at trace level here, and
        // IoletUtils.isException tests for them.
        if (value instanceof Exception) {
            
            if (frameworkLogger.isTraceEnabled()) {
                frameworkLogger.trace("IoletResponseImpl exception", (Exception)value);
            }
        }
    }

    @Override
    public <T extends Serializable> T getValue() {
        return ReflectionHelper.cast(value);
    }

    @Override
    public void setParameter(String aName, Serializable aParam) {
        // Null names or values are dropped without error, so getParameter returns null both for
        // missing and for never-stored entries.
        if (aName == null || aParam == null) {
            return;
        }

        params.put(aName, aParam);
    }

    @Override
    public <T extends Serializable> T getParameter(String aName) {
        if (aName == null) {
            return null;
        }
        
        T result = ReflectionHelper.cast(params.get(aName));
        return result;
    }

    public boolean hasValue() {
        return (value != null);
    }

    public DocumentRequestProtocol getDocumentRequestProtocol() {
        return drp;
    }

    @Override
    public void setDocumentRequestProtocol(DocumentRequestProtocol aDRP) {
        drp = aDRP;
    }
    
    /**
     * Returns the document request protocol of this response. If there is none yet,
     * a new one is created and kept.
     * 
     * @param owner owner handed to a newly created protocol
     * @return Document request protocol object
     */
    @Override
    public DocumentRequestProtocol forceDocumentRequestProtocol(Object owner) {
        if (drp == null) {
            drp = DocumentRequestProtocolFactory.newInstance(owner);
        }

        return drp;
    }
    
    
    public Enumeration<String> getParameterKeysEnumeration() {
        // Enumerates a copy of the keys, so callers may change the parameters while enumerating.
        return Collections.enumeration(new HashSet<String>(params.keySet()));
    }

    public Map<String, Serializable> getParameterTable() {
        // Returns the live map, not a copy, so changes made by the caller change this response.
        return params;
    }

    public void addCoaCacheEntryDependency(CoaCacheEntryDependency coaDependency) {
        // The cast requires the dependency to be a CoaCacheEntryDependencyImpl. Type 1 records a
        // project and content name, type 2 records the key under the "#name#" pseudo project, and
        // any other type throws UnsupportedOperationException.
        CoaCacheEntryDependencyImpl dependency = (CoaCacheEntryDependencyImpl) coaDependency; 
        switch (dependency.getType()) {
        case 1:
            forceDocumentRequestProtocol(null).addIncludedContentXML(dependency.getProject(), dependency.getContentName(), null);
            break;
        case 2:
            forceDocumentRequestProtocol(null).addIncludedContentXML("#name#", dependency.getKey(), null);
            break;
        default:
            throw new UnsupportedOperationException("can not add dependency of the given type");
        }
    }

    public void addCoaCacheEntryCondition(CoaCacheEntryCondition coaCondition) {
        CoaCacheEntryConditionImpl condition = (CoaCacheEntryConditionImpl) coaCondition;
        switch (coaCondition.getType()) {
        case 1:
            if (this.attributeDependency == null) {
                this.attributeDependency = new ExpressionAttributeDependency();
                // Registered under an empty name only when first created; later expressions are
                // added to the same object and so reach the protocol without another registration.
                forceDocumentRequestProtocol(null).addAttributeDependency(this.attributeDependency, "");
            }
            ConstraintsEvaluationContextImpl context = new ConstraintsEvaluationContextImpl();
            
            // The expression is compiled, or taken from the cache, through the
            // ConstraintExpressionCache singleton, and parse problems come back as the context's
            // error message, which is turned into a CoaException before anything is added.
            ConstraintExpressionCache cache = Startup.getDiscoverSingleton().get(ConstraintExpressionCache.class);
            Expression expression = cache.fetch(condition.getExpression(), context);
            if (context.getErrorMessage() != null) {
                throw new CoaException("CoaCacheCondition.parse:" + context.getErrorMessage());
            }
            this.attributeDependency.addExpression(expression);
            break;
        default:
            throw new UnsupportedOperationException("can not add condition of the given type");
        }
    }

    public AttributeDependency getAttributeDependency() {
        return attributeDependency;
    }

    public void transferCacheDependencies(ConnectorResult connectorResult) {
        transferDocumentRequestProtocoll((DRPHolder) connectorResult);
    }

    public void transferCacheDependencies(IoletResponse ioletResponse) {
        // Skips itself, so a response never merges its own protocol into itself.
        if (ioletResponse != this) {
            transferDocumentRequestProtocoll((DRPHolder) ioletResponse);
        }
    }

    private void transferDocumentRequestProtocoll(DRPHolder drpHolder) {
        // Only a source that has a protocol causes one to be created here, so transferring from an
        // empty holder leaves drp null.
        if (drpHolder.getDocumentRequestProtocol() != null) {
            forceDocumentRequestProtocol(null).mergeDocumentRequestProtocol(drpHolder.getDocumentRequestProtocol());
        }
    }
    
    @Override
    public String toString() {
        return "IoletResponseImpl{" + "value=" + value + ", params=" + params + ", drp=" + drp + ", attributeDependency=" + attributeDependency + '}';
    }
    
}
