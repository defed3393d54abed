package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for the vignette portlet
 */
@RevisionInfo(revision = "$Revision: 62617 $", name = "$Name: 16.0.0.687_201612052302 $")
public class VignetteSocialMediaConstants {
    
    /**
     * the http connector service for vignette
     */
    public static final String VIGNETTEHTTPSERVICE = "rdsm919ae";
    
    /**
     * Holds only constants and is never instantiated.
     */
    private VignetteSocialMediaConstants() {}

    /**
     * enum for collab object types
     */
    public enum CollabObjectType {

        /**
         * blog
         */
        BLOG,
        /**
         * wiki
         */
        WIKI,
        /**
         * forum
         */
        FORUM,
        /**
         * calendar
         */
        CALENDAR,
        /**
         * video library
         */
        VIDEOLIBRARY,
        /**
         * photo library
         */
        PHOTOLIBRARY,
        /**
         * podcast library
         */
        PODCASTLIBRARY,
        /**
         * presentation library
         */
        PRESENTATIONLIBRARY,
        /**
         * file library
         */
        FILELIBRARY,
        /**
         * IPAW and XPAW are used as they stand, with no description given.
         */
        IPAW,
        XPAW,
        /**
         * vignette user
         */
        USER,
        /**
         * unspecified
         */
        UNSPECIFIED,
        /**
         * blog (cms)
         */
        BLOGCMS,
    }
    
    /**
     * enum for collab object detail views
     */
    public enum PortletView {

        /**
         * detail
         */
        DETAIL,
        /**
         * manage
         */
        MANAGE,
        /**
         * article
         */
        ARTICLE,
        /**
         * details
         */
        DETAILS,
        /**
         * list
         */
        LIST,
        /**
         * max
         */
        MAX,
        /**
         * topic
         */
        TOPIC,
        /**
         * solo
         */
        SOLO,
        
        /**
         * home
         */
        HOME,

        /**
         * page
         */
        PAGE,

        /**
         * point
         */
        POINT,
        /**
         * photo
         */
        PHOTO,
        /**
         * podcast
         */
        PODCAST,

        /**
         * presentation
         */
        PRESENTATION,
        /**
         * profile
         */
        PROFILE,
        
        /**
         * video
         */
        VIDEO,
        /**
         * file
         */
        FILE,
        /**
         * add
         */
        ADD,
        /**
         * unspecified
         */
        UNSPECIFIED,
    }

    /**
     * enum for site actions
     */
    public enum SiteAction {

        /**
         * create
         */
        CREATE,
        /**
         * modify
         */
        MODIFY,
        /**
         * delete
         */
        DELETE,
    }
}
