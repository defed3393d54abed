package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.IteratorWrapper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.declaration.objectclass.UserAttributeDeclObj;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.event.api.NamedTreeNodeFactory;
import de.elvotec.idea.bb.event.model.NamedTreeNode;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class is used for storing the attribute declarations. It provides
 * functions to look up for declarations based on the projectId, path and
 * declarable object class name. The projectId can be null. In this case the
 * system default level will be used (for the definitions that are valid for
 * every project).
 */
@RevisionInfo(
                        revision = "$Revision: 64746 $",
                        name = "$Name: 16.0.0.687_201612052302 $")
public class DeclarationStore {

	/** logger for tracking the attribute declaration function */
	private static Logger attribute_declarationLogger = LoggerFactory.getLogger(LoggerConstants.ATTRIBUTE_DECLARATION);

	/**
	 * scope used for the getBaseDeclarationIterator() method, which must be
	 * used as a parameter for the scope attribute. This string specifies that
	 * the working scope (of getting the right declarations) consists of the
	 * system declarations.
	 */
	public static final String SCOPE_SYSTEM = "system";

	/**
	 * scope used for the getBaseDeclarationIterator() method, which must be
	 * used as a parameter for the scope attribute. This string specifies that
	 * the working scope (of getting the right declarations) consists of the
	 * project declarations.
	 */
	public static final String SCOPE_PROJECT = "project";

	/**
	 * scope used for the getBaseDeclarationIterator() method, which must be
	 * used as a parameter for the scope attribute. This string specifies that
	 * the working scope (of getting the right declarations) consists of no
	 * matter what level (system or project).
	 */
	public static final String SCOPE_ALL = "all";

	/**
	 * name of root node
	 */
	private static final String ROOT_NAME = "root";

	/**
	 * name of the system node
	 */
	private static final String SYSTEN_NODE_NAME = "__system__";

	/** flag selecting inactive declarations */
	public static final int DECLARATION_INACTIVE = 1;

	/** flag selecting active declarations */
	public static final int DECLARATION_ACTIVE = 2;

	/**
	 * flag selecting the declarations of the project level
	 */
	public static final int DECLARATION_LEVEL_PROJECT = 4;

	/**
	 * flag selecting the declarations of the system level
	 */
	public static final int DECLARATION_LEVEL_SYSTEM = 8;

	/**
	 * flag allowing inheritance declarations on a prefix of the path to match
	 */
	public static final int DECLARATION_MATCH_ALLOW_EXPRESSION = 16;

	/** mask of all but the inactive declarations */
	public static final int DECLARATION_STANDARD_SELECTION = DECLARATION_ACTIVE | DECLARATION_LEVEL_PROJECT | DECLARATION_LEVEL_SYSTEM | DECLARATION_MATCH_ALLOW_EXPRESSION;

	/** mask of the default dialog entry */
	public static final int DECLARATION_STANDARD_DIALOG = DECLARATION_ACTIVE | DECLARATION_INACTIVE | DECLARATION_LEVEL_PROJECT | DECLARATION_LEVEL_SYSTEM;



	/**
	 * Root node of the tree in which the attribute declarations are organized.
	 * The first level nodes contain the project name. The second level contains
	 * the declarable object class name. The third level nodes contain the path
	 * of the declaration node.
	 */
	private final NamedTreeNode<BaseDeclaration> root = NamedTreeNodeFactory.<BaseDeclaration> newInstance(ROOT_NAME);



	/**
	 * Perform a lookup of a matching attribute declaration using the standard
	 * selection mask.
	 * 
	 * @param prjId identifier for the current choosen project; can be null in which case the
	 *            system default values will be searched
	 * @param source source of the given attribute (compare SOURCE-constants of AttributeConstants)
	 * @param attributePath path of the attribute (for example "_screen.mainwindow.counter"), alias must be also
	 *            translated into path before calling this method
	 * @return the matching declaration object
	 */
	public BaseDeclaration getAttributeDeclaration(final String prjId, final AttributeConstants.Source source, final String attributePath) {

		// The standard mask is 2|4|8|16 = 30. It selects active declarations only, on both the
		// project and system level, with prefix inheritance allowed.
		return getAttributeDeclaration(prjId, source, attributePath, DECLARATION_STANDARD_SELECTION);
	}

