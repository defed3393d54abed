/*
 * Remote filter object read from XML. On top of the base properties it holds a pair of DS and MS
 * project names, set together, and a map from MS language to DS language. newInstance creates that
 * map in init; the public constructor does not, so addProjectLanguage and getLanguageMap need an
 * instance made by newInstance.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Represents collab object contains remote filter.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabRemoteFilter extends AbstractCollabObject {
    private String dsProjectName;
    private String msProjectName;
    /**
     * Created only in init; keys are MS project languages, values DS project languages.
     */
    private Map<String, String> languageMap;

    /**
     * Returns new instance.
     * 
     * @param element
     * @return CollabRemoteFilter
     */
    public static CollabRemoteFilter newInstance(Element element) {
        CollabRemoteFilter result = new CollabRemoteFilter(element);
        result.init();

        return result;
    }

    private void init() {
        this.languageMap = new HashMap<String, String>();
    }

    public CollabRemoteFilter(Element element) {
        super(element);
    }

    /**
     * Sets the DS and MS project names.
     * 
     * @param dsProjectName String
     * @param msProjectName String
     */
    public void setProjectNames(String dsProjectName, String msProjectName) {
        this.dsProjectName = dsProjectName;
        this.msProjectName = msProjectName;
    }

    public String getDsProjectName() {
        return dsProjectName;
    }

    public String getMsProjectName() {
        return msProjectName;
    }

    public Map<String, String> getLanguageMap() {
        return languageMap;
    }

    /**
     * An empty MS language is skipped, while the DS value is stored as given; a repeated key
     * replaces the earlier value.
     */
    public void addProjectLanguage(String msPrjLanguage, String dsPrjLanguage) {
        if (!BasicStringTool.isEmptyString(msPrjLanguage)) {
            languageMap.put(msPrjLanguage, dsPrjLanguage);
        }
    }
    
    @Override
    public String toString() {
        // Prints the class name, both project names and the language map, separated by ":" and
        // "/".
        String result = this.getClass().getName() + ":" + dsProjectName + "/" + msProjectName +"/"+ languageMap;
        return result;
    }
}
