package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.user.AttributeValuesPermutation;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerList;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData;
import de.elvotec.liveserver.tagging.impl.TaggingConfiguration;
import de.elvotec.liveserver.tagging.impl.TaggingConfigurationImpl;
import de.elvotec.liveserver.tagging.model.AttributeData;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.ConditionalExpression;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.FilterCreator;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Util class for TagAssignment handling
 */
@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagAssignmentUtils {

    /**
     * Add or match a TagAssignmentStatistics object to this TagAssignment
     * 
     * @param tagAssignment the tagAssignment
     * @param tagTarget the tagTarget
     * @param requestParams the request parameters
     * @param session the session
     * @param taggingConfiguration the taggingConfiguration
     */
    public static void addTagAssignmentStatistics(TagAssignment tagAssignment, TagTarget tagTarget,
            ParameterHandler requestParams, Session session, TaggingConfigurationImpl taggingConfiguration) {

        // Without configured attributes, no statistics are added.
        if (!taggingConfiguration.getAttributes().isEmpty()) {

            // check in which of the parameter handlers(attribute sources) the given attribute
            // (attrPath) is available
            final ParameterHandlerList paramHandlers;
            String projectName = null;
            String contentName = null;
            String localeName = null;

            // Content sources are set up only for content or snippet targets; for other types
            // project, content and locale stay null.
            if ("content".equals(tagTarget.getType()) || "content-snippet".equals(tagTarget.getType())) {
                // create parameter handlers
                projectName = tagTarget.getProject();
                contentName = tagTarget.getOwner();
                localeName = tagTarget.getVariant();
            }
            paramHandlers =
                    ParameterHandlerHelper.setupParameterHandlers(session, requestParams, projectName, contentName,
                            localeName);

            final List<String[]> valuesList = new ArrayList<String[]>();
            final List<FieldInfo> fieldInfoList = new ArrayList<FieldInfo>();

            final TargetIndexImpl targetIndex = taggingConfiguration.getTargetIndex();

            // for all fields
            for (FieldInfo fieldInfo : targetIndex.attributesIterator()) {
                final AttributeData attrData =
                        taggingConfiguration.getAttributes().get(fieldInfo.getAttributePath());

                // The field's attribute path must be in the configured attributes, or attrData is
                // null and this line throws.
                final ParameterHandler paramHandler = paramHandlers.get(attrData.getSource());
                if (paramHandler != null) {
                    String[] values;
                    if (fieldInfo.isMultivalue()) {
                        values = paramHandler.getParameterValues(attrData.getPath());
                        // Missing values become one empty string so that this field still counts
                        // in the permutation.
                        if (values == null) {
                            // no corresponding parameters found => set empty values
                            // else no aggregated index entry is created (permutation class)
                            values = new String[] { "" };
                        }
                    }
                    else {
                        String str = paramHandler.getParameter(attrData.getPath());
                        if (str == null) {
                            // no corresponding parameters found => set empty values
                            // else no aggregated index entry is created (permutation class)
                            str = "";
                        }
                        values = new String[] { str };
                    }

                    //if values is not empty, it is synchronized with the index field. Otherwise it has nothing to do with the index field
                    if (!BasicStringTool.isStringArrayEmptyFirstString(values)) {
                        fieldInfoList.add(fieldInfo);
                        valuesList.add(values);
                    }
                }
            }

            // loop indexValues and create target
            for (final String[] values : new AttributeValuesPermutation(valuesList)) {
                if (values != null) {

                    final TagAssignmentStatistics assignmentStatistics =
                            BAO.TagAssignmentStatistics().newTagAssignmentStatistics(
                                    targetIndex.getTargetDaoClassId(), targetIndex.getIndexId());
                    // TODO search by indexId of index config instead of alias - ?
                    BAO.TagAssignmentStatistics().setAlias(assignmentStatistics, targetIndex.getAlias());

                    // go through all values and set it on the statistics object
                    for (int i = 0; i < values.length; i++) {
                        // values[i] belongs to fieldInfoList.get(i), since both lists were filled
                        // in the same order.
                        final FieldInfo fieldInfo = fieldInfoList.get(i);
                        if (fieldInfo.getType() == 0) { // string type
                            BAO.TagAssignmentStatistics().setValue(assignmentStatistics, fieldInfo.getFieldId(),
                                    values[i]);
                        }
                        // TODO: check is correct??? why not equals to FieldInfo.INTEGER? but its integer
                        // anyway
                        else { // TargetDAO.FIELD_INTEGER or TargetDAO.FIELD_DATE
                            BAO.TagAssignmentStatistics().setValue(assignmentStatistics, fieldInfo.getFieldId(),
                                    StringUtils.toInt(values[i]));
                        }
                    }
                    tagAssignment.tagAssignmentStatisticsAdd(assignmentStatistics);
                }
            }
        }

    }

    /**
     * Create a filter object used during a query on the FAttrTarget table for TagAssignmentStatistics
     * needed for the filter constraint
     * 
     * @param session the current session
     * @param locale the current locale
     * @param taggingConfig the tagging configuration
     * @param requestParams the parameter handler
     * @param filterData contains the filter(constraint) to apply on a standard tagging index
     * @return returns the filter or null if no matching configuration from the filterData was found
     */
    public static Filter createTagAssignmentStatisticsFilter(Session session, Locale locale,
            TaggingConfiguration taggingConfig, ParameterHandler requestParams, TagTargetFilterData filterData) {

        Filter result = null;
        TargetIndex targetIndex = taggingConfig.getTargetIndex();

        // Gives null when there is no index, no filter data or an empty statistics constraint.
        if (targetIndex != null && filterData != null
                && !BasicStringTool.isEmptyString(filterData.getTagAssignmentStatisticsConstraint())) {

            final ConstraintsEvaluationContextImpl constraintsEvaluationContext =
                    new ConstraintsEvaluationContextImpl();
            final BasicInlineFunctionParserDatas basicInlineFunctionParserData =
                    new BasicInlineFunctionParserDatas(session, requestParams);
            constraintsEvaluationContext.getInlineFunctionParser().setDatas(basicInlineFunctionParserData);

            final ConstraintExpressionCache cache =
                    Startup.getDiscoverSingleton().get(
                            ConstraintExpressionCache.class);

            // Parsed constraint expressions are taken from the shared cache and keyed by the
            // constraint text.
            final Expression targetExpression =
                    cache.fetch(filterData.getTagAssignmentStatisticsConstraint(),
                            constraintsEvaluationContext);

            final FilterCreator filterCreator =
                    new FilterCreator(constraintsEvaluationContext, targetIndex, locale, false);
            filterCreator.setTagAssignmentStatisticsFilterMode(true);

            // For a conditional expression the visitor walks its children instead of the whole
            // node.
            if (targetExpression instanceof ConditionalExpression) {
                ((ConditionalExpression) targetExpression).visitChildren(filterCreator);
            }
            else {
                targetExpression.visit(filterCreator);
            }

            result = filterCreator.getFilter();
        }

        return result;
    }

    /**
     * @param taggingConfiguration the tagging configuration
     * @param session the session
     * @param requestParams the parameter handler
     * @param defaultUniquenessValue the default uniqueness value to use (if no expression is defined in the
     *            config)
     * @return uniqueness expression value
     */
    public static String getUniquenessExprValue(TaggingConfigurationImpl taggingConfiguration,
            Session session, ParameterHandler requestParams, String defaultUniquenessValue) {
        String result = defaultUniquenessValue;
        // The default value is kept unless a uniqueness expression is configured; if one is, its
        // inline expressions are replaced.
        if (!BasicStringTool.isEmptyString(taggingConfiguration.getTagAssignmentUniquenessExpression())) {

            final BasicInlineFunctionParserDatas basicInlineFunctionParserData =
                    new BasicInlineFunctionParserDatas(session, requestParams);
            final InlineFunctionParser parser =
                    InlineFunctionUtils.createInlineFunctionParser(basicInlineFunctionParserData);

            result =
                    parser.replaceInlineExpression(taggingConfiguration.getTagAssignmentUniquenessExpression());
        }

        return result;
    }

}