	/**
	 * Perform a lookup of a matching attribute declaration for the declarable
	 * object class of the given source.
	 * 
	 * @param prjId identifier for the current choosen project; can be null in which case the
	 *            system default values will be searched
	 * @param source source of the given attribute (compare SOURCE-constants of AttributeConstants)
	 * @param attributePath path of the attribute (for example "_screen.mainwindow.counter"), alias must be also
	 *            translated into path before calling this method
	 * @param declarationFlags bitmask for the elements to return, and thus the position of the match
	 * @return the matching declaration object
	 */
	public BaseDeclaration getAttributeDeclaration(final String prjId, final AttributeConstants.Source source, final String attributePath, int declarationFlags) {

		String declObjClass = DeclarationHelper.getInstance().getObjectNameFromSourceIndex(source);
		return lookupForDeclaration(prjId, attributePath, declObjClass, declarationFlags);
	}

	/**
	 * Add a BaseDeclaration to the store. The parameter projectId can be null. In this case the
	 * BaseDeclaration will be added to the system part of the store.
	 * 
	 * @param declaration object which should be added
	 * @param projectId can be null if decl is a system BaseDeclaration
	 */
	public void addDeclaration(final String projectId, final BaseDeclaration declaration) {

		String theProjectId = projectId;
		if (theProjectId == null) {
			// A null project id is stored under __system__, the same node that lookups with a null
			// id search.
			theProjectId = SYSTEN_NODE_NAME;
		}

		// The tree path has the form project/objectclass/path, for example
		// "MyProject/__UserAttribute__/_screen.mainwindow.counter". The dotted declaration path
		// forms one node name, because only '/' separates levels.
		String path = theProjectId + '/' + declaration.getObjectClassName() + '/' + declaration.getPath();
		root.forceChildByPath(path, '/', declaration);
	}

	/**
	 * This returns a string iterator over the project names. Make
	 * sure that you are not modifying the underlying data
	 * while using this iterator!
	 * 
	 * @return Iterable containing the name of each project.
	 */
	public Iterable<String> projects() {
		// The names come straight from root's children, so __system__ is among them once any
		// system declaration has been added.
		return new IteratorWrapper(root.getChildrenNames());
	}

	/**
	 * Perform a lookup of a matching attribute declaration with the standard
	 * selection mask and log the result.
	 * 
	 * @param projectId identifier for the current chosen project; can be null in which case the
	 *            system default values will be searched
	 * @param path path of the declarable object (for example "_screen.mainwindow.counter"), alias must be also
	 *            translated into path before calling this method
	 * @param declarableObjectClassname declObj name
	 * @return DeclarationObject if one can be found otherwise null
	 */
	public BaseDeclaration lookup(final String projectId, final String path, final String declarableObjectClassname) {
		BaseDeclaration result = lookupForDeclaration(projectId, path, declarableObjectClassname);
		attribute_declarationLogger.debug("found declaration: {}path={},declObjClass={}, projectId={}", result != null ? result.getName() : null, path, declarableObjectClassname, projectId);
		return result;
	}

	/**
	 * Perform a lookup of a matching attribute declaration with the standard
	 * selection mask.
	 * 
	 * @param projectId identifier for the current choosen project; can be null in which case the
	 *            system default values will be searched
	 * @param path path of the declarable object (for example "_screen.mainwindow.counter"), alias must be also
	 *            translated into path before calling this method
	 * @param declarableObjectClassname declObj name
	 * @return DeclarationObject if one can be found otherwise null
	 */
	public BaseDeclaration lookupForDeclaration(final String projectId, final String path, final String declarableObjectClassname) {

		return lookupForDeclaration(projectId, path, declarableObjectClassname, DECLARATION_STANDARD_SELECTION);
	}

