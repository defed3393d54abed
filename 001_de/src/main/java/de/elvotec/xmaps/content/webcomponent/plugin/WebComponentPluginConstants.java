package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants shared between various WebComponentPlugin classes.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentPluginConstants {

    /**
     * The name of the Web Component Plugin.
     */
    public static final String NAME = "xwebcompplugin";

    /**
     * The session key under which the parameter model is stored.
     */
    public static final String MODEL_SESSION_KEY = NAME + ".model";

    /**
     * The key under which the parameter mapping is stored.
     */
    public static final String MODEL_SESSION_KEY_PARAM_MAP = MODEL_SESSION_KEY + ".map";

    /**
     * The encoding that is used to create the XML for the plugin.
     */
    public static final String XML_ENCODING = "UTF-8";

    /**
     * The parameter that identifies the project.
     */
    public static final String PARAM_WEBMODULE_PROJECT = MODEL_SESSION_KEY_PARAM_MAP + ".project";

    /**
     * The parameter that identifies the CMS editor language.
     */
    public static final String PARAM_CMS_LANGUAGE = "language";

    /**
     * Placeholder in the generated XML.
     */
    public static final String PARAM_CMS_ESCAPED_XML = "placeholder";

    /**
     * Init flag value.
     */
    public static final String VALUE_CMS_INIT = "init";

    /**
     * The parameter for the callback URL.
     */
    public static final String PARAM_CMS_CALLBACK_URL = "callbackurl";
}
