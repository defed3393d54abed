package com.weldero.deliveryserver.searchservice.base;

/**
 * The password property of a search server configuration; stored encrypted.
 */
public interface SearchserverPassword {

    /**
     * @return the password in clear text
     */
    String getDecryptedPassword();
}
