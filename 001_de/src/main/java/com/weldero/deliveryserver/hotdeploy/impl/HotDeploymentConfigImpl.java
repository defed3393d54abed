/*
 * Builds a hot deployment point's configuration from its registry subtree: the active flag and
 * parent, the file names under DeploymentPoint and DeploymentPoints, the recorded file status
 * under references, the iolet and weblet alias maps and the AnotherClass entries grouped by type.
 * config does all the reading; the constructor runs it and resetConfig runs it again, while
 * reloadReferences rereads only the file status. The corrupt flag is not read from the registry
 * and only changes through setCorrupt.
 */
package com.weldero.deliveryserver.hotdeploy.impl;

import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants;
import com.weldero.deliveryserver.hotdeploy.api.HotDeployConstants.ObjectType;
import com.weldero.deliveryserver.hotdeploy.model.DeploymentStatusBean;
import com.weldero.deliveryserver.hotdeploy.model.HotDeploymentConfig;

import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads a hot deployment point from its registry section: the class path entries, the iolet and
 * weblet aliases, the other classes by type and the recorded files. Created by
 * HotdeployUtils.newHotDeploymentConfig.
 */
public class HotDeploymentConfigImpl implements HotDeploymentConfig, HotDeployConstants {

    private final String name;

    /**
     * XLetFactory treats an empty value and "#default#" as no parent point.
     */
    private String parent;

    private boolean active;

    private boolean corrupt;

    /**
     * Replaced, not cleared, by config; getDeploymentPoints hands out this list itself.
     */
    private List<String> deploymentPoints = new ArrayList<String>();

    private Map<String, DeploymentStatusBean> references = new TreeMap<String, DeploymentStatusBean>();

    /**
     * Filled for every ObjectType by config, so contains and classnames find a set for each type.
     */
    private final Map<ObjectType, Set<String>> classnames = new EnumMap<ObjectType, Set<String>>(ObjectType.class);

    /**
     * Holds maps only for IOLET and WEBLET, keyed by lowercased alias.
     */
    private final Map<ObjectType, Map<String, String>> aliasClassnames = new EnumMap<ObjectType, Map<String, String>>(ObjectType.class);

    public HotDeploymentConfigImpl(String name, ParameterHandler handler) {
        this.name = name;
        config(handler);
    }

    private void config(ParameterHandler handler) {
        active = StringUtils.isPositive(handler.getParameter(ACTIVE));
        parent = handler.getParameter(PARENT_POINT);
        // Clearing matters when resetConfig rereads the registry, so entries removed there
        // disappear here.
        classnames.clear();
        aliasClassnames.clear();
        for (ObjectType type : ObjectType.values()) {
            classnames.put(type, new LinkedHashSet<String>());
        }
        // Other types get no alias map, so getClassName returns null and getAliases an empty list
        // for them.
        aliasClassnames.put(ObjectType.IOLET, new HashMap<String, String>());
        aliasClassnames.put(ObjectType.WEBLET, new HashMap<String, String>());
        deploymentPoints = readDeploymentPoints(handler);
        references = buildReferences(handler);
        prepareMap(SubTreeParameterHandler.newInstance(handler, WEBLET_MAP), aliasClassnames.get(ObjectType.WEBLET));
        prepareMap(SubTreeParameterHandler.newInstance(handler, IOLET_MAP), aliasClassnames.get(ObjectType.IOLET));
        readOtherClasses(SubTreeParameterHandler.newInstance(handler, ANOTHER_CLASS));
    }

