package de.elvotec.util.discovery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an MBean type or attribute getter whose value is shown to the outside (e.g. through the
 * service parameter handler); other elements are shown only when
 * {@link ServiceMBeanServerImpl#showAllMBeans} is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PublicElement {
}
