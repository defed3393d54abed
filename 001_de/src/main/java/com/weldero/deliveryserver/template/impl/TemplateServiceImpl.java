/*
 * Loads per-type command factories and configuration processors, reads named template
 * configurations from the project registry, renders cached templates and builds template commands.
 * init creates and registers the template cache; config hands the service to TemplateUtils and
 * fills the factory and processor maps that fillConfiguration and createTemplateCommand use.
 * executeTemplate streams template text through the inline-function parser and turns each embedded
 * rde-template:call into a DOM element for TemplateUtils.processCommand. That method derives a
 * child context and obtains its command through the context's service createTemplateCommand. A
 * depth counter on the context caps nested executeTemplate calls.
 */
package com.weldero.deliveryserver.template.impl;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.subscription.SubscriptionAction;
import com.weldero.deliveryserver.template.api.TemplateCommand;
import com.weldero.deliveryserver.template.api.TemplateCommandFactory;
import com.weldero.deliveryserver.template.api.TemplateConfiguration;
import com.weldero.deliveryserver.template.api.TemplateConfigurationProcessor;
import com.weldero.deliveryserver.template.api.TemplateConstants;
import com.weldero.deliveryserver.template.api.TemplateContext;
import com.weldero.deliveryserver.template.api.TemplateException;
import com.weldero.deliveryserver.template.api.TemplateService;
import com.weldero.deliveryserver.template.impl.command.PlaceholderCommand;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.beanutils.BeanMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Implementierung des TemplateService.
 * </p>
 */
