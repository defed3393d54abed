/*
 * Converts user groups to and from XML in a single namespace. Export starts at toXml, which builds
 * a usergroup root holding fields, attributes, constraints (permission groups only) and a
 * recursively nested childGroups tree, then writes one file per exported top group into the export
 * directory while updating the counters in the shared ImExMetaData. Import starts at fromXml,
 * which parses a file with up to three strategies and then fills the given group from the same
 * sections. toReferenceXml and fromReferentialXml write and read a user's parent-group paths,
 * resolving each path through groups cached on this instance. Property descriptors are built once
 * and shared by all instances.
 */
package de.elvotec.idea.bb.user.imex;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintBao;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.reflect.PropertyHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.ConstraintConstants;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

@RevisionInfo(
	revision = "$Revision: 68893 $",
	name = "$Name: 16.0.0.687_201612052302 $"
)
public class UserGroupImExHelper {

	private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

	/**
	 * Shared with every AttributeImExHelper this class creates; supplies the output encoding and
	 * the validation flag, and holds the exported and unexportable group counters that toXml and
	 * childrenToXml update.
	 */
	private ImExMetaData contextData;

	/**
	 * Static, so all instances share it; volatile so that the unsynchronized null check in the
	 * constructor sees the map only after initPropertyDescriptors has fully built and assigned it.
	 */
	private static volatile Map<String, PropertyDescriptor> properties = null;

	/**
	 * Cache from dotted path to group, filled only by buildGroupFromPath, so repeated references
	 * to one path within this instance resolve to the same group object.
	 */
	private Map<String, UserGroup> userGroups = null;

	private static final String DESCRIPTION = "description"; //$NON-NLS-1$

	private static final String NAME = "name"; //$NON-NLS-1$

	private static final String RDEIDEA = "rde-idea"; //$NON-NLS-1$

	/**
	 * The order here is the order of field elements on export, and only these names have
	 * descriptors, so only they can be applied on import.
	 */
	private static final String propertyNames[] = {
		NAME, DESCRIPTION, "sessionMultiplicity", "permissionGroup", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	};

	/**
	 * Parent directory of the file toXml writes; if it is null, java.io.File uses the bare file
	 * name, which resolves against the working directory.
	 */
	private String exportDirectory;

	private UserGroupImExHelper() {
		// Double-checked start-up: the unlocked null test skips the lock once descriptors exist,
		// and initPropertyDescriptors tests again under the lock, so the map is built at most
		// once.
		userGroups = new HashMap<>();

		// load properties only if not already initialized
		if (properties == null) initPropertyDescriptors();
	}

	/**
	 * Create a import/export helper with the given ImExMetaData instance. The
	 * metadata object contains various data to be passed from the methods given
	 * by the client in order to gather data that must be obtained from e.g.
	 * {@link #toXml(UserGroup)} or {@link #fromXml(File, UserGroup)} after
	 * processing.
	 * <p>
	 *
	 * @param contextData
	 */
	public UserGroupImExHelper(ImExMetaData contextData) {
		// Runs the private constructor first, so the cache map and the descriptors exist before
		// contextData is stored.
		this();
		this.contextData = contextData;
	}

	/**
	 * Write the given user group reference to the parent groups XML element
	 *
	 * @param group
	 * @return
	 */
	@SuppressWarnings("nls")
	public List<String> toReferenceXml(Element groupsElement, UserGroup group) {
		// Errors are collected as strings instead of being thrown; on success the returned list is
		// empty and one parentGroup element holding the group's path has been appended.
		List<String> expList = new LinkedList<>();
		try {
			Element parentGroup = new Element("parentGroup", RDEIDEA, //$NON-NLS-1$
					"http://www.elvotec.de/2000/rde/idea");
			parentGroup.setText(group.getPath());

			groupsElement.addContent(parentGroup);
		} catch (Exception e) {
			expList.add(e.toString());
			user_imexLogger.trace("Thrown in toReferenceXml()", e); //$NON-NLS-1$
		}
		return expList;
	}

