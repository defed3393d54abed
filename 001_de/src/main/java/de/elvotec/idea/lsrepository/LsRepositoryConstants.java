/*
 * Seven-column string tables describing the form fields for editing repository settings, grouped
 * into tabs, plus one filter key. Two top-level tables, a full one and a datasource variant, point
 * by name to sub-tables through their cis-subdialogue rows. The DDL sub-table pairs each of the
 * five script names used by BasicLsRepositoryHelper with a button that runs self::doExecScript.
 * The "[#instance.name#]" preset uses the placeholder syntax that extractPlaceholders scans.
 */
package de.elvotec.idea.lsrepository;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Each row lists, in order, a field name, an action or null, a widget kind, a display mode, a
 * value text or button caption, a sub-table or target name or null, and a tab key. On
 * cis-subdialogue rows the sixth entry names another table declared here.
 */
@RevisionInfo(revision = "$Revision: 1.42 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public interface LsRepositoryConstants extends CommonLsRepositoryConstants
{

 // ----------------------------------------------------------------------
 // Params objects for Weblets
 // ----------------------------------------------------------------------

 String[][] LSREPO_PARAMS_OAJDO =
 {
  {
   "description", null, "cis-textbox", "display-ever", null, null, "tab_lsrepo_general"
  },
  {
   "type", null, "cis-text", "display-readonly", "type_oajdo", null, "tab_lsrepo_general"
  },
  {
   "validity", null, "cis-text", "display-readonly", "immediate", null, "tab_lsrepo_general"
  },
  {
   "active", null, "cis-checkbox", "display-ever", "false", null, "tab_lsrepo_general"
  },
  {
   "connection.driver", null, "cis-text", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "connection.url", null, "cis-text", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "connection.schema", null, "cis-text", "display-ever", "[#instance.name#]", null, "tab_lsrepo_connection"
  },
  {
   "connection.login", null, "cis-text", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "connection.password", null, "cis-password", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "connection.password_2", null, "cis-password", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "connection.properties", null, "cis-textbox", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "instancePrefix", null, "cis-text", "display-ever", null, null, "tab_lsrepo_connection"
  },
  {
   "orm.jdbc-batch", null, "cis-checkbox", "display-ever", null, null, "tab_lsrepo_ormapper"
  },
  {
   "orm.jdbc-ps-cache", null, "cis-text", "display-ever", "0", null, "tab_lsrepo_ormapper"
  },
  {
   "orm.compiledquery-cache", null, "cis-text", "display-ever", "0", null, "tab_lsrepo_ormapper"
  },
  {
   "orm.properties", null, "cis-textbox", "display-ever", "", null, "tab_lsrepo_ormapper"
  },
  {
   "pool.max_cons", null, "cis-text", "display-ever", Integer.toString(75), null, "tab_lsrepo_pooling"
  },
  {
   "pool.min_inactive", null, "cis-text", "display-ever", Integer.toString(5), null, "tab_lsrepo_pooling"
  },
  {
   "pool.max_inactive", null, "cis-text", "display-ever", Integer.toString(10), null, "tab_lsrepo_pooling"
  },
  {
   "pool.max_wait", null, "cis-text", "display-ever", Integer.toString(20), null, "tab_lsrepo_pooling"
  },
  {
   "pool.idle_timeout", null, "cis-text", "display-ever", Integer.toString(20), null, "tab_lsrepo_pooling"
  },
  {
   "pool.validation", null, "cis-textbox", "display-ever", "SELECT 1", null, "tab_lsrepo_pooling"
  },
  {
   "pool.shared", null, "cis-checkbox", "display-ever", "true", null, "tab_lsrepo_pooling"
  },
  {
   "auto", null, "cis-checkbox", "display-ever", "false", null, "tab_lsrepo_admin"
  },
  {
   "admincon", null, "cis-subdialogue", "display-ever", null, "LSREPO_PARAMS_ADMINCON_OAJDO", "tab_lsrepo_admin"
  },
  {
   "adminsql", null, "cis-subdialogue", "display-ever", null, "LSREPO_PARAMS_ADMINSQL_OAJDO", "tab_lsrepo_admin"
  },
  {
   "ddl", null, "cis-subdialogue", "display-ever", null, "LSREPO_PARAMS_ADMINDDL", "tab_lsrepo_admin"
  }
 };

 /**
  * Repeats the first four general rows of LSREPO_PARAMS_OAJDO and adds a read-only datasource
  * name. It has no connection, ORM or pool rows and no admincon sub-dialogue, so changes to shared
  * rows must be made in both tables.
  */
 String[][] LSREPO_PARAMS_OAJDO_DATASOURCE =
 {
  {
   "description", null, "cis-textbox", "display-ever", null, null, "tab_lsrepo_general"
  },
  {
   "type", null, "cis-text", "display-readonly", "type_oajdo", null, "tab_lsrepo_general"
  },
  {
   "validity", null, "cis-text", "display-readonly", "immediate", null, "tab_lsrepo_general"
  },
  {
   "active", null, "cis-checkbox", "display-ever", "false", null, "tab_lsrepo_general"
  },
  {
   "connection.datasource", null, "cis-text", "display-readonly", "jdbc/LiveServerMasterDB", null, "tab_lsrepo_general"
  },
  {
   "auto", null, "cis-checkbox", "display-ever", "false", null, "tab_lsrepo_admin"
  },
  {
   "adminsql", null, "cis-subdialogue", "display-ever", null, "LSREPO_PARAMS_ADMINSQL_OAJDO", "tab_lsrepo_admin"
  },
  {
   "ddl", null, "cis-subdialogue", "display-ever", null, "LSREPO_PARAMS_ADMINDDL", "tab_lsrepo_admin"
  }
 };

 /**
  * Named only by the admincon row of LSREPO_PARAMS_OAJDO; like the main connection rows, it asks
  * for the password twice.
  */
 String[][] LSREPO_PARAMS_ADMINCON_OAJDO =
 {
  {
   "url", null, "cis-text", "display-ever", null, null, "tab_lsrepo_admincon"
  },
  {
   "login", null, "cis-text", "display-ever", null, null, "tab_lsrepo_admincon"
  },
  {
   "password", null, "cis-password", "display-ever", null, null, "tab_lsrepo_admincon"
  },
  {
   "password_2", null, "cis-password", "display-ever", null, null, "tab_lsrepo_admincon"
  }
 };

 /**
  * Named by the adminsql rows of both top-level tables and holds a single checkschema field.
  */
 String[][] LSREPO_PARAMS_ADMINSQL_OAJDO =
 {
  {
   "checkschema", null, "cis-text", "display-ever", null, null, "tab_lsrepo_adminsql"
  }
 };

 /**
  * Named by the ddl rows of both top-level tables. Each script name appears twice: a
  * display-nochange text row, then a button row running self::doExecScript whose sixth entry is
  * "lsrepoEdit." plus the name. getEmptyScriptNames checks only the names from getScriptNamesSet,
  * so a script added here must also be added there to be reported.
  */
 String[][] LSREPO_PARAMS_ADMINDDL =
 {
  {
   "RDEMASTER", null, "cis-text", "display-nochange", null, null, "tab_lsrepo_ddl"
  },
  {
   "RDEMASTER", "self::doExecScript", "cis-param-button", "display-ever", "edit", "lsrepoEdit.RDEMASTER", "tab_lsrepo_ddl"
  },
  {
   "RDEUSER", null, "cis-text", "display-nochange", null, null, "tab_lsrepo_ddl"
  },
  {
   "RDEUSER", "self::doExecScript", "cis-param-button", "display-ever", "edit", "lsrepoEdit.RDEUSER", "tab_lsrepo_ddl"
  },
  {
   "project", null, "cis-text", "display-nochange", null, null, "tab_lsrepo_ddl"
  },
  {
   "project", "self::doExecScript", "cis-param-button", "display-ever", "edit", "lsrepoEdit.project", "tab_lsrepo_ddl"
  },
  {
   "archive", null, "cis-text", "display-nochange", null, null, "tab_lsrepo_ddl"
  },
  {
   "archive", "self::doExecScript", "cis-param-button", "display-ever", "edit", "lsrepoEdit.archive", "tab_lsrepo_ddl"
  },
  {
   "dropdb", null, "cis-text", "display-nochange", null, null, "tab_lsrepo_ddl"
  },
  {
   "dropdb", "self::doExecScript", "cis-param-button", "display-ever", "edit", "lsrepoEdit.dropdb", "tab_lsrepo_ddl"
  },
  {
   "placeholders", null, "cis-textbox", "display-ever", null, null, "tab_lsrepo_ddl"
  }
 };

 /**
  * No cis-subdialogue row in the tables here names this one. instancecreate and instancedrop each
  * pair a read-only text row with a cis-param-button-nolock row whose action downloads the
  * matching script.
  */
 String[][] LSREPO_PARAMS_DBINSTANCE_OAJDO =
 {
  {
   "name", null, "cis-text", "display-readonly", "", null, "tab_lsrepo_instances"
  },
  {
   "type", null, "cis-text", "display-readonly", "", null, "tab_lsrepo_instances"
  },
  {
   "usage", null, "cis-text", "display-readonly", "", null, "tab_lsrepo_instances"
  },
  {
   "description", null, "cis-textbox", "display-ever", "", null, "tab_lsrepo_instances"
  },
  {
   "placeholders", null, "cis-textbox", "display-ever", "", null, "tab_lsrepo_instances"
  },
  {
   "instancecreate", null, "cis-text", "display-readonly", null, null, "tab_lsrepo_instances"
  },
  {
   "instancecreate", "self::doDownloadCreate", "cis-param-button-nolock", "display-ever", "download", "DownLoad", "tab_lsrepo_instances"
  },
  {
   "instancedrop", null, "cis-text", "display-readonly", null, null, "tab_lsrepo_instances"
  },
  {
   "instancedrop", "self::doDownloadDrop", "cis-param-button-nolock", "display-ever", "download", "DownLoad", "tab_lsrepo_instances"
  }
 };

 /**
  * A plain string constant rather than a field table; no code shown here reads it.
  */
 String FILTER_NON_JNDI = "filter-non-jndi";

}
