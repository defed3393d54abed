/*
 * Converts task Status values to the String form stored by the persistence layer and back:
 * toExternalForm writes the constant name, and fromExternalForm looks up the upper-cased string
 * through EnumHelper.
 */
package com.weldero.deliveryserver.taskqueue.impl.db;

import com.weldero.deliveryserver.taskqueue.api.Status;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.versant.openaccess.core.jdo.externalizer.Externalizer;

/**
 * <p>
 * Stellt alle Methoden zur Verf&uuml;gung um die Statusdaten aus der Datenbank ein zu lesen.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class StatusExternalizer implements Externalizer {

    public Object fromExternalForm(Object persistenceManager, Object jdoObject) {
        Status result = EnumHelper.valueOf(Status.class, ((String) jdoObject).toUpperCase(), null);
        return result;
    }

    @SuppressWarnings("unchecked")
    public Class getExternalType() {
        return String.class;
    }

    public Object toExternalForm(Object persistenceManager, Object jdoObject) {
        Status status = (Status) jdoObject;
        // A null status is stored as the marker #null, not as a null value.
        String result = (status == null) ? "#null" : status.name();
        return result;
    }

}