	/**
	 * Attempt to create an XML file reflecting this user group.
	 *
	 * @param group
	 */
	@SuppressWarnings("nls")
	public List<String> toXml(UserGroup group) {
		List<String> expList = new LinkedList<>();

		// One file per exported top group, named after its GUID; for example, a GUID string g
		// gives g.xml inside the export directory.
		File xmlFile = new File(exportDirectory, group.getGuidString() + ".xml"); //$NON-NLS-1$
		Element rootElement = new Element("usergroup", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");

		rootElement.setAttribute("absolutePath", group.getPath()); //$NON-NLS-1$

		// Declares the root with its prefixed name and a system id only, which is the file name a
		// validating import in fromXml would look for.
		DocType docType = new DocType("rde-idea:usergroup",
				"usergroup-export.dtd");

		Document doc = new Document(rootElement, docType);

		// fields:
		Element fields = new Element("fields", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		expList.addAll(fieldsToXml(fields, group));

		rootElement.addContent(fields);

		// attributes:

		Element attributeElement = new Element("attributes", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		expList.addAll(attributesToXml(attributeElement, group));
		rootElement.addContent(attributeElement);

		// constraints:
		if (group.getPermissionGroup()) {
			Element constraintsElement = new Element("constraints", RDEIDEA, //$NON-NLS-1$
					"http://www.elvotec.de/2000/rde/idea");
			constraintsToXml(constraintsElement, group);
			rootElement.addContent(constraintsElement);
		}

		// childgroups:

		int exportedUserGroups = contextData.getTotalExportedUserGroups();

		Iterator<UserGroup> childIterator = BAO.UserGroup().childGroupIterator(group);
		Element childrenElement = new Element("childGroups", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		while (childIterator.hasNext()) {
			UserGroup child = childIterator.next();
			expList.addAll(childrenToXml(childrenElement, child));
		}
		rootElement.addContent(childrenElement);

		// write to file
		Format format = Format.getPrettyFormat().setEncoding(contextData.getEncoding());
		format = format.setIndent("    "); //$NON-NLS-1$
		XMLOutputter out = new XMLOutputter(format);

		// The same encoding is used for the Format and the writer, so the declared and actual
		// encodings of the file match; try-with-resources closes the stream on every path.
		try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(DSIOMonitorUtils.newOutputStream(xmlFile),
			contextData.getEncoding()))) {
			out.output(doc, writer);
			// Counted only after output returned, so the group itself is never counted when output
			// throws.
			contextData.setTotalExportedUserGroups(contextData.getTotalExportedUserGroups() + 1);
			writer.flush();
		} catch (IOException ioe) {

			// Example: counter 5 before the children, three descendants raise it to 8, then output
			// throws; subCount is 3, the counter goes back to 5 and the unexportable count grows
			// by 4, the three descendants plus this group.
			int subCount = contextData.getTotalExportedUserGroups() - exportedUserGroups;

			contextData.setTotalExportedUserGroups(exportedUserGroups);

			contextData.setTotalUnexportableUserGroups(contextData.getTotalUnexportableUserGroups() + subCount + 1);
			user_imexLogger.trace("Thrown in toXml", ioe); //$NON-NLS-1$
			expList.add(ioe.toString());
		}

		return expList;
	}

	/**
	 * @param childrenElement
	 * @param group
	 */
	@SuppressWarnings("nls")
	private List<String> childrenToXml(Element childrenElement, UserGroup group) {
		// Same layout as the body of toXml but without constraints; recursion is depth-first, and
		// the counter rises after the subtree is built, so each descendant is counted exactly
		// once.
		List<String> expList = new LinkedList<>();
		Element groupElement = new Element("usergroup", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");

		groupElement.setAttribute("absolutePath", group.getPath()); //$NON-NLS-1$

		// fields:
		Element fields = new Element("fields", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		expList.addAll(fieldsToXml(fields, group));
		groupElement.addContent(fields);

		// attributes
		Element attributeElement = new Element("attributes", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		expList.addAll(attributesToXml(attributeElement, group));
		groupElement.addContent(attributeElement);

		// children:

		Iterator<UserGroup> childIterator = BAO.UserGroup().childGroupIterator(group);
		Element nextChildrenElement = new Element("childGroups", RDEIDEA, //$NON-NLS-1$
				"http://www.elvotec.de/2000/rde/idea");
		while (childIterator.hasNext()) {
			UserGroup child = childIterator.next();
			expList.addAll(childrenToXml(nextChildrenElement, child));
		}
		groupElement.addContent(nextChildrenElement);

		childrenElement.addContent(groupElement);
		contextData.setTotalExportedUserGroups(contextData.getTotalExportedUserGroups() + 1);

		return expList;
	}


	/**
	 * @param fields
	 * @param group
	 */
	@SuppressWarnings("nls")
	private List<String> fieldsToXml(Element fields, UserGroup group) {
		// Writes one field element per name in propertyNames; a null value gives an empty element,
		// and any Throwable for one property is recorded and the loop moves on, so only that
		// field's element is missing.
		List<String> expList = new LinkedList<>();
		for (String propertyName : propertyNames) {
			try {
				PropertyDescriptor pd = properties.get(propertyName);
				Object res = PropertyHandler.getProperty(group, pd);

				Element field = new Element("field", RDEIDEA, //$NON-NLS-1$
						"http://www.elvotec.de/2000/rde/idea");
				field.setAttribute(NAME, propertyName);
				if (res != null) field.setText(res.toString());
				fields.addContent(field);
			} catch (Throwable e) {
				expList.add(e.toString());
				user_imexLogger.trace("Thrown in fieldsXml", e); //$NON-NLS-1$
			}
		}
		return expList;
	}

	/**
	 * @param attributesElement
	 * @param group
	 */
	private List<String> attributesToXml(Element attributesElement, UserGroup group) {
		List<String> expList = new LinkedList<>();

		// Handing over the same contextData keeps the attribute helper's encoding and counters in
		// step with this helper.
		AttributeImExHelper attributesHelper = new AttributeImExHelper(contextData);
		attributesHelper.setContextData(contextData);
		Attributes attributes = group.getAttributes();
		// A group without attributes yields an empty list; the caller still appends the empty
		// attributes element.
		if (attributes == null) return expList;
		Iterator<Attribute> attrIterator = BAO.Attributes().attributeIterator(attributes);
		while (attrIterator.hasNext()) {
			Attribute attr = attrIterator.next();
			expList.addAll(attributesHelper.toXml(attributesElement, attr));
		}
		return expList;
	}

	/**
	 * @param constraintsElement
	 * @param group
	 */
	private static void constraintsToXml(Element constraintsElement, UserGroup group) {
		// A group without constraints leaves the element empty; each constraint is cast to
		// ExpressionConstraint because only description and expression are written.
		Constraints constraints = group.getConstraints();
		if (constraints != null) {
			Iterator<Constraint> iterator = BAO.Constraints().iterator(constraints);
			while (iterator.hasNext()) {
				ExpressionConstraint ec = (ExpressionConstraint) (iterator.next());
				constraintToXml(constraintsElement, ec);
			}
		}
	}


	/**
	 * @param userGroupXmlFile
	 * @param group
	 */
	@SuppressWarnings({ "nls", "boxing" })
	public List<String> fromXml(File userGroupXmlFile, UserGroup group) {

		// Up to three parse attempts: the file as is, then an alternative stream with no encoding,
		// then one in the encoding named by a system property. On success attempts becomes 3 and
		// the loop ends with abort false.
		List<String> expList = new LinkedList<>();
		Document doc = null;
		int attempts = 0;
		boolean abort = false;
		while (!abort && (attempts < 3)) {
			switch (attempts) {
				case 0: {
					try {
						// With validation off the builder is given a NoOpEntityResolver in place
						// of its default entity resolution.
						SAXBuilder builder = new SAXBuilder(getContextData().isToValidate());
						disableExternalEntities(builder);
						if (!getContextData().isToValidate()) {
							builder.setEntityResolver(new NoOpEntityResolver());
						}
						doc = builder.build(userGroupXmlFile);
						attempts = 3;
						continue;
					} catch (Exception buildException) {
						attempts++;
						expList.add(buildException.toString());
						user_imexLogger.trace("Thrown in fromXml", buildException); //$NON-NLS-1$
					}
					break;
				}
				case 1: {
					try {
						SAXBuilder rbuilder = new SAXBuilder(getContextData().isToValidate());
						disableExternalEntities(rbuilder);
						if (!getContextData().isToValidate()) {
							rbuilder.setEntityResolver(new NoOpEntityResolver());
						}
						// Clears errors from the earlier attempt, so after all failures the list
						// holds only the error of the last attempt made.
						expList.clear();
						rbuilder.setReuseParser(false);
						InputStream in = ImExUtilities.createAlternativeXmlStream(userGroupXmlFile, null);
						// The file URL is passed as system id so that relative references such as
						// the DTD resolve against the file's directory.
						doc = rbuilder.build(in, userGroupXmlFile.toURL().toString());
						attempts = 3;
						continue;
					} catch (Exception buildException) {
						attempts++;
						expList.add(buildException.toString());
						user_imexLogger.trace("Thrown in fromXml", buildException); //$NON-NLS-1$
					}
					break;
				}
				case 2: {
					try {
						// Without the alt-encoding property the third attempt is skipped and
						// fromXml returns with the error from the second attempt.
						if (SysProp.getProperty("reddot.import.alt.encoding") == null) {
							attempts++;
							abort = true;
							break;
						}
						SAXBuilder rbuilder = new SAXBuilder(getContextData().isToValidate());
						disableExternalEntities(rbuilder);
						if (!getContextData().isToValidate()) {
							rbuilder.setEntityResolver(new NoOpEntityResolver());
						}
						expList.clear();
						InputStream in = ImExUtilities.createAlternativeXmlStream(userGroupXmlFile,
								SysProp.getProperty("reddot.import.alt.encoding"));
						doc = rbuilder.build(in, userGroupXmlFile.toURL().toString());
						attempts = 3;
						continue;
					} catch (Exception buildException) {
						// Failure of the last attempt aborts directly, since no further strategy
						// remains.
						abort = true;
						expList.add(buildException.toString());
						user_imexLogger.trace("Thrown in fromXml", buildException); //$NON-NLS-1$
					}
					break;
				}
				default: {
					attempts = 3;
					abort = true;
				}
			}
		}

		// On abort only parse errors are returned and the group is left untouched.
		if (abort) return expList;

		Element rootElement = doc.getRootElement();
		List<?> children = rootElement.getChildren();
		@SuppressWarnings("unchecked") Iterator<Element> childrenIterator = (Iterator<Element>) children.iterator();

		// Sections are first looked up in the namespace, then overridden by the loop below, which
		// matches direct children by local name alone; where names repeat, the last such element
		// wins.
		Element fieldsElement = rootElement.getChild("fields", Namespace //$NON-NLS-1$
				.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
		Element attributesElement = rootElement.getChild("attributes", Namespace //$NON-NLS-1$
				.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
		Element constraintsElement = rootElement.getChild("constraints", Namespace //$NON-NLS-1$
				.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
		Element childGroups = rootElement.getChild("childGroups", Namespace //$NON-NLS-1$
				.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
		while (childrenIterator.hasNext()) {

			Element e = childrenIterator.next();

			String elementName = e.getName();
			if ("fields".equals(elementName)) { //$NON-NLS-1$
				fieldsElement = e;
			} else if ("attributes".equals(elementName)) { //$NON-NLS-1$
				attributesElement = e;
			} else if ("constraints".equals(elementName)) { //$NON-NLS-1$
				constraintsElement = e;
			} else if ("childGroups".equals(elementName)) { //$NON-NLS-1$
				childGroups = e;
			}
		}

		// process fields, attributes, constraints & child groups
		expList.addAll(fieldsFromXml(fieldsElement, group));
		expList.addAll(attributesFromXml(attributesElement, group));
		constraintsFromXml(constraintsElement, group);
		expList.addAll(childrenFromXml(childGroups, group));

		return expList;
	}

	/**
	 * Configure the builder so that external general and parameter entities
	 * are not resolved.
	 *
	 * @param builder
	 */
	private static void disableExternalEntities(SAXBuilder builder) {
		// Turns off resolution of external general and parameter entities on every builder fromXml
		// creates.
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
	}

	/**
	 * Reassemble the given parent groups from XML.
	 * <p>
	 *
	 * @param parentGroups
	 *
	 * @return
	 */
	@SuppressWarnings({ "nls" })
	public List<String> fromReferentialXml(Element parentGroups, User user) {
		// Nothing is ever added to this list, so it comes back empty; exceptions from path
		// resolution or group assignment propagate to the caller.
		List<String> expList = new LinkedList<>();

		List<?> groups = parentGroups.getChildren("parentGroup",
				Namespace.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
		@SuppressWarnings("unchecked") Iterator<Element> groupsIterator = (Iterator<Element>) groups.iterator();
		while (groupsIterator.hasNext()) {
			Element group = groupsIterator.next();
			String parentPath = group.getText();

			// Every parentGroup element is resolved by its dotted path; paths already seen by this
			// instance reuse the cached group.
			UserGroup userGroup = buildGroupFromPath(parentPath);

			// assign parent group to user

			BAO.User().addToGroupUnchecked(user, userGroup);
		}

		return expList;
	}

	/**
	 * Construct the given path from the user groups map, creating new groups
	 * for the parts of the path that are not yet known.
	 * <p>
	 *
	 * @param path
	 *
	 * @return
	 */
	@SuppressWarnings("nls")
	private UserGroup buildGroupFromPath(String path) {

		// Walks the dotted path one segment at a time. Example "a.b.c": keys "a", "a.b" and
		// "a.b.c"; each missing group is created with the segment as name, "a" gets a null parent
		// and "b" and "c" are attached as children, and the group for "a.b.c" is returned.
		// StringTokenizer skips empty segments, so "a..b" maps to "a.b", and an empty path returns
		// null.
		StringTokenizer st = new StringTokenizer(path,".");
		StringBuilder tmpPath = new StringBuilder();
		UserGroup parentGroup = null;
		while (st.hasMoreTokens()) {
			String name = st.nextToken();
			tmpPath.append(name);
			String tmpPathStr = tmpPath.toString();

			UserGroup newGroup = userGroups.get(tmpPathStr);
			if (newGroup == null) {
				newGroup = BAO.UserGroup().newUserGroup();
				userGroups.put(tmpPathStr, newGroup);
				newGroup.setName(name);

				// build group hierarchy:
				if (parentGroup != null) BAO.UserGroup().addChildGroup(parentGroup, newGroup);
				else BAO.UserGroup().setParent(newGroup, null); // gives the top group its path
			}

			// The separator is added only between segments, so cache keys never end with a dot.
			if (st.hasMoreTokens()) tmpPath.append(".");
			parentGroup = newGroup;
		}
		return parentGroup;
	}

	/**
	 * Read required field value data from the given XML structure and attempt to
	 * apply it to the data bound to the given UserGroup instance.
	 * <p>
	 *
	 * @param fieldElements
	 * @param group
	 */
	@SuppressWarnings({ "nls" })
	private List<String> fieldsFromXml(Element fieldElements, UserGroup group) {
		// Elements whose name attribute is missing or not in propertyNames get no descriptor and
		// are skipped without an error; values are passed as text to PropertyHandler for
		// conversion.
		List<String> expList = new LinkedList<>();

		List<?> fields = fieldElements.getChildren();
		@SuppressWarnings("unchecked") Iterator<Element> fieldIterator = (Iterator<Element>) fields.iterator();
		while (fieldIterator.hasNext()) {
			Element field = fieldIterator.next();
			String fieldName = field.getAttributeValue(NAME);
			String fieldValue = field.getText();

			PropertyDescriptor pd = properties.get(fieldName);
			if (pd == null) continue;
			try {
				PropertyHandler.setProperty(group, pd, fieldValue);
			} catch (Throwable e) {
				expList.add(e.toString());
				user_imexLogger.trace("Thrown in fieldsFromXml", e); //$NON-NLS-1$
			}
		}

		return expList;
	}

	/**
	 * Recursiely reconstruct all child groups from XML.
	 * <p>
	 *
	 * @param childElements
	 * @param parentGroup
	 */
	@SuppressWarnings({ "unused", "nls" })
	private List<String> childrenFromXml(Element childElements, UserGroup parentGroup) {
		// Each child element becomes a new group; its fields, name included, are applied before it
		// is attached to the parent, then attributes and its own children follow depth-first.
		// Child constraints are not read.
		List<String> expList = new LinkedList<>();

		List<?> groups = childElements.getChildren();
		@SuppressWarnings("unchecked") Iterator<Element> groupsIterator = (Iterator<Element>) groups.iterator();
		while (groupsIterator.hasNext()) {
			Element childElement = groupsIterator.next();
			Element fieldsElement = childElement.getChild("fields",
				Namespace.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
			UserGroup childGroup = BAO.UserGroup().newUserGroup();
			expList.addAll(fieldsFromXml(fieldsElement, childGroup));
			BAO.UserGroup().addChildGroup(parentGroup, childGroup);

			Element attributesElement = childElement.getChild("attributes", Namespace //$NON-NLS-1$
					.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
			expList.addAll(attributesFromXml(attributesElement, childGroup));

			Element childGroups = childElement.getChild("childGroups", Namespace //$NON-NLS-1$
					.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea"));
			expList.addAll(childrenFromXml(childGroups, childGroup));
		}

		return expList;
	}

	/**
	 * @param attributeElements
	 * @param group
	 */
	private List<String> attributesFromXml(Element attributeElements, UserGroup group) {
		List<String> expList = new LinkedList<>();
		// Attribute errors reported by the helper are collected, and the attribute is still set on
		// the group.
		AttributeImExHelper helper = new AttributeImExHelper(getContextData());

		Iterator<?> attrIterator = attributeElements.getChildren().iterator();
		while (attrIterator.hasNext()) {
			Element attributeElement = (Element) attrIterator.next();
			Attribute attribute = BAO.Attribute().newAttribute();
			expList.addAll(helper.fromXml(attributeElement, attribute));
			BAO.UserGroup().setAttribute(group, attribute);
		}
		return expList;
	}

	/**
	 * @param constraintElements
	 * @param group
	 */
	@SuppressWarnings("nls")
	private static void constraintsFromXml(Element constraintElements, UserGroup group) {
		// Each child element becomes an EXPRESSION constraint built from its description and
		// expression children; the type attribute written by constraintToXml is not read.
		if (constraintElements != null) {
			Constraints constraints = BAO.UserGroup().forceConstraints(group);

			Iterator<?> iterator = constraintElements.getChildren().iterator();
			while (iterator.hasNext()) {
				Element constraintElement = (Element) (iterator.next());
				ExpressionConstraint exprConstraint = (ExpressionConstraint) ConstraintBao.newConstraint(ConstraintConstants.ConstraintType.EXPRESSION);
				exprConstraint.setDescription(constraintElement.getChild(DESCRIPTION, Namespace.getNamespace(RDEIDEA,
						"http://www.elvotec.de/2000/rde/idea")).getText());
				exprConstraint.setExpression(constraintElement.getChild("expression", Namespace //$NON-NLS-1$
						.getNamespace(RDEIDEA, "http://www.elvotec.de/2000/rde/idea")).getText());
				constraints.constraintsAdd(exprConstraint);
			}
		}

	}

	/**
	 * Compile a list of property descriptors required for this class to function
	 * properly. The property descriptors are first sought in the memory registry
	 * and restored if present, or created and inserted if not present yet.
	 */
	private static synchronized void initPropertyDescriptors() {
		// Second check under the class lock, since another thread may have finished the build
		// after the constructor's unlocked check.
		if (properties != null) {
			return;
		}
		// The map is registered under this class name once it is filled. Descriptors that fail to
		// load are only traced, leaving a null entry that fieldsToXml reports per group.
		Map<String, PropertyDescriptor> map = new HashMap<>();
		for (String propertyName : propertyNames) {
			try {
				map.put(propertyName, DbReflectionHelper.getPropertyDescriptor(propertyName, 32));
			} catch (Exception e) {
				user_imexLogger.trace("Thrown in initPropertyDescriptors", e); //$NON-NLS-1$
			}
		}
		// The field is assigned last, so other threads reading the volatile field see either null
		// or the complete map.
		properties = MemoryManager.register(UserGroupImExHelper.class.getName(), map);
	}

	/**
	 * @return the contextData
	 */
	public ImExMetaData getContextData() {
		return contextData;
	}

	/**
	 * @param contextData
	 *     the contextData to set
	 */
	public void setContextData(ImExMetaData contextData) {
		this.contextData = contextData;
	}

	/**
	 * @return the exportDirectory
	 */
	public String getExportDirectory() {
		return exportDirectory;
	}

	/**
	 * @param exportDirectory
	 *     the exportDirectory to set
	 */
	public void setExportDirectory(String exportDirectory) {
		this.exportDirectory = exportDirectory;
	}

	/**
	 * Export a single constraint to the output format
	 *
	 * @param constraint
	 */
	@SuppressWarnings("nls")
	private static void constraintToXml(Element constraintsElement, ExpressionConstraint constraint) {
		// Writes the constraint's type key as an attribute, then description and expression as
		// child elements, the same names constraintsFromXml reads back.
		Element constraintElement = new Element("constraint", RDEIDEA,
				"http://www.elvotec.de/2000/rde/idea");
		constraintElement.setAttribute("type", BAO.Constraint().getTypeDescriptionKey(constraint));
		constraintsElement.addContent(constraintElement);

		// description
		Element descriptionElement = new Element(DESCRIPTION, RDEIDEA,
				"http://www.elvotec.de/2000/rde/idea");
		descriptionElement.setText(constraint.getDescription());
		constraintElement.addContent(descriptionElement);

		// expression
		Element expressionElement = new Element("expression", RDEIDEA,
				"http://www.elvotec.de/2000/rde/idea");
		expressionElement.setText(constraint.getExpression());
		constraintElement.addContent(expressionElement);
	}


}
