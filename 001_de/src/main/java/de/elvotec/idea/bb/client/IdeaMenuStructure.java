/*
 * Loads the menu registry from a bundled properties resource into a fresh Attributes set and
 * exposes it through static getters. init must run first: until then both getters return null, and
 * each later successful call replaces both with a new set.
 */
package de.elvotec.idea.bb.client;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.attr.AttributesParameterHandler;
import de.elvotec.idea.bb.db.maintenance.MaintenanceUtils;
import de.elvotec.idea.bb.db.maintenance.SortedProperties;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class contains the registry for menu structure
 */
@RevisionInfo(revision = "$Revision: 65082 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IdeaMenuStructure {
	/*
	 * Logging
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

	public static final String CIS_MAINMENU = "cis.menu";

	private static Attributes attributes;

	private static ParameterHandler ph;

	/**
	 * Static members only; the class is never instantiated.
	 */
	private IdeaMenuStructure() {
	}

	public static void init() {
		try (InputStream fis = IdeaMenuStructure.class
				.getResourceAsStream("/META-INF/resources/idearesc/iproperties/idea.menu.properties")) {
			Properties props = new SortedProperties();
			props.load(fis);
			// The Attributes and handler are assigned only after load succeeds, so an IOException
			// keeps whatever an earlier init stored.
			attributes = BAO.Attributes().newAttributes();
			// The handler is built over the new Attributes with the REGISTRY source, and the
			// loaded properties are then inserted through it.
			ph = new AttributesParameterHandler(attributes, AttributeConstants.Source.REGISTRY);
			MaintenanceUtils.insertAttributes(ph, props, null);
		} catch (IOException ex) {
			logger.critical("", ex);
		}
	}

	/**
	 * @return the menu attributes
	 * @deprecated To better read the registry use {@link #getParameterHandler()}.
	 */
	@Deprecated
	public static Attributes getAttributes() {
		return attributes;
	}

	public static ParameterHandler getParameterHandler() {
		return ph;
	}
}
