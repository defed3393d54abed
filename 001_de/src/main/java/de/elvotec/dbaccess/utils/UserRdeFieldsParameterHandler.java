/*
 * Parameter handler for a user that exposes the user's bean properties as parameters whose keys
 * start with "rde-fields.". For such keys the prefix is removed and the rest is read from or
 * written to the property of that name through a BeanMap wrapped around the user. All other keys
 * are passed to the UserParameterHandler base class. Reads and writes are logged at debug level,
 * tagged with the given logger prefix.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.IdeaException;
import de.elvotec.idea.bb.user.UserParameterHandler;
import de.elvotec.logging.api.Logger;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.commons.beanutils.BeanMap;

@RevisionInfo(revision = "$Revision: 64184 $", name = "")
public class UserRdeFieldsParameterHandler extends UserParameterHandler {

    private static final long serialVersionUID = 7547785896736303740L;
    /**
     * Property view over the same user given to the base class, so writes through it change that
     * user.
     */
    private final BeanMap userMap;
    private final String loggerPrefix;
    private final Logger logger;

    public UserRdeFieldsParameterHandler(final User user, final Logger logger, final String loggerPrefix) {
        super(user);
        this.userMap = new BeanMap(user);
        this.logger =  logger;
        this.loggerPrefix = loggerPrefix;
    }

    @Override
    public String[] setParameter(String key, final String[] values) {
        String[] result = null;
        logger.debug("context:{} key:{} values:{}", loggerPrefix, key, values == null ? "null" : Arrays.asList(values));
        // For prefixed keys, "rde-fields.x" writes property x, and the method returns null instead
        // of any previous values.
        if (key.startsWith("rde-fields.")) {
            try {
                key = key.substring("rde-fields.".length());
                // Only the first value is stored; a null or empty array stores null.
                final String value = values == null || values.length == 0 ? null : values[0];
                this.userMap.put(key, value);
            } catch (final Exception ex) {
                logger.error("cannot set value for parameter - context:{} key:{} values:{}", loggerPrefix, key, (values == null ? "null" : Arrays.asList(values)));
                logger.debug("", ex);
                // The exception message uses "*****" in place of the values, although the error
                // log line just above includes them.
                throw new IdeaException("UserUtilSetValueError", MessageFormat.format("cannot set value for parameter - context:{0} key:{1} values:{2} error:{3}", loggerPrefix, key, "*****", ex));
            }
        } else {
            result = super.setParameter(key, values);
        }
        return result;
    }

    @Override
    public String[] getParameterValuesDecrypted(final String key) {
        return getParameterValues(key, true);
    }

    @Override
    public String[] getParameterValues(final String key) {
        return getParameterValues(key, false);
    }

    /**
     * Shared by the plain and decrypted lookups; the decrypted flag only matters for keys without
     * the prefix.
     */
    private String[] getParameterValues(String key, final boolean decrypted) {
        String[] result = null;
        if (key.startsWith("rde-fields.")) {
            key = key.substring("rde-fields.".length());
            final Object value = this.userMap.get(key);
            // A missing or null property gives null; any other value is returned as a one-element
            // array of its toString text.
            if (value != null) {
                result = new String[] { value.toString() };
            }
        } else {
            if (decrypted) {
                result = super.getParameterValuesDecrypted(key);
            } else {
                result = super.getParameterValues(key);
            }
        }
        // For prefixed keys, the key logged here is the property name without the prefix.
        logger.debug("context:{} key:{} values:{}", loggerPrefix, key, result);
        return result;
    }

}
