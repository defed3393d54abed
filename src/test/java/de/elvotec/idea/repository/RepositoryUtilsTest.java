/*
 * Checks how RepositoryUtils reads values from a connector attribute tree that is built in memory
 * with BAO.Attribute(), with no program started. The value getters fall back to the given default
 * when the child is empty or absent, and the int getter also does so when the text is not a
 * number. Template lookup checks aliases under seRLSTemplates before seLivelinkQueries and returns
 * null when no child carries the alias.
 */
package de.elvotec.idea.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import org.junit.jupiter.api.Test;

/**
 * The connector data of a repository connector as the repository and Livelink dynaments read it:
 * empty values count as missing, and a template alias is looked up among the templates before the
 * Livelink queries.
 */
class RepositoryUtilsTest {

	@Test
	void emptyOrUnparsableConnectorValueGivesTheDefault() {
		// forceAttributePath builds each dotted path under the new connector, so a test can lay
		// out exactly the children it needs.
		Attribute connector = BAO.Attribute().newAttribute("junitrepo");
		BAO.Attribute().forceAttributePath(connector, "login").setValue("");
		BAO.Attribute().forceAttributePath(connector, "maxhits").setValue("many");
		BAO.Attribute().forceAttributePath(connector, "chunksize").setValue("12");

		assertEquals("guest", RepositoryUtils.getConnectorValue(connector, "login", "guest"));
		assertEquals("guest", RepositoryUtils.getConnectorValue(connector, "nosuchvalue", "guest"));
		// "many" does not parse as an int, so the default 50 comes back, while the parsable "12"
		// wins over its default.
		assertEquals(50, RepositoryUtils.getConnectorValueAsInt(connector, "maxhits", 50));
		assertEquals(12, RepositoryUtils.getConnectorValueAsInt(connector, "chunksize", 50));
	}

	@Test
	void templateAliasIsFoundAmongTheTemplatesBeforeTheLivelinkQueries() {
		Attribute connector = BAO.Attribute().newAttribute("junitrepo");
		BAO.Attribute().forceAttributePath(connector, "seRLSTemplates.t1.seTmpl_alias").setValue("search");
		BAO.Attribute().forceAttributePath(connector, "seLivelinkQueries.q1.seTmpl_alias").setValue("search");
		BAO.Attribute().forceAttributePath(connector, "seLivelinkQueries.q2.seTmpl_alias").setValue("recent");

		// "search" is the alias of both t1 and q1, and t1 comes back with the seRLSTemplates child
		// as its parent, so the template list is searched first.
		Attribute template = RepositoryUtils.getConnectorTemplateAttribute(connector, "search");
		assertEquals("t1", template.getName());
		assertSame(BAO.Attribute().getChildByNameNoEx(connector, "seRLSTemplates"), template.getParent());
		assertEquals("q2", RepositoryUtils.getConnectorTemplateAttribute(connector, "recent").getName());
		assertNull(RepositoryUtils.getConnectorTemplateAttribute(connector, "nosuchtemplate"));
	}
}