    private void readOtherClasses(ParameterHandler handler) {
        // Only active entries count; an entry whose ClassType is not one of the six known values,
        // or whose class name is empty, is dropped without a log entry.
        for (String child : handler.getChildren("")) {
            ParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, child);
            if (StringUtils.isPositive(childHandler.getParameter(ACTIVE))) {
                String type = childHandler.getParameter(CLASS_TYPE);
                String classname = childHandler.getParameter(CLASSNAME);
                ObjectType objectType = toObjectType(type);
                if (!StringUtils.isEmptyString(classname) && objectType != null) {
                    // The LinkedHashSet keeps registry order and drops a class listed twice for
                    // the same type.
                    classnames.get(objectType).add(classname);
                }
            }
        }
    }

    /**
     * IOLET, WEBLET, JSONCONVERTER, PORTALAPPLICATIONFILTER and UNSPECIFIED have no ClassType
     * value here, so their class sets stay empty. The registry value must equal the constant
     * exactly, as equals is case-sensitive.
     */
    private static ObjectType toObjectType(String type) {
        ObjectType result = null;
        if (JAVA_REGISTER_TYPE.equals(type)) {
            result = ObjectType.JAVAMETHODACTION;
        } else if (OPERATION_REGISTER_TYPE.equals(type)) {
            result = ObjectType.PIPEOPERATION;
        } else if (INLINE_FUNCTIONS_TYPE.equals(type)) {
            result = ObjectType.INLINEFUNCTION;
        } else if (CONTENT_CHECKER_TYPE.equals(type)) {
            result = ObjectType.CONTENTCHECKER;
        } else if (WEBLET_FILTER_TYPE.equals(type)) {
            result = ObjectType.WEBLETFILTER;
        } else if (CLUSTERLISTENER_TYPE.equals(type)) {
            result = ObjectType.COACLUSTERLISTENER;
        }
        return result;
    }

    private static List<String> readDeploymentPoints(ParameterHandler handler) {
        List<String> result = new ArrayList<String>();
        // Example: DeploymentPoint=a.jar and DeploymentPoints.1.DeploymentPoint=b.jar give [a.jar,
        // b.jar]; the single value comes first and empty values are skipped.
        String deploymentPoint = handler.getParameter(DEPLOYMENT_POINT);
        if (!StringUtils.isEmptyString(deploymentPoint)) {
            result.add(deploymentPoint);
        }
        for (String child : handler.getChildren(DEPLOYMENT_POINTS)) {
            deploymentPoint = handler.getParameter(DEPLOYMENT_POINTS + '.' + child + '.' + DEPLOYMENT_POINT);
            if (!StringUtils.isEmptyString(deploymentPoint)) {
                result.add(deploymentPoint);
            }
        }
        return result;
    }

    private static void prepareMap(ParameterHandler handler, Map<String, String> map) {
        for (String child : handler.getChildren("")) {
            String alias = handler.getParameter(child + '.' + ALIAS);
            String className = handler.getParameter(child + '.' + CLASSNAME);
            // An entry needs an alias, a class name and a positive Active flag.
            if (!StringUtils.isEmptyString(alias) && !StringUtils.isEmptyString(className)
                && StringUtils.isPositive(handler.getParameter(child + '.' + ACTIVE))) {
                // Aliases are stored lowercased and getClassName lowercases the lookup, so
                // "MyIolet" is found as "MYIOLET"; two aliases differing only in case keep the
                // later entry's class.
                map.put(alias.toLowerCase(), className);
            }
        }
    }

    /**
     * The keys are the ones XLetUtils.buildReferences writes.
     */
    private static Map<String, DeploymentStatusBean> buildReferences(ParameterHandler parameterHandler) {
        Map<String, DeploymentStatusBean> result = new TreeMap<String, DeploymentStatusBean>();
        for (String child : parameterHandler.getChildren("references")) {
            ParameterHandler statusHandler = SubTreeParameterHandler.newInstance(parameterHandler, "references." + child);
            DeploymentStatusBean bean = new DeploymentStatusBean();
            // Each number falls back to the 0 passed to toLong; the map is keyed by the name read,
            // so two entries with the same name keep the later one.
            bean.setHashcode(StringUtils.toLong(statusHandler.getParameter("hashcode"), 0L));
            bean.setLastModification(StringUtils.toLong(statusHandler.getParameter("lastmodification"), 0L));
            bean.setSize(StringUtils.toLong(statusHandler.getParameter("size"), 0L));
            bean.setName(statusHandler.getParameter("name"));
            result.put(bean.getName(), bean);
        }
        return result;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParent() {
        return parent;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isCorrupt() {
        return corrupt;
    }

    @Override
    public void setCorrupt(boolean corrupt) {
        this.corrupt = corrupt;
    }

    @Override
    public List<String> getDeploymentPoints() {
        // The list itself is returned, not a copy.
        return deploymentPoints;
    }

    @Override
    public Map<String, DeploymentStatusBean> getReferences() {
        return references;
    }

    @Override
    public void reloadReferences(ParameterHandler parameterHandler) {
        references = buildReferences(parameterHandler);
    }

    @Override
    public void resetConfig(ParameterHandler parameterHandler) {
        config(parameterHandler);
    }

    @Override
    public String getClassName(ObjectType type, String alias) {
        String result = null;
        Map<String, String> map = aliasClassnames.get(type);
        if (map != null && alias != null) {
            // A null alias or a type without an alias map gives null.
            result = map.get(alias.toLowerCase());
        }
        return result;
    }

    @Override
    public List<String> getAliases(ObjectType type) {
        Map<String, String> map = aliasClassnames.get(type);
        // The aliases come back lowercased, in no fixed order since the map is a HashMap.
        return map == null ? new ArrayList<String>() : new ArrayList<String>(map.keySet());
    }

    @Override
    public boolean contains(String classname, ObjectType type) {
        return classnames.get(type).contains(classname);
    }

    @Override
    public Iterable<String> classnames(ObjectType type) {
        // A read-only view in registry order; resetConfig puts new sets into the map, so a view
        // taken earlier keeps the old contents.
        return Collections.unmodifiableSet(classnames.get(type));
    }

    @Override
    public String toString() {
        return "HotDeploymentConfig{name=" + name + ",parent=" + parent + ",active=" + active + ",deploymentPoints=" + deploymentPoints + '}';
    }
}
