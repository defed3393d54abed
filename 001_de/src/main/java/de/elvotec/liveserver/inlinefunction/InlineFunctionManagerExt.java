/*
 * Registers inline function objects and utility classes under fixed prefixes when the manager is
 * configured, and passes configuration on to the URL and internal helpers. config must run before
 * reconfig, because reconfig uses the urlInlineFunction that config creates.
 */
package de.elvotec.liveserver.inlinefunction;

import com.weldero.deliveryserver.socialmedia.vignette.VignetteInlineFunctions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 65543 $")
public class InlineFunctionManagerExt extends InlineFunctionManager {

    private UrlInlineFunction urlInlineFunction;

    /**
     * Runs the parent config and InlineFunctionUtils.config before anything is registered, and
     * passes true to every addObject and addClass call.
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        urlInlineFunction = new UrlInlineFunction();
        LsInlineFunctions lsInlineFunctions = new LsInlineFunctions();

        InlineFunctionUtils.config(context);

        addObject("rdeDefault", new DefaultInlineFunctions(), true);
        addObject("rdeDynament", new DynaMentProcessingInlineFunction(), true);
        addObject("rdeUrl", urlInlineFunction, true);
        addObject("rdeIntern", lsInlineFunctions, true);
        addObject("rdeDate", new DateInlineFunctions(), true);
        addObject("rdeSql", new RdbSqlInlineFunctions(), true);
        addObject("rdeHttp", new HttpServiceFunctions(), true);
        addObject("rdeVignette", new VignetteInlineFunctions(), true);
        addObject("rdeInlineMath", new InlineFunctionMath(), true);
        // These two Apache Commons utilities are registered by class rather than as instances.
        addClass("rdeApacheCommonStringUtils", StringUtils.class, true);
        addClass("rdeApacheCommonDigestUtils", DigestUtils.class, true);
        addObject("rdePrettyTime", new PrettyTimeInlineFunctions(), true);


        // The ESAPI resource directory defaults to the configuration directory unless it is
        // already set, and it is set before ESAPI.encoder() is called.
        if (System.getProperty("org.owasp.esapi.resources", "").isEmpty()){
            System.setProperty("org.owasp.esapi.resources", FileNames.getConfDir().getAbsolutePath());
        }
        addObject("rdeEsapi", ESAPI.encoder(), true);
        urlInlineFunction.config(context);
        lsInlineFunctions.config(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        urlInlineFunction.reconfig(context);
    }
}
