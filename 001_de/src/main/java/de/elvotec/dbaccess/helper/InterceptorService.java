package de.elvotec.dbaccess.helper;

/**
 * Adds the type specific interceptor layers to the chain of a DAO.
 */
public interface InterceptorService {

	/**
	 * @param base the DAO
	 * @param interceptorChain the chain built so far (its top)
	 * @return the new top of the chain
	 */
	DAOBase.InterceptorImpl addInterceptor(DAOBase base, DAOBase.InterceptorImpl interceptorChain);
}