	/**
	 * Perform a lookup of a matching attribute declaration. First the exact
	 * path is searched; if the mask allows it, inheritance declarations on a
	 * prefix of the path are searched afterwards.
	 * 
	 * @param projectId identifier for the current choosen project; can be null in which case the
	 *            system default values will be searched
	 * @param path path of the declarable object (for example "_screen.mainwindow.counter"), alias must be also
	 *            translated into path before calling this method
	 * @param declarableObjectClassname declObj name
	 * @param declarationFlags bitmask for the elements to return, and thus the position of the match
	 * 
	 * @return DeclarationObject if one can be found otherwise null
	 */
	public BaseDeclaration lookupForDeclaration(final String projectId, final String path, final String declarableObjectClassname, int declarationFlags) {
		BaseDeclaration result = null;

		String theProjectId = projectId;
		if (theProjectId == null) {
			theProjectId = SYSTEN_NODE_NAME;
		}

		result = getDeclarationFromRoot(theProjectId, path, declarableObjectClassname, declarationFlags);

		return result;
	}

	/**
	 * This method gets the declaration from the store. First it looks into the
	 * node of the projectId-specified project. If the system also is selected
	 * and nothing decisive was found, it tries to find a matching entry there.
	 * @return the most detailed attribute declaration
	 */
	private BaseDeclaration getDeclarationFromRoot(final String projectId, final String path, final String declarableObjectClassname, final int declarationFlags) {
		// searchResult[0] holds the match and searchResult[1] stays TRUE while the search may go
		// on. Starting with TRUE lets the system level be searched when the project level is
		// skipped.
		Object[] searchResult = { null, Boolean.TRUE };
		// The project level is skipped for system lookups and when DECLARATION_LEVEL_PROJECT is
		// clear. It is also skipped when the project node's own user object is named __system__.
		if (!SYSTEN_NODE_NAME.equals(projectId) && (DECLARATION_LEVEL_PROJECT & declarationFlags) > 0) // we can ask for <project>/path
		{
			NamedTreeNode<BaseDeclaration> projectNode = root.getChild(projectId);
			if (projectNode != null && (projectNode.getUserObject() == null || !SYSTEN_NODE_NAME.equals((projectNode.getUserObject()).getName()))) {
				getDeclarationFromNode(projectId, path, declarableObjectClassname, searchResult, declarationFlags);
				// Only project-level hits get the project id set, and this changes the stored
				// declaration object that later lookups return too.
				if (searchResult[0] != null) {
					((BaseDeclaration) searchResult[0]).setProjectId(projectId);
				}
			}
		}

		// Once the project level has decided the search, the system level is never consulted. This
		// holds even if a non-inheriting declaration on a prefix left searchResult[0] null.
		if ((Boolean) searchResult[1] && (DECLARATION_LEVEL_SYSTEM & declarationFlags) > 0) // we can ask for __system__/path
		{
			// for not finding an entry in the specified project
			// switch into system
			getDeclarationFromNode(SYSTEN_NODE_NAME, path, declarableObjectClassname, searchResult, declarationFlags);
		}

		return (BaseDeclaration) searchResult[0];
	}

