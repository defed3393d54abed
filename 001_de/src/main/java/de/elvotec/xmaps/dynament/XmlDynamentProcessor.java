/*
 * Expands dynament elements in a DOM tree by walking it depth-first: `process` looks each element
 * up in the factory that `config` sets, and otherwise recurses through `processChildren`. Each
 * dynament runs between a push and a pop of its element on the context. It gets its own document
 * request protocol, which is merged back into the enclosing one afterwards. In debug mode a
 * shallow copy of every dynament is nested under its parent's copy in the debug document. A
 * process mode stored on the context is checked after each node: it stops sibling iteration and
 * can replace a matching element or the document root.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.dynament.support.XmlDynamentFactory;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlDynamentProcessor
{
	/**
	 * Set only by `config`; `process` dereferences it for every element node, so `config` must run
	 * first.
	 */
	private static XmlDynamentFactory dynamentFactory;

	private XmlDynamentProcessor()
	{

	}

	public static void config(ServiceConfigContext context)
	{
		dynamentFactory = context.getService(XmlDynamentFactory.class);
	}

	/**
	 * Called recursively during document processing.
	 * Walks the dom and checks the element if it is a certain dynament (ElementNode).
	 * If a dynament is found it is processed, otherwise a normal processChildren is executed
	 */
	public static void process(XmlProcessingContext context, Node node)
	{
		// Text, document and other non-element nodes are never looked up as dynaments; they only
		// recurse into their children.
		if (node.getNodeType() == Node.ELEMENT_NODE)
		{
			XmlDynaMent dynament = dynamentFactory.getDynament(node);
			if (dynament != null)
			{
				// *** START EXECUTE DYNAMENT ***
				DynamentProcessingInformation superDynamentProcessingInformation = context.pushDynamentElement((Element) node);

				if (context.getDebugProcessInformation() != null) // copy node to debug document
				{
					Element contentElement = context.getDebugProcessInformation();
					// The import is shallow, so only the element and its attributes are copied;
					// copies of nested dynaments are appended under this copy later.
					Element debugElement = (Element) context.forceDocumentRequestProtocol().getDebugDocument().importNode(node, false); // copy node to debug document
					context.getDynamentProcessingInformation().setDebugElement(debugElement);	// store the copied element in the new DocumentProcessingInfo as debugElement
					context.forceDocumentRequestProtocol().setCurrentDebugElement(debugElement);	// store the copied element temporary as current one

					if (superDynamentProcessingInformation != null
							&& superDynamentProcessingInformation.getDebugElement() != null)
					{
						superDynamentProcessingInformation.getDebugElement().appendChild(debugElement); // append debug element to the parents one
					}
					else
					{
						contentElement.appendChild(debugElement); // store the copied element permanent under the content element
					}
					context.getDynamentProcessingInformation().debugPreProcess(context, (Element) node);
				}

				// Counted on the enclosing protocol, before it is swapped out below.
				context.forceDocumentRequestProtocol().incDynamentCount();	// increase the dynament count of the current document

				DocumentRequestProtocol previousDrp = context.getDocumentRequestProtocol();
				// Clearing the protocol lets the dynament record into a separate one, which the
				// finally block merges into `previousDrp`.
				context.setDocumentRequestProtocol(null);
				if (context.getDebugProcessInformation() != null)
				{
					context.forceDocumentRequestProtocol().setDebugDocument(previousDrp.getDebugDocument());   // new drp takes the debug document of the original drp
				}
				try
				{
					dynament.process(context);
				}
				finally
				{
					// Runs even when the dynament throws, so the original protocol is always
					// restored and receives whatever the dynament recorded.
					DocumentRequestProtocol dynamentDrp = context.getDocumentRequestProtocol();
					if (dynamentDrp != null)
					{
						previousDrp.mergeDocumentRequestProtocol(dynamentDrp);
					}
					context.setDocumentRequestProtocol(previousDrp);
				}

				// A debug element exists only if the debug branch above ran for this dynament.
				if (context.getDynamentProcessingInformation().getDebugElement() != null) // reset current debug element
				{
					context.getDynamentProcessingInformation().debugPostProcess((Element) node);

					if (superDynamentProcessingInformation != null
							&& superDynamentProcessingInformation.getDebugElement() != null)
					{
						// Makes the parent dynament's copy current again, so later siblings are
						// debugged under it.
						context.getDocumentRequestProtocol().setCurrentDebugElement(superDynamentProcessingInformation.getDebugElement());
					}
					else
					{
						context.getDocumentRequestProtocol().setCurrentDebugElement(null);
					}
				}

				// Must follow `debugPostProcess`, which still reads this dynament's information
				// from the context.
				context.popDynamentElement();
			}
			else
			{
				processChildren(context, node);
			}
		}
		else
		{
			processChildren(context, node);
		}

		// *** UPDATE THE [ProcessMode] ***
		if (context.getProcessMode() != null)
		{
			switch (node.getNodeType())
			{
				case Node.ELEMENT_NODE:
					switch (context.getProcessModeIndex())
					{
						case 1:
							Element element = (Element) node;
							if (XmlDynamentHelper.isProcessModeIdEqualsRdeId(context, element))
							{
								Element processModeElement = context.getProcessModeElement();
								if (processModeElement.getOwnerDocument() != element.getOwnerDocument())
								{
									// The replacement must belong to the target's document before
									// it can be inserted there.
									processModeElement = (Element) element.getOwnerDocument().importNode(processModeElement, true);
								}
								// For "notag" only the children of the mode element replace the
								// target, with no wrapper element.
								if ("notag".equals(context.getProcessModeElement().getNodeName()))
								{
									XmlDynamentHelper.replace(element, processModeElement.getChildNodes());
								}
								else
								{
									XmlDynamentHelper.replace(element, processModeElement);
								}
								context.setProcessMode(null);
								context.setProcessModeElement(null);
								context.setProcessModeId(null);
							}
							break;
						case 2:
							// This index only clears the mode once the matching element is
							// reached; `processChildren` then removes that element's later
							// siblings.
							if (XmlDynamentHelper.isProcessModeIdEqualsRdeId(context, (Element) node))
							{
								context.setProcessMode(null);
								context.setProcessModeElement(null);
								context.setProcessModeId(null);
							}
							break;
					}
					break;
				case Node.DOCUMENT_NODE:
					switch (context.getProcessModeIndex())
					{
						// The empty statement falls through to case 0, so indices 0 and 1 both
						// replace the document element with a deep copy of the mode element.
						case 1:
							;
						case 0:
							Document document = (Document) node;
							document.replaceChild(document.importNode(context.getProcessModeElement(), true), document.getDocumentElement());
							DOMHelper.addRdeNamespaces(document.getDocumentElement());
					}
					break;
			}
		}
	}

	/**
	 * Helper for recursive processing
	 */
	public static void processChildren(XmlProcessingContext context, Node element)
	{
		// A value of -1 means no trailing siblings are deleted.
		int deleteChildrenIndex = -1;
		List<Node> children = DOMHelper.getList(element.getChildNodes());
		// Stops as soon as a process mode is set, skipping the remaining siblings.
		for (int i = 0; context.getProcessMode() == null && i < children.size(); i++)
		{
			process(context, children.get(i));
			if (context.getProcessModeIndex() == 3
					|| context.getProcessModeIndex() == 2)
			{
				// For example, if index 2 is reported after child 1 of children a, b, c, this
				// becomes 2 and c is removed.
				deleteChildrenIndex = i + 1;
			}
		}

		if (deleteChildrenIndex > -1)
		{
			for (int i = deleteChildrenIndex; i < children.size(); i++)
			{
				XmlDynamentHelper.removeNodeFromParent(children.get(i));

			}
		}
	}
}
