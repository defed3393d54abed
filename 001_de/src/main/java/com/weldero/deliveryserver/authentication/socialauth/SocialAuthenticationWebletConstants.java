/*
 * Holds the parameter keys, provider names, permission values and dialogue layouts used to
 * configure social authentication, plus two lookup maps that are filled once when the class loads.
 * The parameter tables describe rows of a settings dialogue. In SOCIALAUTHENTICATION_PARAMETERS,
 * the 'provider' row refers to AuthOautSelectionName, the value of AUTH_OAUTH_SELECTION_NAME. The
 * AUTH_OAUTH_SELECTION tables list the fields for a single provider entry.
 */
package com.weldero.deliveryserver.authentication.socialauth;

import de.elvotec.common.revision.RevisionInfo;

import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision="$Revision: 68432 $", name="$Name: 16.0.0.687_201612052302 $")
public class SocialAuthenticationWebletConstants
{
  /**
   * The private constructor prevents instances; only the static members are used.
   */
  private SocialAuthenticationWebletConstants()
  {
  }

  public static final String SOCIALAUTHENTICATION_PATH = "reddot.idea.auth.socialauthentication";
  public static final String SOCIALAUTHENTICATION_TAB_GENERAL = "socialauthentication-tab-general";
  public static final String DESCRIPTION = "description";
  public static final String PROVIDER = "provider";
  public static final String AUTH_PROVIDER_NAME = "AuthProviderName";
  public static final String AUTH_OPENID_URL = "OpenID_URL";
  public static final String AUTH_OPENID_URL_OPENID = "OpenID_URL_OpenID";
  public static final String AUTH_SUCCESS_URL = "SuccessURL";
  public static final String AUTH_PROVIDER_ACTIVE = "AuthProviderActive";
  /**
   * ACTIVE, DS_CONSTRAINTS and DIRECTORYSERVICE hold the same key strings that
   * DefaultAuthenticationConfiguration reads for isActive, getConstraintsController and
   * getDirectoryService.
   */
  public static final String ACTIVE = "active";
  public static final String ATTRVALUE = "attrvalue";
  public static final String DS_CONSTRAINTS = "ds-constraints";
  public static final String DIRECTORYSERVICE = "directoryservice";
  
  public static final String AUTH_NETWORK = "AuthServiceNetwork";
  public static final String AUTH_OAUTH_KS = "AuthOauthKS";
  public static final String AUTH_OAUTH_KS_OPENID = "AuthOauthKSOpenID";
  public static final String AUTH_OAUTH_SELECTION_NAME = "AuthOautSelectionName";
  public static final String AUTH_OAUTH_USERREGISTRATION_NAME = "AuthOautUserRegistrationName";
  public static final String AUTH_OAUTH_SELECTION_OPENID = "AuthOautSelectionOpenID";
  public static final String CONSTRAINTS_DATA_DIALOG_NAME = "constraints-data-dialog-name";
  public static final String SOCIALAUTHENTICATION_NAME = "socialauthentication_name";
  public static final String PROVIDER_GOOGLE = "Google";
  public static final String PROVIDER_TWITTER = "Twitter";
  public static final String PROVIDER_FACEBOOK = "Facebook";
  public static final String PROVIDER_HOTMAIL = "Hotmail";
  public static final String PROVIDER_OPENID = "OpenID";
  public static final String PROVIDER_LINKEDIN = "LinkedIn";
  public static final String PROVIDER_SALESFORCE = "Salesforce";
  public static final String OAUTH_PERMS_AO = "AUTHENTICATE_ONLY";
  public static final String OAUTH_PERMS_ALL = "ALL";
  public static final String OAUTH_PERMS_DEFAULT = "DEFAULT";
  public static final String AUTH_SCOPE = "authScope";
  public static final String AUTH_OAUTH_K = "SelectionAuthOauthK";
  public static final String AUTH_OAUTH_S = "SelectionAuthOauthS";
  public static final String OAUTH_PERMS = "SelectionOauthPerms";
  /**
   * Maps a lower-case provider name to a host name. The map is public and mutable and is filled in
   * the static block. Its keys are lower case, unlike the capitalized PROVIDER_ constants, and
   * HashMap lookups are case-sensitive.
   */
  public static final Map<String, String> supportedProvidersDomainMap = new HashMap<>();

  /**
   * Maps an integer code to a symbolic name; it is filled in the static block, where key 0 is
   * written twice.
   */
  public static final Map<Integer, String> errorMap = new HashMap<>();

