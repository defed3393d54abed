/*
 * Holds the string keys used to store the menu anchor in the session and to read the anchor,
 * weblet and action request parameters.
 */
package de.elvotec.xmaps.weblet.weblets;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $",
        name = "$Name: 11.0.0.329_201201102318 $")
public class WebmasterMenuConstants {
   // Session keys for menu
   public static String SESSION_MENU_ANCHOR = "session.xwm.menu.anchor";
   // Request parameters
   public static String PARAM_ANCHOR = "param.menu.anchor";
   public static String PARAM_WEBLET = "param.menu.weblet";
   public static String PARAM_ACTION = "param.menu.action";
}
