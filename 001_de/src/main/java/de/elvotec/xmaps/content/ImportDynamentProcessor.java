package de.elvotec.xmaps.content;

import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the text of a content being imported and separates the import instructions
 * (elements "rde-rd:import") from the content itself: {@link #getDocument()} gives the whole
 * document, {@link #getFilteredContent()} the text of the content without the instructions.
 */
public class ImportDynamentProcessor {

    /** The element that holds the import instructions of a content. */
    private static final String IMPORT_ELEMENT = "rde-rd:import";

    private Document document;
    private String filteredContent;

    /**
     * Parses the text of a content.
     *
     * @param text the text of the content
     */
    public void parse(String text) {
        // The parsed document keeps its instructions; they are removed from a deep clone only, so
        // getDocument still shows them.
        document = XmlDocumentStringHandler.createDocument(text);
        Document filtered = (Document) document.cloneNode(true);
        NodeList imports = filtered.getElementsByTagName(IMPORT_ELEMENT);
        // The node list is live, so removing while walking forward would skip elements; walking
        // backwards keeps the indices valid. Only elements whose tag name is exactly
        // "rde-rd:import" match.
        for (int i = imports.getLength() - 1; i >= 0; i--) {
            Element element = (Element) imports.item(i);
            element.getParentNode().removeChild(element);
        }
        // Both fields are replaced on each parse.
        filteredContent = toText(filtered);
    }

    /**
     * @return the document of the last text parsed, with its import instructions
     */
    public Document getDocument() {
        return document;
    }

    /**
     * @return the text of the content last parsed, without its import instructions
     */
    public String getFilteredContent() {
        return filteredContent;
    }

    private static String toText(Document doc) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Without the declaration the filtered text holds only the content itself.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("cannot write the content as text", e);
        }
    }
}