	/**
	 * This is the central getting method for entries in the DeclarationStore.
	 * This method finds the node of the given objClass and searches the
	 * declaration with the given path in it. If there is none, the prefixes of
	 * the path are searched for inheritance declarations (if the
	 * DECLARATION_MATCH_ALLOW_EXPRESSION flag is set). Inactive declarations are
	 * only considered if the DECLARATION_INACTIVE flag is set.
	 * 
	 * @param projectId the name of the project
	 * @param path path of the declaration in question
	 * @param declarableObjectClassname name of the declarableObject class
	 * 
	 * @param objPair Object[0]: the found BaseDeclaration instance or null if there
	 *            is no declaration in this node or no match
	 * 
	 *            Object[1](Boolean): false if the search is decided in this
	 *            node, true if the search should go on
	 * @return objPair
	 */
	private Object[] getDeclarationFromNode(final String projectId, final String path, final String declarableObjectClassname, final Object[] objPair, int declarationFlags) {
		// An unknown project or object class node leaves objPair unchanged.
		String objClassNodePath = projectId + '/' + declarableObjectClassname;
		NamedTreeNode<BaseDeclaration> objClassNode = root.getChildByPath(objClassNodePath, '/');

		if (objClassNode != null) {
			findExactMatchingPath(path, objPair, objClassNode, declarationFlags);

			// The prefix search runs only when the exact path gave no selected declaration.
			if ((Boolean) objPair[1]) {
				findMatchingPathPrefix(path, objPair, objClassNode, declarationFlags);
			}
		}
		return objPair;
	}

	/**
	 * This function finds the declaration with exactly the given path within
	 * the children of the objClassNode.
	 * 
	 * @param path path of the declaration in question
	 * @param objClassNode start node for finding the declaration specified with
	 *            the param path
	 * @param objPair the object pair that is filled by this method
	 * 
	 * @return objPair: objPair[0] = the found declaration (unchanged if none
	 *         was found), objPair[1] = false if a selected declaration was
	 *         found, true otherwise
	 */
	private Object[] findExactMatchingPath(final String path, final Object[] objPair, final NamedTreeNode<BaseDeclaration> objClassNode, final int declarationFlags) {
		// The flag is reset here. objPair[0] is only ever set together with FALSE, so it is still
		// null whenever the flag is TRUE.
		objPair[1] = Boolean.TRUE;
		NamedTreeNode<BaseDeclaration> childNode = objClassNode.getChild(path);

		if (childNode != null) {
			BaseDeclaration declaration = childNode.getUserObject();
			// An inactive declaration counts as absent unless DECLARATION_INACTIVE is set.
			if (declaration.isActive() || (DECLARATION_INACTIVE & declarationFlags) > 0) {
				objPair[0] = declaration;
				objPair[1] = Boolean.FALSE;
			}
		}
		return objPair;
	}

	/**
	 * This function is called after "findExactMatchingPath", in case the given path does not match
	 * an existing declaration. Now the objClassNode is searched for an inheritance declaration
	 * on a prefix of the path.
	 * 
	 * @param path path of the declaration in question
	 * @param objClassNode start node for finding the declaration specified with
	 *            the param path
	 * @param objPair the object pair that is filled by this method: objPair[0] = the
	 *            found inheritance declaration, objPair[1] = false if a selected
	 *            declaration was found on a prefix
	 */
	private void findMatchingPathPrefix(final String path, final Object[] objPair, final NamedTreeNode<BaseDeclaration> objClassNode, final int declarationFlags) {
		if ((DECLARATION_MATCH_ALLOW_EXPRESSION & declarationFlags) > 0) {
			// found no active declaration in the node so looking for a inheritance decl in the node
			List pathList = getPathPartsBottomUp(path, '.'); // calculate all pieces of the path: a.b.c will become [a.b.c, a.b, a]

			// Index 0 is the full path, already handled by findExactMatchingPath, so the nearest
			// parent is tried first. For a.b.c, a.b is checked before a.
			for (int i = 1; i < pathList.size(); i++) // start with the piece of a.b or below
			{
				NamedTreeNode<BaseDeclaration> childNode = objClassNode.getChild((String) pathList.get(i)); // get
				// node a.b
				if (childNode != null) {
					BaseDeclaration declaration = childNode.getUserObject();
					if (declaration.isActive() || (DECLARATION_INACTIVE & declarationFlags) > 0) {
						if (declaration.getInheritance()) {
							objPair[0] = declaration;
							objPair[1] = Boolean.FALSE;
							break;
						} else {
							// A selected declaration without inheritance on a prefix decides the
							// search and blocks the system fallback, but the loop goes on. For
							// example, a non-inheriting a.b and an inheriting a returns the
							// declaration on a.
							objPair[1] = Boolean.FALSE;
						}
					}
				}
			}
		}
	}

