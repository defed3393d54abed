/*
 * Imports a dynamic-content description, given as DOM nodes, into a StandardContent: keyword lists
 * become attribute values per locale, constraint elements become attribute, expression or
 * permission constraints, and property elements set content group, validity period and further
 * content properties. processImportDm walks the children of an import node and dispatches to
 * setKeywords, setConstraints and setProperties; those in turn call the private parsing,
 * locale-selection, delete and set helpers. All methods are static, and only the two loggers are
 * shared. Invalid input is reported as an ImportContentException carrying a message code, the
 * offending value and a short context snippet.
 */
package de.elvotec.xmaps.content;

import com.weldero.deliveryserver.clustercommunication.model.ContentAction;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.constraints.AttributeConstraint;
import de.elvotec.dbaccess.xmaps.constraints.ConstraintBao;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.constraints.UserPermissionConstraint;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentBao;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.dbaccess.xmaps.importdefinition.ContentImportDefinition;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContext;
import de.elvotec.idea.bb.cache.ons.ObjectFetchingContextImpl;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.TagHandler;
import de.elvotec.liveserver.importdynament.ImportDynamentConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ConversionUtils;
import de.elvotec.xmaps.apiutil.common.content.CoaContentImpl;
import de.elvotec.xmaps.constraints.ConstraintConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 62216 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImportDynaMentHelper implements ContentConstants, AttributeConstants
{
    /**
     * Receives the info-level traces of exceptions from property and date parsing, logged just
     * before they are turned into ImportContentException.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Receives the debug traces of each import step and the warnings for values that could not be
     * parsed or set.
     */
    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);


    /**
     * Reads an attribute, trims it, and returns def when the result is empty; under DOM an absent
     * attribute reads as an empty string, so absent and blank both give def. With sep set, only
     * the first character is kept, e.g. keyword-separator=" ;; " trims to ";;" and returns ";",
     * because the keyword parser takes single-character separators.
     */
    private static String getDynamentValue(Element element, String name,
            String def, boolean sep)
    {
        String value = element.getAttribute(name);

        if (value != null)
        {
            value = value.trim();
        }
        if (value == null || value.length() == 0)
        {
            return def;
        }
        if (sep && value.length() > 0)
        {
            value = value.substring(0, 1);
        }
        return value;
    }


    // Modes: 0 = set, 1 = add, 2 = add-list, 3 = delete, 4 = deleteall
    private static int getMode(Element element, boolean keyword)
    {
        // -1 marks a mode string that matched nothing, and the check below turns it into an
        // exception.
        int mode = -1;
        // An absent or empty mode attribute means set. When keyword is false only set and
        // deleteall are accepted, so a constraints element with mode="add" throws.
        String value = element.getAttribute("mode").trim();

        if (value.length() == 0 || value.equals("set"))
        {
            mode = 0;
        }
        else if (value.equals("deleteall"))
        {
            mode = 4;
        }
        else if (keyword)
        {
            if (value.equals("add"))
            {
                mode = 1;
            }
            else if (value.equals("add-list"))
            {
                mode = 2;
            }
            else if (value.equals("delete"))
            {
                mode = 3;
            }
        }
        if (mode == -1)
        {
            // The context snippet is cut from the element's toString around the word "mode".
            throw new ImportContentException(new String[] { "pmtAttrModeInvalid",
                    value, getErrorContext(element.toString(), "mode", value) });
        }
        return mode;
    }

    /**
     * Outside deleteall mode, existing constraints are kept and each parsed constraint is appended
     * to them.
     */
    public static void setConstraints(Element element, StandardContent content)
    {
        int constraintsMode = getMode(element, false);

        if (constraintsMode == 4)
        {
            // deleteall first detaches the current constraints. forceConstraints then attaches a
            // constraints object again, and that object is flagged as changed.
            BAO.StandardContent().setConstraints(content, null);
            Constraints constraints = BAO.StandardContent().forceConstraints(content);

            BAO.Constraints().setChanged(constraints, true);
            contentLogger.debug("Content delete Constraints  contentName={}"
                    , new Object[] { BAO.StandardContent().getIdentity(content) });
        }
        else
        {
            // getElementsByTagName returns every "constraint" descendant in document order, not
            // only direct children.
            NodeList list = element.getElementsByTagName("constraint");

            if (list != null && list.getLength() > 0)
            {
                Element child;
                int listLength = list.getLength();

                for (int j = 0; j < listLength; j++)
                {
                    child = (Element) list.item(j);
                    setConstraint(content, child);
                }
            }
        }
    }

    /**
     * Keyword names act as a keep-list here: their values are ignored, and every attribute below
     * the root whose path is not named has its values in the effective locales removed. For
     * example, with attributes a, b and c and keywords "a:1,b:2", only c is cleared.
     */
    private static void handleDeleteAllMode(KeywordIterator iterator,
            String hierarchySeparator, StandardContent content,
            List<Locale> effectiveLocales)
    {
        List<String> deleteAllAttr = new ArrayList();

        while (iterator.hasNext())
        {
            iterator.next();

            String pathname = iterator.getName();

            // Content attribute paths use "." between levels, so a custom separator is rewritten,
            // e.g. "/" turns "x/y" into "x.y".
            if (!hierarchySeparator.equals("."))
            {
                pathname = StringTool.replace(pathname, hierarchySeparator, ".");
            }

            // Names that do not resolve to an existing attribute give null and are left out of the
            // keep-list.
            Attribute attr = BAO.StandardContent().getAttribute(content, pathname,
                    "", null);

            if (attr != null)
            {
                deleteAllAttr.add(BAO.Attribute().getPath(attr));
            }
        }

        // The walk starts at the attribute obtained with an empty path. removeValue never clears
        // the values of an attribute without a parent.
        Attribute cattr = BAO.StandardContent().forceAttribute(content, "", "");

        deleteAllAttributeValue(cattr, effectiveLocales.iterator(), deleteAllAttr);
    }

    /**
     * For each keyword whose attribute exists, deleteAttribute runs once per non-null effective
     * locale. Unknown names are skipped without error.
     */
    private static void handleDeleteMode(KeywordIterator iterator,
            String hierarchySeparator, StandardContent content,
            List<Locale> effectiveLocales)
    {
        while (iterator.hasNext())
        {
            iterator.next();

            String pathname = iterator.getName();
            String value = iterator.getValue();

            if (!hierarchySeparator.equals("."))
            {
                pathname = StringTool.replace(pathname, hierarchySeparator, ".");
            }

            Attribute attr = BAO.StandardContent().getAttribute(content, pathname,
                    "", null);

            if (attr != null)
            {
                Iterator iter = effectiveLocales.iterator();

                while (iter.hasNext())
                {
                    Locale locale = (Locale) iter.next();

                    if (locale != null)
                    {
                        // An empty keyword value removes all values of that locale, and a
                        // non-empty one removes only matching values.
                        deleteAttribute(attr, locale, value);
                    }
                }
            }
        }
    }

    /**
     * An absent mode, or one that EnumHelper cannot map, becomes UNSPECIFIED and ends in the
     * default branch, which throws.
     */
    private static void setConstraint(StandardContent content, Element element)
    {
        String mode = getDynamentValue(element, "mode", null, false);
        ImportDynamentConstants.ConstraintMode constraintMode = EnumHelper.valueOf(ImportDynamentConstants.ConstraintMode.class, mode, ImportDynamentConstants.ConstraintMode.UNSPECIFIED);

        int operatorIndex;
        switch (constraintMode)
        {
        case CONDITION:
        case WRITE:

            // Both condition and write constraints need attribute and op; either one missing
            // throws before anything is added.
            String attribute = getConstraintAttribute(element);
            operatorIndex = getConstraintOperator(element);

            String value = getDynamentValue(element, "value", null, false);
            String description = getDynamentValue(element, "description", null,
                    false);

            contentLogger.debug("Content setAttributeConstraint mode={} attribute={} op={} value={} description={}"
                    , new Object[] { mode, attribute, Integer.valueOf(operatorIndex),
                            value, description });

            // The constraint type and the numeric mode are both derived from the same enum value:
            // CONDITION gives the condition type and mode 0, WRITE gives the write type and mode
            // 1.
            AttributeConstraint constraint = (AttributeConstraint) ConstraintBao.newConstraint(constraintMode == ImportDynamentConstants.ConstraintMode.CONDITION ? ConstraintConstants.ConstraintType.ATTRIBUTE_CONDITION : ConstraintConstants.ConstraintType.ATTRIBUTE_WRITE);

            BAO.AttributeConstraint().setMode(constraint, constraintMode == ImportDynamentConstants.ConstraintMode.CONDITION ? 0 : 1);

            BAO.AttributeConstraint().setOperatorIndex(constraint, operatorIndex);

            BAO.AttributeConstraint().setAttribute(constraint, attribute);

            if (value != null)
            {
                BAO.AttributeConstraint().setStringValue(constraint, value);
            }

            if (description != null)
            {
                constraint.setDescription(description);
            }

            // forceConstraints returns the content's constraints object, which setChanged then
            // flags after the new constraint is added.
            Constraints constraints = BAO.StandardContent().forceConstraints(content);

            BAO.Constraints().add(constraints, constraint);
            BAO.Constraints().setChanged(constraints, true);
            contentLogger.debug("Content import attribute constraint={}"
                    , new Object[] { BAO.AttributeConstraint().reportToString(constraint) });
            break;
        case EXPRESSION:

            String expression = null;
            try
            {
                // The expression is the node value of the first relevant child. A DOMException is
                // swallowed and leaves expression null.
                Node child = DOMHelper.getFirstRelevantChild(element);
                if (child != null)
                {
                    expression = child.getNodeValue();
                }
            }
            catch (DOMException dex)
            {
                dex.printStackTrace(Console.ignore);
            }
            // An empty or missing expression adds no constraint and raises no error.
            if (!StringUtils.isEmptyString(expression))
            {
                description = getDynamentValue(element, "description", null, false);
                contentLogger.debug("setExpressionConstraint description={} expression ={}"
                        , new Object[] { description, expression });

                ExpressionConstraint constraint2 = (ExpressionConstraint) ConstraintBao.newConstraint(ConstraintConstants.ConstraintType.EXPRESSION);
                if (description != null)
                {
                    constraint2.setDescription(description);
                }
                BAO.ExpressionConstraint().setExpression(constraint2, expression);

                Constraints constraints2 = BAO.StandardContent().forceConstraints(content);

                BAO.Constraints().add(constraints2, constraint2);
                BAO.Constraints().setChanged(constraints2, true);
                contentLogger.debug("Content import expression constraint={}", new Object[] { BAO.ExpressionConstraint().reportToString(constraint2) });
            }
            break;

        case PERMISSION:

            // The element's text content is scanned as tag markup. The text inside each complete
            // "group" tag becomes one permission entry, and the end tags of all other tags are
            // consumed so scanning continues after them.
            TagHandler tagHandler = new TagHandler();
            tagHandler.setContent(element.getTextContent());
            tagHandler.reset();
            List<String> permission = new ArrayList();
            while (tagHandler.nextStartTag(null))
            {
                if ("group".equals(tagHandler.getTagName()))
                {
                    if (tagHandler.getEndTag())
                    {
                        permission.add(tagHandler.getTagValue());
                    }
                }
                else
                {
                    tagHandler.getEndTag();
                }
            }
            // Without at least one group, no permission constraint is created and no error is
            // raised.
            if (!permission.isEmpty())
            {
                description = getDynamentValue(element, "description", null, false);
                contentLogger.debug("setPermissionConstraint description={} expression ={}"
                        , new Object[] { description, permission });

                UserPermissionConstraint constraint3 = BAO.UserPermissionConstraint().newUserPermissionConstraint();
                if (description != null)
                {
                    constraint3.setDescription(description);
                }
                constraint3.setPermission(permission.toArray(new String[permission.size()]));

                Constraints constraints3 = BAO.StandardContent().forceConstraints(content);

                BAO.Constraints().add(constraints3, constraint3);
                BAO.Constraints().setChanged(constraints3, true);
                contentLogger.debug("Content import permission constraint={}"
                        , new Object[] { BAO.UserPermissionConstraint().reportToString(constraint3) });
            }
            break;

        default:
            // A missing mode and an unrecognised mode get different message codes; only the second
            // includes a context snippet.
            if (mode == null)
            {
                throw new ImportContentException(new String[] { "pmtImportAttrMissing",
                        "mode", element.toString() });
            }

            throw new ImportContentException(new String[] { "pmtConstraintAttrModeInvalid"
                    , mode, getErrorContext(element.toString(), "mode", mode) });
        }
    }

    /**
     * The attribute name is stored on the constraint as given, with no check that such an
     * attribute exists.
     */
    private static String getConstraintAttribute(Element element)
    {
        String attribute = getDynamentValue(element, "attribute", null, false);

        if (attribute == null)
        {
            throw new ImportContentException(new String[] { "pmtImportAttrMissing",
                    "attribute", element.toString() });
        }
        return attribute;
    }

    /**
     * The operator is stored as its position in OPERATOR_LIST, so the order of that list defines
     * how stored constraints are read back. An absent op and an op not found in the list both
     * throw.
     */
    private static int getConstraintOperator(Element element)
    {
        int operatorIndex = -1;
        String op = getDynamentValue(element, "op", null, false);

        if (op == null)
        {
            throw new ImportContentException(new String[] { "pmtImportAttrMissing",
                    "op", element.toString() });
        }

        operatorIndex = OPERATOR_LIST.indexOf(op);

        if (operatorIndex == -1)
        {
            throw new ImportContentException(new String[] { "pmtConstraintAttrOpInvalid"
                    , op, getErrorContext(element.toString(), "op", op) });
        }
        return operatorIndex;
    }

    /**
     * Builds a window of at most 40 characters around the first occurrence of attr in value,
     * counted from the end of attr. For example, with value length 100 and "mode" at index 30,
     * start becomes 34, which is over 23, so the result is "..." + value[14..54) + "...". With
     * "mode" at index 5, start is 9 and the result is value[0..29) + "...". If attr is not found,
     * the result is empty.
     */
    private static String getErrorContext(String value, String attr, String val)
    {
        StringBuilder result = new StringBuilder();

        if (value != null)
        {
            int size = value.length();
            int placeStart = 0;
            int placeEnd = size;
            int start = value.indexOf(attr);

            if (start != -1)
            {
                start = start + attr.length();
                // Up to 23 characters before the end of the attribute name are shown in full
                // before the text is cut and "..." is prepended.
                if (start > 23)
                {
                    result.append("...");
                    placeStart = start - 20;
                }

                if (size > start + 20)
                {
                    placeEnd = start + 20;
                    result.append(value.substring(placeStart, placeEnd));
                    result.append("...");
                }
                else
                {
                    result.append(value.substring(placeStart, placeEnd));
                }
            }

        }

        return result.toString();
    }


    /**
     * Every separator is reduced to one character, while value-delimiters is passed to
     * KeywordIterator as a whole string. The set-readonly, set-password and set-nonpersistent
     * flags go through Boolean.valueOf, so only "true" (ignoring case) gives true. A missing flag
     * leaves that property untouched.
     */
    public static void setKeywords(ContentImportDefinition importDefinition, Element element, ImportProcessingContext context, StandardContent content, List<Locale> localeCandidates)
    {
        int mode = getMode(element, true);
        String _localePolicy = getDynamentValue(element, "locale-policy",
                "default", false);
        String keywordSeparator = getDynamentValue(element, "keyword-separator", ",", true);


        String nameValueSeparator = getDynamentValue(element, "name-value-separator", ":", true);
        String hierarchySeparator = getDynamentValue(element, "hierarchy-separator", ".", true);


        String valueDelimitiers = getDynamentValue(element, "value-delimiters", "", false);

        String readOnlyText = getDynamentValue(element, "set-readonly", null, false);
        String passwordText = getDynamentValue(element, "set-password", null, false);
        String nonpersistentText = getDynamentValue(element, "set-nonpersistent", null, false);

        Boolean readonlyFlag = null;
        Boolean passwordFlag = null;
        Boolean nonpersistentFlag = null;

        if (readOnlyText != null)
        {
            readonlyFlag = Boolean.valueOf(readOnlyText);
        }
        if (passwordText != null)
        {
            passwordFlag = Boolean.valueOf(passwordText);
        }
        if (nonpersistentText != null)
        {
            nonpersistentFlag = Boolean.valueOf(nonpersistentText);
        }

        boolean doAdd = false;

        contentLogger.debug("Content setKeywords mode={} policy={} keywordSep={} valueSep={} hierarchySep={}"
                , new Object[] { Integer.valueOf(mode), _localePolicy,
                        keywordSeparator, nameValueSeparator, hierarchySeparator });
        // When the element has no keyword text, only deleteall has an effect; every other mode
        // does nothing.
        String keywords = DOMHelper.getTextValuesFromElement(element, true);

        if (!BasicStringTool.isEmptyString(keywords))
        {
            contentLogger.debug("Content import keywords {}", new Object[] { keywords });

            List<Locale> effectiveLocales = selectEffectiveLocales(localeCandidates, _localePolicy);

            KeywordIterator iterator = new KeywordIterator(keywords, keywordSeparator.charAt(0), nameValueSeparator.charAt(0), hierarchySeparator.charAt(0), valueDelimitiers);


            // deleteall and delete both bypass the parameter handler, so the flags and done()
            // below never run for them.
            if (mode == 4)
            {
                handleDeleteAllMode(iterator, hierarchySeparator,
                        content, effectiveLocales);
                return;
            }
            if (mode == 3)
            {
                handleDeleteMode(iterator, hierarchySeparator,
                        content, effectiveLocales);
            }
            else
            {
                // Remembers the names already written in set mode, so that the existing rule for
                // repeated names can be applied.
                Set<String> myAttrs = new HashSet();

                LocalePolicyContentParameterHandler handler = null;
                // The proxy-based handler is used only if a context is given, that context asks
                // for the attribute proxy, the import definition has content status set, and the
                // naming service returns a StandardContent for this content's key. processImportDm
                // passes null for both context and definition, so it always gets the direct
                // handler.
                if ((context != null)
                        && (context.isUseAttributeProxy()) && ((importDefinition != null)) && (importDefinition.getContent_status()))
                {
                    String key = ObjectNamingKeyUtils.getContentBaseKey(content.getName(), context.getPrjID());
                    ObjectFetchingContext onsContext = new ObjectFetchingContextImpl(2, context.getSession());

                    onsContext.setObjectPath(content.getName());
                    onsContext.setProjectId(context.getPrjID());
                    Object result = ObjectNamingService.getInstance().fetch(key, onsContext);
                    if ((result instanceof StandardContent))
                    {
                        // Records on the shared context that the proxy path was taken for this
                        // content.
                        context.setCurrentUseAttributeProxy(true);
                        handler = new LocalePolicyContentParameterHandler(context.getSession(), context.getPrjID(), content.getName(), LocalePolicy.NONE, null, true);
                    }
                }

                if (handler == null)
                {
                    handler = new LocalePolicyContentParameterHandler(content, LocalePolicy.NONE, null, true);
                }

                while (iterator.hasNext())
                {
                    iterator.next();

                    String pathname = iterator.getName();
                    String value = iterator.getValue();

                    if (!hierarchySeparator.equals("."))
                    {
                        pathname = StringTool.replace(pathname, hierarchySeparator, ".");
                    }

                    contentLogger.debug("Content import keywords token {} {}", new Object[] { pathname, value });

                    // A name ending in "-cmsdate" has its value parsed as day.month.year in the
                    // default time zone and replaced by the epoch milliseconds as a decimal
                    // string. A value that does not parse is logged and kept unchanged.
                    if (pathname.endsWith("-cmsdate"))
                    {
                        String pattern = "dd.MM.yyyy";
                        try
                        {
                            SimpleDateFormat format = new SimpleDateFormat(pattern);

                            Date date = format.parse(value);

                            value = Long.toString(date.getTime());
                        }
                        catch (Exception ex)
                        {
                            contentLogger.warn("Cannot parse to date value={} pattern={}"
                                    , ex, new Object[] { value, pattern });
                        }

                    }


                    // In set mode a repeated name is added instead of overwriting the earlier value
                    if (mode == 0)
                    {
                        doAdd = myAttrs.contains(pathname);
                        if (!doAdd)
                        {
                            myAttrs.add(pathname);
                        }
                    }

                    // The mode passed on is 1 for a repeated name in set mode, otherwise the
                    // element's own mode (0, 1 or 2). A fresh locale iterator is created for each
                    // keyword because setOrAddValue consumes it.
                    setOrAddValue(doAdd ? 1 : mode, pathname, handler, effectiveLocales.iterator(), value);


                    // The flags are applied per keyword, after that keyword's value has been
                    // written in every locale.
                    if (passwordFlag != null)
                    {
                        handler.setPasswordFlag(pathname, passwordFlag.booleanValue());
                    }
                    if (nonpersistentFlag != null)
                    {
                        handler.setPersistentFlag(pathname, !nonpersistentFlag.booleanValue());
                    }
                    if (readonlyFlag != null)
                    {
                        handler.setReadOnlyFlag(pathname, readonlyFlag.booleanValue());
                    }
                }

                // done() is invoked once, after every keyword has been passed to the handler, on
                // the ContentParameterHandler unwrapped from the locale-policy wrapper.
                ContentParameterHandler contentParameterHandler = ParameterHandlerUtils.unwrapParameterHandler(handler, ContentParameterHandler.class);
                contentParameterHandler.done();
            }
        }
        else if (mode == 4)
        {
            // With no keyword text the keep-list is empty, so deleteall removes the values of
            // every non-root attribute in the effective locales and prunes attributes left empty.
            List<Locale> effectiveLocales = selectEffectiveLocales(localeCandidates, _localePolicy);
            Attribute cattr = BAO.StandardContent().forceAttribute(content, "", "");

            List<String> empty = Collections.emptyList();
            deleteAllAttributeValue(cattr, effectiveLocales.iterator(), empty);
        }
    }

    /**
     * Switches the handler to each non-null locale in turn and applies the value: mode 0 sets,
     * mode 1 adds, mode 2 adds with the extra true argument. Any other mode writes nothing. A
     * failure in one locale is logged as a warning and the loop continues with the next locale.
     */
    private static void setOrAddValue(int mode, String pathName, LocalePolicyContentParameterHandler handler, Iterator<Locale> iter, String value)
    {
        while (iter.hasNext())
        {
            try
            {
                Locale locale = iter.next();

                if (locale != null)
                {
                    handler.setLocale(locale);
                    switch (mode)
                    {
                    case 0:
                        handler.setParameter(pathName, value);
                        break;
                    case 1:
                        handler.addParameter(pathName, value);
                        break;
                    case 2:
                        handler.addParameter(pathName, value, true);
                    }
                }
            }
            catch (Exception ex)
            {
                contentLogger.warn("setOrAddValue mode={} value={}", ex, new Object[] { Integer.valueOf(mode), value });
            }
        }
    }

    /**
     * A non-empty value is removed repeatedly until hasValue reports none, so duplicates of it go
     * too. An empty or null value removes every value in that locale. Afterwards the attribute is
     * detached from its parent when hasMoreValues reports none and it has no children. Exceptions
     * are only logged at debug level.
     */
    private static void deleteAttribute(Attribute attr, Locale locale, String value)
    {
        try
        {
            if ((value != null) && (value.length() > 0))
            {
                while (StandardContentBao.hasValue(attr, locale, value))
                {
                    StandardContentBao.removeValue(attr, locale, value);
                }
            }
            else if (StandardContentBao.hasValues(attr, locale))
            {
                StandardContentBao.removeAllValues(attr, locale);
            }

            if ((!StandardContentBao.hasMoreValues(attr)) && (attr.childsIsEmpty()))
            {
                StandardContentBao.removeFromParent(attr);
            }
        }
        catch (Exception ex)
        {
            contentLogger.debug("deleteAttribute mode=delete  value={}", ex, new Object[] { value });
        }
    }

    /**
     * Recursive: it clears this attribute's values in the locale unless it is the root (no parent)
     * or its path is on the keep-list, and then recurses into every child. A kept path protects
     * only that attribute's own values, not its children's.
     */
    private static void removeValue(Attribute attr, List<String> list, Locale locale)
    {
        try
        {
            String attrPath = BAO.Attribute().getPath(attr);
            if ((attr.getParent() != null) && (!list.contains(attrPath)))
            {
                StandardContentBao.removeAllValues(attr, locale);
            }
            if (!(attr.childsIsEmpty()))
            {
                // Children are gathered first and pruned in a second loop, so the child collection
                // is not changed while childsIterator walks it. Because the recursion finishes
                // first, emptied grandchildren are already gone when a child is tested, and an
                // emptied chain is removed from the bottom up.
                List<Attribute> children = new ArrayList();
                for (Iterator<Attribute> iter = attr.childsIterator(); iter.hasNext(); )
                {
                    Attribute child = iter.next();
                    children.add(child);
                    removeValue(child, list, locale);
                }
                for (int i = 0; i < children.size(); i++)
                {
                    Attribute child = children.get(i);
                    if ((!StandardContentBao.hasMoreValues(child)) && (child
                            .childsIsEmpty()))
                    {
                        StandardContentBao.removeFromParent(child);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // An exception stops the walk for the rest of this subtree and is logged only at debug
            // level.
            contentLogger.debug("removeValue mode=deleteall", ex, new Object[0]);
        }
    }


    /**
     * Runs a full removeValue pass over the tree once per non-null locale.
     */
    private static void deleteAllAttributeValue(Attribute cattr, Iterator<Locale> iter, List<String> list)
    {
        while (iter.hasNext())
        {
            Locale locale = iter.next();

            if (locale != null)
            {
                removeValue(cattr, list, locale);
            }
        }
    }

    /**
     * "any" keeps every distinct non-null candidate in order, "default" takes index 1, and any
     * other policy takes index 0. For candidates [de, en, de, null], "any" gives [de, en],
     * "default" gives [en], and "content" gives [de]. A null at the chosen index gives an empty
     * list, and later value operations then do nothing.
     */
    private static List<Locale> selectEffectiveLocales(List<Locale> localeCandidates, String localePolicy)
    {
        List<Locale> locales = new ArrayList();

        if ("any".equals(localePolicy))
        {
            for (Locale locale : localeCandidates)
            {
                if ((locale != null) && (!locales.contains(locale)))
                {
                    locales.add(locale);
                }
            }
        }
        else if ("default".equals(localePolicy))
        {
            Locale locale = localeCandidates.get(1);
            if (locale != null)
            {
                locales.add(locale);
            }
        }
        else
        {
            Locale locale = localeCandidates.get(0);
            if (locale != null)
            {
                locales.add(locale);
            }
        }
        contentLogger.debug("{}effective locales for attribute import, policy={}"
                , new Object[] { locales, localePolicy });

        return locales;
    }

    /**
     * The group is applied before the appearance, so explicit validfrom or validto dates replace a
     * validity period copied from the group. The result is always true; failures surface as
     * exceptions. A null node leaves the content unchanged.
     */
    public static boolean setProperties(Session session, Node node, StandardContent content)
    {
        boolean result = true;

        if (node != null)
        {
            setGroup(session, node, content);
            setAppearance(node, content);
            setCoaProperties(session, node, content);
        }
        return result;
    }

    private static void setCoaProperties(Session session, Node node, StandardContent content)
    {
        CoaContentImpl coaContent = new CoaContentImpl(content, session);
        // Only direct element children (node type 1) are considered.
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            String propertyName;
            if (child.getNodeType() == 1)
            {
                propertyName = child.getNodeName();
                // Validity dates and group are skipped because setAppearance and setGroup handle
                // them, and elements without the "rde-rd:" prefix are ignored.
                if (("rde-rd:validfrom".equals(propertyName)) || ("rde-rd:validto".equals(propertyName)) || ("rde-rd:group".equals(propertyName)) || ("coaContentGroup".equals(propertyName)) || (!(propertyName.startsWith("rde-rd:"))))
                {
                    continue;
                }
                propertyName = propertyName.substring("rde-rd:".length());
                // After the prefix is removed, names that begin with "coa" are skipped.
                if (!propertyName.startsWith("coa"))
                {
                    try
                    {
                        // The property name is matched ignoring case, and the DOM node itself is
                        // passed as the value under the CoaContent class name plus "." plus that
                        // name. An IllegalArgumentException from either step is rethrown as
                        // pmtInvalidProperty, and the import stops at this element.
                        propertyName = coaContent.findPropertyIgnoreCase(propertyName);

                        coaContent.setProperty(CoaContent.class.getName() + "." + propertyName, child);
                    }
                    catch (IllegalArgumentException ex)
                    {
                        logLogger.info("", ex, new Object[0]);
                        throw new ImportContentException(new String[] { "pmtInvalidProperty"
                                , propertyName, DOMHelper.toString(child) });
                    }
                }
            }
        }
    }


    /**
     * validto is read only if validfrom parsed. A start later than the end fails with both dates
     * formatted into the message. A period is stored when at least one date is present, so
     * open-ended ranges are allowed. Errors are thrown only after those checks, and a successful
     * call always returns true.
     */
    private static boolean setAppearance(Node node, StandardContent content)
    {
        String msgCode = null;

        Date fromDate = null;
        Date toDate = null;

        Element element = DOMHelper.getChildElementByName(node, "rde-rd:validfrom");
        if (element != null)
        {
            try
            {
                fromDate = ConversionUtils.getDate(element);
            }
            catch (IllegalArgumentException ex)
            {
                msgCode = "pmtInvalidDateFormat";
                logLogger.info("", ex, new Object[0]);
            }
        }
        if (msgCode == null)
        {
            element = DOMHelper.getChildElementByName(node, "rde-rd:validto");
            if (element != null)
            {
                try
                {
                    toDate = ConversionUtils.getDate(element);
                }
                catch (IllegalArgumentException ex)
                {
                    msgCode = "pmtInvalidDateFormat";
                    logLogger.info("", ex, new Object[0]);
                }
            }
        }
        String value = null;

        if ((fromDate != null) && (toDate != null))
        {
            if (fromDate.getTime() > toDate.getTime())
            {
                msgCode = "pmtInvalidTimeInterval";
                value = " from =" + DateFormat.getDateTimeInstance().format(fromDate) + " to =" + DateFormat.getDateTimeInstance().format(toDate);
            }
        }

        if ((msgCode == null) && ((fromDate != null) || (toDate != null)))
        {
            BAO.StandardContent().setValidityPeriod(content, BAO.Period().newPeriod(fromDate, toDate));
        }

        if (msgCode != null)
        {
            throw new ImportContentException(new String[] { msgCode, value, DOMHelper
                    .toString(node) });
        }
        return true;
    }

    private static void setGroup(Session session, Node node, StandardContent content)
    {
        // Content without a database identity skips group handling, because the group controller
        // is looked up by that identity.
        if (content.getDbIdent() != null)
        {


            // "rde-rd:group" takes precedence over "rde-rd:coaContentGroup" when both are present.
            Element element = DOMHelper.getChildElementByName(node, "rde-rd:group");
            if (element == null)
            {
                element = DOMHelper.getChildElementByName(node, "rde-rd:coaContentGroup");
            }
            if (element != null)
            {
                ContentGroupController cgc = ControllerFactory.getContentGroupController(content.getDbIdent());

                String groupPath = DOMHelper.getTextValueFromElement(element);
                ContentGroup group = cgc.readContentGroup(session, groupPath);

                // A group path that reads back as null is ignored without error.
                if (group != null)
                {
                    content.setContentGroup(group);

                    // The group's definition ID is copied only when its switch is on and the ID is
                    // non-empty. Leasing time and validity period are each copied only when their
                    // own switch is on.
                    if ((group.getSwtDef()) && (group.getDefinitionID().length() > 0))
                    {
                        BAO.StandardContent().setContentDefinitionID(content, group.getDefinitionID());
                    }

                    if (group.getSwtLeas())
                    {
                        BAO.StandardContent().setLeasingTime(content, group.getLeasingTime());
                    }
                    if (group.getSwtApp())
                    {
                        content.setAppearance(group.getValidityPeriod());
                    }
                }
            }
        }
    }


    /**
     * Children are processed in document order, so for example a deleteall keywords element after
     * a set keywords element clears what was just set. Child names other than keywords,
     * constraints and properties are ignored, and a null node does nothing.
     */
    public static void processImportDm(Session session, StandardContent content, Node importDmNode, List<Locale> localeCandidates)
            throws ImportContentException
    {
        if (importDmNode != null)
        {
            for (Node child = importDmNode.getFirstChild(); child != null; child = child.getNextSibling())
            {
                String nodeName = child.getNodeName();
                if (nodeName.equals("keywords"))
                {
                    setKeywords(null, (Element) child, null, content, localeCandidates);
                }
                else if (nodeName.equals("constraints"))
                {
                    setConstraints((Element) child, content);
                }
                else if (nodeName.equals("properties"))
                {
                    setProperties(session, child, content);
                }
            }
        }
    }


    /**
     * Gathers the content's project, identity, type, final state, swap type, full path and token
     * requirement into one ContentAction.
     */
    public static ContentAction buildContentAction(String projectId, StandardContent standardContent)
    {
        ContentAction result = new ContentAction(projectId,
                BAO.StandardContent().getIdentity(standardContent),
                standardContent.getType(),
                BAO.StandardContent().isFinal(standardContent),
                standardContent.getSwapType(),
                BAO.StandardContent().getFullPath(standardContent),
                standardContent.getRequiresValidXsrfToken());
        return result;
    }

}
