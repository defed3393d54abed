/*
 * Builds one hot-deployment configuration from a parameter tree read through a ParameterHandler.
 * The constructor reads the active flag and the parent, then config fills the deployment points,
 * the references, the per-alias class maps for weblets and iolets, and the class-name sets for the
 * other object types. Subtrees are opened with SubTreeParameterHandler. resetConfig rebuilds
 * everything except name, active and parent, and reloadReferences rebuilds only the references.
 * Callers then query by ObjectType.
 */
package de.elvotec.idea.hotdeploy;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.ConnectorData;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static de.elvotec.idea.hotdeploy.HotDeployConstants.*;

@RevisionInfo(revision = "$Revision: 1.27 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class HotDeploymentConfig extends ConnectorData {
    private static final long serialVersionUID = 1231105256005143514L;
    private String name;
    private String parent;
    private List<String> deploymentPoints;

    /**
     * Keyed by each reference's name. Because it is a TreeMap, iteration follows the sorted order
     * of names.
     */
    private Map<String, DeploymentStatusBean> references;

    private Map<ObjectType, Set<String>> classnames;
    /**
     * Holds entries only for IOLET and WEBLET, keyed by the lower-cased alias.
     */
    private Map<ObjectType, Map<String, XLetData>> aliasClassnames;
    private boolean active;
    private boolean corrupt=false;

    public boolean isCorrupt() {
        return corrupt;
    }

    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }

    /**
     * Only stored when its entry is active, so active is true for every stored instance.
     */
    private static class XLetData {
        boolean active;
        String alias;
        String className;
    }

    /**
     * The two EnumMaps must exist before config runs, because config puts the per-type collections
     * into them.
     */
    public HotDeploymentConfig(String name, ParameterHandler handler) {
        super();
        this.name = name;
        active = StringUtils.isPositive(handler.getParameter(ACTIVE));
        this.parent = handler.getParameter(PARENT_POINT);
        classnames = new EnumMap<ObjectType, Set<String>>(ObjectType.class);
        aliasClassnames = new EnumMap<ObjectType, Map<String, XLetData>>(ObjectType.class);
        config(handler);
    }

    /**
     * Each call puts fresh empty collections in place first, so a reset drops every earlier entry
     * instead of merging. Those collections must also exist before prepareMap and
     * handleAnotherClasses add to them.
     */
    private void config(ParameterHandler handler) {
        aliasClassnames.put(ObjectType.IOLET, new HashMap<String, XLetData>());
        aliasClassnames.put(ObjectType.WEBLET, new HashMap<String, XLetData>());
        classnames.put(ObjectType.INLINEFUNCTION, new HashSet<String>());
        classnames.put(ObjectType.PIPEOPERATION, new HashSet<String>());
        classnames.put(ObjectType.JAVAMETHODACTION, new HashSet<String>());
        classnames.put(ObjectType.CONTENTCHECKER, new HashSet<String>());
        classnames.put(ObjectType.UNSPECIFIED, new HashSet<String>());
        classnames.put(ObjectType.WEBLETFILTER, new HashSet<String>());
        classnames.put(ObjectType.COACLUSTERLISTENER, new HashSet<String>());
        deploymentPoints = getDeploymentPoints(handler);
        references = buildReferences(handler);
        prepareMap(SubTreeParameterHandler.newInstance(handler, WEBLET_MAP), aliasClassnames.get(ObjectType.WEBLET));
        prepareMap(SubTreeParameterHandler.newInstance(handler, IOLET_MAP), aliasClassnames.get(ObjectType.IOLET));
        handleAnotherClasses(SubTreeParameterHandler.newInstance(handler, ANOTHER_CLASS));
    }

    /**
     * Skips an entry when it is inactive or when its class name or type is empty. A type string
     * that matches none of the constants is dropped without notice, and no entry is ever added to
     * UNSPECIFIED here. For example, an active child with ClassType "JavaRegisterType" and class
     * "a.B" adds "a.B" to the JAVAMETHODACTION set; a second such child adds nothing new, because
     * it is a set.
     */
    private void handleAnotherClasses(ParameterHandler handler) {
        for (String child : handler.getChildren("")) {
            ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, child);
            if (StringUtils.isPositive(childHandler.getParameter(ACTIVE))) {
                String type = childHandler.getParameter(CLASS_TYPE);
                String classname = childHandler.getParameter(CLASSNAME);
                if (!StringUtils.isEmptyString(classname) && !StringUtils.isEmptyString(type)) {
                    if (JAVA_REGISTER_TYPE.equals(type)) {
                        classnames.get(ObjectType.JAVAMETHODACTION).add(classname);
                    } else if (OPERATION_REGISTER_TYPE.equals(type)) {
                        classnames.get(ObjectType.PIPEOPERATION).add(classname);
                    } else if (INLINE_FUNCTIONS_TYPE.equals(type)) {
                        classnames.get(ObjectType.INLINEFUNCTION).add(classname);
                    } else if (CONTENT_CHECKER_TYPE.equals(type)) {
                        classnames.get(ObjectType.CONTENTCHECKER).add(classname);
                    } else if (WEBLET_FILTER_TYPE.equals(type)) {
                        classnames.get(ObjectType.WEBLETFILTER).add(classname);
                    } else if (CLUSTERLISTENER_TYPE.equals(type)) {
                        classnames.get(ObjectType.COACLUSTERLISTENER).add(classname);
                    }
                }
            }
        }
    }

    public Map<String, DeploymentStatusBean> getReferences() {
        return references;
    }

    /**
     * The top-level point comes first, then each DeploymentPoints.<child>.DeploymentPoint in the
     * order getChildren returns them. Empty values are skipped, and duplicates are kept.
     */
    private List<String> getDeploymentPoints(ParameterHandler handler) {
        List<String> result = new ArrayList<String>();
        String deploymentPoint = handler.getParameter(DEPLOYMENT_POINT);
        if (!StringUtils.isEmptyString(deploymentPoint))
            result.add(deploymentPoint);
        for (String child : handler.getChildren(DEPLOYMENT_POINTS)) {
            deploymentPoint = handler.getParameter(DEPLOYMENT_POINTS + '.' + child + '.' + DEPLOYMENT_POINT);
            if (!StringUtils.isEmptyString(deploymentPoint))
                result.add(deploymentPoint);
        }
        return result;
    }

    public void resetConfig(ParameterHandler handler) {
        config(handler);
    }

    /**
     * An entry needs a non-empty alias, a non-empty class name and a positive active flag. The
     * alias is lower-cased before it is stored, so "MyWeblet" is stored as "myweblet". A later
     * child with the same lower-cased alias replaces the earlier one.
     */
    private void prepareMap(ParameterHandler handler, Map<String, XLetData> map) {
        for (String child : handler.getChildren("")) {
            String alias = handler.getParameter(child + '.' + ALIAS);
            if (!StringUtils.isEmptyString(alias)) {
                String className = handler.getParameter(child + '.' + CLASSNAME);
                if (!StringUtils.isEmptyString(className)) {
                    alias = alias.toLowerCase();
                    boolean hotdeployActive = StringUtils.isPositive(handler.getParameter(child + '.' + ACTIVE));
                    if (hotdeployActive) {
                        XLetData data = new XLetData();
                        data.active = hotdeployActive;
                        data.alias = alias;
                        data.className = className;
                        map.put(alias, data);
                    }
                }
            }
        }
    }

    public List<String> getDeploymentPoints() {
        return deploymentPoints;
    }

    public String getName() {
        return name;
    }

    public String getParent() {
        return parent;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Lower-cases the alias to match how prepareMap stored it, and returns null for an unknown
     * alias. The alias must be non-null, and the type must be IOLET or WEBLET, the only types with
     * an alias map.
     */
    public String getClassName(ObjectType type, String alias) {
        String result = null;
        XLetData data = aliasClassnames.get(type).get(alias.toLowerCase());
        if (data != null)
            result = data.className;

        return result;
    }

    /**
     * Case-sensitive match. The type must not be IOLET or WEBLET, because config builds no set for
     * those two.
     */
    public boolean contains(String classname, ObjectType type) {
        return classnames.get(type).contains(classname);
    }

    /**
     * Returns the stored set itself. After resetConfig puts a new set in place, an iterable
     * obtained earlier still shows the old contents.
     */
    public Iterable<String> classnames(ObjectType type) {
        return classnames.get(type);
    }

    /**
     * Returns a new list, so changing it leaves the map alone. The aliases are lower-case and come
     * in hash order.
     */
    public List<String> getAliases(ObjectType type) {
        return new LinkedList<String>(aliasClassnames.get(type).keySet());
    }

    /**
     * Each child of "references" supplies hashcode, modification time, size and name. The entry is
     * stored under its name, so a repeated name replaces the earlier entry. A null name cannot be
     * used as a key in a naturally ordered TreeMap.
     */
    private Map<String, DeploymentStatusBean> buildReferences(ParameterHandler parameterHandler) {
        Map<String, DeploymentStatusBean> result = new TreeMap<String, DeploymentStatusBean>();
        for (String child : parameterHandler.getChildren("references")) {
            ParameterHandler statusHandler = SubTreeParameterHandler.newInstance(parameterHandler, "references." + child);
            DeploymentStatusBean deploymentStatusBean = new DeploymentStatusBean();
            deploymentStatusBean.setHashcode(StringUtils.toLong(statusHandler.getParameter("hashcode")));
            deploymentStatusBean.setLastModification(StringUtils.toLong(statusHandler.getParameter("lastmodfication")));
            deploymentStatusBean.setSize(StringUtils.toLong(statusHandler.getParameter("size")));
            deploymentStatusBean.setName(statusHandler.getParameter("name"));
            result.put(deploymentStatusBean.getName(), deploymentStatusBean);
        }
        return result;
    }

    /**
     * Replaces only the references and leaves the deployment points and class maps unchanged.
     */
    public void reloadReferences(ParameterHandler parameterHandler) {
        references = buildReferences(parameterHandler);
    }
}
