/*
 * Feeds a schema to SchemaParser, used as a SAX handler, and asks it for a sample element of a
 * named type.
 */
package de.elvotec.idea.ws.wsdlparser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.ws.wsdlparser.gen.ElementExample;

import java.io.StringReader;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * Builds sample elements from a parsed schema.
 */
class SchemaParserTest {

	/** an unprefixed type name lies in the default namespace, here the target namespace */
	@Test
	void unprefixedTypeIsFoundInTheDefaultNamespace() throws Exception {
		// The default xmlns and the target namespace are both urn:shop, so type="Item" names
		// {urn:shop}Item.
		String schema = "<schemas><xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns=\"urn:shop\" targetNamespace=\"urn:shop\">"
				+ "<xsd:complexType name=\"Item\"><xsd:sequence><xsd:element name=\"sku\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType>"
				+ "<xsd:complexType name=\"Order\"><xsd:sequence><xsd:element name=\"item\" type=\"Item\"/></xsd:sequence></xsd:complexType>"
				+ "</xsd:schema></schemas>";
		SchemaParser parser = new SchemaParser();
		// The parser collects the schema's types while the SAX parser walks the text.
		DOMHelper.newSAXParserFactory().newSAXParser().parse(new InputSource(new StringReader(schema)), parser);

		ElementExample order = parser.getElementExample(new QName("urn:shop", "order"), new QName("urn:shop", "Order"), null);
		// The first child of the order sample is the item element.
		ElementExample item = (ElementExample) order.getChilds().iterator().next();
		// Its one child, sku, shows that the type Item was resolved to its complex type.
		assertEquals(1, item.getChilds().size());
	}
}