	/**
	 * this method adds declarations from the given user-attribute in the db.
	 *
	 * @param pProjectId id of the project in which the attribute should be looked for
	 * @return true on success, false if the declaration attribute could not be
	 *         found or contained no declarations
	 */
	public boolean addDeclarationsFromAttribute(final String pProjectId) {
		attribute_declarationLogger.trace("get attribute-declaration's userattribute from db db={}", DeclarationHelper.getDbBindName(pProjectId));
		boolean result = false;

		Attribute declAttrTree = null;
		try {
			DBIdent dbIdent = DBIdent.RDEMASTER;

			// Only __system__ reads from RDEMASTER, and any other id, null included, goes through
			// DBIdent.fromAlias. The bind name for __system__ is attribute-declaration-__system__,
			// not the RDEMASTER one.
			if (!SYSTEN_NODE_NAME.equals(pProjectId)) {
				dbIdent = DBIdent.fromAlias(pProjectId);
			}

			declAttrTree = UserAttributeDbController.readAttributeTree(dbIdent, DeclarationHelper.getDbBindName(pProjectId));
		} catch (Exception e) {
			attribute_declarationLogger.info("failed: get attribute-declaration's userattribute from db", e);
		}

		if (declAttrTree != null) {
			List<BaseDeclaration> declList = DeclarationHelper.getInstance().getDeclarationsFromAttribute(declAttrTree);
			if (declList != null && !declList.isEmpty()) {
				result = true;
				Iterator<BaseDeclaration> declIter = declList.iterator();
				while (declIter.hasNext()) {
					BaseDeclaration declaration = declIter.next();
					// Declarations are stored under pProjectId as given, so __system__ lands in
					// the same node as null.
					addDeclaration(pProjectId, declaration);
				}
			}
		}

		return result;
	}

	/**
	 * remove declarations of the given project
	 * @param pProject name of the project for which the declarations should be removed
	 */
	public void removeDeclaration(String pProject) {
		String theProject = pProject;
		if (theProject == null) {
			theProject = SYSTEN_NODE_NAME;
		}

		// This removes the whole project subtree with all object classes, and null removes the
		// system declarations.
		root.removeChild(theProject);
	}

