/*
 * Declares the settings a tagging configuration exposes: who may assign tags, which tags are
 * suggested or blocked, where tags, logins and statistics are kept, and the aggregation rules.
 * init takes the ParameterHandler the settings are read from. Only the three setters, for
 * community tags, lower-casing names and the tag storage project, change a configuration after
 * that.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.tagging.model.AttributeData;
import de.elvotec.xmaps.dynament.TargetIndexImpl;

import java.util.List;
import java.util.Map;

/**
 * The settings of one tagging configuration of a project (see {@link TaggingConfigurationImpl}).
 */
public interface TaggingConfiguration {

    /**
     * Who may assign tags.
     */
    enum UserPermission {
        ALL_USERS,
        AUTHENTICATED_USERS,
        USER_CONSTRAINT
    }

    /**
     * Which tags are suggested.
     */
    enum SuggestionListMode {
        ALL_EDITORIAL_TAGS,
        ALL_DEFINED_TAGS,
        SUGGESTION_LIST
    }

    String getName();

    String getDescription();

    boolean isActive();

    List<TagAggregationRule> getAggregationRules();

    UserPermission getUserPermission();

    String getUserConstraint();

    String getTagStorageProject();

    boolean getSaveTagAssignmentStatistics();

    boolean isDeleteTagAssignments();

    String getWhiteListProject();

    String getWhiteListContent();

    boolean getAllowCommunityTags();

    void setAllowCommunityTags(boolean allowCommunityTags);

    boolean isTaggingNameTolowerCase();

    void setTaggingNameTolowerCase(boolean taggingNameTolowerCase);

    String getBlackListProject();

    String getBlackListContent();

    Map<String, AttributeData> getAttributes();

    boolean isDisallowedOtherTags();

    SuggestionListMode getSuggestionListMode();

    TargetIndexImpl getTargetIndex();

    String getConfigProject();

    boolean getAllowMultiTagAssignments();

    String getTagAssignmentUniquenessExpression();

    boolean getSaveLogin();

    /**
     * TagFilter.setListFilter passes "" when it has no variant and treats a null result as an
     * empty whitelist.
     */
    SuggestionList getSuggestionList(String suggestionListVariant);

    Map<String, SuggestionList> getSuggestionLists();

    boolean getAssignLanguageRubricAutomatically();

    /**
     * TagFilter.setListFilter checks this for null and then adds no names to a blacklist filter.
     */
    Blacklist getBlacklist();

    void init(ParameterHandler handler);

    TagAggregationRule getAggregationRule(String consolidationRule);

    void setTagStorageProject(String string);
}