  /**
   * Each row has seven columns: parameter key, a second column that is null in every row, control
   * type, display mode, default value, linked dialogue name, and tab. Rows opening sub-dialogues
   * ('provider', 'userconfiguration', 'ds-constraints') write the tab with a leading '#', while
   * the plain fields use the bare tab name. The defaults are 'false' for active and 'SOCIAL' for
   * attrvalue.
   */
  public static final String[][] SOCIALAUTHENTICATION_PARAMETERS = { { "description", null, "cis-textbox", "display-ever", null, null, "socialauthentication-tab-general" }, { "active", null, "cis-checkbox", "display-ever", "false", null, "socialauthentication-tab-general" }, { "attrvalue", null, "cis-text", "display-ever", "SOCIAL", null, "socialauthentication-tab-general" }, { "directoryservice", null, "cis-dyn-selectbox", "display-ever", "", null, "socialauthentication-tab-general" }, { "provider", null, "cis-dyndialogue", "display-ever", null, "AuthOautSelectionName", "#socialauthentication-tab-general" }, { "userconfiguration", null, "cis-subdialogue", "display-ever", null, "userconfiguration-general-dialog", "#socialauthentication-tab-general" }, { "ds-constraints", null, "cis-subdialogue", "display-ever", null, "constraints-data-dialog-name", "#socialauthentication-tab-general" } };

  /**
   * Uses the same seven-column layout with no tab and no linked dialogue. The rows are the network
   * choice, the per-provider active flag, the SelectionAuthOauthK and SelectionAuthOauthS text
   * fields, and the success URL.
   */
  public static final String[][] AUTH_OAUTH_SELECTION_NAME_PARAMETERS = { { "AuthServiceNetwork", null, "cis-dyn-selectbox_event", "display-ever", null, null, null }, { "AuthProviderActive", null, "cis-checkbox", "display-ever", "false", null, null }, { "SelectionAuthOauthK", null, "cis-text", "display-ever", null, null, null }, { "SelectionAuthOauthS", null, "cis-text", "display-ever", null, null, null }, { "SuccessURL", null, "cis-text", "display-ever", null, null, null } };

  /**
   * Row for row equal to AUTH_OAUTH_SELECTION_NAME_PARAMETERS.
   */
  public static final String[][] AUTH_OAUTH_SELECTION_NAME_PARAMETERS_WITHOUT_PERMS = { { "AuthServiceNetwork", null, "cis-dyn-selectbox_event", "display-ever", null, null, null }, { "AuthProviderActive", null, "cis-checkbox", "display-ever", "false", null, null }, { "SelectionAuthOauthK", null, "cis-text", "display-ever", null, null, null }, { "SelectionAuthOauthS", null, "cis-text", "display-ever", null, null, null }, { "SuccessURL", null, "cis-text", "display-ever", null, null, null } };

  /**
   * The OpenID layout keeps the network, active-flag and success-URL rows and drops the two
   * SelectionAuthOauth text fields.
   */
  public static final String[][] AUTH_OAUTH_SELECTION_OPENID_PARAMETERS = { { "AuthServiceNetwork", null, "cis-dyn-selectbox_event", "display-ever", null, null, null }, { "AuthProviderActive", null, "cis-checkbox", "display-ever", "false", null, null }, { "SuccessURL", null, "cis-text", "display-ever", null, null, null } };

  static
  {
    // There are nine providers. 'yahoo', 'foursquare' and 'myspace' have no PROVIDER_ constant
    // here, while OpenID has a constant but no entry.
    supportedProvidersDomainMap.put("google", "www.google.com");
    supportedProvidersDomainMap.put("yahoo", "api.login.yahoo.com");
    supportedProvidersDomainMap.put("twitter", "twitter.com");
    supportedProvidersDomainMap.put("facebook", "graph.facebook.com");
    supportedProvidersDomainMap.put("hotmail", "consent.live.com");
    supportedProvidersDomainMap.put("linkedin", "api.linkedin.com");
    supportedProvidersDomainMap.put("salesforce", "login.salesforce.com");
    supportedProvidersDomainMap.put("foursquare", "foursquare.com");
    supportedProvidersDomainMap.put("myspace", "api.myspace.com");

    // The MULTIPLICITYTYPE names use codes 0, 1, 2 and -2; the USERAUTH names use 0, -1 and
    // negative hundreds.
    errorMap.put(0, "MULTIPLICITYTYPE_SERVERAL");
    errorMap.put(1, "MULTIPLICITYTYPE_SINGLENEW");
    errorMap.put(-2, "MULTIPLICITYTYPE_UNKNOWN");
    errorMap.put(2, "MULTIPLICITYTYPE_SINGLEOLD");
    errorMap.put(-301, "USERAUTH_ACCESS_DENIED");
    errorMap.put(-101, "USERAUTH_ARGUMENT_MISSING");
    errorMap.put(-501, "USERAUTH_FAILED");
    errorMap.put(-1, "USERAUTH_GENERAL_ERROR");
    errorMap.put(-302, "USERAUTH_ILLEGAL_PASSWORD");
    errorMap.put(-303, "USERAUTH_MUST_CHANGE_PASSWORD");
    // This second put for key 0 replaces 'MULTIPLICITYTYPE_SERVERAL', so errorMap.get(0) yields
    // 'USERAUTH_OK'. Twelve puts leave eleven entries.
    errorMap.put(0, "USERAUTH_OK");
    errorMap.put(-201, "USERAUTH_USER_NOT_FOUND");
  }
}
