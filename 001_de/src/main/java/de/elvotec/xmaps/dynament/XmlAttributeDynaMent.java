/*
 * Runs one attribute dynament element during page processing. It reads the element's "mode"
 * attribute, using CONDITION when it is absent, and dispatches to a handler that reads, writes,
 * deletes, removes, copies, moves, renames, references or iterates over named attributes in
 * sources such as user, request, session, content, cookie or context. Before dispatch, doProcess
 * splits any "source:name" prefix out of the attribute and writes both parts back onto the
 * element, where the handlers read them. Most handlers then get a ParameterHandler for a NameBean
 * through XmlDynamentHelper and record what they read, tested or changed in the context's
 * DocumentRequestProtocol, tied to the current rde-rd:content. Condition and choose modes evaluate
 * constraint expressions with a temporarily swapped inline-function callback, which they restore
 * in finally blocks, and then hand the selected children to XmlDynamentProcessor.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.utils.UserRdeFieldsParameterHandler;
import de.elvotec.dbaccess.utils.UserUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.declaration.DeclarationHelper;
import de.elvotec.idea.bb.declaration.objectclass.AttributeDeclObj;
import de.elvotec.idea.bb.event.FireEventUtils;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.operations.OperationCallPipe;
import de.elvotec.idea.bb.operations.PipeOperation;
import de.elvotec.idea.bb.operations.PipeOperationContext;
import de.elvotec.idea.bb.operations.PipeOperationMessage;
import de.elvotec.idea.bb.user.authentication.PasswordUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.urn.api.URNStrategyFactory;
import de.elvotec.idea.util.BasicParameterHandlerHelper;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.CommonParameterHandlerUtils;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DecryptParameterHandler;
import de.elvotec.idea.util.DelimitingStringTokenizer;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.mlsupport.dom.support.XmlParsingException;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandlerBean;
import de.elvotec.xmaps.dynament.support.SourceContextParameterHandler;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.dynament.support.XmlWebServerProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.CopyAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DeleteAttributeDependency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;
import de.elvotec.xmaps.rendering.drp.FlushProxyAttributeDependency;
import de.elvotec.xmaps.rendering.drp.FlushUserAttributeDependency;
import de.elvotec.xmaps.rendering.drp.RemoveAttributeDependency;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;
import de.elvotec.xmaps.rendering.drp.XslParamData;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the user attribute DynaMent.
 *
 */
