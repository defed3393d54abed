package com.weldero.deliveryserver.template.impl;

import com.weldero.deliveryserver.template.api.TemplateCommand;
import com.weldero.deliveryserver.template.api.TemplateContext;
import com.weldero.deliveryserver.template.api.TemplateService;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.BeanMap;
import org.w3c.dom.Element;

/**
 * <p>
 * Service-Klasse, die f&uuml;r die Abarbeitung von Templates und deren Executors zuarabeiten.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TemplateUtils {

    private static TemplateService templateService;

    /**
     * F&uuml;gt diejeigen Properties dem Context hinzu, die im XML definiert wurden.
     *
     * @param templateContext
     * @param childElementsByNamespaceName
     */
    public static void addContextProperties(TemplateContext templateContext, List<Element> childElementsByNamespaceName) {
        for (Element element : childElementsByNamespaceName) {
            String name = element.getAttribute("name");
            String value = DOMHelper.getTextValuesFromElement(element, true);
            templateContext.setProperty(name, value);
        }
    }

    /**
     * Konfiguriert die Klasse und statischen Variablen mit de Service. <br>
     * Wird vom Service selbst aufgerufen.
     *
     * @param context
     */
    public static void config(ServiceConfigContext context) {
        // Set once by the service while it is configured; contexts built before that get a null
        // service.
        templateService = (TemplateService) context.getService(SingletonEnum.TEMPLATESERVICE);
    }

    /**
     * Erzeugt einen neuen Context, der nicht von einem vorhanden erbt.
     * @param coaSession Verbindung zur Datenbank.
     *
     * @return Ein valider Templatecontext.
     */
    public static TemplateContext createTemplateContext(CoaSession coaSession) {
        TemplateContext result = createTemplateContext(coaSession, null);
        return result;
    }

    /**
     * Erzeugt einen Templatecontext abhaengig vom Parent Context. Sind alle Parameter null ist dies nicht validt. Einer
     * muss gesetzt sein. Not null Kriterium, -> sonst werden session on TS NULL gesetzt.
     * @param coaSession Verbindung zur Datenbank.
     * @param parentContext Context, der als vorlage dient.
     *
     * @return Abgeleiteter Context.
     */
    public static TemplateContext createTemplateContext(CoaSession coaSession, TemplateContext parentContext) {
        TemplateContext result = null;
        // A root context takes the static service and the session; a child copies from its parent,
        // and the session argument is then ignored.
        if (parentContext == null) {
            result = new TemplateContext(templateService, coaSession);
        } else {
            result = new TemplateContext(parentContext);
        }
        return result;
    }

    /**
     * Setzt die zusaetzlichen Properties aus dem vorhandene Maps (templateContext.getAdditionalObjects()).
     *
     * @param templateCommand
     * @param additinionalObjects
     */
    public static void additionalProperties(TemplateCommand templateCommand, Map<String, Object> additinionalObjects) {
        // Only map entries whose key matches a writable bean property are applied; the rest are
        // dropped without notice.
        BeanMap beanMap = new BeanMap(templateCommand);
        for (Map.Entry<String, Object> entry : additinionalObjects.entrySet()) {
            if (beanMap.getWriteMethod(entry.getKey()) != null) {
                beanMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Verarbeitet das rde-template:call Command.
     *
     * @param templateElement
     * @param parentContext
     * @param appendable
     * @return TemplateCommand
     * @throws IOException
     */
    public static TemplateCommand processCommand(Element templateElement, TemplateContext parentContext, Appendable appendable)
            throws IOException {
        TemplateCommand result = null;
        // The child context inherits from the parent, and so does the parent's inline function
        // data.
        TemplateContext templateContext = createTemplateContext(null, parentContext);
        result = processCommand(templateElement, templateContext, parentContext.getInlineFunctionDatas(), appendable);
        return result;
    }

    /**
     * Verarbeitet das rde-template:call Command.
     *
     * @param templateElement
     * @param session
     * @param inlineFunctionDatas
     * @param additionalObjects
     * @param appendable
     * @return TemplateCommand
     * @throws IOException
     */
    public static TemplateCommand processCommand(Element templateElement, CoaSession session, InlineFunctionDatas inlineFunctionDatas,
            Map<String, Object> additionalObjects, Appendable appendable) throws IOException {
        TemplateCommand result = null;
        TemplateContext templateContext = createTemplateContext(session, null);
        templateContext.setAdditionalObjects(additionalObjects);
        result = processCommand(templateElement, templateContext, inlineFunctionDatas, appendable);
        return result;
    }

    /**
     * Verarbeitet das rde-template:call Command.
     *
     * @param templateElement
     * @param templateContext
     * @param inlineFunctionDatas
     * @param appendable
     * @return TemplateCommand
     * @throws IOException
     */
    private static TemplateCommand processCommand(Element templateElement, TemplateContext templateContext, InlineFunctionDatas inlineFunctionDatas,
            Appendable appendable) throws IOException {
        TemplateCommand result = null;
        String project = templateElement.getAttribute("project");
        String componentValue = templateElement.getAttribute("component");
        String configuration = templateElement.getAttribute("configuration");
        // An unknown or missing component value falls back to UNSPEZIFIED.
        TemplateCacheKey.TemplateType templateType = EnumHelper.valueOf(TemplateCacheKey.TemplateType.class, componentValue, TemplateCacheKey.TemplateType.UNSPEZIFIED);
        templateContext.init(project, templateType, configuration, inlineFunctionDatas);
        Element commandElement = DOMHelper.getChildElementByNamespaceName(templateElement, "http://www.elvotec.de/2000/rde/rd", "command");
        result = templateContext.getTemplateService().createTemplateCommand(templateContext, commandElement);
        // Context properties are added after the command is created, and extra objects are applied
        // after that, so they can overwrite values set from the command's parameters before
        // execute runs.
        addContextProperties(templateContext, DOMHelper.getChildElementsByNamespaceName(templateElement, "http://www.elvotec.de/2000/rde/rd", "context"));
        additionalProperties(result, templateContext.getAdditionalObjects());
        result.execute(appendable);
        return result;
    }

}
