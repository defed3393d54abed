/*
 * Resolves URN strategies by URN type through the SingletonFactory lookup. init loads a properties
 * table that maps type keys to strategy class names. lookup then relies on getSingletonClass to
 * turn a key into a class, following '#' aliases between entries.
 */
package de.elvotec.idea.urn.impl;

import de.elvotec.cache.FetchException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.urn.api.URNStrategyFactory;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.util.SingletonFactory;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class URNStrategyFactoryImpl extends SingletonFactory<String, URNStrategy> implements URNStrategyFactory {
	private Properties keyToSingletonClassName;

	@Override
	public URNStrategy getURNStrategy(String nid, String type) {
		try {
			return lookup(type);
		} catch (FetchException ex) {
			// A failed lookup surfaces as InvalidURNException naming the type, so callers see a
			// single exception type.
			throw new InvalidURNException("unknown type '" + type + "'");
		}
	}

	@Override
	public URNStrategy getURNStrategy(URN urn) {
		return getURNStrategy(urn.getNid(), urn.getType());
	}

	@Override
	public void init(ServiceInitContext initcontext) {
		super.init(initcontext);
		keyToSingletonClassName = new Properties();
		// The resource name is relative, so it is resolved in this class's package.
		try (InputStream resourceAsStream = getClass().getResourceAsStream("URNStrategyFactory.properties")) {
			/* Load the properties for the strategy class per URN type */
			keyToSingletonClassName.load(resourceAsStream);
		} catch (IOException e) {
			// A read error is only printed. Entries loaded before it stay usable, and any other
			// key fails later as unknown.
			e.printStackTrace(Console.ignore);
		}
	}

	/*
	 * Allow simple, indirect (with "#") entries in the properties file.
	 */
	@Override
	protected Class<URNStrategy> getSingletonClass(String key) throws Exception {
		String singletonClassName = keyToSingletonClassName.getProperty(key);
		if (singletonClassName == null) {
			throw new IllegalArgumentException("unknown singleton class '" + key + "'");
		}
		Class<URNStrategy> singletonClass = null;
		// A value of the form '#other' reuses the entry for key 'other'. With a=#b and b=x.Y, key
		// a resolves to class x.Y. Chains recurse until they reach a plain class name or an
		// unknown key.
		if (singletonClassName.startsWith("#")) {
			key = singletonClassName.substring(1);
			singletonClass = getSingletonClass(key);
		} else {
			singletonClass = ReflectionHelper.forName("URNStrategyFactory.getSingletonClass", singletonClassName);
		}
		return singletonClass;
	}
}
