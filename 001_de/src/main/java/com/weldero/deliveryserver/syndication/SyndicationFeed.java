/*
 * Lists the feed formats a syndication configuration can name, each with the MIME content type to
 * serve it under. getFeed resolves a configured type string to one of them and falls back to RSS
 * 2.0.
 */
package com.weldero.deliveryserver.syndication;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public enum  SyndicationFeed {
    RSS_0_9("rss_0.9", "application/rss+xml"),
    RSS_0_91U("rss_0.91U", "application/rss+xml"),
    RSS_0_92("rss_0.92", "application/rss+xml"),
    RSS_0_93("rss_0.93", "application/rss+xml"),
    RSS_0_94("rss_0.94", "application/rss+xml"),
    RSS_1_0("rss_1.0", "application/rdf+xml"),
    RSS_2_0("rss_2.0", "application/rss+xml"),
    ATOM_0_3("atom_0.3", "application/atom+xml"),
    ATOM_1_0("atom_1.0", "application/atom+xml"),;

    /**
     * The configured name that getFeed matches exactly.
     */
    private String feedName;
    private String contentType;

    private SyndicationFeed(String name, String contentType){
        this.feedName = name;
        this.contentType = contentType;
    }

    public String getFeedName() { return this.feedName; }
    public String getContentType() { return this.contentType; }

    /**
     * Matching is exact and case-sensitive, so "Atom_1.0", "" and null all return RSS_2_0.
     */
    public static SyndicationFeed getFeed(String feedString) {
        for(SyndicationFeed feed : values()){
            if (feed.getFeedName().equals(feedString)){
                return feed;
            }
        }
        return RSS_2_0;
    }
}