@RevisionInfo(revision = "$Revision: 68031 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlAttributeDynaMent extends XmlDynaMent {
    /**
     * exchange_requestLogger gets only the debug trace of condition results in
     * processConditionMode. logLogger takes the exceptions that the handlers catch, log and then
     * swallow, so a failing step does not abort the page.
     */
    private static final Logger exchange_requestLogger = LoggerFactory.getLogger(LoggerConstants.EXCHANGE_REQUEST);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    public static final String DM_ATTRIBUTE = "rde-dm:attribute";

    /**
     * Names of the element attributes that select an inline function and an attribute rule.
     * executeInlineFunction and executeRule read them on every call, and processModeReference
     * copies the inline-function text into its placeholder.
     */
    public static final String ATTR_INLINEFUNCTION = "inline-function";
    public static final String ATTR_RULE = "rule";

    /**
     * Optional boolean attributes read only on the single-value write path of processModeWrite.
     * Each non-empty one fills one slot of the flags array handed to writeAttribute and to the
     * write dependency.
     */
    private static final String ATTR_SETREADONLY = "set-readonly";
    private static final String ATTR_SETPASSWORD = "set-password";
    private static final String ATTR_SETNONPERSISTENT = "set-nonpersistent";

    /**
     * Target-side attributes for copy and move. handleAttributeSourceAttribute normalizes
     * targetattribute and targetsource, and copy passes targetproject, targetcontent and
     * targetlocale to the lookup of the target handler.
     */
    private static final String ATTR_TARGETATTRIBUTE = "targetattribute";
    private static final String ATTR_TARGETSOURCE = "targetsource";
    private static final String ATTR_TARGETPROJECT = "targetproject";
    private static final String ATTR_TARGETCONTENT = "targetcontent";
    private static final String ATTR_TARGETLOCALE = "targetlocale";

    private static final String ATTR_TYPE = "type";

    /**
     * Constants are matched against the element's mode text by EnumHelper.valueOf. Text that
     * matches none of them becomes UNSPECIFIED, which has no case in doProcess and ends in the
     * unknown-mode error.
     */
    public enum Mode {
        /**
         * Unspecified mode.
         */
        UNSPECIFIED,
        /**
         * Write mode.
         */
        WRITE,
        /**
         * Read mode.
         */
        READ,
        /**
         * Condition mode.
         */
        CONDITION,
        /**
         * Delete mode.
         */
        DELETE,
        /**
         * parameter mode
         */
        XSLPARAM,
        /**
         * Reference mode.
         */
        REFERENCE,
        /**
         * flush attribute.
         */
        FLUSH,
        /**
         * flush cookies.
         */
        FLUSHCOOKIES,
        /**
         * For each mode.
         */
        FOR_EACH,
        /**
         * Constraints mode.
         */
        CONSTRAINTS,
        /**
         * Remove mode.
         */
        REMOVE,
        /**
         * Copy mode.
         */
        COPY,
        /**
         * Rename mode.
         */
        RENAME,
        /**
         * Move mode.
         */
        MOVE,
        /**
         * Processes the first rd:when child whose test expression holds, or else the rd:otherwise
         * child; see processModeChoose.
         */
        CHOOSE
    }

    /**
     * doPreProcessChildren returns true only for these modes. CONDITION, FOR_EACH and CHOOSE are
     * not in the set because their handlers pick which children to process; UNSPECIFIED and
     * CONSTRAINTS are not in it either.
     */
    private static final Set<Mode> PREPROCESSCHILDREN =
            EnumSet.of(Mode.WRITE, Mode.READ, Mode.DELETE, Mode.XSLPARAM, Mode.REFERENCE, Mode.FLUSH, Mode.FLUSHCOOKIES,
                    Mode.REMOVE, Mode.COPY, Mode.RENAME, Mode.MOVE);

    /**
     * The ATTRIBUTE type is also the key under which doProcess notes complexity for each mode.
     */
    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.ATTRIBUTE;
    }

    /**
     * Declarations private to this dynament, merged with the standard ones in the constructor.
     * Each row is an attribute name followed by four strings that
     * XmlDynamentHelper.mergeDynamentAttributesWithStandard interprets. There are two ATTR_TYPE
     * rows: the first has multivalue in its last column and the second leaves it empty.
     */
    public static final String[][] dmPrivateAttributes = {{"attribute", "no", "yes", "",
        ""}, {"source", "no", "yes", "", ""}, {"op", "no", "yes", "", ""},
            {"value", "no", "yes", "", ""}, {"default", "no", "yes", "",
                 ""}, {"value-separator", "no", "yes", "", ""},
            {"delimiters", "no", "yes", "", ""},
            {"item-tag", "no", "yes", "", ""},
            {"content", "no", "yes", "", ""}, {ATTR_RULE, "no", "yes", "", ""},
            {ATTR_INLINEFUNCTION, "no", "yes", "", ""}, {"depth", "no", "yes", "", ""},
            {"cookie", "no", "yes", "", ""},
            {"cookieduration", "no", "yes", "", ""},
            {"alias", "no", "yes", "", ""}, {ATTR_TYPE, "no", "yes", "", "multivalue"},
            {ATTR_SETNONPERSISTENT, "no", "yes", "", ""}, {ATTR_SETPASSWORD, "no", "yes", "", ""},
            {ATTR_SETREADONLY, "no", "yes", "", ""}, {"cookie-path", "no", "yes", "", ""},
            {"cookie-comment", "no", "yes", "", ""},
            {"cookie-version", "no", "yes", "", ""},
            {"cookie-domain", "no", "yes", "", ""},
            {"cookie-httponly", "no", "yes", "", ""},
            {"cookie-secure", "no", "yes", "", ""},
            {"locale-policy", "no", "yes", "", ""},
            {"locale", "no", "yes", "", ""}, {ATTR_TARGETSOURCE, "no", "yes", "", ""},
            {ATTR_TARGETATTRIBUTE, "no", "yes", "", ""}, {ATTR_TARGETCONTENT, "no", "yes", "", ""},
            {ATTR_TARGETPROJECT, "no", "yes", "", ""}, {ATTR_TARGETLOCALE, "no", "yes", "", ""},
            {ATTR_TYPE, "no", "yes", "", ""}};

    /**
     * The user's password field. checkWritePassword compares each write target with this bean
     * using equals, so only writes to exactly this source and name go through the new-password
     * check.
     */
    private static final NameBean USER_PASSWORD_BEAN =
            new NameBean(AttributeConstants.Source.USER, "rde-fields.password");

    /**
     * Cache of parsed expressions, which are used by constraints, to avoid parsing constraints expressions every time.
     */
    private ConstraintExpressionCache constraintExpressionCache;

    /**
     * Both services come from the service context in config and stay null until it runs.
     * processModeRead uses them to load another user's attributes, and processModeFlush uses the
     * cache service to flush cached content handlers.
     */
    private ParameterHandlerCacheService parameterHandlerCacheService;

    private URNStrategyFactory urnStrategyFactory;

    /**
     * Text default for XSS encoding, taken from the property reddot.dynament.xss-encoding with
     * fallback false and re-read on reconfig. processModeRead passes it to
     * XmlDynamentHelper.getXssEncodingDefault and encodes unless the result is negative.
     */
    private String xssEncodingDefault;

    /**
     * Initialize custom and standard attributes.
     */
    public XmlAttributeDynaMent() {
        // Merging here means every instance knows both its own attributes and the shared standard
        // ones before any element is processed.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    @Override
    public void config(ServiceConfigContext context) {
        // All four collaborators must be set before doProcess runs. constraintExpressionCache
        // serves condition and choose modes, and the other two serve read and flush modes.
        super.config(context);
        constraintExpressionCache = context.getService(ConstraintExpressionCache.class);
        parameterHandlerCacheService = context.getService(ParameterHandlerCacheService.class);
        urnStrategyFactory = context.getService(URNStrategyFactory.class);
        xssEncodingDefault = context.getProperty("reddot.dynament.xss-encoding", "false");
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        // Only the XSS default is refreshed on reconfiguration; the services obtained in config
        // are kept as they are.
        xssEncodingDefault = context.getProperty("reddot.dynament.xss-encoding", "false");
    }

    /**
     * An absent or empty mode attribute means CONDITION, so a bare attribute element acts as a
     * test. Any other text that matches no constant gives UNSPECIFIED; for example mode="bogus"
     * yields UNSPECIFIED. The raw DOM attribute is read here, not the processed one.
     */
    private Mode getMode(final XmlProcessingContext context) {
        Mode result = Mode.CONDITION;

        String mode = context.getDynamentElement().getAttribute("mode");

        if (!BasicStringTool.isEmptyString(mode)) {
            result = EnumHelper.valueOf(Mode.class, mode, Mode.UNSPECIFIED);
        }

        return result;
    }

    /**
     * Resolves the mode, notes complexity and caching time, normalizes the attribute and source,
     * then dispatches to the mode's handler. It returns the element the handler built, or null.
     * Modes without a case, such as UNSPECIFIED, report error -313.
     */
    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {
        Element result = null;

        Mode mode = getMode(context);

        XmlDynamentHelper.noteComplexity(getType(), mode.name(), 1);

        XmlDynamentHelper.handleAttributeCachingtime(this, context, "Attribute-DynaMent mode=" + mode, -1);

        AttributeConstants.Source defaultSource = AttributeConstants.Source.USER;
        // In xsl-param mode an attribute without an explicit source or prefix is taken from the
        // request. Every other mode falls back to the user source.
        if (mode == Mode.XSLPARAM) {
            defaultSource = AttributeConstants.Source.REQUEST;
        }

        // Must run before the handlers. It rewrites the element's attribute and source values,
        // which the handlers read afterwards, so without it a prefixed name would still carry its
        // prefix.
        handleAttributeSourceAttribute(context, defaultSource);

        switch (mode) {
            case READ:
                result = processModeRead(context);
                break;
            case WRITE:
                result = processModeWrite(context);
                break;
            case CONDITION:
                result = processConditionMode(context);
                break;
            case REFERENCE:
                result = processModeReference(context);
                break;
            case XSLPARAM:
                result = processXslParamMode(context);
                break;
            case FLUSH:
                result = processModeFlush(context);
                break;
            case DELETE:
                result = processDeleteMode(context);
                break;
            case FOR_EACH:
                result = processModeForEach(context);
                break;
            case FLUSHCOOKIES:
                result = processFlushCookiesMode(context);
                break;
            case REMOVE:
                result = processRemove(context);
                break;
            case COPY:
                result = processModeCopy(context, false);
                break;
            case RENAME:
                result = processModeRename(context);
                break;
            case MOVE:
                result = processModeCopy(context, true);
                break;
            case CHOOSE:
                result = processModeChoose(context);
                break;
            default:
                XmlDynamentHelper.reportError(this, context, -313, "Error",
                        "Unknown mode '" + mode + "'.");
                break;
        }

        return result;
    }

    /**
     * Only flush-cookies mode has post-processing work; every other mode returns null here.
     * processFlushCookiesMode is the step that asks for this post-processing pass.
     */
    @Override
    public Element doPostProcess(XmlWebServerProcessingContext context) {
        Element result = null;
        if (getMode(context) == Mode.FLUSHCOOKIES) {
            result = postprocessFlushCookiesMode(context);
        }
        return result;
    }


    /**
     * Process the attribute and source attribute.
     *
     * @param context
     */
    private void handleAttributeSourceAttribute(final XmlDynaMentProcessingContext context,
            AttributeConstants.Source defaultSource) {
        // Uses the standard attribute and source parameter names. processModeCopy calls the
        // four-argument form directly with the target names.
        handleAttributeSourceAttribute(context, "attribute", "source",
                defaultSource);
    }

    /**
     * Splits an optional source prefix off the attribute value and writes both parts back onto the
     * element. An explicit source attribute overrides the default, and a prefix that EnumHelper
     * maps to a Source overrides both. If the prefix maps to no Source, it stays in the name.
     * Example with default USER: attribute foo:id, where foo is no source, keeps foo:id with
     * source user. A source text that matches nothing stores UNSPECIFIED's name, and the handlers'
     * checkSource then rejects it.
     */
    private void handleAttributeSourceAttribute(final XmlDynaMentProcessingContext context,
            String attributeParameterName, String sourceParameterName, AttributeConstants.Source defaultSource) {
        String sourceValue = getProcessedAttribute(context, sourceParameterName, null);

        if (!BasicStringTool.isEmptyString(sourceValue)) {
            defaultSource = EnumHelper.valueOf(AttributeConstants.Source.class, sourceValue,
                    AttributeConstants.Source.UNSPECIFIED);
        }

        String attribute = getProcessedAttribute(context, attributeParameterName, null);

        // If the attribute has a source prefix, check it:
        int sepIndex = attribute.indexOf(':');
        AttributeConstants.Source source;
        // Only the first colon counts, so a name like a:b:c is split into the prefix a and the
        // remainder b:c.
        if (sepIndex > -1) {
            source = EnumHelper.valueOf(AttributeConstants.Source.class, attribute.substring(0, sepIndex),
                    AttributeConstants.Source.UNSPECIFIED);
            // An unrecognized prefix is not treated as a source, so the whole text including the
            // colon remains the attribute name.
            if (source == AttributeConstants.Source.UNSPECIFIED) {
                source = defaultSource;
            } else {
                // Change Attribute
                attribute = sepIndex < attribute.length() ? attribute.substring(sepIndex + 1) : "";
            }
        } else {
            source = defaultSource;
        }
        // Written back onto the element so the later checkAttributeName, checkSource and
        // getProcessedAttribute calls on the same element see the split values. The source is
        // stored by its Source name.
        DOMHelper.setAttributeNS(context.getDynamentElement(), attributeParameterName, attribute);
        DOMHelper.setAttributeNS(context.getDynamentElement(), sourceParameterName, source.getName());
    }

    /**
     * Write a attribute value of a defined source when in write mode.
     *
     * @param context The processing context.
     */
    private Element processModeWrite(XmlDynaMentProcessingContext context) {
        // rdeProjectID from the request is passed through to every writeAttribute call in this
        // method.
        ParameterHandler requestHandler = context.getData().getRequestParameters();
        String prjId = requestHandler.getParameter("rdeProjectID");

        Session session = context.getBaseSession();

        Element result = null;

        // The checks run in order: source, attribute name, handler and project locale,
        // writability, then operator. Each failed check ends the write and returns null before any
        // value is written.
        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);

        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit, if unspecified
            return result;
        }

        String attribute = XmlDynamentHelper.checkAttributeName(this, context);

        if (attribute == null) {
            // Exit processing if attribute is null
            return result;
        }

        NameBean nameBean = new NameBean(sourceData, attribute);

        // The write paths in this method fetch handlers with true as the last argument; the read
        // paths elsewhere pass false.
        ParameterHandler handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, true);

        // For the content source, the handler's locale must be one of the project's locales.
        // checkProjectLocale reports -312 and returns true otherwise, which stops the write before
        // anything changes.
        if (checkProjectLocale(context, handler, nameBean)) {
            return result;
        }

        // A non-writable source can still be written when it is the context source and its alias
        // points to a writable source with children. The NameBean is then moved to that source and
        // path, and a new handler is fetched for it. Any other non-writable source reports -312.
        if (!XmlDynamentHelper.isWritableSource(sourceData)) {
            boolean sourceError = true;
            if (sourceData == AttributeConstants.Source.CONTEXT) {
                SourceContextParameterHandler contextHandler =
                        SourceContextParameterHandler.class.cast(handler);
                SourceContextParameterHandler.Data data = contextHandler.getData(nameBean.getAttributeName());
                if (data != null && data.hasChildren() && XmlDynamentHelper.isWritableSource(data.getSource())) {
                    // The target is the aliased node's path plus whatever insertAdditinalInfo
                    // adds. If the requested name extends the alias, the remainder is appended.
                    // Example: for alias item with path a.b and requested name item.c, the
                    // remainder is .c, giving a.b plus the extra info plus .c.
                    String attrNameCondition = data.getAttributePath() + data.insertAdditinalInfo();
                    if (!data.getAlias().equals(nameBean.getAttributeName())) {
                        String path = nameBean.getAttributeName().substring(data.getAlias().length());
                        attrNameCondition += path;
                    }
                    nameBean.setSource(data.getSource());
                    nameBean.reset(data.getNameBean().getValue());
                    nameBean.setAttributeName(attrNameCondition);
                    handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, true);
                    sourceError = false;
                }
            }
            if (sourceError) {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error",
                        "Unexpected source '" + sourceData.getName() + "'.");
                return result;
            }
        }

        // OP_SET is the fallback operation when the element names none. A null result from
        // checkOperation ends the write.
        XmlDynamentHelper.OperationData operationData = XmlDynamentHelper.checkOperation(this, context,
                AttributeConstants.OP_SET);

        if (operationData == null) {
            // Invalid operation
            return result;
        }
        int operatorIndex = operationData.index;

        // The operator must both resolve to an index and belong to ATTRIBUTE_WRITE_OPERATION_SET.
        // An operator that OPERATOR_LIST knows but that is not in the write set is reported just
        // like an unknown one.
        if ((operatorIndex < 0) || !AttributeConstants.ATTRIBUTE_WRITE_OPERATION_SET.contains(operationData.operation)) {
            XmlDynamentHelper.reportError(this, context, -312,
                    "Error", "Unknown operator '" + operationData.operation + "'.");
            return result;
        }

        // A value of only whitespace falls back to the default attribute. If both are empty, the
        // values come from value child elements in the dm namespace instead, with one write per
        // child.
        String value = getProcessedAttribute(context, "value", null);

        if (value.trim().length() == 0) {
            value = getProcessedAttribute(context, "default", null);
        }

        List<Element> valueNodes = null;

        if (BasicStringTool.isEmptyString(value)) {
            valueNodes =
                    DOMHelper.getChildElementsByNamespaceName(context.getDynamentElement(),
                            "http://www.elvotec.de/rde/ns/dm", "value");
        }

        int writeErrCode = 0;
        // The cookie text is passed unchanged to every write and dependency below.
        String cookie = getProcessedAttribute(context, "cookie", null);
        // passwordFlag comes from the handler before writing and goes into every recorded write
        // dependency. On the single-value path, set-password can also raise it.
        boolean passwordFlag = handler.isPasswordFlag(nameBean.getAttributeName());

        if ((valueNodes != null) && !valueNodes.isEmpty()) {
            // Each value child is run through the inline function and the rule, checked against
            // the password policy, extended with cookie options, and then written. The write
            // dependency is recorded even when the password check blocked the write.
            for (final Element valueElement : valueNodes) {
                String token = DOMHelper.getTextValuesFromElement(valueElement, false);
                token = executeInlineFunction(context, token);
                token = executeRule(context, token);

                boolean writeAttribute = checkWritePassword(context, token, nameBean);

                token = handleSourceCookie(context, nameBean, token);

                if (writeAttribute) {
                    writeErrCode = AttributeDynamentHelper.writeAttribute(handler, nameBean, operatorIndex, token,
                            cookie, null, prjId, session);
                }
                XmlDynamentHelper.noteWriteAttributeDependency(context, nameBean, operatorIndex, token, cookie,
                        passwordFlag);

                // For the content source this registers the written content as included content in
                // the protocol, once per token.
                setSourceContentInformation(context, nameBean);

                //A-DM: changing op=set => op=add
                if (operatorIndex == 18) {
                    operatorIndex = 16;
                }

                // The loop stops at the first negative write result, and that code then reaches
                // the error report after the branches.
                if (writeErrCode < 0) {
                    break;
                }
            }
        } else {
            // On the single-value path, the inline function and the rule transform the whole value
            // before it is split or written.
            value = executeInlineFunction(context, value);
            value = executeRule(context, value);

            boolean writeAttribute = checkWritePassword(context, value, nameBean);

            // The flags have three states: slot 0 is read-only, slot 1 is password and slot 2 is
            // non-persistent. A slot stays null when its attribute is absent, and the whole array
            // becomes null when all three are absent, so nothing is passed on. Example: only
            // set-password=true gives {null, TRUE, null}. Boolean.valueOf turns any text other
            // than true, in any case, into false.
            Boolean[] flags = {null, null, null};
            String flagText = getProcessedAttribute(context, ATTR_SETREADONLY, null);
            if (flagText.length() > 0) {
                flags[0] = Boolean.valueOf(flagText);
            }
            flagText = getProcessedAttribute(context, ATTR_SETNONPERSISTENT, null);
            if (flagText.length() > 0) {
                flags[2] = Boolean.valueOf(flagText);
            }
            flagText = getProcessedAttribute(context, ATTR_SETPASSWORD, null);
            if (flagText.length() > 0) {
                flags[1] = Boolean.valueOf(flagText);
                // Because the value is OR-ed in, set-password=false cannot clear a password flag
                // the handler already reported.
                passwordFlag |= flags[1];
            }
            if (flags[1] == null && flags[2] == null && flags[0] == null) {
                flags = null;
            }

            // With a value separator, the value is tokenized and each token is written and
            // recorded separately. The loop stops when a write returns a negative code or the
            // tokens run out.
            String valueSeparator = getProcessedAttribute(context, "value-separator", null);
            if (valueSeparator.length() > 0) {
                String delimiters = getProcessedAttribute(context, "delimiters", null);
                DelimitingStringTokenizer tokenizer = new DelimitingStringTokenizer(value, valueSeparator, delimiters);
                while ((writeErrCode >= 0) && tokenizer.hasNextToken()) {
                    String token = tokenizer.nextToken();
                    if (writeAttribute) {
                        writeErrCode = AttributeDynamentHelper.writeAttribute(handler, nameBean, operatorIndex, token,
                                cookie, null, prjId, session);
                    }
                    WriteAttributeDependency writeAttributeDependency = XmlDynamentHelper
                            .noteWriteAttributeDependency(context, nameBean, operatorIndex, token, cookie, passwordFlag);

                    setSourceContentInformation(context, nameBean);
                    writeAttributeDependency.setAttributeFlags(flags);
                    // After the first token is written with operator 18, the following tokens use
                    // 16, as in the value-child loop.
                    if (operatorIndex == 18) {
                        operatorIndex = 16;
                    }
                }
            } else {
                // With operator index 28, the value names another attribute, optionally with a
                // source prefix and user by default. Its values are counted, and the count is
                // written to this attribute with operator 18. Example: if user attribute ids holds
                // three values, value ids writes "3"; if it holds none, "0" is written.
                if (operatorIndex == 28) {
                    String attributeNameLength = value;
                    AttributeConstants.Source sourceLength = AttributeConstants.Source.USER;
                    int index = value.indexOf(':');
                    if (index > -1) {
                        sourceLength = EnumHelper.valueOf(AttributeConstants.Source.class, value.substring(0, index),
                                AttributeConstants.Source.UNSPECIFIED);

                        attributeNameLength = value.substring(index + 1);
                    }

                    // A prefix that matches no source gives UNSPECIFIED and error -311, and
                    // nothing is written.
                    if (sourceLength == AttributeConstants.Source.UNSPECIFIED) {
                        XmlDynamentHelper.reportError(this, context, -311,
                                "Error",
                                "Unknown source '" + sourceLength + "'.");
                    } else {
                        NameBean lengthNameBean = new NameBean(sourceLength, attributeNameLength);
                        ParameterHandler handlerLength =
                                XmlDynamentHelper.getParameterHandler(this, context, lengthNameBean, false);
                        String[] values = handlerLength.getParameterValues(lengthNameBean.getAttributeName());
                        int length = 0;
                        if (!BasicStringTool.isStringArrayEmpty(values)) {
                            length = values.length;
                        }
                        String lengthValue = Integer.toString(length);

                        if (writeAttribute) {
                            writeErrCode = AttributeDynamentHelper.writeAttribute(handler, nameBean,
                                    18, lengthValue, cookie, flags, prjId, session);
                        }
                        // Records a satisfied condition on the counted attribute, with the count
                        // as both the compared value and the actual value, so the output depends
                        // on how many values that attribute has.
                        UserAttributeCondition uac =
                                new UserAttributeCondition(lengthNameBean, 28,
                                        lengthValue, lengthValue, false, null);
                        uac.setResult(true);
                        StandardContent oc =
                                context.getValue("rde-rd:content", StandardContent.class);
                        // Each protocol entry is tied to the identity of the rde-rd:content value
                        // in the context, or to null when there is none. The same pattern repeats
                        // wherever an entry is added in this class.
                        context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                                BAO.StandardContent().getIdentity(oc));

                        setSourceContentInformation(context, nameBean);
                        WriteAttributeDependency writeAttributeDependency = XmlDynamentHelper
                                .noteWriteAttributeDependency(context, nameBean, 18,
                                        lengthValue, cookie, passwordFlag);
                        writeAttributeDependency.setAttributeFlags(flags);
                    }
                } else {
                    // The default single-value write appends cookie options first, then records
                    // the dependency and content information, and then attempts the write.
                    value = handleSourceCookie(context, nameBean, value);
                    WriteAttributeDependency writeAttributeDependency =
                            XmlDynamentHelper.noteWriteAttributeDependency(context, nameBean, operatorIndex, value,
                                    cookie, passwordFlag);
                    setSourceContentInformation(context, nameBean);
                    writeAttributeDependency.setAttributeFlags(flags);
                    if (writeAttribute) {
                        writeErrCode = AttributeDynamentHelper.writeAttribute(handler, nameBean, operatorIndex, value,
                                cookie, flags, prjId, session);
                    }
                }
            }
        }

        // A negative code reports a write error that names the source, attribute and operator.
        // Otherwise the non-negative code is reported in the short form; it is zero when no write
        // ran.
        if (writeErrCode < 0) {
            XmlDynamentHelper.reportError(this, context, writeErrCode, "Error",
                    "Write error on attribute. source='" + sourceData + "' attribute='" + attribute +
                            "' op='" + operationData.operation + "'");
        } else {
            XmlDynamentHelper.reportError(this, context, writeErrCode);
        }

        return result;
    }

    /**
     * Only writes to the user's password field are checked. The token is passed as both the new
     * password and its confirmation, and a non-null answer from PasswordUtils blocks the write and
     * reports -6504. Writes to any other target return true.
     */
    private boolean checkWritePassword(final XmlDynaMentProcessingContext context, String token, NameBean nameBean) {
        boolean result = true;

        // PasswordChecker-Dienst für das Password muss ausgeführt werden
        if (nameBean.equals(USER_PASSWORD_BEAN)) {
            if (PasswordUtils.checkUserNewPassword(context.getBaseSession(), null, null, token, token) != null) {
                result = false;
                XmlDynamentHelper.reportError(this, context, -6504, "Error",
                        "Password error.");
            }
        }

        return result;
    }

    /**
     * For the cookie source, each non-empty option listed in DynaMentConstants.COOKIEPARAMS is
     * appended as #~#~#name=value, so the writer receives the value and its options in one string.
     * Example: value abc with a single option p set to x becomes abc#~#~#p=x. Other sources return
     * the value unchanged.
     */
    private String handleSourceCookie(XmlDynaMentProcessingContext context, NameBean nameBean, String value) {
        String result = value;
        if (nameBean.getSource() == AttributeConstants.Source.COOKIE) {
            StringBuilder buffer = new StringBuilder(value);
            for (String param : DynaMentConstants.COOKIEPARAMS) {
                String paramvalue = getProcessedAttribute(context, param, null);
                if (paramvalue != null && paramvalue.length() > 0) {
                    buffer.append("#~#~#").append(param).append('=').append(paramvalue);
                }
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Does not flush anything itself. It sets appserver=no on the element, counts a
     * processing-instruction reference, requests post-processing, and records the flush with the
     * default project and cookieduration. postprocessFlushCookiesMode does the actual flushing
     * later and returns null like this method.
     */
    private Element processFlushCookiesMode(XmlDynaMentProcessingContext context) {
        context.getDynamentElement().setAttribute("appserver", "no");

        context.forceDocumentRequestProtocol().incProcessingInstructionReference();
        context.getDynamentProcessingInformation().setPostProcess(true);

        String projectId = XmlDynamentHelper.getDefaultProjectID(context, null);
        String maxAge = context.getDynamentElement().getAttribute("cookieduration");
        context.forceDocumentRequestProtocol().setFlushCookies(true, projectId, maxAge);
        return null;
    }

    /**
     * Flushes the cookies through AttributeDynamentHelper using the weblet session and request,
     * then records the flush in the protocol again. The request is cast to DSWebletRequest, so
     * another request type fails with ClassCastException.
     */
    public Element postprocessFlushCookiesMode(XmlWebServerProcessingContext context) {
        Element result = null;


        WebletSession session = context.getWebletSession();
        DSWebletRequest request = (DSWebletRequest) context.getWebletRequest();

        String projectId = XmlDynamentHelper.getDefaultProjectID(context, null);
        String maxAge = context.getDynamentElement().getAttribute("cookieduration");
        AttributeDynamentHelper.flushCookies(session, request, projectId, maxAge);

        context.forceDocumentRequestProtocol().setFlushCookies(true, projectId, maxAge);

        return result;
    }

    /**
     * Delete a attribute of a defined source when in delete mode.
     *
     * @param context The processing context.
     */
    private Element processDeleteMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        // Checks run in order: name, source, writability, then operator against
        // ATTRIBUTE_DELETE_OPERATION_SET, with OP_REMOVE as the default operation. A non-writable
        // source reports -312 in the short form.
        String attribute = XmlDynamentHelper.checkAttributeName(this, context);

        if (attribute == null) {
            return result;
        }

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);

        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit, source is not specified
            return result;
        }

        if (!XmlDynamentHelper.isWritableSource(sourceData)) {
            XmlDynamentHelper.reportError(this, context, -312);
            return result;
        }

        NameBean nameBean = new NameBean(sourceData, attribute);

        XmlDynamentHelper.OperationData operationData = XmlDynamentHelper.checkOperation(this, context,
                AttributeConstants.OP_REMOVE);

        if (operationData == null) {
            // Invalid operation
            return result;
        }

        int operatorIndex = operationData.index;

        if ((operatorIndex < 0) ||
                !AttributeConstants.ATTRIBUTE_DELETE_OPERATION_SET.contains(operationData.operation)) {
            // Operator ok?
            XmlDynamentHelper.reportError(this, context, -312,
                    "Error", "Unknown operator '" + operationData.operation +
                    "'.");
            return result;
        }

        delete(context, nameBean, operatorIndex);
        return result;
    }

    /**
     * Deletes through writeAttribute with a null value and records a DeleteAttributeDependency
     * whether or not the write failed; the error is reported after recording. Move and rename also
     * call this, with operator 27, after a copy that left no error code.
     */
    private void delete(XmlDynaMentProcessingContext context, NameBean nameBean, int operatorIndex) {
        int writeErrCode = AttributeDynamentHelper.writeAttribute(this, context, nameBean, operatorIndex, null,
                null, null);
        DeleteAttributeDependency deleteAttributeDependency = new DeleteAttributeDependency();
        deleteAttributeDependency.setNameBean(nameBean);
        deleteAttributeDependency.setOperation(operatorIndex);
        setSourceContentInformation(context, nameBean);
        StandardContent oc = context.getValue("rde-rd:content");
        context.forceDocumentRequestProtocol().addAttributeDependency(deleteAttributeDependency,
                oc == null ? null : BAO.StandardContent().getIdentity(oc));
        // finish in error case

        if (writeErrCode < 0) {
            XmlDynamentHelper.reportError(this, context, writeErrCode, "Error",
                    "Write error on attribute. source='" + nameBean.getSource().getName() + "' attribute='" +
                            nameBean.getValue() + "' op='" +
                    AttributeConstants.OPERATOR_LIST.get(operatorIndex) + "'");
        } else {
            XmlDynamentHelper.reportError(this, context, writeErrCode);
        }
    }

    /**
     * Null, an empty string, and an array that BasicStringTool considers empty all count as empty.
     * Any other object type counts as non-empty.
     */
    private boolean isValueEmpty(Object value) {
        boolean result = value == null;
        if (!result) {
            if (value instanceof String) {
                String stringValue = (String) value;
                result = stringValue.length() == 0;
            } else if (value instanceof String[]) {
                String[] stringArray = (String[]) value;
                result = BasicStringTool.isStringArrayEmpty(stringArray);
            }
        }
        return result;
    }


    /**
     * Read a attribute value of a defined source.
     *
     * @param context The processing context.
     */
    private Element processModeRead(XmlDynaMentProcessingContext context) {
        Element result = null;

        // The document is the owner of every element and text node created below.
        Document document = getDocument(context);

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);

        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit, if unspecified
            return result;
        }

        String attrName = XmlDynamentHelper.checkAttributeName(this, context);

        if (attrName == null) {
            // Exit processing if attribute is null
            return result;
        }

        NameBean nameBean = new NameBean(sourceData, attrName);

        // A user attribute can be read from another user named by the user attribute. That user's
        // handler comes from the cache under a pool key for the login, or otherwise is built from
        // the user found through the URN strategy, or is an empty map when no such user exists. In
        // every case it is wrapped for decryption. In the other branch userLogin is cleared, so
        // the recorded condition stays active only for reads of the current user's own attributes.
        String userLogin = getProcessedAttribute(context, "user", null);
        ParameterHandler handler;
        if (!StringUtils.isEmptyString(userLogin) && AttributeConstants.Source.USER == nameBean.getSource()) {
            String key = CommonParameterHandlerUtils
                    .generatePoolKey(userLogin, "Internal Repository");
            handler = parameterHandlerCacheService.get(key, ParameterHandler.class, true);
            if (handler == null) {
                URNStrategy strategy = urnStrategyFactory.getURNStrategy("reddot", "user");
                URN userURN = strategy.createURN(userLogin);
                User user = (User) strategy.getObject(userURN);
                if (user != null) {
                    handler = new UserRdeFieldsParameterHandler(user, log, "DYNAMENT_PROCESSING");
                } else {
                    handler = new MapParameterHandler();
                }
            }
            handler = new DecryptParameterHandler(handler);
        } else {
            userLogin = null;
            handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
        }


        // op=length returns early with an element named after the attribute that holds its value
        // count; for example, three values give 3. It also records a satisfied condition with
        // operator 28. Inline functions, rules, default and XSS encoding are not applied on this
        // path.
        String op = getProcessedAttribute(context, "op", null);
        if ("length".equals(op)) {
            String[] values = handler.getParameterValues(nameBean.getAttributeName());
            int length = 0;
            if (!BasicStringTool.isStringArrayEmpty(values)) {
                length = values.length;
            }

            result = DOMHelper.createElementNS(document, nameBean.getAttributeName());

            String attributeValue = Integer.toString(length);
            result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(attributeValue)));
            UserAttributeCondition uac = new UserAttributeCondition(nameBean, 28,
                    attributeValue, attributeValue, false, null);
            uac.setResult(true);

            setSourceContentInformation(context, nameBean);

            // Conditions on context attributes are recorded but marked inactive here and
            // throughout the class.
            uac.setActive(AttributeConstants.Source.CONTEXT != nameBean.getSource());
            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                    BAO.StandardContent().getIdentity(oc));

            return result;
        }

        // Multi-value output is chosen when item-tag or value-separator is set, and
        // multivalueIndex -1 marks it. Otherwise 0 selects single-value reading.
        String valueSeparator = getProcessedAttribute(context, "value-separator", null);
        String itemtag = getProcessedAttribute(context, "item-tag", null);
        int multivalueIndex = (((itemtag != null) && (itemtag.length() > 0)) || (valueSeparator.length() > 0)) ?
                -1 : 0;

        Object attributeValue = null;
        // For the context source, value chooses what is returned. value, the default, reads the
        // aliased attribute and moves to its real source when the alias has children. name, path
        // and index return metadata about the alias as a single value. An unknown alias adds error
        // -3505 and continues with a normal lookup.
        if (AttributeConstants.Source.CONTEXT == nameBean.getSource()) {
            String value = getProcessedAttribute(context, "value", "value");
            SourceContextParameterHandler contextHandler = (SourceContextParameterHandler) handler;
            SourceContextParameterHandler.Data data = contextHandler.getData(nameBean.getAttributeName());
            if (data != null) {
                if ("value".equals(value)) {
                    if (data.hasChildren()) {
                        String attrNameCondition = data.getAttributePath() + data.insertAdditinalInfo();
                        if (!data.getAlias().equals(nameBean.getAttributeName())) {
                            String path = nameBean.getAttributeName().substring(data.getAlias().length());
                            attrNameCondition += path;
                        }
                        nameBean.setSource(data.getSource());
                        nameBean.reset(data.getNameBean().getValue());
                        nameBean.setAttributeName(attrNameCondition);
                        handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
                    }
                } else {
                    // Metadata is always a single value, even when item-tag or value-separator
                    // asked for multi-value output.
                    multivalueIndex = 0;
                    if ("name".equals(value)) {
                        attributeValue = data.getAttributeName();
                    } else if ("path".equals(value)) {
                        attributeValue = data.getAttributePath();
                    } else if ("index".equals(value)) {
                        attributeValue = Integer.toString(data.getIndex());
                    }
                }
            } else {
                Element node = document.createElement("unknown alias:" + nameBean.getAttributeName());
                addError(context, -3505, node);
            }
        }
        // The value is read in one of three ways: all values, sorted by sortedby, for multi-value
        // output; the plain value when the name has no index; otherwise the indexed value of the
        // raw name.
        if (attributeValue == null) {
            if (multivalueIndex == -1) {
                attributeValue = sort(context, handler.getParameterValues(nameBean.getAttributeName()));
            } else if (nameBean.getIndex() == -1) {
                attributeValue = handler.getParameter(nameBean.getAttributeName());
            } else {
                attributeValue = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
            }
        }

        boolean passwordFlag = handler.isPasswordFlag(nameBean.getRawAttributeName());

        String conditionValue = null;
        String defaultValue = null;

        // An empty result takes the default attribute; for multi-value output the default becomes
        // a one-element array. conditionValue stays null in that case, so the condition records an
        // empty attribute rather than the default.
        if (isValueEmpty(attributeValue)) {
            defaultValue = getProcessedAttribute(context, "default", null);

            if (defaultValue.length() == 0) {
                defaultValue = null;
            } else {
                if (multivalueIndex == -1) {
                    attributeValue = new String[] {defaultValue};
                } else {
                    attributeValue = defaultValue;
                }
            }
        } else {
            // For multi-value reads, conditionValue is the text BasicParameterHandlerHelper builds
            // from all values; for single reads it is the value's own text.
            if (multivalueIndex == -1) {
                conditionValue = BasicParameterHandlerHelper.getParameterValuesAsString(handler,
                        nameBean.getAttributeName());
            } else if (attributeValue != null) {
                conditionValue = attributeValue.toString();
            }
        }

        String resultValue = null;
        // Each value goes through the inline function and then the rule. The array is changed in
        // place, so the item elements built later show the transformed values. With a separator
        // the values are joined; for example a and b with separator ; give a;b, and an empty array
        // gives empty text. Without a separator, resultValue is conditionValue. Any exception is
        // logged and leaves resultValue unchanged.
        if (attributeValue != null) {
            try {
                if (multivalueIndex == -1) {
                    String [] valueList = (String[])attributeValue;
                    if (valueList.length > 0) {
                        for (int i = 0; i < valueList.length; i++) {
                            String s = executeInlineFunction(context, valueList[i]);
                            valueList[i] = executeRule(context, s);
                        }
                    }
                    if (valueSeparator.length() > 0) {
                        if (valueList.length > 0) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append(valueList[0]);
                            for (int i = 1; i < valueList.length; i++) {
                                buffer.append(valueSeparator);
                                buffer.append(valueList[i]);
                            }
                            resultValue = buffer.toString();
                        }
                        else {
                            resultValue = "";
                        }
                    }
                    else {
                        resultValue = conditionValue;
                    }
                }
                else {
                    attributeValue = attributeValue.toString();
                    resultValue = executeInlineFunction(context, (String) attributeValue);
                    resultValue = executeRule(context, resultValue);
                }
            } catch (Exception ex) {
                logLogger.info("", ex);
            }
        } else {
            resultValue = executeInlineFunction(context, null);
            resultValue = executeRule(context, resultValue);
        }

        if (resultValue == null) {
            resultValue = defaultValue;
        }


        // Records the read as a satisfied condition, with operator 2 for multi-value reads and 1
        // otherwise, carrying conditionValue on both sides. It is inactive for the context source
        // and for another user's attributes.
        UserAttributeCondition uac = new UserAttributeCondition(nameBean,
                multivalueIndex == -1 ? 2 : 1,
                conditionValue, conditionValue, passwordFlag, null);
        uac.setResult(true);
        uac.setActive((AttributeConstants.Source.CONTEXT != nameBean.getSource())
                && StringUtils.isEmptyString(userLogin));

        setSourceContentInformation(context, nameBean);

        StandardContent oc = context.getValue("rde-rd:content");

        context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                BAO.StandardContent().getIdentity(oc));

        // A declaration object built from the values lets listeners of the attribute read event
        // rewrite them. Only when the event context reports DeclarationApplied as positive are the
        // current values taken back, sorted and joined again, and the hidden flag then replaces
        // passwordFlag.
        AttributeDeclObj declObj = createAttributeDeclObj(nameBean.getRawAttributeName(), valueSeparator,
                multivalueIndex, nameBean.getSource(), attributeValue, resultValue);
        if (declObj != null) {
            Session session = context.getBaseSession();
            EventContext eventCtx = createEventCtxForOnAttrDynamentEvents(context, declObj);
            eventCtx = FireEventUtils.fireEvent(session, "de.elvotec.idea.bb.event.OnAttributeDynaMentReadEvent",
                    eventCtx);
            if (BasicStringTool.isPositive(eventCtx
                    .getValue("de.elvotec.idea.bb.event.eventctx-param-key.DeclarationApplied"))) {
                if (multivalueIndex == -1) {
                    String[] valueList = sort(context, declObj.getCurrentValues());
                    if (valueSeparator != null && valueSeparator.length() > 0) {
                        if (valueList.length > 0) {
                            StringBuilder buffer = new StringBuilder();
                            buffer.append(valueList[0]);
                            for (int i = 1; i < valueList.length; i++) {
                                buffer.append(valueSeparator);
                                buffer.append(valueList[i]);
                            }
                            resultValue = buffer.toString();
                        }
                        else {
                            resultValue = "";
                        }
                    }
                    else {
                        attributeValue = valueList;
                    }
                }
                else {
                    // A single-value read takes only the first current value from the declaration.
                    resultValue = declObj.getCurrentValues()[0];
                }
                passwordFlag = declObj.isHidden();
            }
        }
        // Hidden values from the user source are shown as they are, and the flag is cleared so
        // list items are not masked either. Every other source shows ***** as the single or joined
        // value, and passwordFlag stays set so addListValuesAsElements masks each item.
        if (passwordFlag) {
            if (nameBean.getSource() == AttributeConstants.Source.USER) {
                passwordFlag = false;
            } else {
                resultValue = "*****";
            }
        }

        // XSS encoding is on unless xss-encoding, or the configured default, is negative. With
        // encoding on and no op given, output switches to CDATA.
        boolean xssEncoding = !StringUtils.isNegative(getProcessedAttribute(context, "xss-encoding",
                XmlDynamentHelper.getXssEncodingDefault(context, xssEncodingDefault)));
        if (xssEncoding && StringUtils.isEmptyString(op)) {
            op = "cdata";
        }

        // Plain and cdata output wrap the value in an element named after the raw attribute.
        // Multi-value output becomes either one joined text, when item-tag is notag or a separator
        // is set, or one child per value named by item-tag.
        if ((op.length() == 0) || "cdata".equals(op)) {
            result = XmlDynamentHelper.createElementNS(this, context, nameBean.getRawAttributeName(), 402);
            if (multivalueIndex == -1) {
                if ("notag".equals(itemtag) || (valueSeparator != null && valueSeparator.length() > 0)) {
                    resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                    if ("cdata".equals(op)) {
                        result.appendChild(
                                document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                    }
                    else {
                        result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                    }
                }
                else {
                    String[] values = (String[])attributeValue;
                    addListValuesAsElements(context, result, itemtag, values, passwordFlag, op, xssEncoding);
                }
            } else {
                resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                if ("cdata".equals(op)) {
                    result.appendChild(document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                }
                else {
                    result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                }
            }
        } else if ("xml".equals(op)) {
            result = XmlDynamentHelper.createElementNS(this, context, nameBean.getRawAttributeName(), 402);
            if (resultValue != null) {
                try {
                    Document docDOM = XmlDocumentStringHandler.createDocument(resultValue);
                    if (docDOM != null && docDOM.getDocumentElement() != null) {
                        // results from XML parsing require consistent namespaces:
                        Element child = (Element) document.importNode(docDOM.getDocumentElement(), true);
                        DOMHelper.removeRdeNamespaces(child);
                        result.appendChild(child);
                    }
                    // no document element: return the value as text
                    else {
                        resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                        result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                    }
                } catch (XmlParsingException e) {
                    // A parse failure is expected input and is logged at info level; any other
                    // exception is logged as critical. Both fall back to text output.
                    XmlAttributeDynaMent.dynament_processingLogger.info("XmlAttributeDynaMent.processModeRead: op=xml", e);
                    resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                    result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                } catch (Exception ex) {
                    logLogger.critical(
                            "XmlAttributeDynaMent.processModeRead: op=xml", ex);
                    resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                    result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(resultValue)));
                }
            } else {
                result.appendChild(document.createTextNode(""));
            }
        } else if ("parent".equals(op)) {
            Element parent = (Element) context.getDynamentElement().getParentNode();
            if (parent != null) {
                String tagValue = getProcessedAttribute(context, "tag",
                        nameBean.getRawAttributeName());
                if ((resultValue != null) && (resultValue.length() > 0)) {
                    resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                    DOMHelper.setAttributeNS(parent, tagValue, resultValue);
                }
            }
        } else {
            if (op.indexOf('_') == 0) {
                op = op.substring(1);
            } else {
                resultValue = "'" + resultValue + "'";
            }
            result =
                    XmlDynamentHelper.createElementNS(this, context, nameBean.getAttributeName(), 402);
            result.setAttribute("name", op);
            if ((resultValue != null) && (resultValue.length() > 0)) {
                resultValue = executeXssEncoding(context, resultValue, xssEncoding);
                result.setAttribute("select", resultValue);
            }
        }

        return result;
    }

    /**
     * Adds the request's rdeProjectID to the declaration's own event context so listeners can see
     * the project. The same context object is returned and passed to the event.
     */
    private EventContext createEventCtxForOnAttrDynamentEvents(final XmlDynaMentProcessingContext context,
            AttributeDeclObj declObj) {
        ParameterHandler reqParamHandler = context.getData().getRequestParameters();
        String prjId = reqParamHandler.getParameter("rdeProjectID");
        EventContext eventCtx = declObj.getEventContext();
        eventCtx.putValue("de.elvotec.idea.bb.event.eventctx-param-key.ProjectId", prjId);
        return eventCtx;
    }

    /**
     * Make a reference to a attribute of a defined source when in reference mode.
     *
     * @param context The processing context.
     */
    private Element processModeReference(final XmlDynaMentProcessingContext context) {
        Element result = null;

        Document document = getDocument(context);

        String attribute = XmlDynamentHelper.checkAttributeName(this, context);

        if (attribute == null) {
            return result;
        }

        // Builds a placeholder of the form #RDE-SOURCE:name#default#inline-function#separator/#
        // and returns it as the text of an element. Example: session attribute id with default 0
        // and nothing else gives #RDE-SESSION:id#0##/#.
        StringBuilder placeholder = new StringBuilder(128);

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit processing if source is UNSPECIFIED
            return result;
        }
        NameBean nameBean = new NameBean(sourceData, attribute);
        switch (nameBean.getSource()) {
            // Context attributes cannot be referenced and report -312 in the short form.
            case CONTEXT:
                XmlDynamentHelper.reportError(this, context, -312);
                return result;
            case CONTENT:
                placeholder.append("#RDE-CONTENTATTRIBUTE:");
                // Content references use the handler's key plus the hex-encoded attribute name,
                // and the element created below is named with this combined text as well.
                LocalePolicyContentParameterHandlerBean handler =
                        ParameterHandlerUtils.unwrapParameterHandler(
                                XmlDynamentHelper.getParameterHandler(this, context, nameBean, false),
                                LocalePolicyContentParameterHandlerBean.class);
                attribute = handler.getKey() + ":" + BasicStringTool.encodeToHexHex(nameBean.getAttributeName());
                break;
            case SYSTEM:
                placeholder.append("#RDE-SYSTEM:");
                break;
            case SESSION:
                placeholder.append("#RDE-SESSION:");
                break;
            case REQUEST:
                placeholder.append("#RDE-REQUEST:");
                break;
            case REGISTRY:
                placeholder.append("#RDE-REGISTRY:");
                break;
            // Group attributes are referenced through the user placeholder under
            // rde-groupattributes. The user source and any source without a case share #RDE-USER:.
            case GROUP:
                placeholder.append("#RDE-USER:").append("rde-groupattributes")
                        .append('.');
                break;
            case COOKIE:
                placeholder.append("#RDE-COOKIE:");
                break;
            case RESPONSE:
                placeholder.append("#RDE-RESPONSE:");
                break;
            default:
                placeholder.append("#RDE-USER:");
                break;
        }

        placeholder.append(attribute);
        placeholder.append("#");

        String defaultValue = getProcessedAttribute(context, "default", null);
        if (defaultValue.length() > 0) {
            placeholder.append(defaultValue);
        }
        placeholder.append("#");

        String inlineParam = getProcessedAttribute(context, ATTR_INLINEFUNCTION, null);
        if (inlineParam.length() > 0) {
            placeholder.append(inlineParam);
        }
        placeholder.append("#");

        String valueSeparator = getProcessedAttribute(context, "value-separator", null);
        if (valueSeparator != null) {
            placeholder.append(valueSeparator);
        }
        placeholder.append("/#");

        // The element is named after the attribute as it stands at this point, which for content
        // is the combined key text.
        result = XmlDynamentHelper.createElementNS(this, context, attribute, 402);
        result.appendChild(document.createTextNode(placeholder.toString()));
        return result;
    }

    /**
     * An rde-html-section counts as relevant when one of its CDATA children holds more than HTML
     * comments and whitespace; other child node types are ignored. Example: <!--a--> <!--b--> is
     * not relevant, but <!--a-->x<!--b--> is.
     */
    private boolean isRelevantHtmlSection(Node currentNode) {
        NodeList childs = currentNode.getChildNodes();
        boolean result;

        if ((childs == null) || (childs.getLength() == 0)) {
            result = false;
        } else {
            result = false;
            for (int i = 0; !result && (i < childs.getLength()); i++) {
                Node child = childs.item(i);
                if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    CDATASection cdata = (CDATASection) child;
                    String data = cdata.getNodeValue().trim();
                    // Only CDATA that both starts with "<!--" and ends with "-->" is inspected;
                    // empty CDATA is skipped, and any other non-empty CDATA makes the section
                    // relevant.
                    if (data.length() == 0) {
                        continue;
                    }
                    if (!data.startsWith("<!--") || !data.endsWith("-->")) {
                        result = true;
                        continue;
                    }
                    int startComment;
                    int endComment = 0;
                    endComment = findEndComment(data, endComment);
                    // endComment points just past the last closing marker found. Each pass
                    // searches for the next opening marker from there, and text in between or an
                    // opening marker that is never closed makes the section relevant.
                    while (!result && (endComment < data.length())) {
                        startComment = findStartComment(data, endComment);
                        if (startComment != -1) {
                            String subString = data.substring(endComment, startComment).trim();
                            if (subString.length() > 0) {
                                result = true;
                            } else {
                                endComment = findEndComment(data, startComment);
                                if (endComment == -1) {
                                    result = true;
                                }
                            }
                        } else {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Decides which children count when looking for constraint, if and else elements.
     * Whitespace-only text or CDATA and comments are skipped, and an rde-html-section counts only
     * if isRelevantHtmlSection says so. Null and all other nodes count, and returning true for
     * null is what ends nextRelevantNode's scan at the end of the sibling list.
     */
    private boolean isRelevantNode(Node currentNode) {
        boolean result = true;

        if (currentNode != null) {
            if (currentNode.getNodeName().equals("rde-html-section")) {
                if (!isRelevantHtmlSection(currentNode)) {
                    result = false;
                }
            } else {
                switch (currentNode.getNodeType()) {
                    case Node.CDATA_SECTION_NODE:
                    case Node.TEXT_NODE:
                        if (currentNode.getNodeValue().trim().length() == 0) {
                            result = false;
                        }
                        break;
                    case Node.ENTITY_REFERENCE_NODE:
                        result = true;
                        break;
                    case Node.COMMENT_NODE:
                        result = false;
                        break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first following sibling that isRelevantNode accepts, or null once the siblings
     * run out.
     */
    private Node nextRelevantNode(Node currentNode) {
        Node node = currentNode.getNextSibling();
        boolean ready;
        do {
            ready = isRelevantNode(node);
            if (!ready) {
                node = node.getNextSibling();
            }
        } while (!ready);
        Node result = node;
        return result;
    }

    /**
     * Returns the index just after the next closing comment marker, or -1 if there is none.
     * Example: in a-->b searched from 0 it returns 4.
     */
    private int findEndComment(String data, int startPosition) {
        int result = data.indexOf("-->", startPosition);
        if (result != -1) {
            result += 3;
        }
        return result;
    }

    private int findStartComment(String data, int startPosition) {
        int result = data.indexOf("<!--", startPosition);
        return result;
    }

    /**
     * True when the first relevant child of the dynament is a dm constraint element.
     * processConditionMode uses it to accept a condition with no attribute when constraints alone
     * decide.
     */
    private boolean hasConstraint(XmlProcessingContext context) {
        boolean result = false;
        Node node = context.getDynamentElement().getFirstChild();
        if (!isRelevantNode(node)) {
            node = nextRelevantNode(node);
        }

        if ((node != null) &&
                DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm", "constraint")) {
            result = true;
        }
        return result;
    }

    /**
     * Decides whether the element's children are processed. The attribute test, if any, and any
     * leading constraint children must both hold. Then a following dm if or else child is
     * processed, or, if there is none, the element's own children. Returns the processed element,
     * or null when the test fails.
     */
    private Element processConditionMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        Document document = getDocument(context);

        // The raw attribute is read from the element; doProcess has already removed any source
        // prefix.
        String attributeX = context.getDynamentElement().getAttribute("attribute");
        String value = getProcessedAttribute(context, "value", null);
        NameBean nameBean = new NameBean(AttributeConstants.Source.USER, attributeX);
        String defaultTagName = nameBean.getRawAttributeName();
        boolean hasConstraint = hasConstraint(context);

        // op defaults to OP_EQ. An unknown op reports -311, and an empty op falls back to operator
        // index 1.
        String op = getProcessedAttribute(context, "op", AttributeConstants.OP_EQ);

        int operatorIndex = AttributeConstants.OPERATOR_LIST.indexOf(op);
        if ((op.length() > 0) && (operatorIndex < 0)) {
            XmlDynamentHelper.reportError(this, context, -311,
                    "Error", "Unexpected operator '" + op + "'.");
            return null;
        } else if (operatorIndex < 0) {
            operatorIndex = 1;
        }


        boolean isOk;
        // Check, if parameter is missing:
        if (nameBean.getAttributeName().length() == 0) {
            if (!hasConstraint) {
                XmlDynamentHelper.reportError(this, context, -301,
                        "Error", "Parameter missing: 'attribute'");
                return null;
            }
            isOk = true;
            defaultTagName = "notag";
        } else {
            // Get Source
            AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
            if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
                // Exit, if source Attribut is invalid
                return null;
            }
            nameBean = new NameBean(sourceData, nameBean.getValue());

            String defaultAttributeValue = getProcessedAttribute(context, "default", null);

            ParameterHandler handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
            // The test holds when the parameter processor returns 0 for the attribute, or its
            // default, compared with value using the operator.
            isOk =
                    context.getParameterProcessor().getResult(handler, nameBean, operatorIndex, value,
                            defaultAttributeValue) == 0;

            boolean passwordFlag = handler.isPasswordFlag(nameBean.getRawAttributeName());

            // For the context source the alias is resolved to its real source, so the condition
            // below is recorded against that source. If the alias is unknown or has no children,
            // the bean stays on the context source and no condition is recorded.
            if (nameBean.getSource() == AttributeConstants.Source.CONTEXT) {
                SourceContextParameterHandler contextHandler = (SourceContextParameterHandler) handler;
                SourceContextParameterHandler.Data data = contextHandler.getData(nameBean.getAttributeName());
                if (data != null) {
                    if (data.hasChildren()) {
                        String attributeName = nameBean.getAttributeName();
                        nameBean = new NameBean(data.getSource(), data.getNameBean().getValue());
                        if (!data.getAlias().equals(attributeName)) {
                            String path = attributeName.substring(data.getAlias().length());
                            attributeName = data.getAttributePath() + data.insertAdditinalInfo() + path;
                        } else {
                            attributeName = data.getAttributePath();
                        }
                        nameBean.setAttributeName(attributeName);
                        handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
                    }
                } else {
                    Element node = document.createElement("unknown alias:" + nameBean.getAttributeName());
                    addError(context, -3505, node);
                }
            }

            if (nameBean.getSource() != AttributeConstants.Source.CONTEXT) {
                int opIndex = AttributeConstants.OPERATOR_LIST.indexOf(op);
                Object attributeValue;
                if (context.getParameterProcessor().isMulitValueOperation(opIndex)) {
                    attributeValue = handler.getParameterValues(nameBean.getAttributeName());
                }
                else if (nameBean.getIndex() == -1) {
                    attributeValue = handler.getParameter(nameBean.getAttributeName());
                }
                else {
                    attributeValue = handler.getParameter(nameBean.getRawAttributeName(), nameBean.getIndex());
                }
                // The condition stores the compared value, the actual value read just above, the
                // password flag, the default, and whether the test held.
                UserAttributeCondition uac = new UserAttributeCondition(nameBean, opIndex, value,
                        attributeValue, passwordFlag, defaultAttributeValue);
                uac.setResult(isOk);
                uac.setActive(AttributeConstants.Source.CONTEXT != nameBean.getSource());
                setSourceContentInformation(context, nameBean);
                StandardContent oc = context.getValue("rde-rd:content");
                context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                        BAO.StandardContent().getIdentity(oc));
            }

            exchange_requestLogger.debug("DynaMent Attribute process {} condition={}{}", this.getClass().getName(),
                    isOk, XmlDynamentHelper.reportAttributes(this, context));
        }
        // tag defaults to the raw attribute name, or to notag when the attribute was missing.
        setAttributeDefaultValue(context, "tag", defaultTagName);

        Element workingElement;
        workingElement = context.getDynamentElement();

        Node node = context.getDynamentElement().getFirstChild();
        if (!isRelevantNode(node)) {
            node = nextRelevantNode(node);
        }

        // first constraint
        if (node != null) {
            boolean isIfElse = true;
            // Constraint children are evaluated in order, with the inline-function parser switched
            // to the constraints context and protocol recording off. After one fails, the rest are
            // still parsed and recorded but no longer evaluated. Empty constraints are skipped,
            // and expressions that fail to parse report -3504. The previous parser callback,
            // protocol flag and content are restored in finally.
            if (DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm", "constraint")) {
                List<Node> constraintNodeList = new ArrayList<Node>();
                ExpressionAttributeDependency expressionAttributeDependency = new ExpressionAttributeDependency();
                StandardContent oc = context.getValue("rde-rd:content");
                context.forceDocumentRequestProtocol().addAttributeDependency(expressionAttributeDependency,
                        oc == null ? null : BAO.StandardContent().getIdentity(oc));
                ConstraintsEvaluationContextImpl constraintsEvaluationContext =
                        context.getConstraintsEvaluationContext(this);
                InlineFunctionCallback previousInlineFunctionCallback =
                        context.forceInlineFunctionParser(this).getInlineFunctionCallback();
                boolean previousIgnoreProtocol = context.getInlineFunctionDatas().isIgnoreProtocol();
                StandardContent previousContent = null;
                try {
                    context.forceInlineFunctionParser(this).setInlineFunctionCallback(constraintsEvaluationContext);
                    constraintsEvaluationContext.setInlineFunctionParser(context.forceInlineFunctionParser(this));
                    // Constraints see the content named by the rdeContentProjectId and
                    // rdeProcessedContent request parameters. The content that applied before is
                    // kept so it can be restored.
                    previousContent =
                            constraintsEvaluationContext.setContent(context.
                                    getData().
                                    getRequestParameters().
                                    getParameter("rdeContentProjectId"),
                                    context.
                                            getData().
                                            getRequestParameters().
                                            getParameter("rdeProcessedContent"));
                    context.getInlineFunctionDatas().setIgnoreProtocol(true);
                    boolean constraintOk = true;
                    while (DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm",
                                    "constraint")) {
                        // With debug information on, each constraint element is added to the
                        // processing information as a child.
                        if (context.getDebugProcessInformation() != null) {
                            context.getDynamentProcessingInformation().addChild(context, (Element) node, true);
                        }
                        constraintNodeList.add(node);
                        String constraint = DOMHelper.getTextValuesFromElement(node, false).trim();
                        if (!BasicStringTool.isEmptyString(constraint)) {
                            Expression expression = constraintExpressionCache.fetch(constraint,
                                    constraintsEvaluationContext);
                            if (constraintsEvaluationContext.getErrorMessage() == null) {
                                if (constraintOk) {
                                    constraintOk = expression.evaluate(constraintsEvaluationContext);
                                }
                                expressionAttributeDependency.addExpression(expression);
                            } else {
                                XmlDynamentHelper.reportError(this, context, -3504,
                                        "Error", constraint + ":" +
                                        constraintsEvaluationContext.getErrorMessage());
                            }
                        }
                        node = nextRelevantNode(node);
                    }
                    // A single dependency, added to the protocol before evaluation, holds every
                    // constraint expression together with their combined result.
                    expressionAttributeDependency.setExpectedResult(constraintOk);
                    isOk = isOk && constraintOk;
                } finally {
                    constraintsEvaluationContext.setContent(previousContent);
                    context.getInlineFunctionDatas().setIgnoreProtocol(previousIgnoreProtocol);
                    context.forceInlineFunctionParser(this).setInlineFunctionCallback(previousInlineFunctionCallback);
                }
                // The constraint elements are removed after evaluation so the children processed
                // later do not include them. The first relevant child is then looked up again.
                DOMHelper.removeNodes(context.getDynamentElement(), constraintNodeList);
                node = context.getDynamentElement().getFirstChild();
                if (!isRelevantNode(node)) {
                    node = nextRelevantNode(node);
                }

            }

            // An if child is processed only when the test held. An else child that comes first is
            // processed only when the test failed, and it inverts isOk. If neither comes first,
            // the element's own children are processed on success.
            if (DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm", "if")) {
                if (isOk) {
                    workingElement = (Element) node;
                }
            } else if (DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm", "else")) {
                if (!isOk) {
                    isOk = true;
                    workingElement = (Element) node;
                } else {
                    isOk = false;
                }
            } else {
                isIfElse = false;
            }

            // Example: with children if then else and a failed test, the if is skipped and the
            // next relevant sibling, the else, is processed instead.
            if ((isIfElse) && (workingElement == context.getDynamentElement()) && !isOk) {
                node = nextRelevantNode(node);
                if ((node != null) && DOMHelper.isNamespaceAndLocaleName(node, "http://www.elvotec.de/rde/ns/dm",
                        "else")) {
                    isOk = true;
                    workingElement = (Element) node;
                }
            }
        }

        // On success, the chosen if or else element is processed as a whole, or the dynament's own
        // children when there was none. The chosen element is returned and a pending process-mode
        // break is handled. On failure, null is returned.
        if (isOk) {
            if (context.getDynamentElement() != workingElement) {
                if (context.getDebugProcessInformation() != null) {
                    context.getDynamentProcessingInformation().addChild(context, workingElement, false);
                }
                XmlDynamentProcessor.process(context, workingElement);
            } else {
                // Verarbeitung der DynaMent-Kinder
                XmlDynamentProcessor.processChildren(context, context.getDynamentElement());
            }
            result = workingElement;
            XmlDynamentHelper.handleProcessModeBreak(context);
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Registers an XSL parameter named by param, defaulting to the raw attribute name, whose value
     * comes from the attribute. Nothing is read here and null is returned. An empty attribute name
     * or an unspecified source registers nothing.
     */
    private Element processXslParamMode(XmlDynaMentProcessingContext context) {
        Element result = null;
        String attribute = XmlDynamentHelper.checkAttributeName(this, context);

        if (attribute != null && attribute.length() > 0) {
            AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
            if (sourceData != AttributeConstants.Source.UNSPECIFIED) {
                NameBean nameBean = new NameBean(sourceData, attribute);
                String paramName = getProcessedAttribute(context, "param", nameBean.getRawAttributeName());
                XslParamData data = new XslParamData(nameBean, paramName);
                DocumentRequestProtocol drp = context.forceDocumentRequestProtocol();
                drp.addXslParameter(data);
            }
        }

        return result;
    }

    /**
     * type user, the default, flushes the current user's cached attributes and records a
     * FlushUserAttributeDependency. type attribute-proxy with the content source flushes the
     * cached handlers for the project and content named on the element. Other types do nothing.
     * The work is timed as a response-time transaction.
     */
    private Element processModeFlush(XmlDynaMentProcessingContext context) {
        Element result = null;

        ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(XmlAttributeDynaMent.class.getSimpleName() +
                ".processModeFlush", "mode='flush'");
        String type = getProcessedAttribute(context, "type", "user");
        if ("user".equals(type)) {
            try {
                User user = context.getUser();

                FlushUserAttributeDependency userAttributeDependency = new FlushUserAttributeDependency();
                StandardContent oc = context.getValue("rde-rd:content");
                context.forceDocumentRequestProtocol().addAttributeDependency(userAttributeDependency,
                        oc == null ? null : BAO.StandardContent().getIdentity(oc));

                ParameterHandlerUtils.flush(context.getBaseSession(), user);

                UserUtils.logAttributes("user-dynament mode flush", user);
            } catch (Exception ex) {
                logLogger.info("", ex);
                XmlDynamentHelper.reportError(this, context, ex, "");
            }
        } else if ("attribute-proxy".equals(type)) {
            AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
            if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
                return result;
            }
            if (sourceData == AttributeConstants.Source.CONTENT) {
                ProjectContentDivider prjConId = XmlDynamentHelper.extractProjectAndContent(this, context);
                // Only a project and content split that returns error code 0 is flushed and
                // recorded.
                if (prjConId.getErrorCode() == 0) {
                    parameterHandlerCacheService.flush(context.getIoletSession(), prjConId.getProjectId(),
                            prjConId.getContentId());
                    FlushProxyAttributeDependency flushProxyAttributeDependency =
                            new FlushProxyAttributeDependency();
                    flushProxyAttributeDependency.setSource(sourceData);
                    flushProxyAttributeDependency.setProject(prjConId.getProjectId());
                    flushProxyAttributeDependency.setContentName(prjConId.getContentId());
                    StandardContent oc = context.getValue("rde-rd:content");
                    context.forceDocumentRequestProtocol().addAttributeDependency(flushProxyAttributeDependency,
                            oc == null ? null : BAO.StandardContent().getIdentity(oc));
                }
            } else {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error",
                        "unsupported source: '" + sourceData.getName() + "'");
            }
        }
        ResponseTimer.endTransaction(rtt);
        return result;
    }

    /**
     * Appends one element per value, named by the item tag, with the value as text when op is
     * empty and as CDATA otherwise. Password values are masked as *****. A failure on one value is
     * logged and the remaining values are still added; a null array adds nothing.
     */
    private void addListValuesAsElements(XmlDynaMentProcessingContext context, Element parentElement,
            String tagname, String [] actualValue, boolean passwordFlag, String op, boolean xssEncoding) {
        if (actualValue == null) {
            return;
        }

        Document document = getDocument(context);

        for (int i = 0; i < actualValue.length; i++) {
            try {
                Element childElement = XmlDynamentHelper.createElementNS(this, context, tagname, 404);
                String value = passwordFlag ?
                        "*****" :
                        actualValue[i];
                value = executeXssEncoding(context, value, xssEncoding);
                childElement.appendChild(
                        BasicStringTool.isEmptyString(op) ?
                                document.createTextNode(BasicStringTool.escapeIllegalXmlChars(value)):
                                document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(value))
                             );
                parentElement.appendChild(childElement);
            } catch (Exception ex) {
                logLogger.info("", ex);
            }
        }
    }

    /**
     * Binds the attribute's values or subtree to an alias in the context attributes. It then
     * processes a copy of the dynament's children once per item and gathers the results into one
     * returned element. The alias is removed afterwards, so it exists only during the loop.
     */
    private Element processModeForEach(XmlDynaMentProcessingContext context) {
        Element result = null;

        Document document = getDocument(context);

        String attributeNameX = context.getDynamentElement().getAttribute("attribute");

        // Without an attribute name, the tag default becomes notag.
        if (attributeNameX.length() == 0) {
            setAttributeDefaultValue(context, "tag", "notag");
        }

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            return result;
        }
        NameBean nameBean = new NameBean(sourceData, attributeNameX);

        ParameterHandler handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);

        // A context-sourced attribute must name an existing alias with children, and the bean is
        // moved to the aliased source. For an RDE_ID source the new name is built from the bean's
        // first two info parts, the alias path, the extra info, and the part from the first dot
        // onward. Example: name item.x with alias path p gives info0:info1:p plus the extra info
        // plus .x.
        if (nameBean.getSource() == AttributeConstants.Source.CONTEXT) {
            SourceContextParameterHandler contextHandler = (SourceContextParameterHandler) handler;
            SourceContextParameterHandler.Data data = contextHandler.getData(nameBean.getRawAttributeName());

            if (data == null) {
                Element node = document.createElement("unknown alias:" + nameBean.getRawAttributeName());
                addError(context, -3505, node);
                return result;
            } else if (!data.hasChildren()) {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error",
                        "Unexpected source '" + sourceData.getName() + "'.");
                return result;
            }

            if (data.getSource() == AttributeConstants.Source.RDE_ID) {
                String subTree = "";
                int index = nameBean.getAttributeName().indexOf('.');
                if (index > -1) {
                    subTree = nameBean.getAttributeName().substring(index);
                }
                nameBean = new NameBean(data.getSource(), data.getNameBean().getInfo(0) + ":" +
                        data.getNameBean().getInfo(1) + ":" + data.getAttributePath() +
                        data.insertAdditinalInfo() + subTree);
            } else {
                nameBean = new NameBean(data.getSource(), data.getAttributePath());
            }
            handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
        }

        boolean passwordFlag = handler.isPasswordFlag(nameBean.getRawAttributeName());

        // alias defaults to the raw attribute name and must not exist yet. A clash reports -3351
        // and returns an element that holds only a comment.
        String alias = getProcessedAttribute(context, "alias", nameBean.getRawAttributeName());
        if (context.getData().getAttributes().existsAlias(alias)) {
            XmlDynamentHelper.reportError(this, context, -3351, "Error",
                    "A context attribute name '" + alias + "' alread exists.");
            result = DOMHelper.createElementNS(document, nameBean.getRawAttributeName());
            result.appendChild(document.createComment("Attention! Duplicate context attribute name: " + alias));
            return result;
        }
        // type selects how the alias is bound. multivalue, the default, binds the sorted values;
        // node passes the bean and handler to setNode, and any other text to setChildren. A
        // multivalue attribute with no values still records its condition and then returns null
        // without processing the children.
        String type =
                getProcessedAttribute(context, "type", "multivalue");
        if ("multivalue".equals(type)) {
            if (nameBean.getRawAttributeName().length() == 0) {
                XmlDynamentHelper.reportError(this, context, -301,
                        "Error", "Parameter missing: 'attribute'");
                return result;
            }
            String[] values = handler.getParameterValues(nameBean.getRawAttributeName());
            String resultValue = BasicParameterHandlerHelper.getParameterValuesAsString(values);
            UserAttributeCondition uac =
                    new UserAttributeCondition(nameBean, 2, resultValue, resultValue,
                            passwordFlag, null);
            uac.setResult(true);
            setSourceContentInformation(context, nameBean);
            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                    BAO.StandardContent().getIdentity(oc));
            if (BasicStringTool.isStringArrayEmpty(values)) {
                return result;
            }
            // Values are masked for the loop only when they are flagged as passwords and do not
            // come from the user source, the same rule as in read mode.
            context.getData().getAttributes().setMultivalue(alias, sort(context, values),
                    passwordFlag && nameBean.getSource() != AttributeConstants.Source.USER);
        } else if ("node".equals(type)) {
            context.getData().getAttributes().setNode(alias, nameBean, handler);
        } else {
            context.getData().getAttributes().setChildren(alias, nameBean, handler);
            SourceContextParameterHandler.Data data = context.getData().getAttributes().getData(alias);

            Object compValue = data.getChildren();
            UserAttributeCondition uac =
                    new UserAttributeCondition(nameBean, 26, compValue,
                            compValue, passwordFlag, null);
            uac.setResult(true);
            setSourceContentInformation(context, nameBean);
            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeCondition(uac, oc == null ? null :
                    BAO.StandardContent().getIdentity(oc));
        }

        // The dynament's children are first moved into a detached template. Each pass appends a
        // deep clone under the dynament, processes it there, removes it, and moves its processed
        // nodes into the result.
        Element processNode = DOMHelper.createElementNS(document, context.getDynamentElement().getTagName());
        DOMHelper.appendChildren(processNode, context.getDynamentElement().getChildNodes());
        DOMHelper.removeAllChildren(context.getDynamentElement());

        if (nameBean.getRawAttributeName().length() == 0) {
            result = XmlDynamentHelper.createElementNS(this, context, alias, 402);
        } else {
            result = XmlDynamentHelper.createElementNS(this, context, nameBean.getRawAttributeName(), 402);
        }

        // With loopcount set, the request parameter of that name is set to the current index on
        // each pass and recorded as a write dependency with operator 18.
        String requestLoopCountParameter = getProcessedAttribute(context, "loopcount", "");
        NameBean loopCountNameBean = null;
        if (!BasicStringTool.isEmptyString(requestLoopCountParameter)) {
            loopCountNameBean = new NameBean(AttributeConstants.Source.REQUEST, requestLoopCountParameter);
        }

        // The loop ends when processing is aborted, the process mode index reaches 2, or the alias
        // has no more items. An index of 3 is reset to null after the pass, so the next pass
        // continues.
        while (!isAborted(context) && (context.getProcessModeIndex() != 2) &&
                context.getData().getAttributes().hasNext(alias)) {
            context.getData().getAttributes().next(alias);
            if (loopCountNameBean != null) {
                String count = Integer.toString(context.getData().getAttributes().getIndex(alias));
                context.getData().getRequestParameters().setParameter(loopCountNameBean.getAttributeName(), count);
                XmlDynamentHelper
                        .noteWriteAttributeDependency(context, loopCountNameBean, 18,
                                count, null, false);

            }

            Element workingNode = (Element) processNode.cloneNode(true);
            context.getDynamentElement().appendChild(workingNode);
            XmlDynamentProcessor.processChildren(context, workingNode);
            context.getDynamentElement().removeChild(workingNode);
            DOMHelper.appendChildren(result, workingNode.getChildNodes());
            if (context.getProcessModeIndex() == 3) {
                context.setProcessMode(null);
            }
        }
        XmlDynamentHelper.handleProcessModeBreak(context);
        context.getData().getAttributes().remove(alias);
        return result;
    }


    /**
     * For the content source, registers the content's project, name and locale as included content
     * in the protocol; other sources are ignored. It fetches its own handler and casts it
     * directly, so a content handler must be a LocalePolicyContentParameterHandlerBean.
     */
    private void setSourceContentInformation(final XmlDynaMentProcessingContext context, NameBean nameBean) {
        if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
            LocalePolicyContentParameterHandlerBean contentParameterHandler =
                    (LocalePolicyContentParameterHandlerBean) XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);
            context.forceDocumentRequestProtocol().addIncludedContentXML(contentParameterHandler.getProjectName(),
                    contentParameterHandler.getContentName(), contentParameterHandler.getLocale());
        }
    }

    /**
     * Applies the rule named by the rule attribute to the value and returns the converted result.
     * The input is returned unchanged when no rule is set, when the rule is not found (warning
     * -3502), or when anything fails. result-message is cleared on entry and later set to the
     * invalid-value message or the cancel message.
     */
    private String executeRule(final XmlDynaMentProcessingContext context, String inputValue) {
        // Execute attribute rule:
        String resultValue = inputValue;

        Document document = getDocument(context);

        try {
            context.removeValue("result-message");

            String rule = getProcessedAttribute(context, ATTR_RULE, null);
            if (rule.length() > 0) {
                String prjId = XmlDynamentHelper.getDefaultProjectID(context, null);
                OperationCallPipe pipe =
                        OperationCallPipe.findRuleByName(context.getBaseSession(), rule, prjId);
                if (pipe == null) {
                    pipe = OperationCallPipe.findRuleByName(context.getBaseSession(), rule, null);
                }
                if (pipe != null) {
                    dynament_processingLogger.debug("A-DM: executing rule '{}' with input value '{}'", pipe.getName(), inputValue);
                } else {
                    dynament_processingLogger.debug("A-DM: rule '{}' not found", rule);
                }
                if (pipe == null) {
                    XmlDynamentHelper.reportError(this, context, -3502, "Warn",
                            "Attribute rule '" + rule + "' not found.");
                } else {
                    try {
                        int errCode;
                        String oldValue = inputValue;
                        PipeOperationContext pipeContext =
                                new PipeOperationContext(context.getBaseSession(),
                                        PipeOperationContext.CALLER_ATTRIBUTE_DYNAMENT,
                                        context.forceInlineFunctionParser(this));
                        // An invalid result that was not canceled still converts and returns the
                        // value, while adding the rule's error code. A canceled run keeps the
                        // input and reports -3501 when the last message has level 2, and -3503
                        // otherwise.
                        PipeOperation.Result pipeResult = pipe.execute(inputValue, pipeContext);
                        PipeOperationMessage pipeMessage = pipeContext.getLastOperationCallMessage();
                        Deque<PipeOperationMessage> opMessagesStack = pipeContext.getOperationMessageStack();
                        if (opMessagesStack != null) {
                            // The operation message stack is placed in the context as
                            // pipe-op-messages whenever the pipe provides one.
                            context.putValue("pipe-op-messages", opMessagesStack);
                        }

                        errCode = 0;
                        if (!pipeContext.hasBeenCanceled()) {
                            if (!pipeResult.isValid()) {
                                errCode = pipeContext.getRuleResultErrorCode();
                                addError(context, errCode);
                                context.putValue("result-message", pipeResult.getInvalidValueMessage());
                            }
                            if (pipeContext.getOperation() != null) {
                                resultValue =
                                        pipeContext.getOperation().convertValueToString(pipeResult.getValue(),
                                                                                        pipeContext);
                            }

                            dynament_processingLogger.debug("A-DM: rule={} '{}' => '{}', message='{}'",
                                    rule, oldValue, pipeResult.getValue(), pipeMessage);
                            // With tracing on, an AttributeRule element carrying the trace is
                            // added with the current error code, including when the rule
                            // succeeded.
                            if (pipe.isTraceEnabled()) {
                                Element node = document.createElement("AttributeRule");
                                Element traceDetails = pipeContext.getTraceDetails(document);
                                if (traceDetails != null) {
                                    node.appendChild(traceDetails);
                                }
                                addError(context, errCode, node);
                            }

                        } else {
                            int errorCode;
                            if (pipeMessage != null && pipeMessage.getLevel() == 2) {
                                errorCode = -3501;
                            }
                            else {
                                errorCode = -3503;
                            }
                            Element errDetail = XmlDynamentHelper.reportError(this, context, errorCode, "Error",
                                    "Executing attribute rule '" + rule + "' failed.");
                            errDetail.setAttribute("type", "attribute-rule-result");
                            if (pipeMessage != null) {
                                Node child = pipeMessage.getErrorDetails(document);
                                if (child != null) {
                                    errDetail.appendChild(child);
                                }
                            }
                            if (pipe.isTraceEnabled()) {
                                Node child = pipeContext.getTraceDetails(document);
                                if (child != null) {
                                    errDetail.appendChild(child);
                                }
                            }
                            context.putValue("result-message", pipeMessage == null ?
                                    "none" :
                                    pipeMessage.getMessage());
                            dynament_processingLogger.debug("A-DM: rule '{}' canceled! message='{}'", rule, pipeMessage);
                        }
                    } catch (Exception ex) {
                        logLogger.info("", ex);
                        dynament_processingLogger.error("A-DM:  rule={}: {}", rule, ex.toString());
                        XmlDynamentHelper.reportError(this, context, -3501);
                    }
                }
            }

        } catch (Exception ex) {
            logLogger.info("", ex);
            dynament_processingLogger.error("A-DM: {}", ex.toString());
        }
        return resultValue;
    }

    /**
     * Runs the inline-function text on the value through the context's parser, with protocol
     * recording switched on. A null input becomes empty text before the call. Without a function
     * the input is returned unchanged, null included, and an exception is logged and the input
     * returned.
     */
    private String executeInlineFunction(final XmlDynaMentProcessingContext context, String inputValue) {
        String resultValue = inputValue;
        try {
            String functionParam = getProcessedAttribute(context, ATTR_INLINEFUNCTION, null);
            if (functionParam.length() > 0) {
                if (dynament_processingLogger.isDebugEnabled()) {
                    String text = "A-DM: executing inline-function '" + functionParam + "' with input value '" +
                            inputValue + "'";
                    dynament_processingLogger.debug("{}", text);
                }
                if (inputValue == null) {
                    inputValue = "";
                }
                InlineFunctionParser parser = context.forceInlineFunctionParser(this);
                context.getInlineFunctionDatas().setDoProtocol(true);

                resultValue = parser.handleFunctions(inputValue, functionParam);

                if (dynament_processingLogger.isDebugEnabled()) {
                    String text =
                            "A-DM: executing inline-function '" + functionParam + "' done, result='" + resultValue +
                                    "'";
                    dynament_processingLogger.debug("{}", text);
                }
            }
        } catch (Exception ex) {
            logLogger.info("", ex);
            dynament_processingLogger.error("A-DM: {}", ex.toString());
        }
        return resultValue;
    }


    /**
     * Builds the current values for the read event. With a separator, the joined result is split
     * again and each part trimmed; for example a; b with separator ; gives a and b. Without one,
     * the value array is used as it is, or a single null when there is none. Single-value reads
     * pass resultValue.
     */
    private AttributeDeclObj createAttributeDeclObj(String attrName, String valueSeparator,
            int multivalueIndex, AttributeConstants.Source source, Object attributeValue, String resultValue) {
        AttributeDeclObj declObj;
        String[] currentValues;
        if (multivalueIndex == -1) {
            if ((valueSeparator != null) && (valueSeparator.length() > 0) && (resultValue != null)) {
                List<String> valueList = StringTool.tokenize(resultValue, valueSeparator);
                currentValues = new String[valueList.size()];
                for (int i = 0; i < valueList.size(); i++) {
                    currentValues[i] = valueList.get(i).trim();
                }
            } else {
                if (attributeValue != null) {
                    currentValues = (String[])attributeValue;
                }
                else {
                    currentValues = new String[] { null };
                }
            }
        } else {
            currentValues = new String[] { resultValue };
        }
        declObj = DeclarationHelper.getInstance().createAttributeDeclObj(source, attrName,
                                                                         currentValues, null, null);
        return declObj;
    }

    /**
     * Removes either the whole attribute, the values listed in value separated by ;, or, when the
     * name carries an index, that one value. Each case records a RemoveAttributeDependency with
     * operator 23 and the content information. Example: value a;b removes only the values a and b.
     */
    private Element processRemove(final XmlDynaMentProcessingContext context) {
        Element result = null;

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);

        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            return result;
        }

        if (!XmlDynamentHelper.isWritableSource(sourceData)) {
            XmlDynamentHelper.reportError(this, context, -312, "Error",
                    "Unexpected source '" + sourceData.getName() + "'.");
            return result;
        }

        String attributeX = XmlDynamentHelper.checkAttributeName(this, context);
        if (attributeX == null) {
            return result;
        }

        NameBean nameBean = new NameBean(sourceData, attributeX);

        ParameterHandler handler = XmlDynamentHelper.getParameterHandler(this, context, nameBean, false);

        if (nameBean.getIndex() == -1) { // remove the whole parameter or the given values
            String valueText = getProcessedAttribute(context, "value", null);
            RemoveAttributeDependency removeAttributeDependency = new RemoveAttributeDependency();
            removeAttributeDependency.setNameBean(nameBean);
            removeAttributeDependency.setOperation(23);

            String[] values = null;

            if (valueText.length() == 0) {
                handler.removeParameter(nameBean.getRawAttributeName());
            } else {
                // The listed values are recorded in the dependency; a whole-attribute removal
                // records null values.
                values = BasicParameterHandlerHelper.getParameterValuesAsArray(valueText, ";", null, false);
                handler.removeParameterValue(nameBean.getRawAttributeName(), values);
            }
            removeAttributeDependency.setValues(values);
            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeDependency(removeAttributeDependency,
                    oc == null ? null : BAO.StandardContent().getIdentity(oc));
            setSourceContentInformation(context, nameBean);
        } else { // remove one value
            handler.removeParameter(nameBean.getRawAttributeName(), nameBean.getIndex());

            RemoveAttributeDependency removeAttributeDependency = new RemoveAttributeDependency();
            removeAttributeDependency.setNameBean(nameBean);
            removeAttributeDependency.setOperation(23);

            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeDependency(removeAttributeDependency,
                    oc == null ? null : BAO.StandardContent().getIdentity(oc));
            setSourceContentInformation(context, nameBean);
        }

        return result;
    }

    /**
     * The mode is read from the element again on each call, so this follows the same mode
     * doProcess would use.
     */
    @Override
    public boolean doPreProcessChildren(XmlProcessingContext context) {
        boolean result = PREPROCESSCHILDREN.contains(getMode(context));
        return result;
    }

    /**
     * Sorts only when sortedby is set. Text after the first comma names the locale used for
     * comparison, and sortorder, default asc, sets the direction. Example: sortedby=name,de sorts
     * by name with that locale. Otherwise the array is returned unchanged.
     */
    private String[] sort(XmlDynaMentProcessingContext context, String[] values) {
        String [] result = values;
        String sortedBy = getProcessedAttribute(context, "sortedby", null);

        if (sortedBy.length() > 0) {
            String sortedOrderLocale = null;
            int index = sortedBy.indexOf(',');
            if (index > -1) {
                sortedOrderLocale = sortedBy.substring(index + 1);
                sortedBy = sortedBy.substring(0, index);
            }

            String sortedOrder = getProcessedAttribute(context, "sortorder", "asc");
            result = BasicStringTool.sort(values, sortedBy, sortedOrder,
                    LocaleHelper.getInstance().toLocale(sortedOrderLocale));
        }
        return result;
    }

    /**
     * Copies the attribute to targetattribute and targetsource, with user as the default target
     * source. For move, the source is then deleted with operator 27 when no error code was
     * recorded. Move needs a writable source and copy accepts any source except context; the
     * target must be writable in both cases.
     */
    private Element processModeCopy(final XmlDynaMentProcessingContext context, boolean doDelete) {
        Element result = null;

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit, if source is unspecified
            return result;
        }

        if (doDelete) {
            if (!XmlDynamentHelper.isWritableSource(sourceData)) {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error",
                        "Unexpected source '" + sourceData.getName() + "'.");
                return result;
            }
        } else {
            if (sourceData == AttributeConstants.Source.CONTEXT) {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error",
                        "Unexpected source '" + sourceData.getName() + "'.");
                return result;
            }
        }
        // The source name comes from the element already stripped of its prefix by doProcess; the
        // target name is normalized just below.
        String attrName = getProcessedAttribute(context, "attribute", null);
        NameBean nameBean = new NameBean(sourceData, attrName);

        handleAttributeSourceAttribute(context, ATTR_TARGETATTRIBUTE, ATTR_TARGETSOURCE, AttributeConstants.Source.USER);

        AttributeConstants.Source targetSourceData = XmlDynamentHelper.checkSource(this, context, ATTR_TARGETSOURCE);
        if (targetSourceData == AttributeConstants.Source.UNSPECIFIED) {
            return result;
        }
        if (!XmlDynamentHelper.isWritableSource(targetSourceData)) {
            XmlDynamentHelper.reportError(this, context, -312,
                    "Error",
                    "Unexpected source '" + targetSourceData.getName() + "'.");
            return result;
        }

        String targetAttrName = context.getDynamentElement().getAttribute(ATTR_TARGETATTRIBUTE);

        NameBean targetNameBean = new NameBean(targetSourceData, targetAttrName);

        copy(context, nameBean, targetNameBean);

        if (doDelete && (getErrorCode(context) == 0)) {
            delete(context, nameBean, 27);
        }
        return result;
    }


    /**
     * Gets the source handler as usual and the target handler from targetproject, targetcontent
     * and targetlocale. Combinations that BasicParameterHandlerHelper.checkCopy rejects report
     * -312 with an empty message and copy nothing. A successful copy records a
     * CopyAttributeDependency and the source's content information.
     */
    private void copy(XmlDynaMentProcessingContext context, NameBean sourceNameBean, NameBean targetNameBean) {
        ParameterHandler sourceHandler = XmlDynamentHelper.getParameterHandler(this, context,
                sourceNameBean, false);
        ParameterHandler targetHandler =  XmlDynamentHelper.getParameterHandler(this, context,
                ATTR_TARGETPROJECT, ATTR_TARGETCONTENT, ATTR_TARGETLOCALE, targetNameBean, false);

        if (!BasicParameterHandlerHelper.checkCopy(sourceHandler, sourceNameBean, targetHandler, targetNameBean)) {
            // not supported copy attribute
            XmlDynamentHelper.reportError(this, context, -312, "Error", "");
        } else {
            BasicParameterHandlerHelper.copy(sourceHandler, sourceNameBean,
                    targetHandler, targetNameBean);
            CopyAttributeDependency copyAttributeDependency = new CopyAttributeDependency();
            copyAttributeDependency.setSourceNameBean(sourceNameBean);
            copyAttributeDependency.setTargetNameBean(targetNameBean);
            setSourceContentInformation(context, sourceNameBean);
            StandardContent oc = context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeDependency(copyAttributeDependency,
                    oc == null ? null : BAO.StandardContent().getIdentity(oc));
        }
    }

    /**
     * Renames within the same source and path: the new name from name replaces only the last path
     * segment. The value is then copied, and the original is deleted with operator 27 when no
     * error code was recorded.
     */
    private Element processModeRename(final XmlDynaMentProcessingContext context) {
        Element result = null;

        AttributeConstants.Source sourceData = XmlDynamentHelper.checkSource(this, context);
        if (sourceData == AttributeConstants.Source.UNSPECIFIED) {
            // Exit, if source attribute doesn't contain a valid value
            return result;
        }

        String attrName = XmlDynamentHelper.checkAttributeName(this, context);
        if (attrName == null) {
            return result;
        }

        String path = StringTool.getPath(attrName);

        if (!XmlDynamentHelper.isWritableSource(sourceData)) {
            XmlDynamentHelper.reportError(this, context, -312,
                    "Error",
                    "Unexpected source '" + sourceData.getName() + "'.");
            return result;
        }

        NameBean sourceNameBean = new NameBean(sourceData, attrName);

        String targetAttributeName = getProcessedAttribute(context, "name", null);

        if (targetAttributeName.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -312, "Error",
                    "Parameter missing: 'name'");
        }

        // Example: if getPath gives a.b for a.b.old, name new targets a.b.new; an empty path
        // targets just new.
        String targetAttribute = (path.length() == 0 ? "" : path + ".") + targetAttributeName;
        NameBean targetNameBean = new NameBean(sourceNameBean.getSource(), targetAttribute);

        copy(context, sourceNameBean, targetNameBean);

        if (getErrorCode(context) == 0) {
            delete(context, sourceNameBean, 27);
        }
        return result;
    }


    /**
     * Evaluates the test of each rd:when child in order and processes the first one that holds, or
     * else the rd:otherwise child. It returns a choose element holding the processed children.
     * Each evaluated test gets its own ExpressionAttributeDependency, and tests that fail to parse
     * report -3504 and are skipped. As in condition mode, the parser callback, protocol flag and
     * content are swapped for evaluation and restored in finally.
     */
    private Element processModeChoose(final XmlDynaMentProcessingContext context) {
        Document document  = getDocument(context);

        // tag defaults to notag in this mode.
        setAttributeDefaultValue(context, "tag", "notag");

        Element result = document.createElement("choose");

        List<Element> children = DOMHelper.getChildElementsByNamespaceName(context.getDynamentElement(),
                "http://www.elvotec.de/2000/rde/rd", "when");
        Element processElement = null;
        if (!children.isEmpty()) {
            ConstraintsEvaluationContextImpl constraintsEvaluationContext =
                    context.getConstraintsEvaluationContext(this);
            InlineFunctionCallback previousInlineFunctionCallback =
                    context.forceInlineFunctionParser(this).getInlineFunctionCallback();
            boolean previousIgnoreProtocol = context.getInlineFunctionDatas().isIgnoreProtocol();
            StandardContent previousContent = null;
            try {
                context.forceInlineFunctionParser(this).setInlineFunctionCallback(constraintsEvaluationContext);
                constraintsEvaluationContext.setInlineFunctionParser(context.forceInlineFunctionParser(this));
                previousContent =
                        constraintsEvaluationContext.setContent(context.getData().getRequestParameters().getParameter(
                                "rdeContentProjectId"),
                                context.getData().getRequestParameters().
                                                getParameter("rdeProcessedContent"));
                context.getInlineFunctionDatas().setIgnoreProtocol(true);

                for (Element element : children) {
                    String test = element.getAttribute("test");

                    Expression expression = constraintExpressionCache.fetch(test, constraintsEvaluationContext);

                    if (constraintsEvaluationContext.getErrorMessage() == null) {
                        ExpressionAttributeDependency expressionAttributeDependency =
                                new ExpressionAttributeDependency();
                        StandardContent oc = context.getValue("rde-rd:content");
                        context.forceDocumentRequestProtocol().addAttributeDependency(expressionAttributeDependency,
                                oc == null ? null : BAO.StandardContent().getIdentity(oc));
                        expressionAttributeDependency.addExpression(expression);
                        if (expression.evaluate(constraintsEvaluationContext)) {
                            expressionAttributeDependency.setExpectedResult(true);
                            processElement = element;
                            break;
                        } else {
                            expressionAttributeDependency.setExpectedResult(false);
                        }
                    } else {
                        XmlDynamentHelper.reportError(this, context, -3504,
                                "Error", test + ":" + constraintsEvaluationContext.getErrorMessage());
                    }
                }
            } finally {
                constraintsEvaluationContext.setContent(previousContent);
                context.getInlineFunctionDatas().setIgnoreProtocol(previousIgnoreProtocol);
                context.forceInlineFunctionParser(this).setInlineFunctionCallback(previousInlineFunctionCallback);
            }
        }
        if (processElement == null) {
            processElement = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(),
                    "http://www.elvotec.de/2000/rde/rd", "otherwise");
        }
        if (processElement != null) {
            XmlDynamentProcessor.process(context, processElement);
            DOMHelper.appendChildren(result, processElement.getChildNodes());
        }

        return result;
    }

    /**
     * Only the content source is checked: its handler's locale must be among the project's
     * locales. Otherwise -312 is reported along with the allowed set, and true tells the caller to
     * stop. Any other source returns false.
     */
    private boolean checkProjectLocale(final XmlProcessingContext context, ParameterHandler handler,
            NameBean nameBean) {
        boolean result = false;

        if (nameBean.getSource() == AttributeConstants.Source.CONTENT) {
            LocalePolicyContentParameterHandlerBean contentParameterHandler =
                    (LocalePolicyContentParameterHandlerBean) handler;
            if (!ProjectPropertyUtils.isProjectLocale(contentParameterHandler.getProjectName(),
                    LocaleUtils.toString(contentParameterHandler.getLocale()))) {
                XmlDynamentHelper.reportError(this, context, -312,
                        "Error", "not supported locale='" +
                                contentParameterHandler.getLocale() + "' project locales=" +
                                ProjectPropertyUtils.getProjectLocaleSet(contentParameterHandler.getProjectName()));
                result = true;
            }
        }
        return result;
    }

    /** Executes xss encoding
     * @param context The processing context.
     * @param value for encoding
     * @param xssEncoding if encoding required
     * @return the resulting value or the value
     */
    private String executeXssEncoding(XmlDynaMentProcessingContext context, String value, boolean xssEncoding) {
        String result = value;

        // Runs the encodeForHTML() inline function on the value with protocol recording on. Empty
        // or null values, and calls with encoding disabled, return the value unchanged.
        if (!StringUtils.isEmptyString(value) && xssEncoding) {
            InlineFunctionParser parser = context.forceInlineFunctionParser(this);
            context.getInlineFunctionDatas().setDoProtocol(true);

            String inlineFunction = "encodeForHTML()";
            result = parser.handleFunctions(value, inlineFunction);
        }

        return result;
    }
}