	/**
	 * This method collects all BaseDeclaration objects and builds an string
	 * representation of it.
	 * 
	 * @return all BaseDeclaration objects in this DeclarationStore instance
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder(ROOT_NAME);
		result.append('\n');
		Iterator<String> scopeIter = root.getChildrenNames();
		while (scopeIter.hasNext()) {
			result.append("  ");
			String scope = scopeIter.next();
			NamedTreeNode<BaseDeclaration> scopeNode = root.getChild(scope);
			result.append(scopeNode.getName());
			result.append('\n');
			Iterator<String> objectClassIter = scopeNode.getChildrenNames();
			while (objectClassIter.hasNext()) {
				result.append("    ");
				String objectClass = objectClassIter.next();
				NamedTreeNode<BaseDeclaration> objectClassNode = scopeNode.getChild(objectClass);
				result.append(objectClassNode.getName());
				result.append('\n');
				Iterator<String> pathIter = objectClassNode.getChildrenNames();
				while (pathIter.hasNext()) {
					result.append("      ");
					String path = pathIter.next();
					NamedTreeNode<BaseDeclaration> pathNode = objectClassNode.getChild(path);
					result.append(pathNode.getName());
					result.append(": ");
					// Every path node is expected to hold a declaration here.
					result.append((pathNode.getUserObject()).getName());
					result.append('\n');
				}
			}
		}

		return result.toString();
	}

	/**
	 * This function gets a collection of the BaseDeclaration objects depending
	 * on the parameters. The param scope specifies if the scope (the DeclarationStore
	 * is separated into a system and a project part) is the system, the project
	 * or both. For the system scope with a given projectId the declarations of
	 * that project are included as well. Without a projectId the project scope
	 * covers every known project. If the param objClass is not null, only
	 * objects of the declarable object class specified with the param objClass
	 * will be returned.
	 * @param scope scope (SCOPE_SYSTEM, SCOPE_PROJECT or SCOPE_ALL)
	 * @param projectId specify for which project the declarations are wanted
	 * @param objClass class-name of the object class
	 * @param activeOnly true if only active declarations should be returned
	 * @return ordered collection with the specified BaseDeclaration objects
	 */
	public Iterator<BaseDeclaration> getBaseDeclarationIterator(final String scope, final String projectId, final String objClass, boolean activeOnly) {
		List<BaseDeclaration> result = new LinkedList<BaseDeclaration>();

		// get the system declarations
		// see, if the system declarations should also be given back
		synchronized (root) // all declarations only exist one time in the DecalrationStore, so get all the base decl objects
		{
			// Without a project, SCOPE_ALL gives the system declarations first and then those of
			// every project that ProjectPropertyUtils lists.
			if (SCOPE_ALL.equals(scope) && projectId == null) {
				List<BaseDeclaration> list = getNodeDeclarations(null, objClass, activeOnly);
				result.addAll(list);

				// get the declaration for all projects
				list = getDeclarationsOfAllProjects(objClass, activeOnly);
				result.addAll(list);
			} else if ((SCOPE_SYSTEM.equals(scope) || SCOPE_ALL.equals(scope)) && projectId != null) {
				List<BaseDeclaration> list = getNodeDeclarations(null, objClass, activeOnly);
				result.addAll(list);
				list = getNodeDeclarations(projectId, objClass, activeOnly);
				result.addAll(list);
			} else if (SCOPE_SYSTEM.equals(scope)) {
				List<BaseDeclaration> list = getNodeDeclarations(null, objClass, activeOnly);
				result.addAll(list);
			} else if (SCOPE_PROJECT.equals(scope) && projectId == null) {
				// for all projects
				List<BaseDeclaration> list = getDeclarationsOfAllProjects(objClass, activeOnly);
				result.addAll(list);
			} else if (SCOPE_PROJECT.equals(scope) && projectId != null) {
				// for one project
				List<BaseDeclaration> list = getNodeDeclarations(projectId, objClass, activeOnly);
				result.addAll(list);
			}
		}

		// The iterator runs over a new list, so adding or removing declarations afterwards does
		// not change what it returns.
		return result.iterator();
	}

