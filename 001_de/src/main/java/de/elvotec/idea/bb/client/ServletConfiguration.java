/*
 * Adapts a servlet context to the service configuration API. Properties are looked up in context
 * attributes first, then servlet init parameters, then system properties.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.util.discovery.AbstractServiceConfiguration;

import javax.servlet.ServletContext;

import org.apache.commons.collections.iterators.EnumerationIterator;

@RevisionInfo(revision = "$Revision: 62856 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ServletConfiguration extends AbstractServiceConfiguration {
	private ServletContext context;

	public ServletConfiguration(ServletContext context) {
		this.context = context;
	}

	@Override
	public String getProperty(String key, String defaultValue) {
		// Because context attributes are checked first, an attribute overrides an init parameter
		// with the same key, which in turn overrides a system property.
		Object object = context.getAttribute(key);

		if(object == null) {
			object = context.getInitParameter(key);
		}
		if(object == null) {
			object = System.getProperties().getProperty(key);
		}

		String result = null;
		if(object != null) {
			result = object.toString();
		}

		// The default is returned only when none of the three sources yields a value.
		if(result == null) {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Lists only context attribute names, not init parameter or system property names, even though
	 * getProperty also reads those.
	 */
	public IteratorWrapper<String> propertyNames() {
		return new IteratorWrapper<String>(new EnumerationIterator(context.getAttributeNames()));
	}

}
