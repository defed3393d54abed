/*
 * Holds the settings for consuming one syndication feed: XPath expressions kept as strings, a date
 * pattern, an active flag, credentials and options for rich feeds. It keeps these next to a
 * SyndFeed, whose title, link, description, authors, author, image and type are read and written
 * straight through. No method here evaluates an expression or checks a value. Callers create it
 * with a feed, fill it with setters and read it back with getters. All state is plain mutable
 * fields without synchronization.
 */
package com.weldero.deliveryserver.syndication;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndImage;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

/**
 * Contains the xpath-expressions and the logic of a consumable feed
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $",
        revision = "$Revision: 61735 $")
public class ContentSyndicationConfiguration {

    // properties of the FeedConfiguration

    private SyndFeed feed;

    private String dynament;

    /**
     * Each XPath field holds expression text only; this class never compiles or checks it, and a
     * field that is never set stays null.
     */
    private String entryXPath;
    private String entryDescXPath;

    private String titleXPath;

    private String descriptionXPath;

    private String publishDateXPath;

    /* the pattern to parse the date */
    private String dateFormat;

    private String contentXPath;

    /**
     * Kept apart from contentXPath; each has its own getter and setter, and neither falls back to
     * the other when null.
     */
    private String deliveryserverContentXPath;

    private String langXPath;

    /**
     * A Boolean rather than a boolean, so it has three states: null until setActive is called,
     * then true or false; unboxing a null value throws NullPointerException.
     */
    private Boolean active;

    // AuthenticatedSource
    private String login;
    /**
     * Stored as given; toString hides it, but getPassword returns it unchanged.
     */
    private String password;

    // are we authenticated?
    private boolean authenticated;

    /**
     * For rich feeds: Tag name of the list of the items; e.g. for <root.li1 .. root.li3> its root
     */
    private String itemListTagName;

    /**
     * for those feeds, that provide temporary links (e.g. picturess)
     */
    private String itemPrefixUrl;

    /**
     * The feed is stored without a null check; if it is null, every accessor that reaches into the
     * feed throws NullPointerException, while the plain field accessors still work.
     */
    public ContentSyndicationConfiguration(SyndFeed feed) {
        this.feed = feed;
    }

    /**
     * @return the titleXPath
     */
    public String getTitleXPath() {
        return titleXPath;
    }

    /**
     * @param titleXPath the titleXPath to set
     */
    public void setTitleXPath(String titleXPath) {
        this.titleXPath = titleXPath;
    }

    /**
     * @return the descriptionXPath
     */
    public String getDescriptionXPath() {
        return descriptionXPath;
    }

    /**
     * @param descriptionXPath the descriptionXPath to set
     */
    public void setDescriptionXPath(String descriptionXPath) {
        this.descriptionXPath = descriptionXPath;
    }

    /**
     * @return the publishDateXPath
     */
    public String getPublishDateXPath() {
        return publishDateXPath;
    }

    /**
     * @param publishDateXPath the publishDateXPath to set
     */
    public void setPublishDateXPath(String publishDateXPath) {
        this.publishDateXPath = publishDateXPath;
    }

    /**
     * @return the dateFormat
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * @param dateFormat the dateFormat to set
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * @return the langXPath
     */
    public String getLangXPath() {
        return langXPath;
    }

    /**
     * @return the contentXpath
     */
    public String getContentXPath() {
        return contentXPath;
    }

    /**
     * @param contentXPath the contentXPath to set
     */
    public void setContentXPath(String contentXPath) {
        this.contentXPath = contentXPath;
    }

    /**
     * @return the entryXPath
     */
    public String getEntryXPath() {
        return entryXPath;
    }

    /**
     * @param entryXPath the entryXPath to set
     */
    public void setEntryXPath(String entryXPath) {
        this.entryXPath = entryXPath;
    }

    /**
     * @param langXPath the langXPath to set
     */
    public void setLangXPath(String langXPath) {
        this.langXPath = langXPath;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns the feed.
     *
     * @return The feed
     */
    public SyndFeed getFeed() {
        return feed;
    }

    /**
     * The methods from here down to setAuthor read and write the wrapped SyndFeed itself, so a
     * change made through them is seen through getFeed() and by any other holder of the same feed
     * object.
     */
    public String getAuthor() {
        return feed.getAuthor();
    }

    public List<String> getAuthors() {
        return feed.getAuthors();
    }

    public String getDescription() {
        return feed.getDescription();
    }

    public String getFeedType() {
        return feed.getFeedType();
    }

    public SyndImage getImage() {
        return feed.getImage();
    }

    public String getLink() {
        return feed.getLink();
    }

    public String getTitle() {
        return feed.getTitle();
    }

    public void setAuthors(List<String> authors) {
        feed.setAuthors(authors);
    }

    public void setDescription(String description) {
        feed.setDescription(description);
    }

    public void setFeedType(String feedType) {
        feed.setFeedType(feedType);
    }

    public void setImage(SyndImage image) {
        feed.setImage(image);
    }

    public void setLink(String link) {
        feed.setLink(link);
    }

    public void setTitle(String title) {
        feed.setTitle(title);
    }

    public void setAuthor(String author) {
        feed.setAuthor(author);
    }

    public String getDeliveryserverContentXPath() {
        return deliveryserverContentXPath;
    }

    public void setDeliveryserverContentXPath(String deliveryserverContentXPath) {
        this.deliveryserverContentXPath = deliveryserverContentXPath;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEntryDescXPath() {
        return entryDescXPath;
    }

    public void setEntryDescXPath(String entryDescXPath) {
        this.entryDescXPath = entryDescXPath;
    }

    public String getItemListTagName() {
        return itemListTagName;
    }

    public void setItemListTagName(String itemListTagName) {
        this.itemListTagName = itemListTagName;
    }

    public String getItemPrefixUrl() {
        return itemPrefixUrl;
    }

    public void setItemPrefixUrl(String itemPrefixUrl) {
        this.itemPrefixUrl = itemPrefixUrl;
    }

    /**
     * Starts false for a new object and changes only through setAuthenticated; nothing in this
     * class derives it from the login or password.
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * Every field is read through its getter, and the feed is shown through its own toString.
     */
    @Override
    public String toString() {
        // The output includes the login in plain text; the password is masked.
        return "ContentSyndicationConfiguration(feed=" + this.getFeed() + ", dynament=" + this.getDynament() + ", entryXPath=" + this.getEntryXPath() + ", entryDescXPath=" + this.getEntryDescXPath() + ", titleXPath=" + this.getTitleXPath() + ", descriptionXPath=" + this.getDescriptionXPath() + ", publishDateXPath=" + this.getPublishDateXPath() + ", dateFormat=" + this.getDateFormat() + ", contentXPath=" + this.getContentXPath() + ", deliveryserverContentXPath=" + this.getDeliveryserverContentXPath() + ", langXPath=" + this.getLangXPath() + ", active=" + this.getActive() + ", login=" + this.getLogin() + ", password=" + (this.getPassword() == null ? null : "****") + ", authenticated=" + this.isAuthenticated() + ", itemListTagName=" + this.getItemListTagName() + ", itemPrefixUrl=" + this.getItemPrefixUrl() + ")";
    }

    /**
     * Apart from toString, only this getter and setter pair use dynament within this class.
     */
    public String getDynament() {
        return dynament;
    }

    public void setDynament(String dynament) {
        this.dynament = dynament;
    }

}