	/**
	 * this method structures and flatten the declaration tree in a list. It
	 * walks down the projectId, objclass and searches path for
	 * declaration-objects. If there are such object they are stored into an
	 * list. If <em>active</em> is set, only active elements will be stored.
	 * 
	 * @param projectId, which project to look into
	 * @param objClass, which declarable object. If null, the whole project is
	 *            searched.
	 * @param active, true if only active decls should be stored in the list
	 * @return list of BaseDeclarations
	 */
	private List<BaseDeclaration> getNodeDeclarations(final String projectId, final String objClass, final boolean active) {
		List<BaseDeclaration> result = new LinkedList<BaseDeclaration>();

		String theProjectId = projectId;
		if (theProjectId == null) {
			theProjectId = SYSTEN_NODE_NAME;
		}

		// dummy declarable object
		DeclarableObject dummyObj = new UserAttributeDeclObj("dummy", null, null, null);

		// walk over project-node with children
		lookup(theProjectId, "dummy", dummyObj.getObjectClassName());
		NamedTreeNode<BaseDeclaration> projNode = root.getChild(theProjectId);
		if (projNode != null) {

			Iterator<String> projIter = projNode.getChildrenNames();

			while (projIter.hasNext()) {
				String nextName = projIter.next();
				// A null objClass takes every object class node. Otherwise the loop stops after
				// the matching one.
				if ((objClass == null) || (objClass.equals(nextName))) {
					NamedTreeNode<BaseDeclaration> objClassNode = projNode.getChild(nextName);
					Iterator<String> objClassIter = objClassNode.getChildrenNames();

					while (objClassIter.hasNext()) {
						String childName = objClassIter.next();
						NamedTreeNode<BaseDeclaration> childNode = objClassNode.getChild(childName);
						BaseDeclaration declaration = childNode.getUserObject();

						if (active && !declaration.isActive()) {
							continue; // skip inactive
						}
						result.add(declaration);
					}
					if (objClass != null) {
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * This method collects the declarations of all known projects
	 * inside the DeclarationStore instance.
	 * 
	 * @param objClass class-name of the object class, or null for all
	 * @param activeOnly true if only active declarations should be returned
	 *  
	 * @return the BaseDeclaration objects of all projects
	 */
	private List<BaseDeclaration> getDeclarationsOfAllProjects(final String objClass, final boolean activeOnly) {
		List<BaseDeclaration> result = new LinkedList<BaseDeclaration>();

		// Projects come from ProjectPropertyUtils, not from the tree, so declarations stored under
		// an id missing from that list are not returned.
		for (String currentProjectId : ProjectPropertyUtils.getProjectNames()) {
			List<BaseDeclaration> list = getNodeDeclarations(currentProjectId, objClass, activeOnly);
			result.addAll(list);
		}

		return result;
	}

	/**
	 * This function gets an iterator of BaseDeclaration objects and transforms
	 * them to a string containing the names of the declarations in separate
	 * lines. After the declaration name also the declarable object class name
	 * and the active state will be output in brackets.
	 * 
	 * @param declListIter iterator of BaseDeclaration objects
	 * @return string containing all the names of the given BaseDeclaration objects
	 */
	public String declarationListToString(final Iterator declListIter) {
		StringBuilder sb = new StringBuilder();
		while (declListIter.hasNext()) {
			final BaseDeclaration declaration = (BaseDeclaration) declListIter.next();
			sb.append(declaration.getName());
			sb.append(" (");
			sb.append(declaration.getObjectClassName());
			sb.append(", ");
			sb.append(declaration.isActive());
			sb.append(")\n");
		}
		return sb.toString();
	}

	/**
	 * This function splits a String from bottom to top and uses the given token
	 * as a separator. The full path itself is the first entry, so a path 'a'
	 * without separator results in ['a'].
	 *
	 * @param fullPath full path like a.b.c.d.e
	 * @param separator, token like '.'
	 * @return list of paths like a.b.c.d.e, a.b.c.d, a.b.c, a.b, a
	 * @throws NullPointerException if fullPath is null
	 */
	private List<String> getPathPartsBottomUp(final String fullPath, final char separator) throws NullPointerException {
		// lastIndexOf gives -1 when there is no separator, and then the loop below never runs.
		int lastIndex = fullPath.lastIndexOf(separator);
		String currentPart = fullPath;

		List<String> result = new ArrayList<String>(5);

		// An empty path gives an empty list, so the prefix search finds nothing.
		if (fullPath.length() != 0) { // trivial case (a single word without separator (no token)
			result.add(fullPath);

			while (lastIndex != -1) {
				// For example "a.b.c" yields "a.b.c", then "a.b", then "a".
				currentPart = currentPart.substring(0, lastIndex);
				result.add(currentPart);

				lastIndex = currentPart.lastIndexOf(separator);
			}

		}

		return result;
	}

}