@RevisionInfo(revision = "$Revision: 1.17 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TemplateServiceImpl extends DefaultService implements TemplateService {
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.TEMPLATE);

    /**
     * Created in init and consulted by executeTemplate for the template text of a context;
     * clearCache empties it.
     */
    private TemplateCache templateCache;

    /**
     * Upper bound for nesting: executeTemplate only renders while the context's incDepth result
     * stays below this value, so with 25 a result of 25 or more aborts with a warning.
     */
    private int maxDepth = 25;

    /**
     * Filled in config with one factory for each template type that names a factory class; types
     * without one have no entry.
     */
    private Map<TemplateCacheKey.TemplateType, TemplateCommandFactory> templateFactories;

    /**
     * Filled in config like templateFactories, but from each type's configuration helper name;
     * fillConfiguration reads the ATTACHMENT entry.
     */
    private Map<TemplateCacheKey.TemplateType, TemplateConfigurationProcessor> configurationProcessors;

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        // Base initialisation runs first, then the cache is created and registered with the init
        // context through add.
        this.templateCache = new TemplateCache();
        this.add(initcontext, this.templateCache);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // Sets the static service reference that TemplateUtils passes into new root template
        // contexts.
        TemplateUtils.config(context);

        // Both maps are rebuilt on every config call, so a repeated config replaces earlier
        // instances.
        this.templateFactories = new HashMap<TemplateCacheKey.TemplateType, TemplateCommandFactory>();
        this.configurationProcessors = new HashMap<TemplateCacheKey.TemplateType, TemplateConfigurationProcessor>();
        for (TemplateCacheKey.TemplateType type : TemplateCacheKey.TemplateType.values()) {
            try {
                // Class names come from the TemplateType constants; a blank name skips that map,
                // and each class is created through its no-argument constructor.
                if (!BasicStringTool.isEmptyString(type.getFactoryClassName())) {
                    Class<TemplateCommandFactory> factoryClass;
                    factoryClass = (Class<TemplateCommandFactory>) ReflectionHelper.forName("TemplateUtils", type
                            .getFactoryClassName());
                    this.templateFactories.put(type, factoryClass.newInstance());
                }
                if (!BasicStringTool.isEmptyString(type.getConfigurationHelper())) {
                    Class<TemplateConfigurationProcessor> processorClass;
                    processorClass = (Class<TemplateConfigurationProcessor>) ReflectionHelper.forName("TemplateUtils",
                            type.getConfigurationHelper());
                    this.configurationProcessors.put(type, processorClass.newInstance());
                }
            } catch (InstantiationException ex) {
                // Any load or instantiation failure aborts config with a TemplateException
                // wrapping the cause, and entries for earlier types stay in the maps.
                throw new TemplateException(ex, "TemplateServiceImpl.config");
            } catch (IllegalAccessException ex) {
                throw new TemplateException(ex, "TemplateServiceImpl.config");
            } catch (ClassNotFoundException ex) {
                throw new TemplateException(ex, "TemplateServiceImpl.config");
            }
        }
    }

    public void clearCache() {
        this.templateCache.reset();
    }

    public TemplateConfiguration readConfiguration(String project, TemplateCacheKey.TemplateType templateType,
            String configurationName) {
        ParameterHandler parameterHandler = new MapParameterHandler();
        // The handler is passed to the result before it is filled; fillConfiguration later writes
        // into this same handler object.
        TemplateConfiguration result = new TemplateConfiguration(templateType, parameterHandler);

        ParameterHandler templateConfigurations = getTemplateConfigurationRoot(project, templateType);
        ParameterHandler templateConfiguration = null;

        if (templateConfigurations != null) {
            // Picks the first child whose template-name equals configurationName and whose
            // template-active is positive; a matching but inactive entry is passed over and the
            // scan goes on. For example, if child a is named news and inactive and child b is
            // named news and active, b is chosen.
            for (String child : templateConfigurations.getChildren("")) {
                if (templateConfigurations.getParameter(child + '.' + "template-name").equals(configurationName)) {
                    if (BasicStringTool.isPositive(templateConfigurations.getParameter(child + '.'
                            + "template-active"))) {
                        templateConfiguration = SubTreeParameterHandler.newInstance(templateConfigurations, child);
                        break;
                    }
                }
            }
        }
        // A missing registry branch and a name with no active match both end in the else branch
        // with a warning and a TemplateException.
        if (templateConfiguration != null) {
            fillConfiguration(parameterHandler, configurationName, project, templateType, templateConfiguration);
        } else {
            logger.warn("TemplateServiceImpl.readConfiguration: configuration not found: project={}, configuration={}",
                    project, configurationName);
            throw new TemplateException(
                    "TemplateServiceImpl.readConfiguration: configuration not found: project={}, configuration={}",
                    project, configurationName);
        }
        return result;
    }

    /**
     * F&uuml;llt die Konfiguration.
     *
     * @param parameterHandler
     * @param configurationName
     */
    private void fillConfiguration(ParameterHandler parameterHandler, String configurationName, String project,
            TemplateCacheKey.TemplateType templateType, ParameterHandler templateConfiguration) {

        // Every type gets the configuration name and project first; type-specific entries follow.
        parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.CONFIGURATION.getKey(), configurationName);
        parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.PROJECT.getKey(), project);
        switch (templateType) {
            case CONTENTEDITOR:
                // Only these four keys are copied for the content editor, each stored under its
                // ConfigurationEntry key.
                parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.CONTENTEDITOR_ATTACHMENTCONFIGURATION.getKey(),
                        templateConfiguration.getParameter("attachmentconfiguration"));
                parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.CONTENTEDITOR_STARTMARKER.getKey(),
                        templateConfiguration.getParameter("startmarker"));
                parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.CONTENTEDITOR_ENDMARKER.getKey(),
                        templateConfiguration.getParameter("endmarker"));
                parameterHandler.setParameter(TemplateConstants.ConfigurationEntry.CONTENTEDITOR_UPDATETEMPLATE.getKey(),
                        templateConfiguration.getParameter("updateTemplate"));
                break;
            case SUBSCRIPTION:
                // Subscription configurations copy every top-level child key under its own name,
                // without renaming.
                for (String child : templateConfiguration.getChildren("")) {
                    parameterHandler.setParameter(child, templateConfiguration.getParameter(child));
                }
                break;
            case ATTACHMENT:
                // The processor comes from the map built in config and writes its own entries into
                // the same handler.
                TemplateConfigurationProcessor processor = this.configurationProcessors.get(templateType);
                processor.processConfiguration(parameterHandler, configurationName, project, templateType,
                        templateConfiguration);
                break;
            case HTTP:
                // HTTP configurations carry no type-specific entries, only name, project and
                // template containers.
                break;
            default:
                // Other types end here; readConfiguration rejects them earlier, because
                // getTemplateConfigurationRoot returns null for them.
                throw new TemplateException("TemplateServiceImpl.fillConfugration: unknown templte type={}", templateType);
        }

        // When the project property demands unique names, each container path is passed through
        // ContentDirectoryPathSeparator.getName before it is stored.
        boolean uniqueNames = ProjectPropertyUtils.getProjectUniquess(project);

        // Each child under template-template-containers contributes one container value, added
        // with addParameter under the single TEMPLATECONTAINER key.
        for (String child : templateConfiguration.getChildren("template-template-containers")) {
            String templateContainerName;
            templateContainerName = templateConfiguration.getParameter("template-template-containers"
                    + '.' + child + '.' + "template-templatecontainer");
            if (uniqueNames) {
                templateContainerName = ContentDirectoryPathSeparator.getName(templateContainerName);
            }
            parameterHandler.addParameter(TemplateConstants.ConfigurationEntry.TEMPLATECONTAINER.getKey(),
                    templateContainerName);
        }
    }

    /**
     * Sucht den korrekten Konfigurationszweig in der base Registry heraus.
     *
     * @param project
     * @param templateType
     *
     * @return Konfigurationsblock.
     */
    private ParameterHandler getTemplateConfigurationRoot(String project, TemplateCacheKey.TemplateType templateType) {
        ParameterHandler result = null;
        // Builds the registry path from a fixed projects prefix, the project and a per-type
        // branch; for project shop and ATTACHMENT the path ends in shop.attachment_configs.
        switch (templateType) {
            case CONTENTEDITOR:
                result = RegistryUtils.getParameterHandler("reddot.xmaps.projects." + project + '.'
                        + "contenteditor_configs");
                break;
            case SUBSCRIPTION:
                result = RegistryUtils.getParameterHandler("reddot.xmaps.projects." + project + '.'
                        + "subscription-dialog-definition");
                break;
            case ATTACHMENT:
                result = RegistryUtils.getParameterHandler("reddot.xmaps.projects." + project + '.'
                        + "attachment_configs");
                break;
            case HTTP:
                result = RegistryUtils.getParameterHandler("reddot.xmaps.projects." + project + '.'
                        + "http_configs");
                break;
            // Any other type yields null, which readConfiguration reports as configuration not
            // found.
            default:
                // do nothing.
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.weldero.deliveryserver.template.api.TemplateService#executeTemplate(com.weldero.deliveryserver.template.api.TemplateContext, java.lang.Appendable)
     */
    @Override
    public void executeTemplate(TemplateContext templateContext, Appendable appendable) {
        // The depth is raised on entry and lowered at the end on both the rendering and the
        // aborted path, so sibling templates see the same depth.
        if (templateContext.incDepth() < this.maxDepth) {
            // A null template from the cache writes nothing but still lowers the depth.
            CharSequence template = this.templateCache.lookup(templateContext);

            if (template != null) {
                // One parser, built from the context's inline-function data, serves both the plain
                // text and the call tags of this template.
                InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(templateContext
                        .getInlineFunctionDatas());
                // previousPosition marks where the text not yet written begins: 0 at first, then
                // the end of the last handled call tag.
                int previousPosition = 0;
                TagHandler tagHandler = new TagHandler();
                tagHandler.setContent(template.toString());
                tagHandler.reset();
                // A call start tag without a matching end tag is skipped; its text stays in the
                // pending region and is written as plain text with the next segment or the tail.
                while (tagHandler.nextStartTag("rde-template:call")) {
                    if (tagHandler.getEndTag()) {

                        // Text before this call is expanded and written straight to the
                        // appendable.
                        String subString = tagHandler.getTagValue(previousPosition, tagHandler.getStartPositionStartTag());
                        inlineFunctionParser.replaceInlineExpression(subString, appendable);
                        previousPosition = tagHandler.getEndPositionEndTag();

                        String tagValue = tagHandler.getTagValue(tagHandler.getStartPositionStartTag(), tagHandler
                                .getEndPositionEndTag());
                        // Inline expressions inside the call tag are expanded as a string before
                        // it is parsed as XML.
                        tagValue = inlineFunctionParser.replaceInlineExpression(tagValue);
                        // The wrapper root declares the rde-template and rde-rd prefixes, so the
                        // tag and its parameters parse as a standalone document.
                        tagValue = "<rde xmlns:rde-template='http://weldero.com/xmlns/rde-template' xmlns:rde-rd='http://www.elvotec.de/2000/rde/rd'>"
                                + tagValue + "</rde>";
                        Reader reader = new StringReader(tagValue);
                        InputSource inputSource = new InputSource(reader);
                        try {
                            Document document = DOMHelper.newDocumentBuilderFactory(false, false).newDocumentBuilder()
                                    .parse(inputSource);

                            if (document != null && document.getDocumentElement() != null) {
                                Element templateElement = DOMHelper.getChildElementByNamespaceName(
                                        document.getDocumentElement(), "http://weldero.com/xmlns/rde-template",
                                        "call");
                                // TemplateUtils.processCommand builds a child context from this
                                // one, creates the command and executes it into the same
                                // appendable, so the call's output lands between the surrounding
                                // text.
                                TemplateUtils.processCommand(templateElement, templateContext, appendable);
                            } else {
                                throw new TemplateException(
                                        "TemplateServiceImpl.executeTemplate: rde-template:call is not xml-wellformed., command={}, name={}");
                            }
                        } catch (ParserConfigurationException parserConfigurationException) {
                            // Parser, SAX and I/O failures, including I/O from the executed
                            // command, are only logged and the loop continues; the call's tag text
                            // is not written, because previousPosition already moved past it.
                            logger
                                    .warn(
                                            "TemplateServiceImpl.executeTemplate: template:call  throws an exception:",
                                            parserConfigurationException);
                        } catch (SAXException sAXException) {
                            logger.warn("TemplateServiceImpl.executeTemplate: template:call  throws an exception:",
                                    sAXException);
                        } catch (IOException iOException) {
                            logger.warn("TemplateServiceImpl.executeTemplate: template:call  throws an exception:",
                                    iOException);
                        }
                    }
                }
                // Writes the text after the last handled call tag; for a template without calls
                // this is the whole template.
                String subString = tagHandler.getContent().substring(previousPosition);
                inlineFunctionParser.replaceInlineExpression(subString, appendable);
            }
        } else {
            logger.warn("TemplateServiceImpl.executeTemplate: template depth too large. processing aborted.");
        }
        templateContext.decDepth();
    }

    /*
     * (non-Javadoc)
     * @see com.weldero.deliveryserver.template.api.TemplateService#createTemplateCommand(com.weldero.deliveryserver.template.api.TemplateContext, org.w3c.dom.Element)
     */
    @Override
    public TemplateCommand createTemplateCommand(TemplateContext templateContext, Element childElementByName) {
        TemplateCommand result = null;

        // Without a parent context no command is resolved: the element is wrapped in a
        // PlaceholderCommand and its parameters are not applied.
        if (templateContext.hasParentContext()) {
            String action = childElementByName.getAttribute("action");
            TemplateCacheKey.TemplateType templateType = templateContext.getTemplateConfiguration().getTemplateType();
            switch (templateType) {
                case SUBSCRIPTION:
                    // Subscription commands come from the SubscriptionAction constant for the
                    // action attribute, with UNSPEZIFIED when it does not match; other types ask
                    // their factory from config.
                    SubscriptionAction subscriptionAction = EnumHelper.valueOfFromString(SubscriptionAction.class,
                            action, SubscriptionAction.UNSPEZIFIED);
                    result = subscriptionAction.getCommand();
                    break;
                default:
                    TemplateCommandFactory commandFactory = this.templateFactories.get(templateType);
                    result = commandFactory.createTemplateCommand(templateContext, action);
                    break;
            }

            if (result != null) {

                // BeanMap exposes the command's setters by property name, so parameters can be set
                // generically.
                BeanMap beanMap = new BeanMap(result);

                // For each rd:param child, for example name count with text 5: if the command has
                // a writable property count, BeanMap.put sets it, and in every case the string 5
                // is stored under count in the command's own parameter handler.
                for (Element parameter : DOMHelper.getChildElementsByNamespaceName(childElementByName,
                        "http://www.elvotec.de/2000/rde/rd", "param")) {
                    String name = parameter.getAttribute("name");
                    String value = DOMHelper.getTextValuesFromElement(parameter, true);
                    if (beanMap.getWriteMethod(name) != null) {
                        try {
                            beanMap.put(name, value);
                        } catch (ClassCastException classCastException) {
                            // A ClassCastException from BeanMap.put becomes a TemplateException
                            // naming the command and the parameter.
                            throw new TemplateException(
                                    "TemplateServiceImpl.createTemplateCommand: illegal argument, command={}, name={}",
                                    classCastException, result, name);
                        }
                    }
                    result.getParameterHandler().setParameter(name, value);
                }
            } else {
                // A null command from the enum or the factory means the action is unknown for this
                // type.
                throw new TemplateException("TemplateServiceImpl.createTemplateCommand: unknown type={}, action={}",
                        templateType, action);
            }
        } else {
            PlaceholderCommand placeholderCommand = new PlaceholderCommand();
            placeholderCommand.setElement(childElementByName);
            result = placeholderCommand;
        }

        // Both the resolved and the placeholder command are initialised with the context and
        // publish their action to it.
        result.init(templateContext);
        templateContext.setAction(result.getAction());
        return result;
    }

    @Override
    public TemplateCommand createTemplateCommand(TemplateContext templateContext, ParameterHandler parameterHandler) {
        TemplateCommand result = null;
        // Same resolution as the element variant, but without the parent-context check and with
        // input from a parameter tree: the action at command.action and each parameter name as a
        // child of command.parameter.
        String action = parameterHandler.getParameter("command.action");

        TemplateCacheKey.TemplateType templateType = templateContext.getTemplateConfiguration().getTemplateType();
        switch (templateType) {
            case SUBSCRIPTION:
                SubscriptionAction subscriptionAction = EnumHelper.valueOfFromString(SubscriptionAction.class,
                        action, SubscriptionAction.UNSPEZIFIED);
                result = subscriptionAction.getCommand();
                break;
            default:
                TemplateCommandFactory commandFactory = this.templateFactories.get(templateType);
                result = commandFactory.createTemplateCommand(templateContext, action);
                break;
        }

        if (result != null) {

            BeanMap beanMap = new BeanMap(result);

            // For example, command.parameter.count=5 yields name count and value 5, applied to a
            // matching setter and always stored in the command's parameter handler.
            for (String name : parameterHandler.getChildren("command.parameter")) {
                String value = parameterHandler.getParameter("command.parameter." + name);
                if (beanMap.getWriteMethod(name) != null) {
                    try {
                        beanMap.put(name, value);
                    } catch (ClassCastException classCastException) {
                        throw new TemplateException(
                                "TemplateServiceImpl.createTemplateCommand: illegal argument, command={}, name={}",
                                classCastException, result, name);
                    }
                }
                result.getParameterHandler().setParameter(name, value);
            }
        } else {
            throw new TemplateException("TemplateServiceImpl.createTemplateCommand: unknown type={}, action={}",
                    templateType, action);
        }

        // As in the element variant, the command is initialised and its action recorded on the
        // context.
        result.init(templateContext);
        templateContext.setAction(result.getAction());
        return result;
    }

}
