package de.elvotec.idea.bb.weblet.support.mvc.param;

import java.io.Serializable;

/**
 * A value of a {@link SimpleParameterModel}: it carries the name it is stored under in the model
 * (set by the view before the parameter is drawn) and tells whether its current value passed the
 * checks of the dialog.
 */
public interface SimpleParameterObject extends Serializable {

    /** @return the name of the parameter */
    String getName();

    /** Sets the name of the parameter, the key it has in the model. */
    void setName(String name);

    /** @return false if the value entered last failed the checks of the dialog */
    boolean isValid();
}
