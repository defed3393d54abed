package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BlackListController {

    private TaggingConfigurationImpl taggingConfig;

    /**
     * Holds the configuration itself, so a blacklist reloaded into it is seen by the next lookup.
     */
    public BlackListController(TaggingConfigurationImpl taggingConfig) {
        this.taggingConfig = taggingConfig;
    }

    public boolean blacklistContainsTag(String tagName) {
        Blacklist blacklist = taggingConfig.getBlacklist();
        // With no blacklist configured no tag counts as blacklisted, so a missing blacklist
        // rejects no tags.
        return blacklist == null ? false : blacklist.blacklistContainsTag(tagName);
    }
}
