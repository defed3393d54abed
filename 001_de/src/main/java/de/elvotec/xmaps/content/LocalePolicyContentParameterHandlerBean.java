package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Interface to simulate an addtional read-only field into the jsp-tag 
 * 
 * <pre>
 * Property=&quot;locale&quot; PropName=&quot;Locale&quot; Editable=&quot;false&quot; Flag=&quot;ReadOnly&quot;</pre>
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LocalePolicyContentParameterHandlerBean extends ContentParameterHandlerBean {

    /**
     * Returns the key of the parameterhandlerfactory
     *
     * @return key
     */
    String getKey();

}
