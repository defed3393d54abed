/*
 * Holds the settings of one tagging configuration and builds its derived parts from a
 * ParameterHandler. init reads the plain flags and strings first. It then loads the suggestion
 * lists and the blacklist from the documents named by the project and content values it has just
 * read. Finally it builds attributes, the target index and aggregation rules from subtrees of the
 * same handler. Getters hand out the internal maps and lists themselves, not copies. Lookups such
 * as getSuggestionList need init to have run, since suggestionLists is only created there.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.model.AttributeData;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TaggingConfigurationImpl implements Serializable, TaggingConfiguration {

    private static final long             serialVersionUID                        = 7836261821427681810L;

    private String                        name;
    private String                        description;
    private boolean                       active;
    /**
     * Defaults to ALL_USERS in both constructors; init also passes ALL_USERS as the default when
     * parsing user_permission.
     */
    private UserPermission                userPermission;
    private String                        userConstraint;
    private String                        tagStorageProject;

    private boolean                       allowCommunityTags;
    private boolean                       taggingNameTolowerCase;
    private String                        configProject;
    private boolean                       allowMultiAssignments;

    private String                        tagAssignmentUniquenessExpression;
    private boolean                       saveLogin;
    private boolean                       saveTagAssignmentStatistics;
    private boolean                       deleteTagAssignments;                                                           // Entfernt Zuordnungen,
                                                                                                                           // deren Zielobjekt
                                                                                                                           // nicht mehr existiert

    private boolean                       assignLanguageRubricAutomatically;

    /**
     * Read from tagging_white_list.tagging_suggestion, with ALL_EDITORIAL_TAGS passed as the
     * default.
     */
    private SuggestionListMode            suggestionListMode;
    /**
     * The white list settings are stored in these suggestion list fields; getWhiteListProject and
     * getWhiteListContent return them.
     */
    private String                        suggestionListProject;
    private String                        suggestionListContent;
    private boolean                       disallowOtherTags;

    /**
     * Suggestion lists keyed by the variant attribute of each suggestions element; null until
     * initSuggestionList runs.
     */
    private Map<String, SuggestionList>   suggestionLists;

    /**
     * The no-arg constructor sets this to an empty list, and initBlacklist replaces it during
     * init. The configProject constructor leaves it null until then.
     */
    private Blacklist                     blacklist;
    private String                        blackListProject;
    private String                        blackListContent;

    /**
     * Attribute definitions keyed by their variant_path, so a later variant with the same path
     * replaces an earlier one.
     */
    private Map<String, AttributeData>    attributes;
    private TargetIndexImpl targetIndex;
    /**
     * Filled from tagAggregationRules in configuration order; getAggregationRule returns the first
     * rule with a matching name.
     */
    private List<TagAggregationRule>      aggregationRules;

    /**
     * Sets blacklist and aggregationRules to empty values so they can be read before init.
     * suggestionLists, attributes and targetIndex stay null.
     */
    public TaggingConfigurationImpl() {
        this.userPermission = UserPermission.ALL_USERS;
        blacklist = new Blacklist();
        aggregationRules = new ArrayList<TagAggregationRule>();
    }

    /**
     * Records only the config project and the default permission. blacklist and aggregationRules
     * stay null, so init must run before getAggregationRule, which iterates over the rule list.
     */
    public TaggingConfigurationImpl(String configProject) {
        this.configProject = configProject;
        this.userPermission = UserPermission.ALL_USERS;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public List<TagAggregationRule> getAggregationRules() {
        return aggregationRules;
    }

    public UserPermission getUserPermission() {
        return userPermission;
    }

    public String getUserConstraint() {
        return userConstraint;
    }

    @Override
    public String getTagStorageProject() {
        return tagStorageProject;
    }

    public boolean getSaveTagAssignmentStatistics() {
        return saveTagAssignmentStatistics;
    }

    public boolean isDeleteTagAssignments() {
        return deleteTagAssignments;
    }

    public String getWhiteListProject() {
        return suggestionListProject;
    }

    public String getWhiteListContent() {
        return suggestionListContent;
    }

    public boolean getAllowCommunityTags() {
        return allowCommunityTags;
    }

    public void setAllowCommunityTags(boolean allowCommunityTags) {
        this.allowCommunityTags = allowCommunityTags;
    }

    @Override
    public boolean isTaggingNameTolowerCase() {
        return taggingNameTolowerCase;
    }

    public void setTaggingNameTolowerCase(boolean taggingNameTolowerCase) {
        this.taggingNameTolowerCase = taggingNameTolowerCase;
    }

    public String getBlackListProject() {
        return blackListProject;
    }

    public String getBlackListContent() {
        return blackListContent;
    }

    public Map<String, AttributeData> getAttributes() {
        return attributes;
    }

    public boolean isDisallowedOtherTags() {
        return disallowOtherTags;
    }

    public SuggestionListMode getSuggestionListMode() {
        return suggestionListMode;
    }

    @Override
    public TargetIndexImpl getTargetIndex() {
        return targetIndex;
    }

    @Override
    public String getConfigProject() {
        return configProject;
    }

    public boolean getAllowMultiTagAssignments() {
        return allowMultiAssignments;
    }

    public String getTagAssignmentUniquenessExpression() {
        return tagAssignmentUniquenessExpression;
    }

    public boolean getSaveLogin() {
        return saveLogin;
    }

    /**
     * Returns null for a variant that has no list.
     */
    public SuggestionList getSuggestionList(String suggestionListVariant) {
        return suggestionLists.get(suggestionListVariant);
    }

    public Map<String, SuggestionList> getSuggestionLists() {
        return suggestionLists;
    }

    public boolean getAssignLanguageRubricAutomatically() {
        return assignLanguageRubricAutomatically;
    }

    public Blacklist getBlacklist() {
        return blacklist;
    }

    /**
     * Can be run again on the same object, because the maps, lists and index built here are
     * created anew rather than added to.
     */
    public void init(ParameterHandler handler) {
        this.name = handler.getParameter("tagging_name");
        this.description = handler.getParameter("tagging_desc");
        // The active flag, like the other isPositive flags, is set only when
        // StringUtils.isPositive accepts the raw value.
        this.active = StringUtils.isPositive(handler.getParameter("tagging_active"));
        String userPermissionStr = handler.getParameter("user_permission");
        // ALL_USERS is passed to EnumHelper.valueOf as the default value.
        this.userPermission = EnumHelper.valueOf(UserPermission.class, userPermissionStr, UserPermission.ALL_USERS);
        this.userConstraint = handler.getParameter("tagging_user_constraint");
        this.tagStorageProject = handler.getParameter("tag_storage_project");
        this.allowCommunityTags = StringUtils.isPositive(handler.getParameter("tagging_allow_community_tags"));
        this.taggingNameTolowerCase = StringUtils.isPositive(handler.getParameter("tagging_name_tolower_case"));
        this.allowMultiAssignments = StringUtils.isPositive(handler.getParameter("tagging_allow_multi_assignments"));
        this.tagAssignmentUniquenessExpression = handler.getParameter("tag_assignment_uniqueness_expression");
        this.deleteTagAssignments = StringUtils.isPositive(handler
                .getParameter("tag_assignment_history_data.tagging_delete_tag_assignment_if_dest_obj_not_exists"));

        String suggestionListModeStr = handler.getParameter("tagging_white_list.tagging_suggestion");
        this.suggestionListMode = EnumHelper.valueOf(SuggestionListMode.class, suggestionListModeStr, SuggestionListMode.ALL_EDITORIAL_TAGS);

        // Read beside the white list settings and exposed through isDisallowedOtherTags.
        this.disallowOtherTags = StringUtils.isPositive(handler.getParameter("tagging_white_list.tagging_dont_allow_other_tags"));
        this.suggestionListProject = handler.getParameter("tagging_white_list.tagging_white_list_project");
        this.suggestionListContent = handler.getParameter("tagging_white_list.tagging_white_list_content");

        // Must follow the two reads above, because initSuggestionList finds its document through
        // suggestionListProject and suggestionListContent.
        initSuggestionList();

        this.blackListProject = handler.getParameter("tagging_black_list.tagging_black_list_project");
        this.blackListContent = handler.getParameter("tagging_black_list.tagging_black_list_content");

        // Likewise depends on the black list project and content read just before it.
        initBlacklist();

        // Unlike the isPositive flags, these two are on unless StringUtils.isNegative accepts the
        // value. So a value that is neither positive nor negative turns them on.
        this.saveLogin = !StringUtils.isNegative(handler.getParameter("tag_assignment_data.tagging_user_name"));
        this.saveTagAssignmentStatistics = !StringUtils
                .isNegative(handler.getParameter("tag_assignment_data.tagging_save_assignment"));

        this.assignLanguageRubricAutomatically = StringUtils.isPositive(handler
                .getParameter("tag_assignment_data.tagging_assign_language_rubric"));
        // A fresh map, so values from an earlier init do not survive; initAttributes only adds to
        // it.
        this.attributes = new HashMap<String, AttributeData>();
        initAttributes(handler);
        initTargetIndex(handler);
        // Reset before initAggregationRules, which appends, so rules are not duplicated when init
        // runs twice.
        this.aggregationRules = new ArrayList<TagAggregationRule>();
        initAggregationRules(handler);
    }

    /**
     * Builds the target index from the tag_assignment_data subtree and names the subtree handler
     * after that key.
     */
    private void initTargetIndex(ParameterHandler handler) {
        this.targetIndex = new TargetIndexImpl();
        SubTreeParameterHandler parameterHandler = SubTreeParameterHandler.newInstance(handler, "tag_assignment_data");
        parameterHandler.setName("tag_assignment_data");
        targetIndex.fromParameterHandler(parameterHandler);
    }

    /**
     * Reads each child id of tagAggregationRules as one rule from the subtree
     * tagAggregationRules.<id>, with the handler named after the id. Rules are appended in child
     * order.
     */
    private void initAggregationRules(ParameterHandler handler) {
        String children  = "tagAggregationRules";
        List<String> child = handler.getChildren(children);
        for (String id : child) {
            TagAggregationRule rule = new TagAggregationRule();
            SubTreeParameterHandler parameterHandler = SubTreeParameterHandler.newInstance(handler, children + "." + id);
            parameterHandler.setName(id);
            rule.fromParameterHandler(parameterHandler);
            aggregationRules.add(rule);
        }
    }

    private void initAttributes(ParameterHandler handler) {
        List<String> child = handler.getChildren("tag_assignment_data.variants");
        for (String id : child) {
            // Each variant is read from its own subtree, tag_assignment_data.variants.<id>, named
            // after the id.
            SubTreeParameterHandler childHandler = SubTreeParameterHandler.newInstance(handler, "tag_assignment_data.variants." + id);
            childHandler.setName(id);
            String attrStr = childHandler.getParameter("variant_path");
            // A variant without a path is skipped and produces no attribute.
            if (StringUtils.isEmptyString(attrStr)) {
                continue;
            }
            // A missing or non-numeric variant_type becomes 0. Only 1 gives INTEGER; any other
            // number keeps STRING.
            int typeNo = NumberUtils.toInt(childHandler.getParameter("variant_type"), 0);
            AttributeData.Type type = AttributeData.Type.STRING;
            if (typeNo == 1) {
                type = AttributeData.Type.INTEGER;
            }
            // The multi-value flag goes into the attribute, which is then stored under its path.
            boolean multivalue = StringUtils.isPositive(childHandler.getParameter("variant_multi_value"));
            AttributeData attrData = new AttributeData(attrStr, type, multivalue);
            attributes.put(attrStr, attrData);

        }
    }

    /**
     * Package-private loader that rebuilds suggestionLists from the configured document. When
     * there is no document or no suggestions element, the map stays empty rather than null.
     */
    void initSuggestionList() {
        suggestionLists = new HashMap<String, SuggestionList>();
        Document doc = TaggingConfigurationUtils.getDocument(suggestionListProject, suggestionListContent);
        if (doc == null) {
            return;
        }

        // Selects the suggestions children of the document element.
        NodeList suggestionsNodeList = XPathHelper.selectNodeList(doc.getDocumentElement(), "suggestions");
        if (suggestionsNodeList == null) {
            return;
        }
        // Each suggestions element gives one list. A later element with the same variant replaces
        // the earlier one in the map.
        for (int j = 0; j < suggestionsNodeList.getLength(); j++) {
            Element suggestionsElem = (Element) suggestionsNodeList.item(j);
            String suggestListVariant = suggestionsElem.getAttribute("variant");
            if (suggestListVariant == null) {
                continue;
            }
            SuggestionList suggestionList = new SuggestionList();
            NodeList tagNameNodeList = XPathHelper.selectNodeList(suggestionsElem, "tags/tag-name");
            if (tagNameNodeList != null) {
                for (int i = 0; i < tagNameNodeList.getLength(); i++) {
                    Element tagNameElem = (Element) tagNameNodeList.item(i);
                    String tagName = DOMHelper.getTextValuesFromElement(tagNameElem, true);
                    // Empty tag names are skipped, as are empty rubrics and authors below.
                    if (StringUtils.isEmptyString(tagName)) {
                        continue;
                    }
                    suggestionList.addTagName(tagName);
                }
            }
            NodeList rubricNodeList = XPathHelper.selectNodeList(suggestionsElem, "rubrics/rubric");
            if (rubricNodeList != null) {
                for (int i = 0; i < rubricNodeList.getLength(); i++) {
                    Element rubricElem = (Element) rubricNodeList.item(i);
                    String rubric = DOMHelper.getTextValuesFromElement(rubricElem, true);
                    if (StringUtils.isEmptyString(rubric)) {
                        continue;
                    }
                    suggestionList.addRubric(rubric);
                }
            }
            NodeList typesNodeList = XPathHelper.selectNodeList(suggestionsElem, "types/type");
            if (typesNodeList != null) {
                for (int i = 0; i < typesNodeList.getLength(); i++) {
                    Element typeElem = (Element) typesNodeList.item(i);
                    String typeStr = DOMHelper.getTextValuesFromElement(typeElem, true);
                    // null is passed as the default, and a null result is skipped, so only type
                    // names EnumHelper maps to a TagType are added.
                    TaggingConstants.TagType type = EnumHelper.valueOf(TaggingConstants.TagType.class, typeStr, null);

                    if (type == null) {
                        continue;
                    }
                    suggestionList.addTagType(type);
                }
            }
            NodeList authorsNodeList = XPathHelper.selectNodeList(suggestionsElem, "authors/author");
            if (authorsNodeList != null) {
                for (int i = 0; i < authorsNodeList.getLength(); i++) {
                    Element authorsElem = (Element) authorsNodeList.item(i);
                    String author = DOMHelper.getTextValuesFromElement(authorsElem, true);
                    if (StringUtils.isEmptyString(author)) {
                        continue;
                    }
                    suggestionList.addAuthor(author);
                }
            }
            suggestionLists.put(suggestListVariant, suggestionList);
        }
    }

    private void initBlacklist() {
        // Replaces the blacklist set by the no-arg constructor with the one BlackListUtils builds
        // from the configured project and content.
        this.blacklist = BlackListUtils.initBlacklist(blackListProject, blackListContent);
    }

    /**
     * Returns the first rule whose name equals consolidationRule, or null when the argument is
     * null or nothing matches.
     */
    public TagAggregationRule getAggregationRule(String consolidationRule) {
        TagAggregationRule result = null;
        if (consolidationRule != null) {

            for (TagAggregationRule rule : aggregationRules) {
                if (consolidationRule.equals(rule.getName())) {
                    result = rule;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Overrides the value init read from tag_storage_project until init runs again.
     */
    public void setTagStorageProject(String string) {
        this.tagStorageProject = string;

    }

}
