/*
 * Selects which extra interceptor to put in front of a DAO's interceptor chain, based on its DAO
 * class id. Ids 18, 68, 41, 78 and 74 go to the matching Utils class, which casts the DAO to its
 * implementation type. Any other id returns the chain unchanged.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.InterceptorService;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.attr.AttributeValueImpl;
import de.elvotec.dbaccess.xmaps.content.XmlContentDataImpl;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroupImpl;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class InterceptorServiceImpl implements InterceptorService {
    
    @Override
    public DAOBase.InterceptorImpl addInterceptor(DAOBase base, DAOBase.InterceptorImpl interceptorChain) {
        DAOBase.InterceptorImpl result = interceptorChain;
        
        // dispatch on the DAO class id
        switch (base.getDAOClassId()) {
            case 18:
                // Each branch passes the original chain to its Utils class and uses what comes
                // back as the result.
                result = AttributeValueUtils.addInterceptor((AttributeValueImpl) base, interceptorChain);
                break;
            case 68:
                result = XmlContentDataUtils.addInterceptor((XmlContentDataImpl)base, interceptorChain);
                break;
            case 41:
                result = ContentGroupUtils.addInterceptor((ContentGroupImpl)base, interceptorChain);
                break;
            case 78: // ObjectFieldAttributeImpl is an attribute of the content's tree as well
            case 74:
                result = AttributeUtils.addInterceptor((AttributeImpl)base, interceptorChain);
                break;
            // An unknown id adds nothing and returns interceptorChain as it was passed in.
            default :
                break;
        }
        
        return result;
    }
}
